package com.braintreepayments.api.models;

/**
 * Stand-in for Braintree's AndroidPayCardNonce (Braintree not available here): a nonce for an
 * Android Pay card. The AndroidPay stand-in never makes one.
 */
public class AndroidPayCardNonce extends PaymentMethodNonce {

    public AndroidPayCardNonce(String nonce) {
        super(nonce);
    }
}
