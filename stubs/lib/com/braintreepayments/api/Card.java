package com.braintreepayments.api;

import android.util.Log;

import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;

/**
 * Stand-in for Braintree's Card tokenizing (Braintree, a billing service, is not available here).
 * It answers unpaid: tokenize hands the card to {@link #gateway}, which by default declines, so the
 * fragment's BraintreeErrorListeners are told the error and no nonce is made. Only a test may
 * replace the gateway with one that makes a nonce from the card; then the fragment's
 * PaymentMethodNonceCreatedListeners are told that nonce. Nothing outside the tests sets it.
 */
public class Card {

    private static final String TAG = "Braintree";

    /** Turns a card into a nonce, or throws to decline it. */
    public interface Gateway {
        PaymentMethodNonce tokenize(CardBuilder card) throws Exception;
    }

    /** The default gateway: declines every card. */
    public static final Gateway DECLINE = new Gateway() {
        @Override
        public PaymentMethodNonce tokenize(CardBuilder card) throws Exception {
            throw new Exception("Card declined: no payment service is available");
        }
    };

    /** The gateway tokenize uses. Tests may set it, and should set it back to DECLINE. */
    public static volatile Gateway gateway = DECLINE;

    private Card() {
    }

    public static void tokenize(BraintreeFragment fragment, CardBuilder cardBuilder) {
        PaymentMethodNonce nonce;
        try {
            Gateway g = gateway;
            nonce = (g == null ? DECLINE : g).tokenize(cardBuilder);
            if (nonce == null) {
                throw new Exception("Card declined: no nonce");
            }
        } catch (Exception e) {
            Log.w(TAG, "tokenize: " + e.getMessage());
            fragment.postError(e);
            return;
        }
        fragment.postNonce(nonce);
    }
}
