/*
 * Form model summarising one order: its identifiers, status, item count, total and creation time,
 * all as received.
 */
package com.mividex.models;

public class Order extends FormObject {

    public final static String TYPE = "Order";

    public String ciphered_id;
    public String order_number;
    public String status;
    public int items_count;
    public String total;
    public String created;

    private static final long serialVersionUID = -2151521582204809462L;
}
