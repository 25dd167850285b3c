/*
 * Screen for one topic and its comments. It builds the comment input views, then hosts a list
 * fragment loaded from a URL. A scroll-to-bottom button stays visible only while the end of the
 * list is off screen. The topic comes from the launching intent, and its comment count goes to the
 * fragment at setup and again after each new comment in didComment.
 */
package com.mividex.views;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.mividex.R;
import com.mividex.helpers.ApiHelper;
import com.mividex.models.ApiObject;
import com.mividex.models.Topic;

public class TopicActivity extends CommentsActivity implements AbsListView.OnScrollListener {
	private static final String TAG = "TopicActivity";
	private ImageButton scrollToBottomButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void init() {
		ApiHelper.setActionBarTitles(getSupportActionBar(), mApiObject, getUrl());

		setContentView(R.layout.detail_topic);
		
		scrollToBottomButton = (ImageButton)findViewById(R.id.scrollToBottomButton);
        
        mPhotoImage = BitmapFactory.decodeResource(getResources(), R.drawable.stat_rphotos_centered);
        
        mComment = (EditText)findViewById(R.id.commentField);
        mPhotoButton = (ImageButton)findViewById(R.id.photoButton);
        mPostButton = (Button)findViewById(R.id.postButton);
        
        photoListener = new PhotoListener();
	}
	
	@Override
	protected void setup() {
		if(getIntent() != null) {
			// The object is taken only when the intent holds an ApiObject; otherwise mApiObject
			// keeps its earlier value.
			if(ApiHelper.getObject(getIntent()) instanceof ApiObject)
				mApiObject = ApiHelper.getObject(getIntent());
			
			String urlString = getUrl();
			// A URL extra overrides the one from getUrl.
			if(getIntent().getExtras() != null && getIntent().getExtras().getString(BFragmentActivity.URL) != null) {
				urlString = getIntent().getExtras().getString(BFragmentActivity.URL);
			}
			
			// With neither a topic nor a URL there is nothing to load, so no fragment is created.
			if(mApiObject == null && urlString == null) {
				return;
			}
			
			Bundle b = new Bundle();
			b.putString(BIFragment.BLIST_URL_STRING_KEY, urlString);
			
			// The fragment gets the comment count plus one, and didComment passes the same
			// plus-one value after each increment.
			if(mApiObject != null)
				b.putInt(BTopicListFragment.COMMENTS_COUNT_KEY, ((Topic)mApiObject).comments_count + 1);
			
			// GET THE LIST
			fragment = getSupportFragmentManager().findFragmentByTag(LIST_FRAGMENT_KEY);
			// Reusing the fragment found by tag avoids adding a second list when the activity is
			// recreated and the manager still holds the old one.
			if(fragment == null) {
				fragment = Fragment.instantiate(this, BTopicListFragment.class.getName(), b);
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, LIST_FRAGMENT_KEY).commit();
	        } else {
	        	getSupportFragmentManager().beginTransaction().attach(fragment).commit();
	        }
		}
	}
	
	@Override 
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Routes the list's scroll events to onScroll so the button follows the list position. The
		// fragment's list view must already exist here.
		if(fragment != null)
			((BTopicListFragment)fragment).getListView().setOnScrollListener(this);
	}
	
	@Override
	public void didComment() {
		if(mApiObject != null) {
			((Topic)mApiObject).comments_count = ((Topic)mApiObject).comments_count + 1;
			((BTopicListFragment)fragment).setCommentsCount(((Topic)mApiObject).comments_count + 1);
		}
		
		super.didComment();
	}
	
	public void onScrollToBottom(View view) {
		BTopicListFragment f = ((BTopicListFragment)fragment);
		
		f.getListView().smoothScrollToPosition(f.getListView().getCount());
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Hidden once the last item is in view. With 20 items, first 15 and 5 visible, 20 minus 20
		// is 0, so the button hides; with first 14 the result is 1, so it shows.
		if((totalItemCount - (firstVisibleItem + visibleItemCount)) < 1) {
			scrollToBottomButton.setVisibility(View.GONE);
		} else {
			scrollToBottomButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
