/*
 * An activity hosting a list that titles its action bar from the inherited mApiObject and the URL
 * built by getUrl, and shows an Up button that simply finishes the activity. Each period in which
 * it is started is bracketed by an analytics session.
 */
package com.mividex.views;

import android.os.Bundle;
import android.view.MenuItem;

import com.mividex.controllers.AnalyticsController;
import com.mividex.helpers.ApiHelper;
import com.mividex.models.ApiObject;

import java.util.ArrayList;

public class BListActivity extends BFragmentActivity {
	private static final String TAG = "BListActivity";
	protected static final String LIST_FRAGMENT_KEY = "com.mividex.views.BListActivity.LIST_FRAGMENT_KEY";
	
	public ArrayList<ApiObject> mItems = null;
	
	// Keys
	public static final String URL = "URL_KEY";
	public static final String TITLE = "TITLE_KEY";
	public static final String LIST_ITEMS_KEY = "LIST_ITEMS_KEY";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }
    
    protected void init() {
		// getUrl is overridden below, so the title is derived from the same URL string that the
		// list's item and query produce.
		ApiHelper.setActionBarTitles(getSupportActionBar(), mApiObject, getUrl());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with stopSession in onStop, so a session spans exactly the time the activity is
		// started.
		AnalyticsController.startSession(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsController.stopSession(this);
	}
	
	@Override
	protected String getUrl() {
		// Built from the current mApiObject and mQuery on every call, so it reflects those fields
		// at the moment it is asked.
		return ApiHelper.urlStringForItem(this.mApiObject, this.mQuery);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
