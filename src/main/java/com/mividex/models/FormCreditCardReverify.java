/*
 * Form element for re-verifying a stored card by its security code alone. getCardBuilder hands
 * Braintree a CardBuilder with only the CVV and with validation turned off. The nonce listener
 * then calls updatePostBody, which writes into the map given through setPostBody, but only once
 * the code is set.
 */
package com.mividex.models;

import com.braintreepayments.api.models.CardBuilder;

import java.util.LinkedHashMap;

public class FormCreditCardReverify extends FormObject {

    protected static final String TAG = "FormCreditCardReverify";
	public static final String TYPE = "credit_card_reverify";

	public String ccSecurityCode;
	
	private CardBuilder mCardBuilder;
	private LinkedHashMap<String, Object> mPostBody;
	
	public void updatePostBody(String key, String stringVal) {
	    if (ccSecurityCode != null){
	        // Under the map's lock, as the loader thread polls it.
	        synchronized (mPostBody) {
	            mPostBody.put(key, stringVal);
	        }
	    }
	}
	
	public void setPostBody(LinkedHashMap<String, Object> mPostBody){
	    this.mPostBody = mPostBody;
	}
	
	public CardBuilder getCardBuilder(){
    	    mCardBuilder = new CardBuilder()
    	    		.validate(false)
    	    		.cvv(this.ccSecurityCode);
	    
	    return mCardBuilder;
	}
}
