/*
 * API model of a posted photo, with its author, image, counts and an optional hero image. Its
 * methods supply the text and layout a list row needs. When filling a row, it picks the image size
 * from the device class.
 */
package com.mividex.models;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.mividex.R;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.DeviceHelper;

public class Photo extends ApiObject {

    public final static String TYPE = "Photo";
    public static final String BASE_PATH = "photo";
    public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mividex." + BASE_PATH;
    public final static String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.mividex." + BASE_PATH;
    public final static String CONTENT_URI = "content://com.mividex/photo/";

    public String title;
    public String created;
    public User user;
    public Image image;
    public int likes_count;
    public int products_count;
    public int comments_count;
    public String description;
    public String url;
    public Image hero_image;
    public String featured;

    private static final long serialVersionUID = -2842914085884907852L;

    public String getTitle() {
        return this.title;
    }

    public String getDetailText() {
        // The user must be set, or this throws a NullPointerException.
        return user.name;
    }

    public String getActionBarTitle() {
        return TYPE;
    }

    public String getActionBarSubtitle() {
        // Falls back to the author's name when there is no title, which again needs user to be
        // set.
        return this.title != null ? this.title : user.name;
    }

    public int getRowLayout() {
        return R.layout.row_photo;
    }

    /**
     * Tablets get the large rendition and other devices the medium one. Both helpers are given the
     * whole photo, not just its image.
     */
    public void updateRowView(View rowView, Context context) {

        ImageView  photo = (ImageView) rowView.findViewById(R.id.image);
        if (DeviceHelper.isTablet(context)) {
            ApiHelper.setLargeImageForImageView(this, photo);
        } else {
            ApiHelper.setMediumImageForImageView(this, photo);
        }
    }
}
