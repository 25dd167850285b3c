package com.google.android.gms.wallet;

/**
 * Stand-in for Google Play services' (Android Pay) LineItem (not available here): built by the
 * app for a wallet cart. No wallet reads it here, so the builder keeps nothing.
 */
public final class LineItem {

    public interface Role {
        int REGULAR = 0;
        int TAX = 1;
        int SHIPPING = 2;
    }

    private LineItem() {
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

        public Builder setDescription(String description) {
            return this;
        }

        public Builder setQuantity(String quantity) {
            return this;
        }

        public Builder setUnitPrice(String unitPrice) {
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            return this;
        }

        public Builder setRole(int role) {
            return this;
        }

        public LineItem build() {
            return new LineItem();
        }
    }
}
