/*
 * Shows a list of ApiObject items that either come ready-made from the hosting
 * BLocalListFragmentActivity or are parsed from a file resource by a background loader. The
 * instance is retained, so setup builds the adapter and starts loader 0 only on first creation and
 * later just restores the scroll position saved in onPause. Loaded results and addItems both
 * append to the same mItems list the adapter wraps and then notify it. A click either hands the
 * item back to the activity or opens it through a view intent, falling back to a section screen.
 */
package com.mividex.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mividex.controllers.ApiAdapter;
import com.mividex.controllers.ApiController;
import com.mividex.helpers.ApiHelper;
import com.mividex.misc.BAsyncTaskLoader;
import com.mividex.models.ApiObject;
import com.mividex.models.Section;

import java.util.ArrayList;

public class BLocalListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<ArrayList<ApiObject>> {
	@SuppressWarnings("unused")
	private static final String TAG = "BLocalListFragment";

	public static final int NONE = -1;
	protected int mFileResource = NONE;
	public int lastPosition = 0;
	public int lastTop = 0;
	
	protected ArrayList<ApiObject> mItems = null;
	protected ArrayAdapter<ApiObject> mAdapter;
	
	protected boolean passBackSelection = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setup();
	}
	
	protected void setup() {
		// When hosted by any other activity, the file resource, items and pass-back flag keep
		// their defaults of NONE, null and false.
		if (getActivity() instanceof BLocalListFragmentActivity) {
			mFileResource = ((BLocalListFragmentActivity) getActivity()).mFileResource;
			// A retained instance keeps the items its adapter already shows.
			if (mAdapter == null) {
				mItems = ((BLocalListFragmentActivity) getActivity()).mItems;
			}
			passBackSelection = ((BLocalListFragmentActivity) getActivity()).passBackSelection;
		}
		
		// A retained instance already has an adapter over mItems, so it is not rebuilt and the
		// loader is not started again.
		if (mAdapter == null) {
			if (mItems == null) {
				mItems = new ArrayList<ApiObject>();
				// With no supplied items the list starts empty and uses a plain ArrayAdapter,
				// which fills each row from the item's toString.
				mAdapter = new ArrayAdapter<ApiObject>(getActivity(), android.R.layout.simple_list_item_1, mItems);
			} else {
				// Items handed over by the activity are shown through ApiAdapter.
				mAdapter = new ApiAdapter(getActivity(), android.R.layout.simple_list_item_1, mItems);
			}
			
			setListAdapter(mAdapter);
			// Loader 0 runs even without a file resource; it then returns null, which
			// onLoadFinished ignores.
			getLoaderManager().initLoader(0, null, this);
		}
		
		// Restores the first visible row and its pixel offset, both 0 on first display.
		getListView().setSelectionFromTop(lastPosition, lastTop);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {		
		// Positions past the end of mItems are ignored.
		if (position < mItems.size()) {
			if (passBackSelection) {
				if (getActivity() instanceof BLocalListFragmentActivity) {
					((BLocalListFragmentActivity) getActivity()).selectedItem(mAdapter.getItem(position));
				}
				
			} else {
				// A null intent means the item has no view action; only a Section then gets a
				// screen, opened in BFragmentActivity with the section's URL.
				Intent intent = ApiHelper.getIntent(Intent.ACTION_VIEW, mAdapter.getItem(position));

		        if (intent != null) {
		        	startActivity(intent);
		        } else if (mAdapter.getItem(position) instanceof Section) {
		        	Intent sectionIntent = new Intent(getActivity(), BFragmentActivity.class);
					Bundle b = new Bundle();
					b.putString(BFragmentActivity.URL, ApiHelper.getSectionUrl((Section) mAdapter.getItem(position)));
					sectionIntent.putExtras(b);
		        	
		        	startActivity(sectionIntent);
		        }
			}
		}
	}
	
	@Override
	public void onPause() {
		// Saves the scroll state that setup restores when the instance is reused.
		lastPosition = getListView().getFirstVisiblePosition();
		try {
			View v = getListView().getChildAt(0);
			// With no child views, as in an empty list, the offset falls back to 0; any exception
			// leaves the previous lastTop.
			lastTop = (v == null) ? 0 : v.getTop();
		} catch (Exception e) {
		}
		
		super.onPause();
	}
	
	@Override
	public Loader<ArrayList<ApiObject>> onCreateLoader(int id, Bundle args) {
	    BAsyncTaskLoader<ArrayList<ApiObject>> loader = new BAsyncTaskLoader<ArrayList<ApiObject>>(getActivity()) {
	      @Override
	      public ArrayList<ApiObject> loadInBackground() {
		        ArrayList<ApiObject> results = null;
		      
		        // With no file resource the result is null; otherwise it is a list that stays
		        // empty when parsing yields nothing.
		        if (mFileResource != NONE) {
		        	results = new ArrayList<ApiObject>();
		        	
		        	ApiController api = new ApiController();
					ArrayList<ApiObject> parsed = api.parse(api.dataFor(mFileResource, getContext()));
					if (parsed != null && !parsed.isEmpty()) {
						results.addAll(parsed);
					}
		        }

				return results;
		      }
	    };

	    return loader;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<ApiObject>> loader, ArrayList<ApiObject> result) {
		// An empty result is skipped because containsAll of an empty list is true; a result whose
		// items are all already in mItems, compared with equals, is also skipped.
		if (result != null && !mItems.containsAll(result)) {
			mItems.addAll(result);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<ApiObject>> loader) {
		
	}
	
	public ArrayList<ApiObject> getItems() {
		return mItems;
	}
	
	/**
	 * Null or empty input leaves the list and adapter untouched.
	 */
	public void addItems(ArrayList<ApiObject> items) {
		if (items != null && !items.isEmpty()) {
			mItems.addAll(items);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Clears the rows and the saved scroll, then restarts loader 0 so loadInBackground runs again
	 * rather than redelivering the old result.
	 */
	public void reload() {
		lastPosition = 0;
		lastTop = 0;
		mItems.clear();
		mAdapter.notifyDataSetChanged();
		getLoaderManager().restartLoader(0, null, this);
	}
}
