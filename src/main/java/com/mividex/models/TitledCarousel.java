package com.mividex.models;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.controllers.ApiAdapter;

/**
 * Carousel variant that adds a title row, with its own type tag, content-provider strings and a
 * row layout that includes the title view.
 */
public class TitledCarousel extends Carousel {

    public final static String TYPE = "TitledCarousel";
    public static final String BASE_PATH = "titledcarousel";
    public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mividex." + BASE_PATH;
    public final static String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.mividex." + BASE_PATH;
    public final static String CONTENT_URI = "content://com.mividex/titledcarousel/";

    public String name;

    private static final long serialVersionUID = 8713741722936689420L;

    @Override
    public int getRowLayout() {
        return R.layout.row_titledcarousel;
    }

    /**
     * This is the three-argument overload that takes the adapter. The parent fills the carousel
     * first, then name goes into the titleText view; a null name leaves the title blank.
     */
    public void updateRowView(View rowView, Context context, ApiAdapter adapter) {
        super.updateRowView(rowView, context, adapter);

        TextView titleText = (TextView) rowView.findViewById(R.id.titleText);
        titleText.setText(name);
    }
}
