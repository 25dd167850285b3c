package com.mividex.models;

import com.braintreepayments.api.models.CardBuilder;

import java.util.LinkedHashMap;

public class FormCreditCard extends FormObject {

    protected static final String TAG = "FormCreditCard";
	private static final long serialVersionUID = 1863214595128664211L;
	public static final String TYPE = "credit_card";

	public String ccNumber;
	public String ccExpMonth;
	public String ccExpYear;
	public String ccSecurityCode;
	
	private CardBuilder mCardBuilder;
	private LinkedHashMap<String, Object> mPostBody;
	
	/**
	 * The first argument is the key. It is written only once all four card fields are set;
	 * setPostBody must run first.
	 */
	public void updatePostBody(String key, String stringVal) {
	    if (ccNumber != null && ccExpMonth != null && ccExpYear != null && ccSecurityCode != null){
	        // Under the map's lock, as the loader thread polls it.
	        synchronized (mPostBody) {
	            mPostBody.put(key, stringVal);
	        }
	    }
	}
	
	public void setPostBody(LinkedHashMap<String, Object> mPostBody){
	    this.mPostBody = mPostBody;
	}
	
	/**
	 * Built anew from the card fields on each call. Expiry is joined as month/year.
	 */
	public CardBuilder getCardBuilder(){
    	    mCardBuilder = new CardBuilder()
    	    .cardNumber(this.ccNumber)
    	    .expirationDate(this.ccExpMonth + "/" + this.ccExpYear)
    	    .cvv(this.ccSecurityCode);
	    
	    return mCardBuilder;
	}
}
