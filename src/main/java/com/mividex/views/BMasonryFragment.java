/*
 * Loads ApiObject items from a URL page by page into a BMasonryView through an ApiAdapter.
 * loadMore bumps mPage and starts or restarts loader 0, whose background task fetches and parses
 * that page; onLoadFinished appends the result and decides through adapter.hasMoreToLoad whether
 * paging continues. mIsLoading blocks a second request while one is running. Errors from the
 * loader are forwarded through a Handler to the activity's showError method, found by reflection.
 * When a Section is supplied, a categories bar lets the user switch the URL, which resets paging
 * and reloads.
 */
package com.mividex.views;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.controllers.ApiAdapter;
import com.mividex.controllers.ApiController;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.BError;
import com.mividex.misc.BAsyncTaskLoader;
import com.mividex.models.ApiObject;
import com.mividex.models.Section;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class BMasonryFragment extends Fragment implements CategoriesView.CategoryListener, BIFragment, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, LoaderManager.LoaderCallbacks<ArrayList<ApiObject>> {
	private static final String TAG = "BMasonryFragment";
	
	public int lastPosition = 0;
	public int lastTop = 0;
	/**
	 * Page last requested; 0 means none yet.
	 */
	private int mPage = 0;
	private boolean mIsLoading = false;
	
	private BMasonryView mMasonryView;
	private ArrayList<ApiObject> mItems;
	private ApiAdapter mAdapter;
	private String mUrlString;
	protected Section mSection;
	public CategoriesView categoriesView;
	protected LinkedHashMap<String, Object> categoriesState;
	public TextView emptyTextView;
	private static final int MSG_SHOW_ERROR = 55189;

	/**
	 * Written by the loader's background task and read by the Handler on the UI side.
	 */
	public BError error;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.frag_masonry, container, false);
		mMasonryView = (BMasonryView) v.findViewById(R.id.masonryView);
		
		// Inflated with the root only for its layout params, then added explicitly.
		emptyTextView = (TextView) inflater.inflate(R.layout.row_empty, v, false);
		
		categoriesView = new CategoriesView(this.getActivity(), null);
		categoriesView.setVisibility(View.GONE);
		v.addView(emptyTextView);

		// Index 0 places the categories bar before the masonry view; it stays GONE until
		// setupCategories runs.
		v.addView(categoriesView, 0);
		
		return v;
	}
	
	protected void setupCategories(Section section) {
		categoriesView.setVisibility(View.VISIBLE);
		
		categoriesView.addListener(BMasonryFragment.this);
		categoriesView.setSection(section);
		
		// A previously stored categoriesState restores the bar's selection.
		if (categoriesState != null) {
			categoriesView.restoreState(categoriesState);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (getArguments() != null) {
			if (getArguments().getString(BLIST_URL_STRING_KEY) != null) {
				mUrlString = getArguments().getString(BLIST_URL_STRING_KEY);
			}
			
			if (getArguments().getSerializable(BLIST_CATORIES_KEY) != null) {
				mSection = (Section) getArguments().getSerializable(BLIST_CATORIES_KEY);
				// Categories setup
				setupCategories(mSection);
			}
		}
		
		// Adapter setup
		if (mAdapter == null) {
			// Built only on first creation; a retained instance keeps its items and adapter, and
			// only the new masonry view needs the adapter set.
			mItems = new ArrayList<ApiObject>();
			mAdapter = new ApiAdapter(getActivity(), android.R.layout.simple_list_item_1, mItems);
			mAdapter.urlString = mUrlString;
			// Without a URL there is nothing to page, so no load is started.
			mAdapter.hasMoreToLoad = (mUrlString != null);
			
			if (mUrlString != null) {
				emptyTextView.setText(ApiHelper.getEmptyResourceStringForUrl(mUrlString));
				loadMore();
			}
		}
		
		mMasonryView.setAdapter(mAdapter);
	}
	
	@Override
	public void setUrl(String url) {
		mUrlString = url;
	}
	
	@Override
	public String getUrl() {
		return mUrlString;
	}
	
	protected void loadMore() {
		if (hasMoreToLoad()) {
			// An empty URL leaves the fragment idle with no load.
			if (mUrlString == null || mUrlString.equals("")) {
				mIsLoading = false;
			} else {
				mIsLoading = true;
				// Incremented before the loader runs, so the first call requests page 1.
				mPage++;
				
				// Later pages need restartLoader; initLoader on an existing loader would only
				// redeliver its last result.
				if (getLoaderManager().getLoader(0) == null) {
					getLoaderManager().initLoader(0, null, this);
				} else {
					getLoaderManager().restartLoader(0, null, this);
				}
			}
		}
	}
	
	protected boolean hasMoreToLoad() {
		// All three conditions must hold: a URL, no load in flight, and the adapter still
		// expecting more.
		return (mUrlString != null && !mIsLoading && mAdapter.hasMoreToLoad);
	}
	
	public void refresh() {
	}
	
	// Forwards the current error to the activity's showError(BError), if it has one
	private Handler errorHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MSG_SHOW_ERROR) {
				if (error != null) {
					try {
						// getMethod finds only a public showError(BError); if the activity lacks
						// it, the exception is caught and printed.
						Method method = getActivity().getClass().getMethod("showError", new Class[] {BError.class});
						
						if (method != null) {
							method.invoke(getActivity(), error);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	
	@Override
	public Loader<ArrayList<ApiObject>> onCreateLoader(int id, Bundle args) {
	    BAsyncTaskLoader<ArrayList<ApiObject>> loader = new BAsyncTaskLoader<ArrayList<ApiObject>>(getActivity()) {
	      @Override
	      public ArrayList<ApiObject> loadInBackground() {
	    	// Covers a load that starts without loadMore having bumped the page.
	    	if (mPage == 0) {
	    		mPage = 1;
	    	}

	        ArrayList<ApiObject> results = null;
	        
	        // A null page URL yields a null result, which ends paging in onLoadFinished.
	        if (ApiHelper.urlStringForPage(mUrlString, mPage) != null) {
	        	results = new ArrayList<ApiObject>();
	        	
	        	ApiController api = new ApiController(getContext());
	        	ArrayList<ApiObject> parsed = api.parse(api.dataFor(ApiHelper.urlStringForPage(mUrlString, mPage), null, null));
				if (parsed != null && !parsed.isEmpty()) {
					results.addAll(parsed);
				} else {
					// An empty page also becomes null, so an empty response stops paging.
					results = null;
				}
				
				// Copied after each fetch, overwriting any earlier error.
				error = api.error;
	        }

			return results;
	      }
	    };

	    return loader;
	}

	

	@Override
	public void onLoadFinished(Loader<ArrayList<ApiObject>> loader, ArrayList<ApiObject> result) {
		// Reads the loader's own error field, separate from the field set in loadInBackground.
		BError err = ((BAsyncTaskLoader<ArrayList<ApiObject>>)loader).error;

		if (err != null) {
			error = err;
			// Showing the error goes through errorHandler rather than being called here directly.
			errorHandler.sendEmptyMessage(MSG_SHOW_ERROR);
		}
		if (result != null) {
			// A page shorter than MOAR_BATCHSIZE is treated as the last one; for example, 5 new
			// items against a larger batch size stops further loads.
			if (!mItems.containsAll(result)) {
				mItems.addAll(result);
				mAdapter.hasMoreToLoad = (result.isEmpty()) ? false : true;
				
				if (result.size() < MOAR_BATCHSIZE) {
					mAdapter.hasMoreToLoad = false;
				}
			} else {
				// A page whose items are all already present leaves paging open.
				mAdapter.hasMoreToLoad = true;
			}
		} else {
			mAdapter.hasMoreToLoad = false;
		}
		
		mAdapter.notifyDataSetChanged();
		refresh();
		// Cleared last, so hasMoreToLoad allows the next loadMore only after this result is
		// applied.
		mIsLoading = false;
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<ApiObject>> loader) {

	}
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}

	
	
	@Override
	public ArrayList<ApiObject> getItems() {
		return mItems;
	}
	
	@Override
	public void addItems(ArrayList<ApiObject> items) {
		if (items != null && !items.isEmpty()) {
			mItems.addAll(items);
			mAdapter.notifyDataSetChanged();
			refresh();
		}
		
	}
	
	@Override
	public void reload() {
		// Paging flags are reset before loadMore, since hasMoreToLoad() requires no load in flight
		// and the adapter to expect more.
		mIsLoading = false;
		mPage = 0;
		lastPosition = 0;
		lastTop = 0;
		mItems.clear();
		mAdapter.notifyDataSetChanged();
		mAdapter.hasMoreToLoad = true;
		loadMore();
	}
	
	@Override
	public ArrayList<ApiObject> getSelectedItems() {
		return null;
	}
	
	@Override
	public void setIsTagging(boolean isTagging) {
		
	}

	@Override
	public void didSelectCategoryAtIndex(int index) {
		String url = null;
		
		if (mSection != null) {
			// Index 0 is the section's own URL and index n maps to filters[n - 1]; index 2, for
			// example, selects filters.get(1).
			if (index == 0) {
				url = mSection.url;
			} else {
				url = mSection.filters.get(index - 1).url;
			}
			
			mUrlString = url;
			reload();
		}
	}
}
