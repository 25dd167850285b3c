/*
 * API model of a cart line: the offer bought, its quantity and the total price. The price is a
 * BigDecimal, so decimal amounts stay exact.
 */
package com.mividex.models;

import java.math.BigDecimal;

public class CartItem extends ApiObject  {
		
	private static final long serialVersionUID = -8775649160774185579L;
	public static final String TYPE = "CartItem";
	public static final String BASE_PATH = "CartItem";
	
	public int quantity;
	public BigDecimal total_price_decimal;
	
	//todo: make constructor only with quantity
	public Offer offer;
}
