/*
 * Does the same as the card listener, but for reverification. The Braintree nonce goes into
 * FormCreditCardReverify's post body as "payment_method_nonce", and is accepted only once the
 * security code is set and setPostBody has supplied the map.
 */
package com.mividex.listeners;

import com.mividex.models.FormCreditCardReverify;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;

public class CreditCardReverifyNonceListener implements PaymentMethodNonceCreatedListener {
	private FormCreditCardReverify mFormTarget; 
	public CreditCardReverifyNonceListener(FormCreditCardReverify target) {
		mFormTarget = target;
	}
	
	@Override
	public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
		mFormTarget.updatePostBody("payment_method_nonce", paymentMethodNonce.getNonce());
	}
}
