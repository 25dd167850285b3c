/*
 * Lists the videos of the item in mApiObject through the base list activity, using a URL built
 * from that item. On creation it sets the action bar titles and logs a view event named after the
 * item's type plus "-videos-view", with the item id and, when logged in, the user's id.
 */
package com.mividex.views;

import android.os.Bundle;

import com.mividex.controllers.AnalyticsController;
import com.mividex.controllers.LoginController;
import com.mividex.helpers.ApiHelper;

import java.util.LinkedHashMap;

public class VideosActivity extends BFragmentActivity {

	private static final String TAG = "VideosActivity";
	
	// State
	protected static final String LIST_FRAGMENT_KEY = "com.mividex.views.VideosActivity.LIST_FRAGMENT_KEY";
	// Lifecycle
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
				
        // Title
		ApiHelper.setActionBarTitles(getSupportActionBar(), mApiObject, getUrl());
		
		// Logging
        logView();
	}
	
	@Override
	protected String getUrl()
	{
		return ApiHelper.urlStringForItemVideos( mApiObject );
	}
	
	@Override
	protected void logView()
	{
		// Params
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
	    params.put("ciphered_id", mApiObject.ciphered_id);
	    
	    // Logged in user
	    LoginController lc = LoginController.getInstance( this );
	    if( lc.isLoggedIn() ) {
	    	params.put("logged_in_user", lc.user.ciphered_id);
	    }
	    
	    // Logging
	    AnalyticsController.log( mApiObject.type + "-videos-view", params );
	}
}
