package com.braintreepayments.api.interfaces;

import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;

import java.util.Collection;

/**
 * Stand-in for Braintree's TokenizationParametersListener (Braintree not available here): told
 * the Android Pay tokenization parameters. The AndroidPay stand-in never calls it.
 */
public interface TokenizationParametersListener {
    void onResult(PaymentMethodTokenizationParameters parameters, Collection<Integer> allowedCardNetworks);
}
