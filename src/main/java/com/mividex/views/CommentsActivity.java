/*
 * Screen for reading and posting comments on an API object, with a comment field, a photo button
 * and a post button. Posting is gated on the "comment_enabled" permission, and without it taps on
 * the field, photo or post go to the upgrade screen. A post runs through the PostController
 * singleton with this activity registered as its listener. The success callback reloads the list
 * fragment and clears the form, and every callback ends in cleanUp, which removes the progress
 * dialog, re-enables posting and unregisters. A chosen photo's URI is saved across recreation and
 * applied again after layout, because scaling needs the photo button's size.
 */
package com.mividex.views;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.mividex.R;
import com.mividex.controllers.AnalyticsController;
import com.mividex.controllers.ErrorController;
import com.mividex.controllers.LoginController;
import com.mividex.controllers.PostController;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.BError;
import com.mividex.helpers.DialogHelper;
import com.mividex.models.ImageFile;

import java.util.LinkedHashMap;

public class CommentsActivity extends BFragmentActivity implements PostController.PostListener, BIPhotoUploader {
	private static final String TAG = "CommentsActivity";	
	protected static final String LIST_FRAGMENT_KEY = "com.mividex.views.CommentsActivity.LIST_FRAGMENT_KEY";
	/**
	 * Request code shared by camera and album, matched in onActivityResult.
	 */
	private final static int ACTIVITY_SELECT_IMAGE = 55130;
	/**
	 * Request code for the upgrade screen; onActivityResult has no case for it.
	 */
	private static final int UPGRADE_RESULT = 5616;
	/**
	 * URI of the camera target or album pick. It is saved under IMAGE_URI and reapplied in
	 * onCreate.
	 */
	public Uri imageUri = null;
	public DialogInterface.OnClickListener photoListener = null;
	
	protected EditText mComment;
	protected ImageButton mPhotoButton;
	protected Button mPostButton;
	protected View.OnClickListener mPhotoClickListener;
	protected View.OnClickListener mPostClickListener;
	protected Bitmap mPhotoImage;
	/**
	 * Null until setImage succeeds; posted with the comment text, where null means a text-only
	 * post.
	 */
	protected ImageFile mImageFile;
	/**
	 * Set only between onPost and cleanUp or onDestroy while this screen listens for a post
	 * result.
	 */
	protected PostController pc;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the saved state is read, since it assigns mPhotoButton.
		init();
		
