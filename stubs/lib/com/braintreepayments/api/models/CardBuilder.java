package com.braintreepayments.api.models;

/**
 * Stand-in for Braintree's CardBuilder (Braintree not available here): holds the card data given
 * for tokenizing, with getters so that a test's Card.Gateway can make a nonce from it.
 */
public class CardBuilder {

    private String cardNumber;
    private String expirationDate;
    private String cvv;
    private boolean validate = true;

    public CardBuilder cardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
        return this;
    }

    /** As given, "MM/YYYY" (or "MM/YY"). */
    public CardBuilder expirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
        return this;
    }

    public CardBuilder cvv(String cvv) {
        this.cvv = cvv;
        return this;
    }

    /** false asks the gateway not to check the card (a CVV-only re-verification). */
    public CardBuilder validate(boolean validate) {
        this.validate = validate;
        return this;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    /** The part of the expiration date before "/", or null. */
    public String getExpirationMonth() {
        if (expirationDate == null || expirationDate.indexOf('/') < 0) {
            return null;
        }
        return expirationDate.substring(0, expirationDate.indexOf('/'));
    }

    /** The part of the expiration date after "/", or null. */
    public String getExpirationYear() {
        if (expirationDate == null || expirationDate.indexOf('/') < 0) {
            return null;
        }
        return expirationDate.substring(expirationDate.indexOf('/') + 1);
    }

    public String getCvv() {
        return cvv;
    }

    public boolean isValidate() {
        return validate;
    }
}
