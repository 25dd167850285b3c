/*
 * Form model for one line of an order summary, such as a total, shipping or tax line, with a
 * title, a decimal value and detail text.
 */
package com.mividex.models;

import java.math.BigDecimal;

public class OrderSummaryItem extends FormObject {

    public final static String TYPE = "OrderSummaryItem";

    /**
     * Values expected in role, marking which kind of summary line this is.
     */
    public final static String ROLE_TOTAL = "total";
    public final static String ROLE_SHIPPING = "shipping";
    public final static String ROLE_TAX = "tax";

    public String role;
    public String title;
    public BigDecimal value_decimal;
    public String detail_text;
    private static final long serialVersionUID = 5603741989547150992L;
}
