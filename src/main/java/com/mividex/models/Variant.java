/*
 * Models one product variant from the API, with its images, offer, text details, counts and
 * reviews. Its titles are put together from the brand, product and variant names. updateRowView
 * binds the variant into the row_product layout, adding a small star rating and an optional price
 * on top of the superclass row.
 */
package com.mividex.models;

import android.content.ContentResolver;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.views.StarsView;

import java.util.ArrayList;

public class Variant extends ApiObject {
    /**
     * This value is just the constant string as written. It is the only non-URI key declared here.
     */
    public static final String FULL_NAME_KEY = "com.mividex.models.Product.FULL_NAME_KEY";
    public static final String TYPE = "ProductVariant";
    public static final String BASE_PATH = "product-variant";
    public static final String CONTENT_URI = "content://com.mividex/" + BASE_PATH + "/";
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.mividex." + BASE_PATH;
    public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.mividex." + BASE_PATH;

    private static final long serialVersionUID = 2623211788381824075L;

    public ArrayList<Image> images;
    /**
     * Two separate image references, one plain and one hero, declared on one line.
     */
    public Image image, hero_image;
    public Offer offer;
    public String id_string;
    public String product_name;
    public String name;
    public String full_name;
    public String price;
    public String shipping_restrictions;
    public String brand_name;
    public String description;
    public String ingredients;
    
    public int photos_count;
    public int reviews_count;
    public int videos_count;
    public int likes_count;
    public int articles_count;
    
    /**
     * Stored as a double; the row casts it to float for StarsView.
     */
    public double rating;
    public String reviews_title;
    public ArrayList<Review> reviews;
    
    public String url;
    
    public String getSuperTitle() {
        return brand_name;
    }
    
    /**
     * String concatenation joins the product and variant names with a space, for example
     * "Lipstick" and "Ruby" give "Lipstick Ruby". A null part is printed as the text "null".
     */
    public String getTitle() {
        return product_name + " " + name;
    }

    /**
     * Brand and product make the action bar title, and the variant name alone is the subtitle, so
     * together they show all three names.
     */
    public String getActionBarTitle() {
        return brand_name + " " + product_name;
    }

    public String getActionBarSubtitle() {
        return name;
    }

    public int getRowLayout() {
        return R.layout.row_product;
    }

    /**
     * The price view is hidden first and shown again only when price is non-null. A reused row
     * view therefore never keeps a price from the variant it last showed.
     */
    public void updateRowView(View v, Context context) {
        super.updateRowView(v, context);
        TextView superText = (TextView) v.findViewById(R.id.superText);
        superText.setText(getSuperTitle());
        
        StarsView starsView = (StarsView) v.findViewById(R.id.starsRating);
        starsView.setIsSmall(true);
        starsView.setRating((float) rating);

        TextView priceText = (TextView) v.findViewById(R.id.price);
        priceText.setVisibility(View.GONE);
        if (price != null) {
            priceText.setVisibility(View.VISIBLE);
            priceText.setText(price);
        }
    }
}
