package com.braintreepayments.api.exceptions;

/**
 * Stand-in for Braintree's InvalidArgumentException (Braintree not available here): thrown by
 * BraintreeFragment.newInstance when the authorization (client token) is missing.
 */
public class InvalidArgumentException extends Exception {

    public InvalidArgumentException(String message) {
        super(message);
    }
}