		if (savedInstanceState != null && savedInstanceState.getString("IMAGE_URI") != null) {
			imageUri = Uri.parse(savedInstanceState.getString("IMAGE_URI"));
			if (imageUri != null) {
				// setImage scales to the photo button's size, so it waits for the first layout.
				mPhotoButton.post(new Runnable() {
					@Override
					public void run() {
						setImage(imageUri);
					}
				});
			}
		}
	}
	
	protected void init() {
		ApiHelper.setActionBarTitles(getSupportActionBar(), mApiObject, getUrl());
		setContentView(R.layout.frag_comments);
		mPhotoImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.stat_rphotos_centered);
		mComment = (EditText)findViewById(R.id.commentField);
		mPhotoButton = (ImageButton)findViewById(R.id.photoButton);
		mPostButton = (Button)findViewById(R.id.postButton);		
		
		photoListener = new PhotoListener();		
	}
	
	@Override
	protected void logView() {
		// A topic opened with only its thread's URL has no object to log.
		if (mApiObject == null) {
			return;
		}
		LinkedHashMap<String,String> params = new LinkedHashMap<String,String>();
		params.put("ciphered_id", mApiObject.ciphered_id);
		LoginController lc = LoginController.getInstance(this);
		if (lc.isLoggedIn()) {
			params.put("logged_in_user", lc.user.ciphered_id);
		}
		AnalyticsController.log(mApiObject.type+"-comments-view",params);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LoginController lc = LoginController.getInstance(this.getBaseContext());
		logView();
		// Runs on every resume, including the return from the upgrade screen, so both branches
		// reset the field fully. Without the permission the field cannot take focus, and a tap
		// opens the upgrade screen instead of the keyboard.
		if (!lc.can("comment_enabled")) {
			View.OnClickListener l = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					upgrade();
				}
			};
			mComment.setFocusable(false);
			mComment.setOnClickListener(l);			
		} else {
			mComment.setOnClickListener(null);
			mComment.setClickable(true);
			mComment.setFocusable(true);
			mComment.setFocusableInTouchMode(true);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState.isEmpty()) {
			// Keep the saved bundle non-empty
			outState.putBoolean("bug:fix", true);
		}
		
		if (imageUri != null) {
			outState.putString("IMAGE_URI", imageUri.toString());
		}
	}
	
	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {        
	        super.onActivityResult(requestCode, resultCode, data);
	        switch(requestCode) { 
	        case ACTIVITY_SELECT_IMAGE:
	            if(resultCode == RESULT_OK){
	        		// The camera usually returns no data and has already written to imageUri from
	        		// camera(); an album pick returns its URI in the intent.
	        		Uri selectedImage = imageUri;  
	        		// A picked image comes back in the intent; a camera shot was written to imageUri
	        		if (data != null && data.getData() != null) {
	        			selectedImage = data.getData();
	        			// Stored so that onSaveInstanceState also carries an album pick.
	        			imageUri = selectedImage;
	        		}
	        		if (selectedImage != null) {
	        			// A screen recreated while the camera or album was in front is not laid out
	        			// yet, so setImage waits for the photo button's size.
	        			final Uri picked = selectedImage;
	        			mPhotoButton.post(new Runnable() {
	        				@Override
	        				public void run() {
	        					setImage(picked);
	        				}
	        			});
	        		}  
	            }
	        }
	 }
	    
	/**
	 * Resolves the URI to a file path through the MediaStore DATA column, decodes a downsampled
	 * bitmap and scales it to fit inside the button's padding with its aspect ratio kept. It
	 * stores the result in mImageFile. Any failure leaves the previous image and mImageFile
	 * unchanged.
	 */
	@Override
	public void setImage(Uri selectedImage) {
		Bitmap b = null;
		String filePath = null;
		
		if(selectedImage != null) {
			
			String[] imageColumns = {MediaStore.Images.Media.DATA};
			// The file path is read from the DATA column of the first row. A provider that gives no
			// cursor, no row or no such column leaves it null, and the image is not set.
			Cursor cursor = getContentResolver().query(selectedImage, imageColumns , null, null, null);
			if (cursor != null) {
				int filepathColumnIndex = cursor.getColumnIndex(imageColumns[0]);
				if (cursor.moveToFirst() && filepathColumnIndex != -1) {
					filePath = cursor.getString(filepathColumnIndex);
				}
				cursor.close();
			}
		}

		if (filePath != null) {

	      BitmapFactory.Options bounds = new BitmapFactory.Options();
	      // The first decode reads only the dimensions and allocates no pixels.
	      bounds.inJustDecodeBounds = true;

	      BitmapFactory.decodeFile(filePath, bounds);

	      int i = bounds.outHeight > bounds.outWidth ? bounds.outHeight : bounds.outWidth;

	      BitmapFactory.Options o = new BitmapFactory.Options();

	      float scale = getResources().getDisplayMetrics().density;

	      // Integer division comes first. For example, a 3000-pixel long side at density 2.0 gives
	      // 3000/60 = 50, times 2 = 100.
	      o.inSampleSize = (int)(i/60*scale);

	      float r = (float) bounds.outWidth / bounds.outHeight;

	      // Inner box of the button without padding; it is 0 before layout, which is why callers
	      // post this work to the button.
	      int ww = mPhotoButton.getWidth() - mPhotoButton.getPaddingLeft() - mPhotoButton.getPaddingRight();
	      int hh = mPhotoButton.getHeight() - mPhotoButton.getPaddingTop() - mPhotoButton.getPaddingBottom();

	      // Wide or square images fill the width and derive the height, while tall ones fill the
	      // height. For example, a 4000x3000 image (r 1.333) in a 120-wide box becomes 120x90.
	      int w = ww;
	      int h = (int) (w / r);

	      if (bounds.outHeight > bounds.outWidth) {
	    	  h = hh;
	    	  w = (int) (h * r);
	      }

	      // A file that is not a readable image decodes to null and leaves b null.
	      Bitmap tmp = BitmapFactory.decodeFile(filePath, o);
	      if (tmp != null) {
	    	  b = Bitmap.createScaledBitmap(tmp, w, h, true);
	      }
		}

		// Only a successful decode shows the image and replaces mImageFile.
		if (b != null && filePath != null) {
			mPhotoButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mPhotoButton.setImageBitmap(b);
			mImageFile = new ImageFile();
			mImageFile.filepath = filePath;
			mImageFile.bitmap = b;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A post still running reports to the singleton's listeners; a closed screen stops
		// listening so its late callback does not reach dead views.
		if (pc != null) {
			pc.removeListener(this);
			pc = null;
		}
	}
	
	@Override
	protected String getUrl() {
		return ApiHelper.urlStringForItemComments(mApiObject);
	}
	
	public void upgrade() {
		startActivityForResult(ApiHelper.getUpgradeIntent(this),UPGRADE_RESULT);
	}
	
	/**
	 * With the permission, shows the camera/album dialog whose choice reaches PhotoListener.
	 */
	public void onPhoto(View v) {
		LoginController lc = LoginController.getInstance(this.getBaseContext());
		if (lc.can("comment_enabled")) {
			DialogFragment df = DialogHelper.photoDialog(photoListener);
			df.show(getSupportFragmentManager(), "SHARING_DIALOG");
		} else {
			upgrade();
		}
	}
	
	/**
	 * Empty text shows an alert. Otherwise the post button stays disabled until a callback
	 * re-enables it, which blocks double posts. The listener is added before postComment so that
	 * the result can reach this screen.
	 */
	public void onPost(View v) {
		LoginController lc = LoginController.getInstance(this.getBaseContext());
		if (lc.can("comment_enabled")) {
			if (mComment.getText() != null && !mComment.getText().toString().equals("")) {
				mPostButton.setEnabled(false);
				pc = PostController.getInstance(this.getBaseContext());
				pc.addListener(this);
				DialogFragment df = DialogHelper.indeterminateDialog(null, "Posting...");
				df.show(getSupportFragmentManager(), "INDETERMINATE_DIALOG");
				pc.postComment(mApiObject, mComment.getText().toString(), mImageFile);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mComment.getWindowToken(), 0);
				LinkedHashMap<String,String> params =  new LinkedHashMap<String,String>();
				params.put("item", mApiObject.toString());
				// The analytics event name tells image posts apart from text-only ones.
				AnalyticsController.log((mImageFile != null) ? "post-comment-image":"post-comment", params);
			} else {
				alertMissingComment();
			}
		} else {
			upgrade();
		}
	}
	
	public void alertMissingComment() {
		DialogFragment df = DialogHelper.alertDialogFor(null, this.getResources().getString(R.string.missing_comment));
		df.show(getSupportFragmentManager(), "ERROR_DIALOG");
	}
	
	// To clean up after posting
	public void reset() {
		mComment.setText("");
		mImageFile = null;
		mPhotoButton.setScaleType(ImageView.ScaleType.CENTER);
		mPhotoButton.setImageBitmap(mPhotoImage);		
	}
	
	/**
	 * Failures while removing the dialog, such as a commit after state was saved, are swallowed so
	 * that posting is still re-enabled and the listener removed.
	 */
	public void cleanUp() {
		try {
			Fragment f = getSupportFragmentManager().findFragmentByTag("INDETERMINATE_DIALOG");
			if (f != null) {
				getSupportFragmentManager().beginTransaction().remove(f).commit();
			}
		} catch (Exception e) {
			// Ignore failures removing the progress dialog
		}
		mPostButton.setEnabled(true);
		pc.removeListener(this);
		pc = null;
	}
	
	/**
	 * Reloads the list fragment so the new comment shows, then clears the form and releases the
	 * controller.
	 */
	@Override
	public void didComment() {
		((BIFragment)fragment).reload();
		reset();
		cleanUp();
	}

	@Override
	public void didFailComment(BError error) {
		// A dialog is shown only when the error carries text or a message id other than -1.
		if (error != null && (error.message != null || error.messageId != -1)) {
			DialogFragment df = ErrorController.getInstance(this.getBaseContext()).errorDialogFragmentFor(error);
			df.show(getSupportFragmentManager(), "ERROR_DIALOG");
		}
		mPostButton.setEnabled(true);
		cleanUp();
	}

	/**
	 * The other PostListener results have no screen effect here beyond releasing the controller.
	 */
	@Override
	public void didLike() {
		cleanUp();
	}
	@Override
	public void didFailLike(BError error) {
		cleanUp();
	}

	@Override
	public void didUnlike() {
		cleanUp();
	}
	
	@Override
	public void didFailUnlike(BError error) {
		cleanUp();
	}

	@Override
	public void didCreateTopic() {
		cleanUp();
	}

	@Override
	public void didFailCreateTopic(BError error) {
		cleanUp();
	}

	@Override
	public void didCreatePhoto() {
		cleanUp();
	}

	@Override
	public void didFailCreatePhoto(BError error) {
		cleanUp();
	}
	
	/**
	 * Choice 0 opens the camera and 1 opens the album; any other index is ignored. The order must
	 * match the photo dialog's items.
	 */
	class PhotoListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Log.i(TAG, "photo "+which);
			switch (which) {
			case 0:
				camera();
				break;
			case 1:
				album();
				break;			
			}
		}
		
	}
	
	/**
	 * Inserts an empty MediaStore row to get a URI for the camera to write to. imageUri is set
	 * before launching so that onActivityResult can fall back to it when the result has no data.
	 */
	@Override
	public void camera() {
		String fileName = "glowbox_tmp.jpg";
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, fileName);
		values.put(MediaStore.Images.Media.DESCRIPTION, "Glowbox Photo Upload");
		imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);    			
		
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
	}
	
	@Override
	public void album() {
		// The picked image's URI comes back in the result intent's data.
		Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    	startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
	}
}
