package com.braintreepayments.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.TokenizationParametersListener;
import com.google.android.gms.wallet.FullWallet;

/**
 * Stand-in for Braintree's AndroidPay (Braintree and Android Pay are not available here): it is
 * never ready to pay, and the calls that would need it report an error to the fragment's
 * BraintreeErrorListeners instead of answering.
 */
public class AndroidPay {

    private static final String TAG = "Braintree";

    private AndroidPay() {
    }

    /** Always answers false, later on the main thread as the original does. The fragment may be null. */
    public static void isReadyToPay(BraintreeFragment fragment, final BraintreeResponseListener<Boolean> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(Boolean.FALSE);
            }
        });
    }

    /** The listener is never told: there are no parameters. */
    public static void getTokenizationParameters(BraintreeFragment fragment, TokenizationParametersListener listener) {
        refuse(fragment, "getTokenizationParameters");
    }

    /** No nonce is made: unpaid. */
    public static void tokenize(BraintreeFragment fragment, FullWallet fullWallet) {
        refuse(fragment, "tokenize");
    }

    private static void refuse(BraintreeFragment fragment, String call) {
        Exception e = new Exception("Android Pay is not available");
        Log.w(TAG, "AndroidPay." + call + ": " + e.getMessage());
        if (fragment != null) {
            fragment.postError(e);
        }
    }
}
