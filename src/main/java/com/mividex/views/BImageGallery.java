/*
 * A ViewPager that shows one page per Image. Each page is an ImageView inflated from item_image,
 * and its picture is loaded from the image's largebox_url through ApiHelper. Callers pass images
 * either directly or wrapped in ApiObjects. Both paths fill the gallery's images list and then set
 * a fresh GalleryAdapter, which reads that list by position on every call.
 */
package com.mividex.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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

public class BImageGallery extends ViewPager {
	private static final String TAG = "BImageGallery";
	
	public BPageControl pageControl;
	
	GalleryAdapter adapter;
	/**
	 * Shared with the inner adapter: getCount and instantiateItem index into whatever list this
	 * field holds at the time of the call.
	 */
	ArrayList<Image> images = new ArrayList<Image>();
	
	public android.view.View.OnClickListener clickListener;
	
	public BImageGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	/**
	 * Keeps only objects whose class has a public field named "image", read by reflection. The
	 * adapter is always replaced, even when no image was collected, as in setImages.
	 */
	public void setApiObjects(ArrayList<ApiObject> apiObjects) {
		this.images = new ArrayList<Image>();
		for(ApiObject a : apiObjects) {
			try {
				Field imageField = a.getClass().getField("image");
				if (imageField != null) {
					this.images.add((Image) imageField.get(a));					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		adapter = new GalleryAdapter();
		this.setAdapter(adapter);
	}
	
	public void setImages(ArrayList<Image> images) {
		// The caller's list is kept as given, and null is accepted because getCount treats it as
		// zero pages.
		this.images = images;
		adapter = new GalleryAdapter();
		this.setAdapter(adapter);
	}
	
	public class GalleryAdapter extends PagerAdapter {

	    protected LayoutInflater mLayoutInflater;

	    public GalleryAdapter() {
	    	mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	    	// A null entry adds nothing to the container and returns null as the page object, so
	    	// isViewFromObject matches no view at that position.
	    	Image image = images.get(position);
	        ImageView iv = null;
	        if (image != null) {
	        	iv = (ImageView) mLayoutInflater.inflate(R.layout.item_image, container, false);
	        	ApiHelper.setUrlForImageView(image.largebox_url, iv);
	        	container.addView(iv);
	        }

	        return iv;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	    	// Non-view page objects, such as the null returned for a null image, have nothing to
	    	// remove.
	    	if (object instanceof View)
	    		container.removeView((View)object);
	    }

	    @Override
	    public int getCount() {
	        return images != null ? images.size() : 0;
	    }

	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	    	// The page object is the ImageView itself, so identity is the match; a null object
	    	// never matches.
	    	return object instanceof ImageView && view instanceof ImageView && view == object;
	    }
	}
}
