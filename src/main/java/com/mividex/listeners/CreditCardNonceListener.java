/*
 * Receives the payment method nonce that Braintree creates and stores it as "payment_method_nonce"
 * in the target FormCreditCard's post body. That form adds it only once all four card fields are
 * set.
 */
package com.mividex.listeners;

import com.mividex.models.FormCreditCard;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;

public class CreditCardNonceListener implements PaymentMethodNonceCreatedListener {
	private FormCreditCard mFormTarget; 
	public CreditCardNonceListener(FormCreditCard target) {
		mFormTarget = target;
	}
	
	@Override
	public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
		mFormTarget.updatePostBody("payment_method_nonce", paymentMethodNonce.getNonce());
	}
}
