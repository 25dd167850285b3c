package com.braintreepayments.api.interfaces;

import com.braintreepayments.api.models.PaymentMethodNonce;

/**
 * Stand-in for Braintree's PaymentMethodNonceCreatedListener (Braintree not available here): told
 * the nonce when a payment method is tokenized (only when a test has set the Card gateway to a
 * paying one).
 */
public interface PaymentMethodNonceCreatedListener extends BraintreeListener {
    void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce);
}
