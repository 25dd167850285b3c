/*
 * A horizontal byline row: a square image, a name that takes the leftover width and ends in an
 * ellipsis, and a grey right-aligned text. setUser or setProduct sets the object shown, and
 * tapping the image or the name opens it with an intent from ApiHelper. setIsSmall resizes the
 * image and the name afterwards.
 */
package com.mividex.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mividex.helpers.ApiHelper;
import com.mividex.models.ApiObject;
import com.mividex.models.Product;
import com.mividex.models.User;

/**
 * Displays user image and name suitable for a byline if needed
 */

public class UserByLine extends LinearLayout {
	
	/**
	 * Image sizes are in dp and are multiplied by the display density. Font sizes are in sp.
	 */
	protected final static int IMAGE_SIZE = 40;
	protected final static int SMALL_IMAGE_SIZE = 20;
	protected final static float FONT_SIZE = 18;
	protected final static float SMALL_FONT_SIZE = 15;
	
	protected BImageView mImageView;
	protected TextView mNameView;	
	protected ApiObject mApiObject;
	protected TextView mTextView;
	protected boolean mIsSmall;
	
	
	public UserByLine(Context context) {
		this(context, null);
	}	
	
	public UserByLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		
		// One listener shared by the image and the name. Both open mApiObject.
		OnClickListener userLauncher = new OnClickListener(){
			@Override
			public void onClick(View v) {
				launchApiObject();
			}};
			
		mImageView = new BImageView(context);
		float scale = getContext().getResources().getDisplayMetrics().density;
		// At density 2.0, 40 dp becomes an 80 px square.
		LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams((int) (IMAGE_SIZE * scale), (int) (IMAGE_SIZE * scale));
		mImageView.setLayoutParams(ip);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mImageView.setOnClickListener(userLauncher);
		
		// Width 0 with weight 1 gives the name all the space left after the image and the text.
		LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		mNameView = new TextView(context);
		mNameView.setGravity(Gravity.CENTER_VERTICAL);
		mNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, FONT_SIZE);
		mNameView.setPadding((int) (10 * scale), 0, 0, 0);
		mNameView.setLayoutParams(np);
		mNameView.setSingleLine();
		mNameView.setMaxLines(1);
		mNameView.setEllipsize(TextUtils.TruncateAt.END);
		mNameView.setClickable(true);
		mNameView.setOnClickListener(userLauncher);
		
		mTextView = new TextView(context);
		LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mTextView.setLayoutParams(tp);		
		mTextView.setTextColor(Color.parseColor("#999999"));
		mTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		mTextView.setSingleLine();		
		mNameView.setMaxLines(1);
		mTextView.setEllipsize(null);
		
		addView(mImageView);
		addView(mNameView);
		addView(mTextView);
	}
	
	/**
	 * Null clears the image and the name, and a tap then does nothing.
	 */
	public void setUser(User user) {
		mApiObject = user;
		if (user != null) {
			ApiHelper.setSmallImageForImageView(user, mImageView);
			mNameView.setText(user.name);
		} else {
			mImageView.setImageBitmap(null);
			mNameView.setText("");
		}
	}
	
	public void setProduct(Product product) {
		mApiObject = product;
		if (product != null) {
			ApiHelper.setSmallImageForImageView(product, mImageView);
			mNameView.setText(product.full_name);
		} else {
			mImageView.setImageBitmap(null);
			mNameView.setText("");
		}
	}
	


	public void setText(String text){
		mTextView.setText(text);
	}

	/**
	 * Replaces the layout params. At density 2.0 the small image is 40 px. The name becomes
	 * wrap_content with weight 0.5, unlike the constructor's zero width with weight 1.
	 */
	public void setIsSmall(boolean isSmall){
		mIsSmall = isSmall;
		int imageSize = (isSmall ? SMALL_IMAGE_SIZE : IMAGE_SIZE );
		float fontSize = (isSmall ? SMALL_FONT_SIZE : FONT_SIZE);

		float scale = getContext().getResources().getDisplayMetrics().density;
		LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams((int) (imageSize * scale), (int) (imageSize * scale));
		mImageView.setLayoutParams(ip);

		LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.5f);
		mNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		mNameView.setPadding((int) (10 * scale), 0, 0, 0);
		mNameView.setLayoutParams(np);		
	}
	
	private void launchApiObject(){
		if(mApiObject != null){
			Log.d("UserByLine","launch "+mApiObject);
			Intent i = ApiHelper.getIntent(Intent.ACTION_VIEW, mApiObject);
			// NEW_TASK is needed because the view's context may not be an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(i);
		}
	}
}
