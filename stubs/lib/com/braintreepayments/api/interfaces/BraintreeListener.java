package com.braintreepayments.api.interfaces;

/**
 * Stand-in for Braintree's BraintreeListener (Braintree not available here): the common type of
 * the listeners a BraintreeFragment is given.
 */
public interface BraintreeListener {
}
