/*
 * Models a user profile from the API. It carries the same content URI and MIME-type constants as
 * the other models, counts of the user's contributions, and a follow flag. Its list title is the
 * user's name.
 */
package com.mividex.models;

import android.content.ContentResolver;

public class User extends ApiObject {
    public static final String TYPE = "User";
    public static final String BASE_PATH = "user";
    public static final String CONTENT_URI = "content://com.mividex/" + BASE_PATH + "/";
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.mividex." + BASE_PATH;
    public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.mividex." + BASE_PATH;
    private static final long serialVersionUID = 8906661419870384811L;

    public String url;
    public String name;
    /**
     * Declared as Object, so any parsed shape is accepted, and a reader must check its runtime
     * type before use.
     */
    public Object profile;
    
    public Image image;
    public int photos_count;
    public int comments_count;
    public int videos_count;
    public int reviews_count;
    public int followers_count;
    public String featured;
    public boolean is_followed;
    
    public String getTitle() {
        return name;
    }
};
