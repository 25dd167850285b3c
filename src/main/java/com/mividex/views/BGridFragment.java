/*
 * Shows API objects in a grid, fetched page by page from a URL through loader 0, with an optional
 * category bar that swaps the URL. Scrolling near the end calls loadMore, which raises mPage and
 * restarts the loader. loadInBackground fetches and parses that page, and onLoadFinished appends
 * new items, decides whether more pages remain and clears mIsLoading, which gates further loads.
 * The instance is retained, so items, adapter and page survive activity recreation while the views
 * are rebuilt. Clicks toggle selection in tagging mode or open the item, and loader errors reach
 * the activity's showError.
 */
package com.mividex.views;

import android.content.Intent;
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
import android.widget.GridView;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.controllers.ApiAdapter;
import com.mividex.controllers.ApiController;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.BError;
import com.mividex.helpers.GhettoRedis;
import com.mividex.misc.BAsyncTaskLoader;
import com.mividex.models.ApiObject;
import com.mividex.models.Photo;
import com.mividex.models.Section;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class BGridFragment extends Fragment
                            implements CategoriesView.CategoryListener,
                                       BIFragment,
                                       AdapterView.OnItemClickListener,
                                       AbsListView.OnScrollListener,
                                       LoaderManager.LoaderCallbacks<ArrayList<ApiObject>> {

    private static final String TAG = "BGridFragment";

    private static final int MSG_SHOW_ERROR = 55187;

    private ApiAdapter mAdapter;

    private GridView mGridView;

    private String mUrlString;

    private ArrayList<ApiObject> mItems;
    private ArrayList<ApiObject> selectedItems;

    public int lastPosition =0;
    public int lastTop = 0;

    /**
     * Last page requested; 0 means none yet, and loadMore raises it before each load.
     */
    private int mPage = 0;

    /**
     * True from loadMore until onLoadFinished, blocking further page requests.
     */
    private boolean mIsLoading = false;

    private boolean mIsTagging = false;

    public BError error;

    public TextView emptyTextView;

    public CategoriesView categoriesView;
    protected Section mSection;
    protected LinkedHashMap<String, Object> categoriesState;

    /* Handler */

    private Handler errorHandler = new Handler() {
        // Going through a message shows the dialog after onLoadFinished returns, not inside it.
        // showError is looked up by reflection: getMethod sees public methods only, and an
        // activity without showError(BError) leaves the error unshown once the exception is
        // printed.
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_ERROR) {
                if (error != null) {
                    try {
                        // call the activity's showError if it has one
                        Method method = getActivity().getClass().getMethod("showError", new Class[] { BError.class });
                        if (method != null) {
                            method.invoke(getActivity(), new Object[] { error });
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    };

    /* Lifecycle */

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance keeps mAdapter and mItems across activity recreation, so
        // onActivityCreated then skips building them and reloading.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup)inflater.inflate(R.layout.frag_grid, container, false);

        mGridView = (GridView) v.findViewById(R.id.gridView);

        // The empty view and category bar are rebuilt with every view. The bar goes first in the
        // layout and stays hidden until a section is set.
        emptyTextView = (TextView)inflater.inflate(R.layout.row_empty, v, false);
        categoriesView = new CategoriesView(getActivity(), null);
        categoriesView.setVisibility(View.GONE);

        v.addView(emptyTextView);
        v.addView(categoriesView, 0);

        return v;
    }

    protected void setupCategories(Section section) {
        categoriesView.setVisibility(View.VISIBLE);
        categoriesView.setSection(section);
        if (categoriesState != null) {
            categoriesView.restoreState(categoriesState);
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mGridView.setEmptyView(emptyTextView);

        Bundle b = getArguments();
        if (b != null) {
            // Only a non-null argument URL replaces mUrlString, so a URL set through setUrl stays
            // when the arguments have none.
            if (b.getString(BLIST_URL_STRING_KEY) != null) {
                mUrlString = b.getString(BLIST_URL_STRING_KEY);
            }

            if (b.getSerializable(BLIST_CATORIES_KEY) != null) {
                mSection = (Section)b.getSerializable(BLIST_CATORIES_KEY);
                setupCategories(mSection);
            }
        }

        // Only the first creation builds the adapter and starts page 1; a retained fragment keeps
        // its items.
        if (mAdapter == null) {
            selectedItems = new ArrayList<ApiObject>();
            mItems = new ArrayList<ApiObject>();


            mAdapter = new ApiAdapter(getActivity(), android.R.layout.simple_list_item_1, mItems);
            mAdapter.urlString = mUrlString;
            mAdapter.hasMoreToLoad = (mUrlString != null);

            if (mUrlString != null) {
                emptyTextView.setText(ApiHelper.getEmptyResourceStringForUrl(mUrlString));
                loadMore();
            }
        }

        if (mGridView != null) {
            mGridView.setAdapter(mAdapter);
            mGridView.setOnItemClickListener(this);
            mGridView.setOnScrollListener(this);
        }

        // Reconnects to loader 0 when it exists, so a load begun before recreation still reports
        // here; otherwise the loader is made now.
        getLoaderManager().initLoader(0, null, this);
    }

    public void setUrl(String url) {
        mUrlString = url;
    }

    public String getUrl() {
        return mUrlString;
    }

    protected void loadMore() {
        if (hasMoreToLoad()) {

            // An empty URL string ends here without a request, with mIsLoading cleared.
            if (mUrlString != null && !mUrlString.equals("")) {
                mIsLoading = true;
                // Raising the page first makes each load fetch the next page: 1, then 2, and so
                // on.
                mPage += 1;

                Loader<ArrayList<ApiObject>> loader = getLoaderManager().getLoader(0);

                // See if we have an existing loader
                if (loader == null) {
                    // if not, start a new one
                    getLoaderManager().initLoader(0, null, this);
                } else {
                    // if so, restart it, to get more entries
                    getLoaderManager().restartLoader(0, null, this);
                }
            } else {
                mIsLoading = false;
            }
        }
    }

    protected boolean hasMoreToLoad() {
        return (mUrlString != null && !mIsLoading && mAdapter.hasMoreToLoad);
    }

    public void refresh () {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Clicks past the end of mItems are ignored.
        if (position < mItems.size()) {

            if (mIsTagging) {
                // In tagging mode a click toggles the item in selectedItems, its is_selected flag
                // and the cell background.
                if (!selectedItems.contains(mItems.get(position))) {
                    selectedItems.add(mItems.get(position));
                    mItems.get(position).is_selected = true;
                    v.setBackgroundResource(R.drawable.selected_bg);
                } else {
                    selectedItems.remove(mItems.get(position));
                    mItems.get(position).is_selected = false;
                    v.setBackgroundResource(R.drawable.unselected_bg);
                }
            } else {
                Intent intent = ApiHelper.getIntent(Intent.ACTION_VIEW, mAdapter.getItem(position));

                // For a photo, a copy of all current items is stored in GhettoRedis under this
                // fragment's toString(), and that key and the position go into the extras for the
                // photo screen.
                if (intent != null && mAdapter.getItem(position) instanceof Photo) {
                    Bundle bundle = intent.getExtras();
                    ArrayList<ApiObject> items =  new ArrayList<ApiObject>();

                    items.addAll(mItems);

                    GhettoRedis.put(this.toString(), items);

                    bundle.putSerializable(PhotoActivity.PHOTOS_KEY, this.toString());
                    bundle.putInt(PhotoActivity.POSITION_KEY, position);
                    // getExtras hands back a copy, so the changed bundle must be put back.
                    intent.putExtras(bundle);
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
        }
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Loads when fewer than two items remain below the visible ones. With 24 items, first 20
        // and 3 visible, 24 - 23 = 1, so loadMore runs. The check in hasMoreToLoad keeps repeated
        // scroll events from stacking requests.
        if ((totalItemCount - (firstVisibleItem + visibleItemCount)) < 2) {
            loadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void onResume() {
        super.onResume();
        // Added here, not in setupCategories, because onPause removes it and a resume need not
        // make the view again.
        categoriesView.addListener(this);
    }

    public void onPause() {
        // The category selection is saved here because the view may be rebuilt before the next
        // resume.
        categoriesState = categoriesView.getState();
        categoriesView.removeListener(this);

        super.onPause();
    }

    /* Loader */

    @Override
    public Loader<ArrayList<ApiObject>> onCreateLoader(int id, Bundle args) {
        BAsyncTaskLoader<ArrayList<ApiObject>> loader = new BAsyncTaskLoader<ArrayList<ApiObject>>(getActivity()) {
            @Override
            public ArrayList<ApiObject> loadInBackground() {
                ArrayList<ApiObject> results = null;

                // A load started by initLoader rather than loadMore runs with mPage still 0 and is
                // taken as page 1.
                if (mPage == 0) {
                    mPage = 1;
                }

                // A null page URL yields a null result, as does an empty or null parse.
                if (ApiHelper.urlStringForPage(mUrlString, mPage) != null) {
                    results = new ArrayList<ApiObject>();

                    ApiController api = new ApiController(getContext());
                    ArrayList<ApiObject> parsed = api.parse(api.dataFor(ApiHelper.urlStringForPage(mUrlString, mPage), null, null));

                    if (parsed != null && !parsed.isEmpty()) {
                        results.addAll(parsed);
                    } else {
                        results = null;
                    }

                    error = api.error;
                }

                return results;
            }
        };

        return loader;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader<ArrayList<ApiObject>> loader,
            ArrayList<ApiObject> result) {

        // The error is copied to the fragment field and shown through errorHandler; items from the
        // same load are still handled below.
        BError error = ((BAsyncTaskLoader<ArrayList<ApiObject>>)loader).error;
        if (error != null) {
            this.error = error;
            errorHandler.sendEmptyMessage(MSG_SHOW_ERROR);
        }

        if (result != null) {
            // A page whose items are all already present adds nothing and leaves more to load, so
            // the next scroll asks for the following page.
            if (!mItems.containsAll(result)) {
                mItems.addAll(result);
                mAdapter.hasMoreToLoad = (result.isEmpty()) ? false : true;
                // just kinda cheat at this point
                if (result.size() <BIFragment.MOAR_BATCHSIZE) {
                    mAdapter.hasMoreToLoad = false;
                }
            } else {
                mAdapter.hasMoreToLoad = true; // load the next page
            }
        } else {
            // A null result, from no page URL or an empty or null parse, stops further loading.
            mAdapter.hasMoreToLoad = false;
        }

        mAdapter.notifyDataSetChanged();
        refresh();

        mIsLoading = false;
    }

    public void onLoaderReset(Loader<ArrayList<ApiObject>> loader) {
    }

    /* BIFragment */

    @Override
    public ArrayList<ApiObject> getItems() {
        return mItems;
    }
    @Override
    public void addItems(ArrayList<ApiObject> arrayList) {
        if (arrayList != null && !arrayList.isEmpty()) {
            mItems.addAll(arrayList);
            mAdapter.notifyDataSetChanged();
            refresh();
        }
    }

    @Override
    public void reload() {
        // Resets paging to the start and clears the grid. mIsLoading is cleared so loadMore is not
        // blocked by a running load, which restartLoader then replaces with page 1.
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
        return selectedItems;
    }

    @Override
    public void setIsTagging(boolean isTagging) {
        mIsTagging = isTagging;
    }

    /* Category Listener */

    @Override
    public void didSelectCategoryAtIndex(int index) {
        if (mSection != null) {
            String url = null;

            // Index 0 is the section's own URL and index i is filter i-1, so index 2 uses
            // filters.get(1).
            if (index == 0) {
                // default
                url = mSection.url;
            } else {
                url = mSection.filters.get(index-1).url;
            }

            // The new URL takes effect through reload, which starts again at page 1.
            mUrlString = url;
            reload();
        }
    }
}
