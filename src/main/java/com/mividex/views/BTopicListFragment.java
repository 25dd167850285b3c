/*
 * Loads a topic's comments page by page into a list: page 1 first, then the remaining pages from
 * the last one backwards. loadMore advances mPage and starts or restarts loader 0. The loader
 * fetches the page that getPage derives from mPage, commentsCount and isFirstLoad. onLoadFinished
 * merges the result and recomputes whether more can load, and the adapter's isLoading and
 * hasMoreToLoad flags are kept in step so the list can show its loading row.
 */
package com.mividex.views;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.mividex.controllers.AnalyticsController;
import com.mividex.controllers.ApiController;
import com.mividex.controllers.TopicAdapter;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.BError;
import com.mividex.misc.BAsyncTaskLoader;
import com.mividex.models.ApiObject;

import java.util.ArrayList;

public class BTopicListFragment extends BListFragment {
    public static final String COMMENTS_COUNT_KEY = "com.mividex.views.BtopicListFragment.COMMENTS_COUNT_KEY";
    private static final String TAG = "BTopicListFragment";
    private int commentsCount = 0;

    /**
     * Keeps the count in both the fragment and the adapter, so mAdapter must exist before this
     * runs; a missing bundle entry reads as 0, which makes maxPages 0.
     */
    public void setCommentsCount(int count) {
        commentsCount = count;
        ((TopicAdapter)mAdapter).commentsCount = count;
    }

    protected void setup() {
        // A null adapter means a fresh instance; after a re-creation the existing items are kept
        // and only the loader and scroll position are restored below.
        if(mAdapter == null) {

            // Clear on fresh instantiation
            isFirstLoad = true;

            // Setup items and selected items
            selectedItems = new ArrayList<>();

            // Parse arguments
            Bundle args = getArguments();

            // Setup lists and then fill them with data
            mItems = new ArrayList<ApiObject>();

            mAdapter = new TopicAdapter(getActivity(), android.R.layout.simple_list_item_1, mItems);

            // Initialize list with any arguments
            if(args != null) {
                if(args.getString(BLIST_URL_STRING_KEY) != null)
                    mUrlString = args.getString(BLIST_URL_STRING_KEY);

                setCommentsCount(args.getInt(COMMENTS_COUNT_KEY));
            }

            mAdapter.hasMoreToLoad = true;
            setListAdapter(mAdapter);

            if(mUrlString != null)
                loadMore();
        }

        getLoaderManager().initLoader(0, null, this);
        getListView().setSelectionFromTop(lastPosition, lastTop);
    }

    protected void loadMore() {

        if (hasMoreToLoad()) {
            if (mUrlString != null && !mUrlString.equals("")) {

                ((TopicAdapter)mAdapter).isLoading = true;

                // Mark if we're loading more or not
                this.mIsLoading = true;
                // Advancing mPage before the loader runs is what moves getPage one page further
                // back on each later load.
                this.mPage++;

                AnalyticsController.log(ApiHelper.stringTypeForUrlString(mUrlString) + "-page");

                final Loader<ArrayList<ApiObject>> l = getLoaderManager().getLoader(0);
                // initLoader reuses an existing loader, so a loader that has already started is
                // restarted to fetch the new page.
                if (l == null)
                    getLoaderManager().initLoader(0, null, this);
                else
                    getLoaderManager().restartLoader(0, null, this);
            } else {
                ((TopicAdapter)mAdapter).isLoading = false;

                mIsLoading = false;
            }
        }
    }

