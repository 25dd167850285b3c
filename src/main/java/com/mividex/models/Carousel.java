/*
 * API model of a carousel row holding a list of other API objects. It overrides the three-argument
 * updateRowView, so the adapter's call reaches it directly and skips the base image and title
 * binding. It links the page control to the gallery, hands the gallery the items and reuses the
 * adapter's click listener, so taps on gallery items go through the same handler as list rows.
 */
package com.mividex.models;

import android.content.Context;
import android.view.View;

import com.mividex.R;
import com.mividex.controllers.ApiAdapter;
import com.mividex.views.BImageGallery;
import com.mividex.views.BPageControl;

import java.util.ArrayList;

public class Carousel extends ApiObject  {
		
	private static final long serialVersionUID = -7839573339556890285L;
	public static final String CONTENT_URI = "content://com.mividex/carousel/";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mividex.carousel";
	public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.mividex.carousel";	
	
	public static final String TYPE = "Carousel";
	public static final String BASE_PATH = "carousel";
			
	public int active_index;

	public ArrayList<ApiObject> items;

	private static final String TAG = "Carousel";

	@Override
	public void updateRowView(View view, Context context, ApiAdapter apiAdapter) {
	    BImageGallery gallery = (BImageGallery) view.findViewById(R.id.gallery);
	    BPageControl pageControl = (BPageControl) view.findViewById(R.id.pageControl);
	    
	    gallery.pageControl = pageControl;
	    gallery.setApiObjects(this.items);
	    gallery.clickListener = apiAdapter.clickListener;
	}
	
	
}
