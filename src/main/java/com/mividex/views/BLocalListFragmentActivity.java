/*
 * Hosts one BLocalListFragment in fragment_container and hands it its data source through public
 * fields rather than arguments. setup reads the intent: a file resource id under
 * LIST_FRAGMENT_KEY, or a serialized item list under LIST_ITEMS_KEY, plus the pass-back flag. It
 * runs in onCreate, before the fragment's onActivityCreated reads mFileResource, mItems and
 * passBackSelection. In pass-back mode the fragment calls selectedItem, which returns the chosen
 * item as the activity result and finishes.
 */
package com.mividex.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;

import com.mividex.R;
import com.mividex.controllers.AnalyticsController;
import com.mividex.models.ApiObject;

import java.util.ArrayList;

public class BLocalListFragmentActivity extends ActionBarActivity {
	/**
	 * Serves both as the boolean extra that asks for pass-back and as the extra key of the
	 * returned item.
	 */
	public static final String PASS_BACK_SELECTION_KEY = "BLocalListFragmentActivity.PASS_BACK_SELECTION";
	/**
	 * Result code given to setResult along with the selected item.
	 */
	public static final int PASS_BACK_SELECTION_RESULT = 32441;

	public static final String LIST_ITEMS_KEY = "LIST_ITEMS_KEY";
	
	private static final String TAG = "BLocalListFragmentActivity";
	public static final String TITLE = "TITLE_KEY";
	public static final String URL = "URL_KEY";
	protected BLocalListFragment listFragment;
	protected boolean passBackSelection = false;
	/**
	 * Used both as the intent extra key for the file resource id and as the fragment's tag.
	 */
	protected static final String LIST_FRAGMENT_KEY = "com.mividex.views.BLocalListFragmentActivity.LIST_FRAGMENT_KEY";
	public int mFileResource = BLocalListFragment.NONE;
	public ArrayList<ApiObject> mItems = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_generic);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setup();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Start analytics session
		AnalyticsController.startSession(BLocalListFragmentActivity.this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Stop analytics session
		AnalyticsController.stopSession(BLocalListFragmentActivity.this);
	}


	protected void setup() {
		// Check for pass back selected item logic:
		if (getIntent() != null && getIntent().getBooleanExtra(PASS_BACK_SELECTION_KEY, false)) {
			passBackSelection = true;
		}
		
		// If neither a resource id nor an item list is supplied, no fragment is added and the
		// container stays empty.
		if (getIntent() != null && 
			(getIntent().getIntExtra(LIST_FRAGMENT_KEY, BLocalListFragment.NONE) != BLocalListFragment.NONE
			|| getIntent().hasExtra(LIST_ITEMS_KEY))) {
			
			// Setup the file we need to pull list from
			if (getIntent().getIntExtra(LIST_FRAGMENT_KEY, BLocalListFragment.NONE) != BLocalListFragment.NONE) {
				mFileResource = getIntent().getIntExtra(LIST_FRAGMENT_KEY, BLocalListFragment.NONE);
			} else {
				mItems = (ArrayList<ApiObject>) getIntent().getSerializableExtra(LIST_ITEMS_KEY);
			}
			
			// In this class getUrl returns null, so the argument passed below is null.
			String urlString = getUrl();
			
			// Set up the arguemnts for the list fragment
			Bundle b = new Bundle();
			b.putString(BIFragment.BLIST_URL_STRING_KEY, urlString);

			// Looks the fragment up by tag so a recreated activity reuses the retained instance
			// instead of adding a second copy.
			listFragment = (BLocalListFragment) getSupportFragmentManager().findFragmentByTag(LIST_FRAGMENT_KEY);
			
			if (listFragment == null) {
				listFragment = (BLocalListFragment) Fragment.instantiate(BLocalListFragmentActivity.this, 
																			   BLocalListFragment.class.getName(), 
																			   b);

				getSupportFragmentManager().beginTransaction()
				 .add(R.id.fragment_container, listFragment, LIST_FRAGMENT_KEY)
				 .commit();
			} else {			
				// Attach the fragment
				getSupportFragmentManager().beginTransaction().attach(listFragment).commit();
	        }
		} 
	}
	
	protected String getUrl() {
		return null;
	}
	
	/**
	 * Anything that is not an ApiObject is ignored, leaving the activity open.
	 */
	public void selectedItem(Object o) {
		if (o instanceof ApiObject) {
			Intent intent = new Intent();
			intent.putExtra(PASS_BACK_SELECTION_KEY, (ApiObject) o);
			
			Log.d(TAG, "selectedItem: "+o);
			
			setResult(PASS_BACK_SELECTION_RESULT, intent);
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
	    switch (item.getItemId()) {
	        // The action bar's home button, enabled as Up in onCreate, just finishes the activity.
	        case android.R.id.home:
	            finish();            
	            break;
	        default:
	        	result = super.onOptionsItemSelected(item);
	    }
	    
	    return result;
	}
}
