package com.braintreepayments.api.interfaces;

/**
 * Stand-in for Braintree's BraintreeErrorListener (Braintree not available here): told the error
 * when tokenizing fails, which is always so unless a test has set a paying Card gateway.
 */
public interface BraintreeErrorListener extends BraintreeListener {
    void onError(Exception error);
}
