/*
 * API model of an offer to sell an item. It holds the price both as display text and as a
 * BigDecimal, flags for stock, exclusivity and purchasability, and the variant the offer covers.
 */
package com.mividex.models;

import java.math.BigDecimal;

public class Offer extends ApiObject {

    public final static String TYPE = "Offer";
    public static final String BASE_PATH = "offer";
    public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mividex." + BASE_PATH;
    public final static String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.mividex." + BASE_PATH;
    public final static String CONTENT_URI = "content://com.mividex/offer/";

    public String price;
    /**
     * Numeric form of the price, kept separately from the price text above.
     */
    public BigDecimal price_decimal;
    public boolean in_stock;
    public boolean exclusive;
    public boolean not_purchasable;
    public Variant variant;

    private static final long serialVersionUID = 7428527269898785922L;

}
