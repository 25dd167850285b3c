package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ImageViewTouch variant (imagezoom) that PhotoFragment uses, not available
 * here: a plain ImageView without zooming that tells its listeners each time a bitmap is set
 * through setImageBitmap.
 */
public class ImageViewTouch extends ImageView {

    /** Told after a bitmap has been set. */
    public interface ImageViewListener {
        void didSetImageBitmap();
    }

    private final List<ImageViewListener> listeners = new ArrayList<ImageViewListener>();

    public ImageViewTouch(Context context) {
        super(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addListener(ImageViewListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ImageViewListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A copy, because a listener may remove itself while it is told (PhotoFragment does).
        for (ImageViewListener l : new ArrayList<ImageViewListener>(listeners)) {
            l.didSetImageBitmap();
        }
    }
}
