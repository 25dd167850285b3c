package com.google.android.gms.wallet.fragment;

/**
 * Stand-in for Google Play services' (Android Pay) WalletFragmentOptions (not available here):
 * the stand-in wallet fragment does not use them, so the builder keeps nothing.
 */
public final class WalletFragmentOptions {

    private WalletFragmentOptions() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder setEnvironment(int environment) {
            return this;
        }

        public Builder setFragmentStyle(WalletFragmentStyle style) {
            return this;
        }

        public Builder setTheme(int theme) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public WalletFragmentOptions build() {
            return new WalletFragmentOptions();
        }
    }
}
