package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' HitBuilders (not available here): a screen-view builder
 * that gathers a product action and products into a readable map for Tracker.send.
 */
public class HitBuilders {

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
