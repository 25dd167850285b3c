package com.braintreepayments.api;

import android.app.Activity;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Braintree's BraintreeFragment (Braintree, a billing service, is not available
 * here): not a real fragment, only the holder of the listeners that Card and AndroidPay report
 * to. Like the original, an activity that implements a listener interface is registered too.
 * Results are told at once, on the calling thread.
 */
public class BraintreeFragment {

    private final Activity activity;
    private final CopyOnWriteArrayList<BraintreeListener> listeners = new CopyOnWriteArrayList<BraintreeListener>();

    private BraintreeFragment(Activity activity) {
        this.activity = activity;
        if (activity instanceof BraintreeListener) {
            listeners.add((BraintreeListener) activity);
        }
    }

    /** Refuses a missing (null or empty) authorization. */
    public static BraintreeFragment newInstance(Activity activity, String authorization) throws InvalidArgumentException {
        if (authorization == null || authorization.length() == 0) {
            throw new InvalidArgumentException("A client token or tokenization key is required");
        }
        return new BraintreeFragment(activity);
    }

    public void addListener(BraintreeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(BraintreeListener listener) {
        listeners.remove(listener);
    }

    /** Hands over a client for the Android Pay calls; like every client here, it never connects. */
    public void getGoogleApiClient(BraintreeResponseListener<GoogleApiClient> listener) {
        listener.onResponse(new GoogleApiClient.Builder(activity).build());
    }

    void postNonce(PaymentMethodNonce nonce) {
        for (BraintreeListener l : listeners) {
            if (l instanceof PaymentMethodNonceCreatedListener) {
                ((PaymentMethodNonceCreatedListener) l).onPaymentMethodNonceCreated(nonce);
            }
        }
    }

    void postError(Exception error) {
        for (BraintreeListener l : listeners) {
            if (l instanceof BraintreeErrorListener) {
                ((BraintreeErrorListener) l).onError(error);
            }
        }
    }
}
