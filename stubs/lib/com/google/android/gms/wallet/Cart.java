package com.google.android.gms.wallet;

/**
 * Stand-in for Google Play services' (Android Pay) Cart (not available here): built by the app
 * for wallet requests. No wallet reads it here, so the builder keeps nothing.
 */
public final class Cart {

    private Cart() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder setCurrencyCode(String currencyCode) {
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            return this;
        }

        public Builder addLineItem(LineItem lineItem) {
            return this;
        }

        public Cart build() {
            return new Cart();
        }
    }
}
