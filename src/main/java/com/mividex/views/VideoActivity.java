/*
 * Shows one video's detail screen: image, title, linkified description and an action-bar menu for
 * like, share, related products, comments and related videos. The video comes from saved state,
 * from a Video object carried in the launching intent, or from an id read from the intent's URI;
 * in the last two cases loader 0 fetches the item in the background. When loading finishes, the
 * result replaces mVideo only if it is a single Video, and setup() then fills the views through a
 * Handler message.
 */
package com.mividex.views;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.controllers.ApiController;
import com.mividex.controllers.LoginController;
import com.mividex.controllers.PostController;
import com.mividex.helpers.ActionHelper;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.DrawHelper;
import com.mividex.helpers.MailHelper;
import com.mividex.misc.BAsyncTaskLoader;
import com.mividex.models.ApiObject;
import com.mividex.models.Video;
import com.google.android.gms.plus.PlusShare;

import java.util.ArrayList;

public class VideoActivity extends BDetailFragmentActivity {

	private static final String TAG = "VideoActivity";
	
	// State
	private static final String SAVE_VIDEO = "com.mividex.views.VideoActivity.SAVE_VIDEO";
	
	// Handler
    protected static final int MSG_SETUP = 0;
	
	// Video
	private Video mVideo;
	
	// Url
	String mUrlString;	
	
	// Views
	ImageView mImageView;
	TextView mTitleView;
	TextView mDescView;
	
