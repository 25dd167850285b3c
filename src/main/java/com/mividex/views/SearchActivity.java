/*
 * Searches a base URL and shows the results in a list or grid fragment, in one of two modes. With
 * a query it only browses; without one it shows a search bar and lets results be selected and sent
 * back. setup reads the URL, type and query from the intent extras, or for an ACTION_SEARCH intent
 * from the search manager's app data and query. newUrlForListFragment then builds or updates the
 * fragment from getUrl. onClick replaces the query and reloads, and the post item returns the
 * selection under TAGGED_RESULT.
 */
package com.mividex.views;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mividex.R;
import com.mividex.controllers.AnalyticsController;
import com.mividex.controllers.ErrorController;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.BError;
import com.mividex.helpers.DeviceHelper;

import java.util.LinkedHashMap;

import org.apache.commons.lang3.text.WordUtils;

public class SearchActivity extends BFragmentActivity {
    private static final String TAG = "SearchActivity";
    public static final String TYPE_KEY = "TYPE_KEY";
    public static final String QUERY_KEY = "QUERY_KEY";
    public static final String BASE_URL_KEY = "BASE_URL_KEY";
    private String mType;
    private String mQuery;
    private String  mBaseUrl;
    private boolean mIsTagging;
    private LinearLayout mSearchBar;
    public static final String TAGGED_ITEMS = "TAGGED_ITEMS";
    /**
     * ProductTaggerActivity uses this as its request code when starting this activity, and it is
     * also the result code set here.
     */
    public static final int TAGGED_RESULT = 4212;
    private EditText mSearchField;
    private Button mSearchButton;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    protected void setup() {
        setContentView(R.layout.frag_search);
        mSearchBar = (LinearLayout) findViewById(R.id.searchBar);
        mSearchField = (EditText) findViewById(R.id.searchField);

        // Without extras nothing below runs: no fragment is created and the title is left unset.
        if (getIntent() != null && getIntent().getExtras() != null) {
            mBaseUrl = getIntent().getExtras().getString(BASE_URL_KEY);
            mType = getIntent().getExtras().getString(TYPE_KEY);
            mQuery = getIntent().getExtras().getString(QUERY_KEY);

            if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
                // An ACTION_SEARCH intent must carry a SearchManager.APP_DATA bundle, otherwise
                // getBundleExtra returns null and this throws NullPointerException. Its values
                // override the plain extras read above.
                mType = getIntent().getBundleExtra(SearchManager.APP_DATA).getString(TYPE_KEY);
                mBaseUrl = getIntent().getBundleExtra(SearchManager.APP_DATA).getString(BASE_URL_KEY);
                mQuery = getIntent().getStringExtra(SearchManager.QUERY);
            }

            // Without a query the search bar is shown and results can be tagged
            if (mQuery == null) {
                mSearchBar.setVisibility(View.VISIBLE);
                // The tagging flag is set before newUrlForListFragment, so a freshly created
                // fragment receives it.
                setIsTagging(true);
            } else {
                mSearchBar.setVisibility(View.GONE);
                setIsTagging(false);
            }

            newUrlForListFragment(false);

            getSupportActionBar().setTitle("Search");
            // WordUtils.capitalize upper-cases the first letter of each word: type "product" gives
            // "Search Product".
            if (mType != null) {
                getSupportActionBar().setTitle("Search " + WordUtils.capitalize(mType));
            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        if (mIsTagging) {
            getMenuInflater().inflate(R.menu.search, menu);
        }

        // Returning false keeps the menu from showing at all, so the post item exists only while
        // tagging.
        return mIsTagging;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean shouldExecuteDefault = false;
        Intent i;


        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.post:

                i = new Intent();
                // A result is set only when the fragment has a non-null selection; otherwise the
                // caller gets RESULT_CANCELED with null data.
                if (fragment != null && ((BIFragment) fragment).getSelectedItems() != null) {

                    i.putExtra(TAGGED_ITEMS, ((BIFragment) fragment).getSelectedItems());
                    setResult(TAGGED_RESULT, i);
                }
                finish();
                return false;

            default:

                shouldExecuteDefault = true;
                break;
        }

        if (!shouldExecuteDefault) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    public void onClick (View v) {
        // Empty input is ignored; otherwise the typed text becomes the query and the fragment is
        // reloaded.
        if (mSearchField.getText() != null && !mSearchField.getText().toString().equals(""))
        {
            mQuery = mSearchField.getText().toString();
            newUrlForListFragment(true);
        }
    }

    public void newUrlForListFragment (boolean shouldReload) {

        // A null URL from ApiHelper skips everything, including the analytics event.
        if (getUrl() != null) {

            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            params.put("query", mQuery);
            AnalyticsController.log("Search", params);

            boolean isGrid;
            // An index greater than 0 means "/photo" appears after the first character. Such URLs,
            // and any URL on a tablet, get a grid.
            if (getUrl().indexOf("/photo") > 0)
                isGrid = true;
            else
                isGrid = false;

            if (DeviceHelper.isTablet(getBaseContext())) {
                isGrid = true;
            }

            Bundle args = new Bundle();

            args.putString(BIFragment.BLIST_URL_STRING_KEY, getUrl());
            // The grid or list choice only applies when no fragment exists yet; a fragment found
            // by tag keeps its type and just gets the new flag and URL.
            fragment = this.getSupportFragmentManager().findFragmentByTag(LIST_FRAGMENT_KEY);


            if (fragment == null)
            {
                if (isGrid) {
                    fragment = Fragment.instantiate(this, BGridFragment.class.getName(), args) ;
                } else {
                    fragment = Fragment.instantiate(this, BListFragment.class.getName(), args) ;
                }

                ((BIFragment) fragment).setIsTagging(mIsTagging);

                this.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,fragment, LIST_FRAGMENT_KEY).commit();
            }
            else
            {
                ((BIFragment) fragment).setIsTagging(mIsTagging);
                ((BIFragment) fragment).setUrl(getUrl());
                // Only onClick passes true; setup passes false, so no reload is requested.
                if (shouldReload)
                    ((BIFragment) fragment).reload();
                this.getSupportFragmentManager().beginTransaction().attach(fragment).commit();
            }




        }
    }

    public void setIsTagging(boolean shouldEnable) {
        mIsTagging = shouldEnable;
        // Keeps an existing fragment in step with the flag; before one exists,
        // newUrlForListFragment passes the flag on creation.
        if (fragment != null)
            ((BIFragment) fragment).setIsTagging(mIsTagging);


    }

    public boolean getIsTagging() {
        return mIsTagging;
    }


    protected String getUrl() {
        return ApiHelper.searchForUrlString(mBaseUrl, mQuery);
    }


    public void showError (BError error)
    {
        // Uses ErrorController's dialog for the error, shown under the "ERROR_DIALOG" tag.
        DialogFragment df = ErrorController.getInstance(getBaseContext()).errorDialogFragmentFor(error);
        df.show(this.getSupportFragmentManager(), "ERROR_DIALOG");
    }
}
