/*
 * Maps Google Wallet data into what the app sends onward. getSaveAddressPostBody copies the
 * buyer's shipping address from a MaskedWallet into an ordered key/value map for a POST body.
 * createNotifyTransactionStatusRequest builds a status notice for a Google transaction id. The
 * string constants give the currency, merchant name and line-item labels.
 */
package com.mividex.helpers;

import com.google.android.gms.identity.intents.model.UserAddress;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.NotifyTransactionStatusRequest;

import java.util.LinkedHashMap;

public class WalletHelper {
	public static final String CURRENCY_CODE_USD = "USD";
	public static final String MERCHANT_NAME = "Mividex";
	public static final String DESCRIPTION_LINE_ITEM_CREDIT = "Credit";
	public static final String DESCRIPTION_LINE_ITEM_DISCOUNT = "Discount";
	public static final String DESCRIPTION_LINE_ITEM_SHIPPING = "Shipping";
	public static final String DESCRIPTION_LINE_ITEM_TAX = "Tax";

	/**
	 * LinkedHashMap keeps insertion order, so the body lists name, street, extended address,
	 * locality, region, postal code and phone in that order. The wallet must carry a buyer
	 * shipping address, since every getter is called on it.
	 */
	public static LinkedHashMap<String, String> getSaveAddressPostBody(MaskedWallet maskedWallet) {
		UserAddress shippingAddress = maskedWallet.getBuyerShippingAddress();
		LinkedHashMap<String, String> postBody = new LinkedHashMap<String, String>();
		
		postBody.put("full_name", shippingAddress.getName());
		postBody.put("street_address", shippingAddress.getAddress1()); 
		postBody.put("extended_address", shippingAddress.getAddress2());
		postBody.put("locality", shippingAddress.getLocality());
		postBody.put("region", shippingAddress.getAdministrativeArea());
		postBody.put("postal_code", shippingAddress.getPostalCode());
		postBody.put("phone", shippingAddress.getPhoneNumber());
		
		return postBody;
	}
	
	public static NotifyTransactionStatusRequest createNotifyTransactionStatusRequest(String googleTransactionId, int status) {
		return NotifyTransactionStatusRequest.newBuilder()
				.setGoogleTransactionId(googleTransactionId)
				.setStatus(status)
				.build();
	}
}
