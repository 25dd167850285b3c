/*
 * Hosts a full-screen player: it hides the action bar and shows a single player fragment, found or
 * created under a fixed tag, that plays the URL passed in VIDEO_URL_KEY. An analytics session
 * opens in onStart and closes in onStop.
 */
package com.mividex.views;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

import com.mividex.R;
import com.mividex.controllers.AnalyticsController;

public class VideoPlayerActivity extends ActionBarActivity {

	// Constants
	private static final String TAG = "VideoPlayerActivity";
	private static final String PLAYER_FRAGMENT_KEY = "PLAYER_FRAGMENT_KEY";
	public static final String VIDEO_URL_KEY = "VIDEO_URL_KEY";

	// Data
	private String mVideoUrl;
	

	// Views
	VideoPlayerFragment playerFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_generic);
        getSupportActionBar().hide();
			
        // Setup
		if (savedInstanceState == null) {

			// The URL is read only on a fresh start; after recreation mVideoUrl stays null and the
			// fragment found by tag is used instead.
			mVideoUrl = getIntent().getStringExtra(VIDEO_URL_KEY);

		}
		
		playerFragment = (VideoPlayerFragment) getSupportFragmentManager().findFragmentByTag(PLAYER_FRAGMENT_KEY);


		// Setup Fragment
		if (playerFragment == null) {
			playerFragment = (VideoPlayerFragment) Fragment.instantiate(this,
					VideoPlayerFragment.class.getName(), null);
			playerFragment.setVideoUrl(mVideoUrl);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, playerFragment, PLAYER_FRAGMENT_KEY).commit();
        }
        else
        {
        	// A fragment found after recreation is attached again rather than added, so it keeps
        	// the URI it was given.
        	getSupportFragmentManager().beginTransaction().attach(playerFragment).commit();
        }
	}
	    @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	    }
	    
		@Override
		protected void onStart() {
			super.onStart();

			// Start Session
			AnalyticsController.startSession(this);
		}

		@Override
		protected void onStop() {
			super.onStop();

			// Stop Session
			AnalyticsController.stopSession(this);
		}
	    

}
