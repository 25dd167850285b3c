/*
 * Sends Google Analytics events and purchase hits through one lazily built tracker that all the
 * static methods share. A screen must first call startSession with an Activity, which stores the
 * context that log and logEventFromHeaderJson later use; until then log drops every event.
 * stopSession only reports the Activity stop to Google Analytics. Network responses reach
 * checkAnalyticsHeaders, which passes each matching header's JSON to logEventFromHeaderJson, where
 * it is turned into purchase hits.
 */
package com.mividex.controllers;

import android.app.Activity;
import android.content.Context;

import com.mividex.R;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;

public class AnalyticsController {

	static private final String TAG = "AnalyticsController";
    /**
     * Built once by getTracker and reused afterwards; getTracker is synchronized, so concurrent
     * first calls still build only one tracker.
     */
    static private Tracker mTracker	    = null;
    /**
     * Set only by startSession and never cleared by stopSession; log sends nothing while it is
     * null.
     */
    static private Context mContext     = null;

    // Matched case-insensitively against the response headers
    static public  final String ANALYTICS_HEADER_KEY            = "Mividex-Analytics";

    // Keys in the JSON carried by the analytics header
    static private final String ADJUST_BASE_KEY                 = "data";
    static private final String ADJUST_ID_KEY                   = "id";
    static private final String ADJUST_ITEMS_KEY                = "items";
    static private final String ADJUST_TAX_KEY                  = "tax";
    static private final String ADJUST_SHIPPING_KEY             = "shipping";
    static private final String ADJUST_REVENUE_KEY              = "revenue";
    static private final String ADJUST_PRODUCT_ID_KEY           = "sku";
    static private final String ADJUST_PRODUCT_NAME_KEY         = "name";
    static private final String ADJUST_PRODUCT_CATEGORY_KEY     = "category";
    static private final String ADJUST_PRODUCT_PRICE_KEY        = "price";
    static private final String ADJUST_PRODUCT_QUANTITY_KEY     = "quantity";

