/*
 * API model of a product, extending Variant with a brand, a primary tag, its variants, its offers
 * keyed by name, and rating data. Its getters supply row and action-bar text. updateRowView adds a
 * brand line and small stars on top of what Variant already fills in.
 */
package com.mividex.models;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.views.StarsView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Product extends Variant {

    public final static String TYPE = "Product";
    public static final String BASE_PATH = "product";
    public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mividex." + BASE_PATH;
    public final static String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.mividex." + BASE_PATH;
    public final static String CONTENT_URI = "content://com.mividex/product/";

    public Brand brand;
    public Tag primary_tag;
    public ArrayList<Variant> variants;
    public Object rating_distribution;
    public LinkedHashMap<String, Offer> offers;
    public String featured;

    private static final long serialVersionUID = -340128630781217112L;

    public String getSuperTitle() {
        // Needs brand to be set, or this throws a NullPointerException.
        return this.brand.name;
    }

    public String getTitle() {
        return this.name;
    }

    public String getActionBarTitle() {
        // Uses the inherited brand_name field, not brand.name, so the two can differ.
        return this.brand_name;
    }

    public String getDetailText() {
        // Needs primary_tag to be set.
        return primary_tag.name;
    }

    public int getRowLayout() {
        return R.layout.row_product;
    }

    public void updateRowView(View rowView, Context context) {
        // Lets Variant fill the shared parts of the row first, then adds the brand super-title and
        // a small star rating. The rating is cast to float for StarsView.
        super.updateRowView(rowView, context);

        TextView superText = (TextView) rowView.findViewById(R.id.superText);
        superText.setText(getSuperTitle());
        StarsView starsView = (StarsView) rowView.findViewById(R.id.starsRating);
        starsView.setIsSmall(true);
        starsView.setRating((float)this.rating);
    }
}
