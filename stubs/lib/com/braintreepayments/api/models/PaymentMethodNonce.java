package com.braintreepayments.api.models;

/**
 * Stand-in for Braintree's PaymentMethodNonce (Braintree not available here): the one-time string
 * that stands for a tokenized payment method. Only a test's paying Card gateway makes one.
 */
public class PaymentMethodNonce {

    private final String nonce;

    public PaymentMethodNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }
}
