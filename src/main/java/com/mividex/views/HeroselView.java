/*
 * Pager gallery that shows one hero image per API object and updates an optional page indicator.
 * setApiObjects reads each object's public hero_image field, or its image field when hero_image is
 * absent or null, using reflection. It fills two lists in step, images and items, so page n shows
 * images[n] and is tagged with items[n]. The adapter inflates an ImageView per page that loads the
 * image's orig_url and forwards taps to the base gallery's click listener.
 */
package com.mividex.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mividex.R;
import com.mividex.helpers.ApiHelper;
import com.mividex.models.ApiObject;
import com.mividex.models.Image;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class HeroselView extends BImageGallery {
    public static final String  TAG = "HeroselView";
    GalleryAdapter adapter;
    /**
     * Same order and length as images; an object without a readable image field is left out of
     * both.
     */
    ArrayList<ApiObject> items;

    protected LayoutInflater    mLayoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    public HeroselView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setApiObjects(ArrayList<ApiObject> l) {
        images = new ArrayList<Image>();
        items = new ArrayList<ApiObject>();
        for (ApiObject a : l) {
            // Prefer the hero image, fall back to the regular image. An object is kept only
            // together with its image, so page positions map onto items.
            Field f;
            try {
                // getField finds only public fields. A missing field or a value that is not an
                // Image throws, and the catch then tries image alone; an object with neither is
                // skipped.
                f = a.getClass().getField("hero_image");
                if (f.get(a) == null) {
                    f = a.getClass().getField("image");
                }
                images.add((Image)f.get(a));
                items.add(a);
            } catch (Exception e) {
                try {
                    f = a.getClass().getField("image");
                    images.add((Image)f.get(a));
                    items.add(a);
                } catch (Exception ex) {
                }
            }
        }
        // The adapter is replaced even when there is no image, and the page indicator counts the
        // same items.
        adapter = new GalleryAdapter();
        // Gives the adapter the click listener of this view.
        adapter.containingView = this;
        setAdapter(adapter);
        if (pageControl != null) {
        	setOnPageChangeListener(pageControl);
        	pageControl.setNumberOfPages(items.size());
        }
    }

    public class GalleryAdapter extends PagerAdapter {
    	public HeroselView containingView;

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            Image image = null;
            // A position without an image yields no page view; destroyItem and isViewFromObject
            // both accept null.
            if (images != null && position < images.size()) {
                image = images.get(position);
            }
            ImageView iv = null;

            if (image != null) {
                iv = (ImageView) mLayoutInflater.inflate(R.layout.item_heroimage, collection, false);
                // The tag carries the object so that the click listener can tell which item was
                // tapped.
                iv.setTag(items.get(position));
                iv.setOnClickListener(containingView.clickListener);
                ApiHelper.setUrlForImageView(image.orig_url,iv);
                collection.addView(iv);
            }

            return  iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object != null && object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public int getCount() {
            return (images != null) ? images.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched by identity with the ImageView returned from instantiateItem.
            return view != null && object != null && object instanceof  ImageView && view instanceof  ImageView && (view == object);
        }
    }
}
