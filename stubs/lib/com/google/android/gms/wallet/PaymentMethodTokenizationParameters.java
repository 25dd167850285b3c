package com.google.android.gms.wallet;

/**
 * Stand-in for Google Play services' (Android Pay) PaymentMethodTokenizationParameters (not
 * available here): only a type; the AndroidPay stand-in never hands one out.
 */
public final class PaymentMethodTokenizationParameters {

    private PaymentMethodTokenizationParameters() {
    }
}
