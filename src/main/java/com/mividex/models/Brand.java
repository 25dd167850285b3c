/*
 * API model of a brand, shown in its own row_brand layout. Its two-argument updateRowView replaces
 * the base binding and is reached through the base three-argument call. It always loads the large
 * image, whatever the device, and sets only the title to the brand name, so the layout needs just
 * image and titleText views.
 */
package com.mividex.models;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.helpers.ApiHelper;

public class Brand extends ApiObject  {
		
	private static final long serialVersionUID = 5714732482784940747L;
	public static final String CONTENT_URI = "content://com.mividex/brand/";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mividex.brand";
	public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.mividex.brand";	
	
	public static final String TYPE = "Brand";
	public static final String BASE_PATH = "brand";
	
	public String name;
	/**
	 * Kept as a string here, unlike Article's boolean.
	 */
	public String featured;
	
	public Image image;
	
	@Override
	public String getTitle(){
		return name;
	}

	@Override
	public int getRowLayout() {
		return R.layout.row_brand;
	}	
	@Override
	public void updateRowView(View view, Context context) {		
		ImageView mImageView = (ImageView) view.findViewById(R.id.image);
	    ApiHelper.setLargeImageForImageView(this, mImageView);
		
		TextView mTextView = (TextView) view.findViewById(R.id.titleText);
		mTextView.setText(getTitle());	
	}
}
