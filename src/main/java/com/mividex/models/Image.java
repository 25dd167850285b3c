/*
 * API model of an image. It holds URLs for several renditions, some with a dimension list, plus
 * the source and caption.
 */
package com.mividex.models;

import java.util.ArrayList;

public class Image extends ApiObject {

    public final static String TYPE = "Image";
    public static final String BASE_PATH = "image";
    public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mividex." + BASE_PATH;
    public final static String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.mividex." + BASE_PATH;
    public final static String CONTENT_URI = "content://com.mividex/image/";

    public String source;
    public String caption;
    public String feature_url;
    public String retina_url;
    public String showcase_url;
    public String largebox_url;
    /**
     * Read by getAspectRatio, which divides the first entry by the second.
     */
    public ArrayList<Object> largebox_dimensions;
    public String mediumbox_url;
    public ArrayList<Object> mediumbox_dimensions;
    public String smallbox_url;
    public ArrayList<Object> smallbox_dimensions;
    public String column_url;
    public String orig_url;
    public ArrayList<Object> orig_dimensions;
    public String square_url;
    public String tinysquare_url;

    private static final long serialVersionUID = -2009386071748561785L;

    /**
     * Uses the first dimension list that has exactly two entries, checking largebox, then
     * mediumbox, then smallbox, and returns 1 when none qualifies; orig_dimensions is never
     * consulted. Each entry's string form must parse as an integer, or Integer.valueOf throws
     * NumberFormatException. The float cast makes the division a float one, so [800, 600] gives
     * 1.333 rather than 1, and a zero second entry yields Infinity or NaN instead of an exception.
     */
    public float getAspectRatio() {
        if (largebox_dimensions != null && largebox_dimensions.size() == 2) {
            return (float) Integer.valueOf(largebox_dimensions.get(0).toString()) / Integer.valueOf(largebox_dimensions.get(1).toString());
        }
        if (mediumbox_dimensions != null && mediumbox_dimensions.size() == 2) {
            return (float) Integer.valueOf(mediumbox_dimensions.get(0).toString()) / Integer.valueOf(mediumbox_dimensions.get(1).toString());
        }
        if (smallbox_dimensions != null && smallbox_dimensions.size() == 2) {
            return (float) Integer.valueOf(smallbox_dimensions.get(0).toString()) / Integer.valueOf(smallbox_dimensions.get(1).toString());
        }

        return 1;
    }


}
