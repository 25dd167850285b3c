package com.mividex.views;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.FullWallet;

import java.util.LinkedHashMap;

/**
 * Review form of an Android Pay checkout (checkout/review-wallet), hosted by
 * WalletConfirmationActivity. The activity hands over the full wallet and the Braintree nonce made
 * from it, then calls post(), which sends the nonce with the form.
 */
public class WalletConfirmationFragment extends CartFragment {

    protected FullWallet mFullWallet;
    protected String mPaymentMethodNonce;

    public void setFullWallet(FullWallet fullWallet) {
        mFullWallet = fullWallet;
    }

    public void setPaymentMethodNonce(String paymentMethodNonce) {
        mPaymentMethodNonce = paymentMethodNonce;
    }

    /**
     * Fills the order summary and gets the Google API client that the activity loads the full
     * wallet with. The host is no CartActivity, so CartFragment's wallet button steps are left out.
     */
    @Override
    protected void onFormParsed() {
        setLabels();

        String token = getActivity().getIntent().getStringExtra(WalletConfirmationActivity.EXTRA_BRAINTREE_CLIENT_TOKEN);
        try {
            BraintreeFragment braintreeFragment = BraintreeFragment.newInstance(getActivity(), token);
            braintreeFragment.getGoogleApiClient(new BraintreeResponseListener<GoogleApiClient>() {
                @Override
                public void onResponse(GoogleApiClient googleApiClient) {
                    mGoogleApiClient = googleApiClient;
                }
            });
        } catch (InvalidArgumentException e) {
            // There was an issue with the authorization string.
        }
    }

    /**
     * The nonce goes under the same key the card forms use.
     */
    @Override
    protected LinkedHashMap<String, Object> getPostBody() {
        LinkedHashMap<String, Object> postBody = super.getPostBody();
        postBody.put("payment_method_nonce", mPaymentMethodNonce);
        return postBody;
    }
}
