/*
 * Pages through a list of API objects as tiles, each showing an image, a title and a detail line.
 * setApiObjects copies the non-null objects into items and installs a fresh GalleryAdapter, which
 * reads that shared list to count, build and fill pages. Each tile carries its object as a tag and
 * uses the containing view's clickListener.
 */
package com.mividex.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.helpers.ApiHelper;
import com.mividex.models.ApiObject;
import com.mividex.models.Image;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class TitledCarouselView extends BImageGallery {
	public static final String TAG = "TitledCarouselView";

    GalleryAdapter adapter;
    ArrayList<ApiObject> items;
	
	public TitledCarouselView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setApiObjects(ArrayList<ApiObject> apiObjects) {
		// A new list on each call, so later changes to the caller's list don't reach the pager.
		items = new ArrayList<ApiObject>();
		for(ApiObject obj : apiObjects) {
			if(obj != null && obj instanceof ApiObject) {
				items.add(obj);
			}
		}
		
		// The adapter is replaced even with no non-null items, so the pager never keeps a count
		// that changed under it.
		adapter = new GalleryAdapter();
		adapter.containingView = this;
		setAdapter(adapter);
	}
	
	public class GalleryAdapter extends PagerAdapter {
		
        /**
         * Set by setApiObjects right after construction. instantiateItem reads its clickListener,
         * so it must be set before the pager builds pages.
         */
        public TitledCarouselView containingView;
		
		protected LayoutInflater mLayoutInflater;
		
		public GalleryAdapter() {
			mLayoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
        @Override
        public Object instantiateItem (ViewGroup container, int position) {
        	ApiObject object = null;
        	// A position past the end of items produces no page.
        	if(items != null && position < items.size())
        		object = items.get(position);

        	View imageLayout = null;
        	
        	if(object != null) {
        		// Any exception while inflating, populating or adding is swallowed, and the page
        		// object is whatever imageLayout held at that point.
        		try {
		            imageLayout = mLayoutInflater.inflate(R.layout.item_grid, container, false);
		            
		            imageLayout.setOnClickListener(containingView.clickListener);
		            imageLayout.setTag(object);
		            
		            populate(imageLayout, object);
		
		            container.addView(imageLayout);
        		} catch(Exception ex) {};
        	}

            // The returned view is also the page key that isViewFromObject and destroyItem compare
            // against.
            return imageLayout;
        }

        @Override
        public void destroyItem (ViewGroup container, int position, Object object) {
        	if(object != null && object instanceof View)
        		container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return (items != null ? items.size() : 0);
        }

        @Override
        public float getPageWidth(int position) {
        	// A single tile fills the pager. Otherwise each page takes a third of the width, so
        	// three tiles show side by side.
        	return (getCount() == 1 || position >= getCount() ? 1f : 0.3333f);
        }
        
        @Override
        public boolean isViewFromObject (View view, Object object) {
            // Pages are matched by identity, since instantiateItem uses the view itself as the
            // key.
            return view != null && object != null && object instanceof View && view instanceof View && view == object;
        }
        
        public void populate(View itemGridView, ApiObject obj) {
        	ImageView iv = (ImageView)itemGridView.findViewById(R.id.imageView);
        	TextView titleView = (TextView)itemGridView.findViewById(R.id.titleView);
        	TextView detailView = (TextView)itemGridView.findViewById(R.id.detailView);
        	
        	try {
        		// getField finds only public fields, including inherited ones. If the class has no
        		// public image field, this throws and the catch also skips the title and detail.
        		Field imageField = obj.getClass().getField("image");
        		Image image = (Image)imageField.get(obj);
        		if (image != null) {
        			ApiHelper.setUrlForImageView(image.mediumbox_url, iv);
        		}
				titleView.setText(obj.getTitle());
				detailView.setText(ApiHelper.getDetail(obj));
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
}
