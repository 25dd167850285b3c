/*
 * A retained list fragment that pages through items fetched from a URL. Scrolling near the bottom
 * calls loadMore, which advances mPage and starts or restarts loader 0. The loader's background
 * task fetches and parses that page, and onLoadFinished appends the results and decides whether
 * more pages remain. An optional CategoriesView above the list switches the URL by filter and
 * reloads from the first page. Load errors reach the host activity's showError through a Handler,
 * and scroll position and category state are saved in onPause and reapplied in setup.
 */
package com.mividex.views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.controllers.AnalyticsController;
import com.mividex.controllers.ApiAdapter;
import com.mividex.controllers.ApiController;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.BError;
import com.mividex.misc.BAsyncTaskLoader;
import com.mividex.models.ApiObject;
import com.mividex.models.Product;
import com.mividex.models.ProductCollection;
import com.mividex.models.Section;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class BListFragment extends ListFragment implements View.OnClickListener, CategoriesView.CategoryListener, BIFragment, AbsListView.OnScrollListener, LoaderManager.LoaderCallbacks<ArrayList<ApiObject>>
{
	private static final String TAG = "BListFragment";
	
	// State
	public int lastPosition = 0;
	public int lastTop = 0;
	
	// Percepts
	protected ApiAdapter mAdapter;
	protected String mUrlString;
	protected ArrayList<ApiObject> mItems;
	protected int mPage = 0;
	protected boolean mIsLoading = false;
	
	// Header stuff
	protected ArrayList<ApiObject> selectedItems;
	protected boolean mIsTagging = false;
	
	// For categories
	public CategoriesView categoriesView;
	protected Section mSection;
	protected LinkedHashMap<String, Object> categoriesState;
	
	protected boolean isFirstLoad = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mAdapter, mItems and mPage across configuration changes,
		// which is why setup skips rebuilding when mAdapter already exists.
		this.setRetainInstance(true);
	}
	
	public BError error;
	protected static final int MSG_SHOW_ERROR = 55161;
	/**
	 * The error is shown by looking up a public showError(BError) on the host activity at run
	 * time; an activity without one only gets a printed stack trace.
	 */
	protected Handler errorHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_SHOW_ERROR: {
					if (error != null) {
						try {
							Method showErrorMethod = getActivity().getClass().getMethod("showError", BError.class);
							if (showErrorMethod != null) {
								showErrorMethod.invoke(getActivity(), error);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	};
	
	@Override
	public void setIsTagging(boolean tagging) {
		this.mIsTagging = tagging;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setup();
	}
	
	public TextView emptyTextView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The empty-text row and the CategoriesView are added in code. The categories view goes in
		// at index 0 so it sits above the list, and it stays hidden until setupCategories runs.
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.frag_list, container, false);
		emptyTextView = (TextView) inflater.inflate(R.layout.row_empty, v, false);
		categoriesView = new CategoriesView(getActivity(), null);
		categoriesView.setVisibility(View.GONE);
		
		v.addView(emptyTextView);
		v.addView(categoriesView, 0);
		
		return v;
	}
	
	protected void setupCategories(Section s) {
		categoriesView.setVisibility(View.VISIBLE);
		categoriesView.setSection(s);
		if (categoriesState != null)
			categoriesView.restoreState(categoriesState);
	}
	
	protected void setup() {
		this.getListView().setEmptyView(emptyTextView);
		
		Bundle args = getArguments();
		if (args != null) {
			String urlStringFromArgs = args.getString(BLIST_URL_STRING_KEY);
			// A URL set through setUrl before setup takes precedence over the one in the
			// arguments.
			if (urlStringFromArgs != null && mUrlString == null)
				mUrlString = urlStringFromArgs;
			
			Section s = (Section) args.getSerializable(BLIST_CATORIES_KEY);
			if (s != null) {
				mSection = s;
				setupCategories(mSection);
			}
		}
		
		// Null only on the first setup of this instance; after a retained recreation the existing
		// adapter and items are kept, and nothing is refetched here.
		if (mAdapter == null){
			selectedItems = new ArrayList<ApiObject>();
			mItems = new ArrayList<ApiObject>();
			
			mAdapter = new ApiAdapter(getActivity(), android.R.layout.simple_list_item_1, mItems);
			mAdapter.clickListener = this;
			mAdapter.urlString = mUrlString;
			if (mUrlString != null)
				mAdapter.isMulti = mUrlString.indexOf(ApiHelper.shopUrl()) == 0;
			mAdapter.hasMoreToLoad = (mUrlString != null) ? true : false;
			this.setListAdapter(mAdapter);
			
			if (mUrlString != null) {				
				emptyTextView.setText(ApiHelper.getEmptyResourceStringForUrl(mUrlString));
				this.loadMore();
			} else if (getActivity() instanceof ProductTaggerActivity) {
				emptyTextView.setText(R.string.empty_product_tagger);
			}
		}
		
		if (getListAdapter() != null)
			getListView().setOnScrollListener(this);
		
		// If loader 0 already exists this reconnects it to these callbacks; otherwise it creates
		// one that reads the current mUrlString and mPage when it runs.
		getLoaderManager().initLoader(0, null, this);
		
		// Reapplies the first visible row and its pixel offset saved in onPause; both are zero on
		// first creation and after reload.
		getListView().setSelectionFromTop(lastPosition, lastTop);
	}

	public void setUrl(String urlString) {
		mUrlString = urlString;
	}
	
	public String getUrl() {
		return mUrlString;
	}
	
	protected void loadMore() {
		if (hasMoreToLoad()) {
			if (mUrlString == null || mUrlString.equals("")) {
				mIsLoading = false;
			} else {				
				// mPage is advanced before the loader starts because the background task reads it
				// when it runs, so the first fetch after reload (mPage 0) requests page 1.
				isFirstLoad = false;
				mIsLoading = true;
				mPage++;
				AnalyticsController.log(ApiHelper.stringTypeForUrlString(mUrlString) + "-page");
				
				Loader<ArrayList<ApiObject>> l = getLoaderManager().getLoader(0);
				if (l == null) {
					getLoaderManager().initLoader(0, null, this);					
				} else {
					// restartLoader discards the previous load and runs a new one; initLoader on
					// an existing loader would only redeliver its old data.
					getLoaderManager().restartLoader(0, null, this);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() instanceof ApiObject) {
			ApiObject a = (ApiObject) v.getTag();
			Intent i = ApiHelper.getIntent(Intent.ACTION_VIEW, a);
			if (i != null)
				startActivity(i);
		}
	}
	
	protected boolean hasMoreToLoad() {
		// isFirstLoad lets the first call through unconditionally. After that, mIsLoading blocks
		// the stream of onScroll calls from stacking page increments while a page is in flight,
		// until onLoadFinished clears it.
		return ((isFirstLoad) || 
								  ((mUrlString != null) &&
								  (mIsLoading == false) &&
								  (mAdapter.hasMoreToLoad == true)));
	}
	
	/**
	 * Retitles the host activity from the first item: a collection's name, or a product's brand
	 * name when a brand is present.
	 */
	public void refresh() {
		if (this.getActivity() != null && this.getActivity() instanceof BFragmentActivity) {
			if (mItems != null && mItems.size() > 0) {
				ApiObject a = mItems.get(0);
				
				String t = null;
				if (a instanceof ProductCollection) {
					t = ((ProductCollection) a).name;
					((BFragmentActivity) this.getActivity()).titleCheck(t);
				} else if (a instanceof Product) {
					Product p = (Product) a;
					if (p != null && p.brand != null) {
						t = ((Product) a).brand.name;
						((BFragmentActivity) this.getActivity()).titleCheck(t);
					}
				}
			}
		}
	}
	
	public ArrayList<ApiObject> getSelectedItems() {
		return selectedItems;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Rows past the end of mItems are ignored.
		if (position >= mItems.size()) {
			return;
		}
		if (mIsTagging) {
			// Selection is toggled by list membership. is_selected is also set on the item so the
			// adapter's redraw, triggered below, can show the same state.
			if (!selectedItems.contains(mItems.get(position))) {
				selectedItems.add(mItems.get(position));
				mItems.get(position).is_selected = true;
				v.setBackgroundResource(R.drawable.selected_bg);
			} else {
				selectedItems.remove(mItems.get(position));
				mItems.get(position).is_selected = false;
				v.setBackgroundResource(R.drawable.unselected_bg);
			}
			mAdapter.notifyDataSetChanged();
		} else {
	        Intent i = ApiHelper.getIntent(Intent.ACTION_VIEW, mAdapter.getItem(position));
			if (i != null) {
		        startActivity(i);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
        // Example: 40 rows in total, the first visible at 30 and 9 shown leaves 1 below the
        // screen, which is fewer than 2, so loadMore is tried; hasMoreToLoad filters the repeats.
        if ((totalItemCount - (firstVisibleItem + visibleItemCount)) < 2) {
            this.loadMore(); //load more content here      
        }		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		categoriesView.addListener(this);
	}
	
	@Override
	public void onPause() {
		// The category listener is added again in onResume.
		categoriesState = categoriesView.getState();
		categoriesView.removeListener(this);
		
		lastPosition = getListView().getFirstVisiblePosition();
		try {
			View top = getListView().getChildAt(0);
			// Stores the first child's top offset so setSelectionFromTop can restore the exact
			// pixel position, not just the row.
			lastTop = top != null ? top.getTop() : 0;
		} catch (Exception e) {
			
		}
		
		super.onPause();
	}
	
	@Override
	public Loader<ArrayList<ApiObject>> onCreateLoader(int id, Bundle args) {
		BAsyncTaskLoader<ArrayList<ApiObject>> loader = new BAsyncTaskLoader<ArrayList<ApiObject>> (getActivity()) {
			
			@Override
			public ArrayList<ApiObject> loadInBackground() {
				ArrayList<ApiObject> retval = null;
				
				// Runs on a worker thread. It returns null when no URL exists for the page or when
				// parsing gives nothing, and that null ends paging in onLoadFinished.
				String url = ApiHelper.urlStringForPage(mUrlString, mPage);
				if (url != null) {				
					retval = new ArrayList<ApiObject>();
					
					// On separate thread
					ApiController apiController = new ApiController(getContext());
					
					ArrayList<ApiObject> parsed = apiController.parse(apiController.dataFor(ApiHelper.urlStringForPage(mUrlString, mPage), null, null));
					if (parsed != null && !parsed.isEmpty()) {
						retval.addAll(parsed);
					} else {
						retval = null;
					}
					
					// The API error is stored on the loader so onLoadFinished can read it on the
					// main thread.
					this.error = apiController.error;
				}
				return retval;	
			}
		};
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<ApiObject>> loader, ArrayList<ApiObject> data) {
		BError e = ((BAsyncTaskLoader) loader).error;
		if (e != null) {
			error = e;
			errorHandler.sendEmptyMessage(MSG_SHOW_ERROR);
		}
		// Paging stops unless the data below re-enables it, so a failed or empty page ends
		// loading.
		mAdapter.hasMoreToLoad = false;
		if (data != null) {
			// If every returned item is already listed, nothing is appended but paging stays on,
			// so the next scroll asks for the following page.
			if (!mItems.containsAll(data)) {
				mItems.addAll(data);
				mAdapter.hasMoreToLoad = (data.isEmpty()) ? false : true;
				// A page shorter than 12 items is taken as the last one
				if (data.size() < MOAR_BATCHSIZE) {
					mAdapter.hasMoreToLoad = false;
				}
			} else {
				mAdapter.hasMoreToLoad = true;
			}
		}
		
		mAdapter.notifyDataSetChanged();
		this.refresh();
		// Cleared last so that a scroll triggered by the data change above can start the next
		// page.
		mIsLoading = false;
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<ApiObject>> loader) {
	}

	@Override
	public ArrayList<ApiObject> getItems() {
		return mItems;
	}
	
	@Override
	public void addItems(ArrayList<ApiObject> items) {
		// Appends without touching mPage or the paging flags.
		if (items == null || items.isEmpty())
			return;
		
		this.mItems.addAll(items);
		this.mAdapter.notifyDataSetChanged();
		this.refresh();
	}

	@Override
	public void reload() {
		// Resets to the first-load state so that loadMore passes its guard even if a load is in
		// flight, and then fetches page 1 again.
		mIsLoading = false;
		isFirstLoad = true;
		mPage = 0;
		
		lastPosition = 0;
		lastTop = 0;
		
		mItems.clear();
		mAdapter.hasMoreToLoad = true;
		mAdapter.notifyDataSetChanged();

		this.loadMore();
	}

	@Override
	public void didSelectCategoryAtIndex(int index) {
		if (mSection != null) {
			// Index 0 stands for the section's own URL and index n for filters[n-1]; for example,
			// index 2 uses filters.get(1).
			mUrlString = (index == 0) ? mSection.url : mSection.filters.get(index-1).url;
			this.reload();
		}
	}
}
