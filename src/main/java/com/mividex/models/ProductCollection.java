package com.mividex.models;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.helpers.ApiHelper;

/**
 * API model of a named collection of products, with images and a list name. In a row it shows the
 * large image and, if present, the list name as a title.
 */
public class ProductCollection extends ApiObject {

    public final static String TYPE = "ProductCollection";
    public static final String BASE_PATH = "product-collection";
    public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mividex." + BASE_PATH;
    public final static String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.mividex." + BASE_PATH;
    public final static String CONTENT_URI = "content://com.mividex/product-collection/";

    public String name;
    public String list_name;
    public String url;
    public Image image;
    public Image hero_image;

    private static final long serialVersionUID = -7257978848703486387L;


    public String getTitle() {
        // Maps an empty list name to null so the row can hide the title. A null list_name is not
        // handled and throws a NullPointerException.
        return this.list_name.length() < 1 ? null : this.list_name;
    }

    public String getActionBarTitle() {
        return this.name;
    }

    public int getRowLayout() {
        return R.layout.row_product_collection;
    }

    /**
     * The image comes from ApiHelper given the whole collection. The title view is set to GONE
     * when getTitle returns null and filled in otherwise.
     */
    public void updateRowView(View rowView, Context context) {
        ImageView imageView = (ImageView) rowView.findViewById(R.id.image);
        ApiHelper.setLargeImageForImageView(this, imageView);
        TextView titleText = (TextView) rowView.findViewById(R.id.titleText);
        if (getTitle() == null) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setText(getTitle());
        }
    }
}
