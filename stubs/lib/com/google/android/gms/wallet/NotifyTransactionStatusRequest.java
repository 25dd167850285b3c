package com.google.android.gms.wallet;

/**
 * Stand-in for Google Play services' (Android Pay) NotifyTransactionStatusRequest (not available
 * here). No wallet receives it here, so the builder keeps nothing.
 */
public final class NotifyTransactionStatusRequest {

    private NotifyTransactionStatusRequest() {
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

        public Builder setStatus(int status) {
            return this;
        }

        public NotifyTransactionStatusRequest build() {
            return new NotifyTransactionStatusRequest();
        }
    }
}
