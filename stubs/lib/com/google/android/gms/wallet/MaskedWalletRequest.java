/*
 * Every setter ignores its argument and build() returns an empty request, unlike Play services,
 * whose builder carries these values into the request it builds.
 */
package com.google.android.gms.wallet;

import java.util.Collection;

/**
 * Stand-in for Google Play services' (Android Pay) MaskedWalletRequest (not available here). No
 * wallet answers it here, so the builder keeps nothing.
 */
public final class MaskedWalletRequest {

    private MaskedWalletRequest() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters parameters) {
            return this;
        }

        public Builder addAllowedCardNetworks(Collection<Integer> networks) {
            return this;
        }

        public Builder setMerchantName(String merchantName) {
            return this;
        }

        public Builder setShippingAddressRequired(boolean required) {
            return this;
        }

        public Builder setPhoneNumberRequired(boolean required) {
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            return this;
        }

        public Builder setCart(Cart cart) {
            return this;
        }

        public Builder setEstimatedTotalPrice(String estimatedTotalPrice) {
            return this;
        }

        public MaskedWalletRequest build() {
            return new MaskedWalletRequest();
        }
    }
}