    synchronized static public Tracker getTracker(Context context) {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            // The tracker's configuration comes from the analytics XML resource.
            mTracker = analytics.newTracker(R.xml.analytics);
        }
        return mTracker;
    }

    static public void startSession (Context context) {
        // Non-Activity contexts are ignored entirely, so mContext keeps its previous value.
        if (context != null && context instanceof Activity){
            mContext = context;
            getTracker(context);
            GoogleAnalytics.getInstance(context).reportActivityStart((Activity) context);
        }
    }

    static public void stopSession (Context context) {
        if (context != null && context instanceof Activity) {
            GoogleAnalytics.getInstance(context).reportActivityStop((Activity) context);
        }
    }

    static public void log(String eventId) {
        AnalyticsController.log(eventId, null);
    }

    /**
     * Sends the event to the tracker once a screen has started a session, its parameters as the
     * label.
     */
    static public void log(String eventId, Map<?,?> parameters) {
        if (mContext != null) {
            getTracker(mContext).send(new HitBuilders.EventBuilder()
                    .setAction(eventId)
                    .setLabel(parameters == null ? null : parameters.toString())
                    .build());
        }
    }

    static public void checkAnalyticsHeaders(Header[] headers) {
        // Every header whose name matches is logged, so two such headers produce two separate
        // calls.
        for (Header h : headers) {
            if (h.getName().equalsIgnoreCase(AnalyticsController.ANALYTICS_HEADER_KEY)) {
                AnalyticsController.logEventFromHeaderJson(h.getValue());
            }
        }
    }

    /**
     * Expects a JSON array of objects, each holding a "data" object with optional id, tax,
     * shipping, revenue and items, and sends one screen-view hit with a purchase action per array
     * entry. For example
     * [{"data":{"id":"A1","revenue":30,"tax":2,"items":[{"sku":7,"name":"Cap","price":9.5,"quantity":2}]}}]
     * sends transaction A1 with revenue 30, tax 2, shipping 0 and one product whose id is "7".
     */
    static public void logEventFromHeaderJson(String jsonString) {

        ObjectMapper mMapper = new ObjectMapper();
        mMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        try {

            ArrayList<LinkedHashMap> jsonData = mMapper.readValue(jsonString, ArrayList.class);

            for (LinkedHashMap item : jsonData) {

                // An entry without "data" gives null here, and the containsKey call below throws
                // into the outer catch, which stops the remaining entries.
                LinkedHashMap<String, Object> data = (LinkedHashMap<String, Object>) item.get(AnalyticsController.ADJUST_BASE_KEY);
                
                String orderId = "";
                // Missing keys leave these at the empty id and zero amounts.
                long total = 0, tax = 0, shipping = 0;
                ArrayList<LinkedHashMap> items = null;

                if (data.containsKey(AnalyticsController.ADJUST_ID_KEY       )) orderId   =    (String) data.get(AnalyticsController.ADJUST_ID_KEY       );
                // The amounts must arrive as JSON integers that fit an Integer. A value such as
                // 12.5 reaches Jackson as a Double, so the cast throws and the outer catch ends
                // the loop, and later array entries are not sent.
                if (data.containsKey(AnalyticsController.ADJUST_TAX_KEY      )) tax       = (Integer) data.get(AnalyticsController.ADJUST_TAX_KEY      );
                if (data.containsKey(AnalyticsController.ADJUST_SHIPPING_KEY )) shipping  = (Integer) data.get(AnalyticsController.ADJUST_SHIPPING_KEY );
                if (data.containsKey(AnalyticsController.ADJUST_REVENUE_KEY  )) total     = (Integer) data.get(AnalyticsController.ADJUST_REVENUE_KEY  );
                if (data.containsKey(AnalyticsController.ADJUST_ITEMS_KEY    )) items     = (ArrayList<LinkedHashMap>) data.get(AnalyticsController.ADJUST_ITEMS_KEY);

                ProductAction analyticsProductAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                        .setTransactionId(orderId)
                        .setTransactionRevenue(total)
                        .setTransactionTax(tax)
                        .setTransactionShipping(shipping);

                HitBuilders.ScreenViewBuilder analyticsTransactionBuilder = new HitBuilders.ScreenViewBuilder().setProductAction(analyticsProductAction);


                if (items != null) {
                    for (LinkedHashMap<String, Object> i : items) {

                        if (i != null) {

                            try {
                                String sku = "";

                                // A numeric sku is turned into text; any other type leaves the id
                                // empty.
                                if (i.get(AnalyticsController.ADJUST_PRODUCT_ID_KEY) instanceof Integer) {
                                    sku = String.valueOf(i.get(AnalyticsController.ADJUST_PRODUCT_ID_KEY));
                                } else if (i.get(AnalyticsController.ADJUST_PRODUCT_ID_KEY) instanceof String) {
                                    sku = (String) i.get(AnalyticsController.ADJUST_PRODUCT_ID_KEY);
                                }

                                String productName = (String) i.get(AnalyticsController.ADJUST_PRODUCT_NAME_KEY);
                                String productCategory = (String) i.get(AnalyticsController.ADJUST_PRODUCT_CATEGORY_KEY);
                                // Price must be a JSON number with a fraction part and quantity a
                                // JSON integer. A price written as 9 is an Integer, so the cast
                                // throws; the inner catch then drops only this product, and the
                                // hit is still sent.
                                double itemPrice = (double) i.get(AnalyticsController.ADJUST_PRODUCT_PRICE_KEY);
                                int itemQuantity = (int) i.get(AnalyticsController.ADJUST_PRODUCT_QUANTITY_KEY);


                                Product analyticsProduct = new Product()
                                        .setId(sku)
                                        .setName(productName)
                                        .setPrice(itemPrice)
                                        .setQuantity(itemQuantity)
                                        .setCategory(productCategory);
                                if (analyticsProduct != null) {
                                    analyticsTransactionBuilder.addProduct(analyticsProduct);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                
                // Sent even when no product was added, as a purchase that carries only the
                // transaction totals.
                getTracker(mContext).send(analyticsTransactionBuilder.build());

            }
        } 
        
        catch (Exception e) {
            e.printStackTrace();
        }
    }


}
