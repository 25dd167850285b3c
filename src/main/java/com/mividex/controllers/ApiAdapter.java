/*
 * Adapts a list of ApiObject rows for a list or grid. While hasMoreToLoad is true, it appends one
 * extra trailing row that is drawn as a loading indicator. AdapterHelper supplies the view counts
 * and types, keyed by urlString. ApiHelper creates the row views, and each item's updateRowView
 * fills them, with the item's selection state choosing the background.
 */
package com.mividex.controllers;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mividex.R;
import com.mividex.helpers.AdapterHelper;
import com.mividex.helpers.ApiHelper;
import com.mividex.models.ApiObject;

import java.util.ArrayList;
import java.util.Collection;

public class ApiAdapter extends ArrayAdapter<ApiObject> implements Parcelable{

	@SuppressWarnings("unused")
	private static final String TAG = "ApiAdapter";
	protected LayoutInflater mLayoutInflater;
	public View.OnClickListener clickListener = null;
	public boolean hasMoreToLoad = false;
	public boolean isMulti = false;
	
	public String urlString = null;

	public ApiAdapter(Context context, int textViewResourceId,
			ArrayList<ApiObject> objects) {
		super(context, textViewResourceId, objects);
		this.mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addAllItems(Collection<ApiObject> values) {
		for (ApiObject o : values) {
			this.add(o);
		}
	}
	
	@Override
	public int getCount() {
		// For example, 10 items with hasMoreToLoad true report 11 rows, and the last one is the
		// loading row.
		return this.hasMoreToLoad ? super.getCount() + 1 : super.getCount();
	}
	
	// getCount, getViewTypeCount and getItemViewType together add the "load more" row.
	@Override
	public int getViewTypeCount() {
		return AdapterHelper.getViewTypeCount(this.urlString, this.hasMoreToLoad);
	}
	
	@Override
	public int getItemViewType(int position) {
		// The trailing row is typed with a null item; positions past the count fall back to type
		// 0.
		return position < getCount() ? 
				( (position == getCount() - 1) && this.hasMoreToLoad ?  
					AdapterHelper.getViewType(this.urlString, null, this.hasMoreToLoad) : 
					AdapterHelper.getViewType(this.urlString, this.getItem(position), this.hasMoreToLoad) )
				: 0;
	}
	
	// Shows the loading row last, otherwise defers to getItemView.
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The loading layout is chosen only while hasMoreToLoad is true and the position's type
		// equals the highest type, getViewTypeCount() - 1.
		return (this.hasMoreToLoad && getItemViewType(position) == getViewTypeCount() - 1) ? 
				mLayoutInflater.inflate(R.layout.row_loading, parent, false) : 
				getItemView(position, convertView, parent);
	}
	
    protected View getItemView(int position, View convertView, ViewGroup parent) {
    	
    	if ( getCount() == 0 ) return convertView; // avoid a crash on an empty grid
    	if ( position >= getCount() ) return convertView; // avoid a crash while items are still being added
    	
    	ApiObject item = getItem(position);
    	
    	if ( item != null ) {
        	// A recycled view is reused without rebuilding; only a null one is created through
        	// ApiHelper.
        	if (convertView == null) {
        		convertView = ApiHelper.getView(getContext(), parent, item);
        	}
    	}
        	
	    // A null item or view throws inside this block; the exception is printed and convertView
	    // is returned unchanged.
	    try {
    	    if ( item.is_selected == true)
    	    	convertView.setBackgroundResource(R.drawable.selected_bg);
    	    else
    	    	convertView.setBackgroundResource(R.drawable.unselected_bg);
	
    		item.updateRowView(convertView, getContext(), this);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
        return convertView;
    }
	
	
	// Required for Parcelable
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
