package com.mividex.models;

import java.util.ArrayList;

/**
 * API model of a navigation section with a name, an icon, a URL and a list of filters.
 */
public class Section extends ApiObject {

    public final static String TYPE = "Section";
    public static final String BASE_PATH = "section";
    public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mividex." + BASE_PATH;
    public final static String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.mividex." + BASE_PATH;
    public final static String CONTENT_URI = "content://com.mividex/section/";

    public String name;
    public String icon;
    public String url;
    public ArrayList<Filter> filters;

    private static final long serialVersionUID = -8799025243764826119L;

    /**
     * Shows the name when it is non-null and not empty. Otherwise it defers to the inherited
     * toString.
     */
    public String toString () {
        if (this.name != null && !this.name.equals("")) {
            return this.name;
        }
        return super.toString();
    }
}
