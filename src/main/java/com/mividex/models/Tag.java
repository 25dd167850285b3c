package com.mividex.models;

import java.util.ArrayList;

/**
 * API model of a named tag whose children are also tags, so tags form a tree of any depth.
 */
public class Tag extends ApiObject {

    public final static String TYPE = "Tag";
    public static final String BASE_PATH = "tag";
    public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mividex." + BASE_PATH;
    public final static String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.mividex." + BASE_PATH;
    public final static String CONTENT_URI = "content://com.mividex/tag/";

    public String name;
    public ArrayList<Tag> children;

    private static final long serialVersionUID = -8282731578290871704L;
}
