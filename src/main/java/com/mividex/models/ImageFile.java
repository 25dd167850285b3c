/*
 * Pairs a local file path with a bitmap that may be loaded for it.
 */
package com.mividex.models;

import android.graphics.Bitmap;

public class ImageFile {

    public String filepath;
    public Bitmap bitmap;

    public String toString() {
        return filepath;
    }

    public String getFilename() {
        // Takes the text after the last '/'. A path with no '/' is returned whole, since
        // lastIndexOf gives -1 and the start becomes 0.
        if (filepath != null) {
            return filepath.substring(filepath.lastIndexOf('/') + 1, filepath.length());
        }
        return "image.jpg";
    }
}
