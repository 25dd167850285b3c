package com.braintreepayments.api.interfaces;

/**
 * Stand-in for Braintree's BraintreeResponseListener (Braintree not available here): told one
 * answer.
 */
public interface BraintreeResponseListener<T> {
    void onResponse(T response);
}
