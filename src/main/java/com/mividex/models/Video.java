/*
 * Models a video from the API with its owner, counts and a list of transcodes. getSDUrl scans the
 * transcodes for the standard-definition stream. The title methods fall back to the uploader's
 * name when no title is set.
 */
package com.mividex.models;

import android.content.ContentResolver;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Video extends ApiObject {
    public static final String TYPE = "Video";
    public static final String BASE_PATH = "video";
    public static final String CONTENT_URI = "content://com.mividex/" + BASE_PATH + "/";
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.mividex." + BASE_PATH;
    public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.mividex." + BASE_PATH;
    private static final long serialVersionUID = 8857888709118745388L;
  
    public String url;
    public String yt_video_id;
    public Image image, hero_image;
    public User user;
    public String title;
    public String description;
    public String user_name;
    /**
     * Untyped entries; getSDUrl reads only those that are LinkedHashMap instances, as a JSON
     * parser produces for objects.
     */
    public ArrayList<Object> transcodes;
    public int length;
    public int likes_count;
    public int comments_count;
    public int products_count;
    public String created;
    public String featured;    
    
    /**
     * Returns the "url" of the first transcode map whose "format" equals "sd". Entries that are
     * not maps, have no format, or lack a url are skipped. For example,
     * [{format:"hd",url:A},{format:"sd",url:B}] gives B. It returns null when the list is null,
     * empty or has no match. A url value that is not a String throws ClassCastException at the
     * cast.
     */
    public String getSDUrl() {
        String url = null;
        if (transcodes == null || transcodes.isEmpty()) {
            return null;
        }
        for (Object transcode : transcodes) {
            if (transcode instanceof LinkedHashMap) {
                LinkedHashMap<?, ?> transcodeJson = (LinkedHashMap<?, ?>) transcode;
                if (transcodeJson.containsKey("format") && 
                    transcodeJson.get("format") != null) {
                    if ( transcodeJson.get("format").equals("sd") &&
                        transcodeJson.containsKey("url")) {
                        url = (String) transcodeJson.get("url");
                        return url;
                    }
                }
            }
        }
        return url;
    }
    
    public String getTitle() {
        return title;
    }

    public String getDetailText() {
        return user_name;
    }

    public String getActionBarTitle() {
        // Always the constant "Video", whatever the video; the subtitle carries the specific
        // title.
        return TYPE;
    }

    public String getActionBarSubtitle() {
        // Uses user_name when there is no title, so the subtitle can still be null if both are
        // null.
        return title != null ? title : user_name;
    }

};
