/*
 * Shows one user's profile: a header image with a tagline, a scrolling list of profile fields,
 * action-bar items that carry counts, and, on the logged-in user's own profile, a button to upload
 * a new photo. The user comes from the intent, from saved state or from a URL, and loader 0
 * fetches it in the background. onLoadFinished posts MSG_SETUP to the handler, which runs setup to
 * size the header and fill the list. Uploads run from onPhotoButton through the dialog to camera
 * or album, onActivityResult, setImage and PostController, whose callbacks end in cleanUp. mUser
 * is shared by the menu, the loader and setup.
 */
package com.mividex.views;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.controllers.ApiController;
import com.mividex.controllers.LoginController;
import com.mividex.controllers.PostController;
import com.mividex.helpers.ActionHelper;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.BError;
import com.mividex.helpers.DialogHelper;
import com.mividex.helpers.DrawHelper;
import com.mividex.misc.BAsyncTaskLoader;
import com.mividex.models.ApiObject;
import com.mividex.models.ImageFile;
import com.mividex.models.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class UserActivity extends BDetailFragmentActivity implements PostController.PostListener, BIPhotoUploader {
	/**
	 * Intent extra key for a user URL. onCreate reads it, and the loader fetches it when no user
	 * object is set.
	 */
	public final static String URL = "com.mividex.views.UserActivity.URL";
	/**
	 * Message code that the handler answers by running setup.
	 */
	protected final static int MSG_SETUP = 0;

	private static final String TEXT = "TEXT";
	private static final String LABEL = "LABEL";	
	
	/**
	 * Set when restoring from saved state so that setup runs again once the window has focus, when
	 * mLayout has real sizes. setup reads those sizes, and they are zero before layout.
	 */
	boolean shouldResetup = false;
	private static final String SAVE_USER = "com.mividex.views.UserActivity.SAVE_USER";

	/**
	 * Controller for the upload in progress. setImage sets it and cleanUp clears it.
	 */
	protected PostController pc;

	User mUser;
	String mUrlString;
	private static final String TAG = "UserActivity";
	LinearLayout mLayout;
	RelativeLayout mUserImageContainer;
	FrameLayout mTaglineContainer;
	
	ListView mListView;
	ImageView mImageView;
	ImageView mDownArrow;
	TextView mTagline;

	UserAdapter mAdapter;
	/**
	 * Non-null from the start of an upload until cleanUp. onResume checks it to show the posting
	 * dialog again.
	 */
	protected ImageFile mImageFile;
	ImageButton mPhotoButton;	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent() != null && getIntent().getStringExtra(URL) != null) {
			mUrlString = getIntent().getStringExtra(URL);
		}

		setContentView(R.layout.detail_user);
		
		mLayout = (LinearLayout) findViewById(R.id.layout);
		mUserImageContainer = (RelativeLayout) findViewById(R.id.userImageContainer);
		mImageView = (ImageView) findViewById(R.id.userImage);
		mTaglineContainer = (FrameLayout) findViewById(R.id.bottom);
		mTagline = (TextView) findViewById(R.id.userTagline);
		mDownArrow = (ImageView) findViewById(R.id.downArrow);		
		mListView = (ListView) findViewById(R.id.list);
		mPhotoButton = (ImageButton)findViewById(R.id.photoButton);

		// Created before any photo dialog can be shown, because onPhotoButton passes it to that
		// dialog.
		photoListener = new PhotoListener();
		
		// Scrolls the list by the header image height minus the current scroll, which brings the
		// profile rows into view. With no rows y stays 0 and nothing moves.
		mTaglineContainer.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				int y = 0;
				if(getUserInfo() != null && getUserInfo().size() > 0){
					y = mImageView.getHeight() - mListView.getScrollY();	
				}
				mListView.smoothScrollBy(y,350);
			}});

		// The header container leaves the layout and becomes the list's header view so that it
		// scrolls with the rows. It needs AbsListView params because its new parent is a ListView.
		mLayout.removeView(mUserImageContainer);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
		          ViewGroup.LayoutParams.MATCH_PARENT,
		          ViewGroup.LayoutParams.WRAP_CONTENT);

		mUserImageContainer.setLayoutParams(lp);		
		if (savedInstanceState != null) {
			
			// The adapter is cleared so that the header is added while no adapter is set. Older
			// ListView versions accept headers only before setAdapter.
			mListView.setAdapter(null);
			mListView.addHeaderView(mUserImageContainer);
			shouldResetup = true;
			// A saved user skips the network fetch. Without one, loadUser starts it again.
			if (savedInstanceState.getSerializable(SAVE_USER) != null) {
				mUser = (User) savedInstanceState.getSerializable(SAVE_USER);
				setup();
			} else {
				loadUser();
			}
		} else {
			mListView.addHeaderView(mUserImageContainer);
			loadUser();
		}

		if(mUser != null){
			getSupportActionBar().setTitle(mUser.name);
		}
	}

	/**
	 * Takes a User object from the intent and shows its tagline at once. With no object and no
	 * URL, it builds the URL from the intent URI. Loader 0 then refetches in either case, and the
	 * result arrives in onLoadFinished.
	 */
	protected void loadUser(){
		if (getIntent() != null) {
			if (ApiHelper.getObject(getIntent()) instanceof User) {
				mUser = (User) ApiHelper.getObject(getIntent());
				setTagline();
			} else if (mUrlString == null) {
				// With no User object and no URL extra in the intent, the last path segment of the
				// intent URI is taken as the user id.
				String id = Uri.parse(getIntent().toUri(Intent.URI_INTENT_SCHEME)).getLastPathSegment();
				mUrlString = ApiHelper.getUrlStringFromTypeAndId("user", id);
			}
			
			// initLoader reconnects to an existing loader 0 across recreation instead of starting
			// another fetch.
			getSupportLoaderManager().initLoader(0, null, this);
		}

	}
	
	/**
	 * Runs setup a second time after a restore, now that the views have been measured. The flag
	 * makes this happen once only.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {		
		super.onWindowFocusChanged(hasFocus);
		if (shouldResetup) {
			shouldResetup = false;
			setup();
		}
	}

	/**
	 * Keeps the menu so that hackMenu can redraw the icons once a user is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.detail_user, menu);
		mMenu = menu;
		hackMenu();
		return true;
	}

	/**
	 * localLiked is read before the base toggleLike runs. A user shown as liked loses one
	 * follower, and an unliked one gains one.
	 */
	@Override
	protected void toggleLike() {
		if (mUser != null) {
			if (localLiked) {
				mUser.followers_count --;
			} else {
				mUser.followers_count ++;
			}
		}
		super.toggleLike();
	}

	/**
	 * Draws each count onto its item's icon and disables some items: a count of zero, the user's
	 * own profile, or logged-out for the heart and comment items. Disabled icons get alpha 128 of
	 * 255. Nothing happens until both the menu and the user exist.
	 */
	@Override
	public void hackMenu() {
		if (mMenu == null || mUser == null) {
			return;
		}
		
		for (int i = 0; i < mMenu.size(); i++) {
			MenuItem item = mMenu.getItem(i);
			int id = R.drawable.stat_heart;
			Drawable icon ;
			switch(item.getItemId()) {
			case R.id.reviews:
				id = R.drawable.stat_reviews;
				
				icon =  DrawHelper.writeOnDrawable(this, id, String.valueOf(mUser.reviews_count));
				item.setEnabled(!(mUser.reviews_count == 0));
				icon.setAlpha(item.isEnabled() ? 255 : 128);
				item.setIcon(icon);
				
				break;
			case R.id.uservideos:
				id = R.drawable.stat_rvideo;
				
				icon =  DrawHelper.writeOnDrawable(this, id, String.valueOf(mUser.videos_count));
				item.setEnabled(!(mUser.videos_count == 0));
				icon.setAlpha(item.isEnabled() ? 255 : 128);
				item.setIcon(icon);
				
				break;
			case R.id.userphotos:
				id = R.drawable.stat_rphotos;
				
				icon =  DrawHelper.writeOnDrawable(this, id, String.valueOf(mUser.photos_count));
				item.setEnabled(!(mUser.photos_count == 0));
				icon.setAlpha(item.isEnabled() ? 255 : 128);
				item.setIcon(icon); 
				
				break;
			case R.id.fav:
				LoginController lc = LoginController.getInstance(this);
				// Users cannot follow themselves. Otherwise the heart item is enabled only when
				// logged in.
				if(lc.isLoggedIn() && mUser.ciphered_id.equals(lc.user.ciphered_id)) {
					item.setEnabled(false);
				} else {
					item.setEnabled(LoginController.getInstance(getBaseContext()).isLoggedIn());	
				}
				
				
				if(localLiked == true){
					id = R.drawable.stat_heart_selected;
				}

				icon =  DrawHelper.writeOnDrawable(this, id, String.valueOf(mUser.followers_count));
				icon.setAlpha(item.isEnabled() ? 255 : 128);
				item.setIcon(icon);
				
				
				break;
			case R.id.comment:
				id = R.drawable.stat_comment;
				
				icon =  DrawHelper.writeOnDrawable(this, id, String.valueOf(mUser.comments_count));
				item.setEnabled(LoginController.getInstance(getBaseContext()).isLoggedIn());
				icon.setAlpha(item.isEnabled() ? 255 : 128);
				item.setIcon(icon);
				
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		Intent i;
		switch (item.getItemId()) {
		// The like is sent through PostController, and the local follower count and like state
		// change at the same time.
		case R.id.fav:
			PostController pc = PostController.getInstance(getBaseContext());
			pc.toggleLike(mUser);
			toggleLike();
			return true;			
		case R.id.comment:
			i = ActionHelper.showComments(mUser);
			break;
		case R.id.reviews:
			i = ActionHelper.showReviews(mUser);
			break;
		case R.id.uservideos:
			i = ActionHelper.showRelatedVideos(mUser);
			break;
		case R.id.userphotos:
			i = ActionHelper.showRelatedPhotos(mUser);
			break;
			default:
				return super.onOptionsItemSelected(item);
		}

		// Returns false when ActionHelper gives no intent for the item.
		if (i != null) {
			startActivity(i);
			return true;
		}
		return false;
	}

	/**
	 * The tagline is the profile's "headline" when that value is a String. Otherwise it is the
	 * user's name.
	 */
	protected void setTagline(){
		if (mUser != null) {
			if(mUser.profile != null){
				LinkedHashMap<?,?>profile = (LinkedHashMap<?,?>)mUser.profile;
				Object object = profile.get("headline");
				
				if(object != null && object instanceof String){
					setTagline((String)object);
				} else {
					setTagline(mUser.name);
				}
				
			} else {
				setTagline(mUser.name);
			}
		}
	}
	/**
	 * A null or empty tagline falls back to the user's name.
	 */
	protected void setTagline(String tagline){
		if (tagline != null && !tagline.equals("")) {
			mTagline.setText(tagline);
		} else {
			mTagline.setText(mUser.name);
		}	
	}
	
	/**
	 * Reads mLayout's width and height, so it gives real sizes only after layout. That is why it
	 * runs from the handler and again on window focus. It also sets mApiObject and the like state
	 * and shows the photo button only to the user who owns the profile.
	 */
	protected void setup() {
		mApiObject = mUser;
		if (mUser != null) {
			LoginController lc = LoginController.getInstance(getBaseContext());
			if(lc != null && lc.isLoggedIn() && lc.user != null && lc.user.ciphered_id.equals(mUser.ciphered_id)){
				mPhotoButton.setVisibility(View.VISIBLE);
			} else {
				mPhotoButton.setVisibility(View.GONE);
			}
	
			
			if (mUser.is_liked || mUser.is_followed) {
				setLiked();
			} else {
				setUnliked();
			}
			logView();
			
			getSupportActionBar().setTitle(mUser.name);
			setTagline();
			
			
			// Aspect ratio of the large image. For example, 600 by 400 gives 1.5.
			int uiw = Integer.valueOf(mUser.image.largebox_dimensions.get(0).toString());
			int uih = Integer.valueOf(mUser.image.largebox_dimensions.get(1).toString());
			float uir = (float) uiw/uih;

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					mImageView.getLayoutParams().width, 
					mImageView.getLayoutParams().height);


			
			// A wide layout makes the image as tall as the layout. Otherwise the height comes from
			// the width: a width of 720 at ratio 1.5 gives 480.
			if (mLayout.getWidth() > mLayout.getHeight()) {
				lp.height = mLayout.getHeight();
			} else {
				lp.height = (int) (mLayout.getWidth() / uir);
			}

			mImageView.setLayoutParams(lp);
			
			// When the image is taller than the layout, the tagline container gets bottom padding
			// equal to the overflow plus 20 px. A height of 1300 in a layout of 1200 gives 120.
			if(lp.height > mLayout.getHeight()){
				mTaglineContainer.setPadding(0,0,0,lp.height - mLayout.getHeight() + 20);
			}
			
			
			ArrayList<LinkedHashMap<String,String>> userInfo = getUserInfo();
			if(userInfo != null && userInfo.size() > 0){
				// The down arrow shows only when profile rows exist and the image fills at least
				// 80% of the layout height, for example 960 of 1200.
				if(lp.height >= (int)(mLayout.getHeight()*.8)){
					mDownArrow.setVisibility(View.VISIBLE);
				} else {
					mDownArrow.setVisibility(View.GONE);
				}
			} else {
				mDownArrow.setVisibility(View.GONE);	
			}

			
			// Now the image
			ApiHelper.setUrlForImageView(mUser.image.largebox_url, mImageView);

			// A non-null but empty list still sets an adapter, which leaves only the header
			// showing.
			if(userInfo != null){
				mAdapter = new UserAdapter(this, android.R.layout.simple_list_item_1, userInfo);			
				mListView.setAdapter(mAdapter);
			} 
		}
	}

	/**
	 * Created on the main thread with that thread's looper, so setup posted here runs as a
	 * separate main-thread message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SETUP:
				setup();
				break;
			}
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A user is saved only with its profile. Without one, onCreate fetches it again through
		// loadUser.
		if (mUser != null && mUser.profile != null) {
			outState.putSerializable(SAVE_USER, mUser);
		}
	}

	/**
	 * Picks mUser's own URL if a user is set, else mUrlString. The loader returns a result only
	 * when the parse gives exactly one User, and returns null otherwise. The API error is copied
	 * to the inherited error field in either case.
	 */
	@Override
	public Loader<ApiObject> onCreateLoader(int id, Bundle args) {
		BAsyncTaskLoader<ApiObject> loader = new BAsyncTaskLoader<ApiObject>(this) {
			@Override
			public ApiObject loadInBackground() {
				ArrayList<ApiObject> results = new ArrayList<ApiObject>();
				ApiController api = new ApiController(getBaseContext());
				ArrayList<ApiObject> apiObjects = null;
				String url = null;
				
				if (mUser != null) {
					url = ApiHelper.urlStringForItem(mUser);
				} else if (mUrlString != null) {
					url = mUrlString;
				}
				
				if (url != null) {
					apiObjects = api.parse(api.dataFor(url, null, null));
				}


				ApiObject single = null;
				if (apiObjects != null && !apiObjects.isEmpty()) {
					results.addAll(apiObjects);
				}

				if (!results.isEmpty() && results.size() == 1 && results.get(0) instanceof User) {
					single = results.get(0);
				}

				error = api.error;
				return single;
			}
		};

		return loader;
	}

	@Override
	public void onLoaderReset(Loader<ApiObject> loader) {
	}

	/**
	 * A null result keeps any user taken from the intent, and setup is still posted.
	 */
	@Override
	public void onLoadFinished(Loader<ApiObject> loader, ApiObject result) {
		super.onLoadFinished(loader, result);
		// result is a User or null. With null, the user from the intent, if any, is kept.
		if (result != null) {
			mUser = (User) result;
		}
		handler.sendEmptyMessage(MSG_SETUP);
	}

	/**
	 * Turns each String key other than "headline" with a non-empty String value into a row, in the
	 * map's order, with underscores in the label turned into spaces. For example, "favorite_food"
	 * becomes "favorite food". The result is null without a LinkedHashMap profile and empty when
	 * no field qualifies.
	 */
	private ArrayList<LinkedHashMap<String,String>> getUserInfo(){
		ArrayList<LinkedHashMap<String, String>> userInfo = null;
		
		if(mUser != null && mUser.profile != null && mUser.profile instanceof LinkedHashMap){
			userInfo = new ArrayList<LinkedHashMap<String, String>>();
			
			LinkedHashMap<?,?> profile = (LinkedHashMap<?,?>) mUser.profile;
			for (Object key: profile.keySet()) {
				if (key instanceof String
						&& !((String) key).equals("headline")
						&& profile.get(key) instanceof String
						&& !((String) profile.get(key)).equals("")) {

					LinkedHashMap<String, String> row = new LinkedHashMap<String, String>();
					row.put(LABEL, ((String) key).replace("_", " "));
					row.put(TEXT, ((String) profile.get(key)).trim());
					userInfo.add(row);
				}
			}
		}
		return userInfo;
	}
	
	/**
	 * Label text is upper-cased and body text is linkified. Each row's views are cached in a
	 * ViewHolder on the row's tag, so recycled rows skip findViewById.
	 */
	private class UserAdapter extends ArrayAdapter<LinkedHashMap<String,String>> {
		protected LayoutInflater mLayoutInflater;

		public UserAdapter(Context context, int textViewResourceId, ArrayList<LinkedHashMap<String,String>> objects) {
			super(context, textViewResourceId, objects);
			mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinkedHashMap<String,String> row = getItem(position);

			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.user_info_row, parent, false);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.label);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			}

			if (holder.label != null && row.containsKey(LABEL)) {
				holder.label.setText(row.get(LABEL).toUpperCase());
			}
			
			if (holder.text != null && row.containsKey(TEXT)) {
				holder.text.setText(row.get(TEXT));
				ApiHelper.bLinkify(holder.text, Linkify.ALL);
			}

			return convertView;
		}

		class ViewHolder {
			TextView label;
			TextView text;
		}
	}

	
	/**
	 * Offers the camera or album dialog only when the "comment_enabled" permission holds.
	 * Otherwise it opens the upgrade screen.
	 */
	public void onPhotoButton(View v){
		if(LoginController.getInstance(getBaseContext()).can("comment_enabled")){ 
			DialogFragment df = DialogHelper.photoDialog(photoListener);
			df.show(getSupportFragmentManager(), "SHARING_DIALOG");				} else {
				upgrade();			
			}		
	}
	
	public void upgrade(){
		startActivityForResult(ApiHelper.getUpgradeIntent(this),UPGRADE_RESULT);
	}
	
	/**
	 * Request codes that tell results apart in onActivityResult. Only ACTIVITY_SELECT_IMAGE is
	 * handled here.
	 */
	private static final int ACTIVITY_SELECT_IMAGE = 55130;
	private static final int UPGRADE_RESULT = 5616;
	
	/**
	 * Set by camera to the MediaStore entry the photo is written to. It stands in when the result
	 * intent carries no data URI.
	 */
	public Uri imageUri = null;
	public DialogInterface.OnClickListener photoListener = null;

	class PhotoListener implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which){
			case 0: //camera
				camera();
				break;
			case 1: //album
				album();
				break;
			}
		}

	}
	

	
	/**
	 * An album pick returns the URI in data and is saved to imageUri. A camera capture may return
	 * no data, so the stored imageUri is used instead.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


		if (requestCode == ACTIVITY_SELECT_IMAGE && resultCode == RESULT_OK) {

			Uri selectedImage = null;
			if (data != null) {
				if (data.getData() != null) {
					selectedImage = data.getData();
					imageUri = selectedImage; // save it
				} else {
					selectedImage = imageUri; // grab it
				}
			} else {
				selectedImage = imageUri;
			}

			if (selectedImage != null) {
				setImage(selectedImage);
			}
		}
	}
	
	/**
	 * Shows the posting dialog again while an upload is pending, unless a dialog with that tag
	 * already exists.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mImageFile != null && getSupportFragmentManager().findFragmentByTag("INDETERMINATE_DIALOG") == null) {
			DialogFragment df = DialogHelper.indeterminateDialog(null, "Posting...");
			df.show(getSupportFragmentManager(), "INDETERMINATE_DIALOG");
		}
	}
	
	/**
	 * Resolves the content URI to a file path and starts the upload. The activity registers as
	 * listener before updatePhoto so that every callback reaches cleanUp.
	 */
	@Override
	public void setImage(Uri selectedImage) {
		String filePath = null;

		if (selectedImage != null) {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			// The file path is read from the DATA column of the first row. Without a cursor, a row
			// or that column there is no path, and nothing is uploaded.
			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			if (cursor != null) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				if (cursor.moveToFirst() && columnIndex != -1) {
					filePath = cursor.getString(columnIndex);
				}
				cursor.close();
			}
		}

		if (filePath != null) {
			mImageFile = new ImageFile();
			mImageFile.filepath = filePath;

			pc = PostController.getInstance(getBaseContext());
			pc.addListener(this);
			pc.updatePhoto(mImageFile);			
		}
	}
	
	/**
	 * Inserts an empty MediaStore entry to get an output URI for the camera and keeps it in
	 * imageUri for onActivityResult.
	 */
	@Override
	public void camera() {
		// camera stuff
		String fileName = "mividex_tmp.jpg";
		ContentValues values = new ContentValues();

		values.put(MediaStore.Images.Media.TITLE, fileName);
		values.put(MediaStore.Images.Media.DESCRIPTION, "Mividex Photo Upload");
		imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); 
		startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
	}

	/**
	 * Any picked image returns under the same request code as the camera.
	 */
	@Override
	public void album() {
		// Photo stuff
		Intent i = new Intent(
				Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
	}
	
	/**
	 * Removes the posting dialog. Any exception from that removal is ignored so that the state
	 * reset below still runs. pc is dereferenced, so this relies on setImage having set it.
	 */
	public void cleanUp() {
		try {
			Fragment f = getSupportFragmentManager().findFragmentByTag("INDETERMINATE_DIALOG");
			if (f != null) {
				getSupportFragmentManager().beginTransaction().remove(f).commit();
			}
		} catch (Exception e) {
			
		}
					
		mImageFile = null;

		pc.removeListener(this);
		pc = null;	
	}

	
	/**
	 * Clears the image and restarts loader 0, so a fresh fetch ends in onLoadFinished and setup.
	 */
	protected void reload() {
		mImageView.setImageBitmap(null);
		getSupportLoaderManager().restartLoader(0,null,this);
	}

	/**
	 * Reloads the user first so that the new photo is fetched, then ends the upload state.
	 */
	public void didCreatePhoto() {
		reload();
		cleanUp();
	}
	
	public void didLike() {
		cleanUp();
	}
	public void didFailLike(BError error) {
		cleanUp();
	}
	public void didUnlike() {
		cleanUp();
	}
	public void didFailUnlike(BError error) {
		cleanUp();
	}
	public void didCreateTopic() {
		cleanUp();
	}
	public void didFailCreateTopic(BError error) {
		cleanUp();
	}
	public void didFailCreatePhoto(BError error) {
		cleanUp();
	}	
}
