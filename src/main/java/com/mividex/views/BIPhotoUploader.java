/*
 * Contract for screens that take a photo from the camera or album and show it from its URI.
 */
package com.mividex.views;

import android.content.DialogInterface;
import android.net.Uri;

@SuppressWarnings("unused")
public interface BIPhotoUploader {

    public static final String IMAGE_URI = "IMAGE_URI";

    public Uri imageUri = null;

    public DialogInterface.OnClickListener photoListener = null;

    public void setImage(Uri imageUri);

    public void camera();
    public void album();
}