    public Loader<ArrayList<ApiObject>> onCreateLoader(final int i, Bundle bundle) {

        return new BAsyncTaskLoader<ArrayList<ApiObject>>(getActivity()) {

            @Override
            public ArrayList<ApiObject> loadInBackground() {

                ArrayList<ApiObject> list = null;

                // A null page URL, or an empty parse below, returns null, which onLoadFinished
                // treats as nothing left to load.
                if(ApiHelper.urlStringForPage(mUrlString, getPage()) != null) {

                    ((TopicAdapter)mAdapter).isLoading = true;
                    list = new ArrayList<>();

                    ApiController api = new ApiController(getActivity());

                    ArrayList<ApiObject> parsed = null;
                    parsed = api.parse(api.dataFor(ApiHelper.urlStringForPage(mUrlString, getPage()), null, null));
                    if (parsed != null && !parsed.isEmpty())
                        list.addAll(parsed);
                    else
                        list = null;
                }

                return list;
            }
        };
    }

    private int maxPages() {
        // Float division before ceil rounds a partial page up: 45 comments at 20 per page give
        // ceil(2.25) = 3.
        return (int) Math.ceil((float) commentsCount / TopicAdapter.NUMBER_OF_COMMENTS_PER_PAGE);
    }

    private int getPage() {
        int page;

        // After the first page, pages count down from the last: with 3 pages, mPage 2 gives page 3
        // and mPage 3 gives page 2.
        if(isFirstLoad)
            page = 1;
        else
            page = maxPages() - (mPage - 2);

        return page;
    }

    public void onListItemClick(ListView l, View v, int position, long id) {

        // The row at the per-page index sits right after the first page's items and acts as the
        // load-more row.
        if (position == TopicAdapter.NUMBER_OF_COMMENTS_PER_PAGE) {

            ((TopicAdapter)mAdapter).isLoading = true;

            mAdapter.notifyDataSetChanged();

            loadMore();
        } else {

            super.onListItemClick(l, v, position, id);
        }
    }

    public void onLoadFinished(Loader<ArrayList<ApiObject>> arrayListLoader, ArrayList<ApiObject> data) {

        // Look for potential errors and handle them if we need to
        BError err = ((BAsyncTaskLoader) arrayListLoader).error;
        // The error is shown through the handler message, and any returned data is still merged
        // below.
        if(err != null) {
            this.error = err;
            errorHandler.sendEmptyMessage(MSG_SHOW_ERROR);
        }

        ((TopicAdapter)mAdapter).isLoading = false;

        if (data != null && !data.isEmpty()) {
            if (!mItems.containsAll(data)) {

                // Each later page goes in right after the first page's items, so pages fetched
                // last-to-first end up in ascending order: 1, 2, 3.
                if (isFirstLoad)
                    mItems.addAll(data);
                else
                    mItems.addAll(TopicAdapter.NUMBER_OF_COMMENTS_PER_PAGE, data);

                mAdapter.hasMoreToLoad = !data.isEmpty();
                if (data.size() < TopicAdapter.NUMBER_OF_COMMENTS_PER_PAGE)
                    mAdapter.hasMoreToLoad = false;
            } else {
                mAdapter.hasMoreToLoad = true;
            }

        } else {
            // No more to load
            mAdapter.hasMoreToLoad = false;
        }

        refresh();
        this.mIsLoading = false;

        // This replaces the flag set above. With 3 pages, after page 3 loads getPage()-1 is 2, so
        // more remain; after page 2 it is 1, so loading stops with page 1 already present.
        mAdapter.hasMoreToLoad = isFirstLoad ? (maxPages() - (mPage - 2)-1) > 1 : (getPage()-1) > 1;

        if(mItems == null || mItems.isEmpty())
            mAdapter.hasMoreToLoad = false;

        mAdapter.notifyDataSetChanged();

        // Initial page load went well, now load up to the last known page
        if (isFirstLoad) {
            isFirstLoad = false;
            // The first load chains straight into the last page only when the comments span more
            // than one page.
            if(commentsCount > TopicAdapter.NUMBER_OF_COMMENTS_PER_PAGE && getPage() > 1) {
                loadMore();
            }
        }
    }

    public void reload() {
        // Resetting isFirstLoad makes the next fetch start again at page 1.
        isFirstLoad = true;
        ((TopicAdapter)mAdapter).isLoading = false;
        super.reload();
    }
}
