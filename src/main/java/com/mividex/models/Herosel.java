/*
 * Carousel variant with its own type tag and content-provider type and URI strings.
 */
package com.mividex.models;

import com.mividex.R;

public class Herosel extends Carousel {

    public final static String TYPE = "Herosel";
    public static final String BASE_PATH = "herosel";
    public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mividex." + BASE_PATH;
    public final static String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.mividex." + BASE_PATH;
    public final static String CONTENT_URI = "content://com.mividex/herosel/";

    private static final long serialVersionUID = -1501547494253009988L;

    /**
     * Rows for this kind use the row_herosel layout.
     */
    public int getRowLayout() {
        return R.layout.row_herosel;
    }
}
