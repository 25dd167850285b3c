package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' HitBuilders (not available here): a screen-view builder
 * that gathers a product action and products, and an event builder, into readable maps for
 * Tracker.send.
 */
public class HitBuilders {

    public static class EventBuilder {

        private final LinkedHashMap<String, String> hit = new LinkedHashMap<String, String>();

        public EventBuilder() {
            hit.put("hitType", "event");
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(hit);
        }
    }

    public static class ScreenViewBuilder {

        private ProductAction productAction;
        private final LinkedHashMap<String, String> products = new LinkedHashMap<String, String>();

        public ScreenViewBuilder setProductAction(ProductAction action) {
            this.productAction = action;
            return this;
        }

        public ScreenViewBuilder addProduct(Product product) {
            products.put("product" + (products.size() + 1), String.valueOf(product));
            return this;
        }

        /** Keys: hitType, then productAction if set, then product1, product2, ... */
        public Map<String, String> build() {
            LinkedHashMap<String, String> hit = new LinkedHashMap<String, String>();
            hit.put("hitType", "screenview");
            if (productAction != null) {
                hit.put("productAction", productAction.toString());
            }
            hit.putAll(products);
            return hit;
        }
    }
}
