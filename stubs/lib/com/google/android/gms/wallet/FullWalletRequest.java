package com.google.android.gms.wallet;

/**
 * Stand-in for Google Play services' (Android Pay) FullWalletRequest (not available here). No
 * wallet answers it here, so the builder keeps nothing.
 */
public final class FullWalletRequest {

    private FullWalletRequest() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder setGoogleTransactionId(String googleTransactionId) {
            return this;
        }

        public Builder setCart(Cart cart) {
            return this;
        }

        public FullWalletRequest build() {
            return new FullWalletRequest();
        }
    }
}