	/*- Activity Lifecycle -*/
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.detail_video );
				
		// Setup views
		mImageView = (ImageView) findViewById( R.id.videoImage );
		mTitleView = (TextView) findViewById( R.id.videoTitle );
		mDescView = (TextView) findViewById( R.id.videoDesc );
		
		// Setup
		if( savedInstanceState != null )
		{
			// A saved video exists only when onSaveInstanceState stored one, which it does only
			// for a video with a description; otherwise the video is fetched as on a fresh start.
			if( savedInstanceState.getSerializable(SAVE_VIDEO) != null)
			{
				mVideo = (Video) savedInstanceState.getSerializable(SAVE_VIDEO);
				// setup() is called directly here because no loader is started on this path.
				setup();
			}
			else 
			{
				getVideo();
			}
		}
		else 
		{
			getVideo();
		}		
		
		// Save
		mApiObject = mVideo;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * A Video object carried in the intent wins; otherwise the last path segment of the intent's
	 * URI form is used as the id and combined with mQuery into a request URL. Either way loader 0
	 * is started, whose callbacks are onCreateLoader and onLoadFinished; with no intent nothing
	 * loads and setup() never runs.
	 */
	protected void getVideo()
	{
		if( getIntent() != null )
		{
			// Get
			if( ApiHelper.getObject(getIntent()) instanceof Video )
			{
				mVideo = (Video) ApiHelper.getObject(getIntent());
			}
			else
			{
				String id = Uri.parse( getIntent().toUri(Intent.URI_INTENT_SCHEME) ).getLastPathSegment();
				mUrlString = ApiHelper.getUrlStringFromTypeAndId("video", id, mQuery);
			}
			
			// Start
			getSupportLoaderManager().initLoader( 0, null, this );
		}
	}
	
	/*- Menu -*/

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate( R.menu.detail_video, menu );
	    
	    // Save
	    mMenu = menu;
	    
	    // Hack Menu
	    hackMenu();
		
	    return true;
	}
	
	/**
	 * The count moves according to localLiked as read before super.toggleLike() runs: a liked
	 * video goes from 5 to 4, an unliked one from 5 to 6. With no video only the base class toggle
	 * happens.
	 */
	@Override
	protected void toggleLike() {
		
		// Toggle
		if( mVideo != null )
		{
			if( localLiked ) { mVideo.likes_count--; }
			else { mVideo.likes_count++; }
		}
		
		// Super
		super.toggleLike();
	}
	
	/**
	 * Draws each known item's count or label onto its icon and sets disabled icons to alpha 128
	 * out of 255. It does nothing until both the menu and the video exist; onCreateOptionsMenu
	 * calls it right after inflating.
	 */
	@Override
	public void hackMenu() 
	{
        if( mMenu != null && mVideo != null ) 
        {
	        for( int i=0; i<mMenu.size(); i++)
            {
	        	// Get
            	MenuItem item = mMenu.getItem( i );
            	        	
            	// Check
            	int id = R.drawable.stat_heart;
            	switch( item.getItemId() )
            	{
            		case R.id.fav:
            			id = R.drawable.stat_heart;
        				// The filled heart shows when localLiked is set; the like count is written
        				// on either icon.
        				if( localLiked ) { id = R.drawable.stat_heart_selected; }
            			Drawable d1 = DrawHelper.writeOnDrawable(this, id, String.valueOf(mVideo.likes_count) );
            			// Like, share and comment are enabled only for a logged-in user.
            			item.setEnabled( LoginController.getInstance(getBaseContext()).isLoggedIn() );
            			d1.setAlpha( item.isEnabled() ? 255 : 128 );
            			item.setIcon( d1 );
          				break;
            		case R.id.share:
            			id = R.drawable.stat_share;
            			Drawable d2 = DrawHelper.writeOnDrawable(this, id, getResources().getString( R.string.share ));
            			item.setEnabled( LoginController.getInstance(getBaseContext()).isLoggedIn() );
            			d2.setAlpha( item.isEnabled() ? 255 : 128 );
            			item.setIcon( d2 );
            			break;
            		case R.id.rproduct:
            			id = R.drawable.stat_rproduct;
            			Drawable d3 = DrawHelper.writeOnDrawable(this, id, String.valueOf( mVideo.products_count ) );
            			// Related products are enabled only when the count is not 0.
            			item.setEnabled( ( mVideo.products_count == 0) ? false : true );
            			d3.setAlpha( item.isEnabled() ? 255 : 128 );
            			item.setIcon( d3 );
            			break;
            		case R.id.comment:
            			id = R.drawable.stat_comment;
            			Drawable d4 = DrawHelper.writeOnDrawable(this, id, String.valueOf( mVideo.comments_count ) );
            			item.setEnabled( LoginController.getInstance(getBaseContext()).isLoggedIn() );
            			d4.setAlpha( item.isEnabled() ? 255 : 128 );
            			item.setIcon( d4 );
            			break;
            		case R.id.rvideo:
            			id = R.drawable.stat_rvideo;
            			// Related videos are never disabled or dimmed here.
            			item.setIcon( DrawHelper.writeOnDrawable(this, id, getResources().getString( R.string.related )) );
            			break;
            	}
            }
	    }
	}
	
	/*- Setup Detail -*/
	
	protected void setup()
	{
		// Save
		mApiObject = mVideo;
		
		// Log
		logView();
				
		// Setup
		if( mVideo != null )
		{	
			// Title
			ApiHelper.setActionBarTitles( getSupportActionBar(), mVideo );
			
			// Liked
			if( mVideo.is_liked )
			{
				// The like state shown follows the item's is_liked flag each time setup runs.
				setLiked();
			}
			else
			{
				setUnliked();
			}
			
			// Image
			ApiHelper.setUrlForImageView( mVideo.image.largebox_url, mImageView );
			
			// Title
			mTitleView.setText( mVideo.title );
			
			// Desc
			mDescView.setText( mVideo.description + "\n\n" );
            ApiHelper.bLinkify(mDescView, Linkify.WEB_URLS);
		}
	}
	
	/*- State -*/
	
	@Override
    public void onSaveInstanceState( Bundle outState) 
	{
        super.onSaveInstanceState( outState );
        // With no description the video is not saved, so onCreate fetches it again after
        // recreation.
        if( mVideo != null && mVideo.description != null )
        {
        	outState.putSerializable( SAVE_VIDEO, mVideo );
        }
	}
	
	/*- Events -*/
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{		
		// Like posts the toggle through PostController, updates the local count and returns true
		// at once. Share shows a dialog and leaves i null, so it returns false; the three list
		// items return true only when ActionHelper gives back an intent. Other ids go to the base
		// class.
		PostController pc;
		Intent i = null;
		boolean handled = true;
		
		switch( item.getItemId() ) 
		{
			case R.id.fav:
	        	pc = PostController.getInstance( getBaseContext() );
	        	pc.toggleLike( mVideo );
	        	toggleLike();
		        return handled;
			case R.id.share:
				ActionHelper.showSharing(getSupportFragmentManager(), mVideo, sharingListener);
				break;
			case R.id.rproduct:
				i = ActionHelper.showRelatedProducts( mVideo );
			    break; 	        
			case R.id.comment:
			    i = ActionHelper.showComments( mVideo );
			    break;
	        case R.id.rvideo:
				i = ActionHelper.showRelatedVideos(mVideo);
			    break;
			default:
			    return super.onOptionsItemSelected( item );
		}  
		
		if( i != null )
		{
			startActivity( i );
		}
		else
		{
			handled = false;
		}

	  	return handled;
	}
	
	/*- Button - */
	
	public void onThumbnail( View v )
	{
		// A YouTube id wins over transcodes. With neither, or with no video yet, a tap does nothing.
		if( mVideo == null ) { return; }
		if( mVideo.yt_video_id != null )
		{
			startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + mVideo.yt_video_id)) );
		}
		else if( mVideo.transcodes != null && mVideo.transcodes.isEmpty() == false ) {
			Intent i = new Intent(this, VideoPlayerActivity.class);
			// The SD transcode URL is passed under VIDEO_URL_KEY, which VideoPlayerActivity reads
			// on a fresh start.
			i.putExtra(VideoPlayerActivity.VIDEO_URL_KEY, mVideo.getSDUrl());
			startActivity(i); 
		}
	}
	
	/*- Loader -*/
	
	@Override
	public Loader<ApiObject> onCreateLoader( int id, Bundle args )
	{
		// The background load uses the current video's item URL first, then the id-based URL from
		// getVideo(); with neither, no request is made and null is returned.
		Loader<ApiObject> loader = new BAsyncTaskLoader<ApiObject>( this )
		{
			
			@Override
			public ApiObject loadInBackground()
			{				
				ArrayList<ApiObject> results = new ArrayList<ApiObject>();
				ApiController api = new ApiController( VideoActivity.this.getBaseContext() );
				ArrayList<ApiObject> parsed = null;
				String urlString = null;
				
				// Build Url
				if( mVideo != null )
				{
					urlString = ApiHelper.urlStringForItem( mVideo );
				}
				else if( mUrlString != null )
				{
					urlString = mUrlString;
				}

				// Fetch Data
				if( urlString != null )
				{
					parsed = api.parse( api.dataFor(urlString, null, null) );
				}	
				
				// Update
                ApiObject video = null;
				if( parsed != null && parsed.isEmpty() == false )
				{
					results.addAll( parsed );
				}
				// Only a response that parses to exactly one Video is returned; an empty list,
				// another type, or two objects whose first is a video all give null.
				if( !results.isEmpty() && results.size() == 1 && results.get( 0 ) instanceof Video  ) {
					video = results.get( 0 );
				}
				// The API error is copied to the loader whatever the outcome.
				error = api.error;
				
				return video;
			}
		};
		
		return loader;
	}
	
    // Update Data and UI
	@Override
	public void onLoadFinished( Loader<ApiObject> loader, ApiObject result )
	{
        super.onLoadFinished( loader, result );
		// Null when the fetch failed or the response was not a single video; the video from the
		// intent, if any, is then kept.
		if( result != null )
		{
			mVideo = (Video) result;
		}

		if( mVideo != null )
		{
			
		}
		
		// Setup
		handler.sendEmptyMessage( MSG_SETUP );
	}
	
	@Override
	public void onLoaderReset( Loader<ApiObject> loader )
	{
		
	}
	
	/*- Handler -*/
	
    private final Handler handler = new Handler()
    {
        // setup() runs here rather than inside onLoadFinished, so the view updates happen in a
        // later message on this handler's looper.
        @Override
        public void handleMessage( Message msg )
        {
            if( msg.what == MSG_SETUP )
            {
                setup();
            }
        }
    };

	/*- Sharing -*/

	@Override
	public void doShareGPlus()
	{
		// Build Intent
		PlusShare.Builder builder = new PlusShare.Builder( this )
		    .addCallToAction( "WATCH", Uri.parse(MailHelper.urlStringFor(mApiObject)), MailHelper.urlStringFor(mApiObject) )
		    .setType( "text/plain" )
		    .setText( MailHelper.titleFor(mApiObject) )
		    .setContentUrl( Uri.parse(MailHelper.urlStringFor(mApiObject)) )
		    .setContentDeepLinkId( MailHelper.urlStringFor(mApiObject), null, null, Uri.parse(MailHelper.urlStringFor(mApiObject)) );
		
		// Show Sharing
		startActivityForResult( builder.getIntent(), 0 );
	}

}
