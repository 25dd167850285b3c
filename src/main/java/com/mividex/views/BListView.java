/*
 * A ListView that builds every row from one given layout resource and fills it through meld. meld
 * sets a StarsView rating when the item is a String holding a number. The adapter reads the view's
 * mItems on every call, so setItems can swap the whole list and then only needs to notify.
 */
package com.mividex.views;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mividex.R;

import java.util.ArrayList;

public class BListView  extends ListView {
	private static final String TAG = "BListView";
	
	public static class RatingViewHolder {
		
	}
	
	public class CustomListAdapter extends ArrayAdapter<Object> {
		protected ArrayList<Object> items;
		protected Context c;
		protected int resourceId;
		
		public CustomListAdapter(Context context, int resource, ArrayList<Object> objects) {
			super(context, resource, objects);
			c = context;
			resourceId = resource;
		}
		
		@Override
		public int getCount() {
			// Counts the view's mItems rather than the list handed to ArrayAdapter, so the count
			// follows setItems after the list is replaced.
			return mItems.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call; convertView is not reused.
			View v = inflater.inflate(resourceId, parent, false);
			
			if (position < getCount())
				meld(mItems.get(position), v);
			
			return v;
		}
	}
	
	private final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	protected ArrayList<Object> mItems = new ArrayList<Object>();
	protected CustomListAdapter mAdapter;

	public BListView(Context context, int viewResourceId) {
		super(context);
		
		mAdapter = new CustomListAdapter(context, viewResourceId, mItems);
		this.setAdapter(mAdapter);
	}
	
	public void setItems(ArrayList<Object> items) {
		Log.d(TAG, "setItems: " + items);
		// The caller's list replaces the old one by reference, and the adapter notified below
		// picks it up through getCount and getView.
		mItems = items;
		mAdapter.notifyDataSetChanged();
	}
	
	public ArrayList<Object> getItems() {
		return mItems;
	}

	/**
	 * Static, so it can fill any view that has a starsRating child; items that are not Strings, or
	 * rows without that child, are left untouched.
	 */
	public static void meld(Object item, View view) {
		StarsView starsRating = ((StarsView) view.findViewById(R.id.starsRating));
		if (starsRating != null && item instanceof String) {
			// For example, "4.5" gives a rating of 4.5; a non-numeric string throws
			// NumberFormatException from parseFloat.
			starsRating.setRating(Float.parseFloat((String) item));
		}
	}
}
