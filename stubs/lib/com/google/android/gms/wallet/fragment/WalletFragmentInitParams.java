package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;

/**
 * Stand-in for Google Play services' (Android Pay) WalletFragmentInitParams (not available here):
 * the stand-in wallet fragment does not use them, so the builder keeps nothing.
 */
public final class WalletFragmentInitParams {

    private WalletFragmentInitParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder setMaskedWalletRequest(MaskedWalletRequest request) {
            return this;
        }

        public Builder setMaskedWallet(MaskedWallet maskedWallet) {
            return this;
        }

        public Builder setMaskedWalletRequestCode(int requestCode) {
            return this;
        }

        public WalletFragmentInitParams build() {
            return new WalletFragmentInitParams();
        }
    }
}
