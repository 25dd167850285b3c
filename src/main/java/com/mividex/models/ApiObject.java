/*
 * Base model for items returned by the API and shown in list rows. Subclasses override the title,
 * detail and action-bar getters, which all return null here, and may swap the row layout or the
 * row binding. The adapter calls the three-argument updateRowView, which by default forwards to
 * the two-argument one; that one fills the image, title and detail views.
 */
package com.mividex.models;

import android.content.Context;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.controllers.ApiAdapter;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.DeviceHelper;

import java.io.Serializable;

public class ApiObject implements Serializable  {

	private static final long serialVersionUID = 8441273862405833670L;
	public String ciphered_id = null;
	public String type = null;
	public boolean is_liked = false;
	public boolean is_selected = false;
	
	public String getSuperTitle(){ return null; }
	public String getTitle(){ return null; }
	public String getDetailText(){ return null; }
	public static final String BASE_PATH = "undefined";
	
	public String getActionBarTitle(){ return null; }
	public String getActionBarSubtitle(){ return null; }

	/**
	 * Gives for example "Article:abc" from type and ciphered_id; an unset part prints as "null".
	 */
	public String toString(){
		return type + ":" + ciphered_id;
	}
	
	//Per View Overidable Layout
	public int getRowLayout() {
		return R.layout.row_item;
	}
	public void updateRowView(View view, Context context, ApiAdapter apiAdapter) {
		updateRowView(view, context);
	}
	/**
	 * Expects image, titleText and detailText views in the row. Tablets get the large image and
	 * phones the medium one, and web URLs in the detail text are made clickable.
	 */
	public void updateRowView(View view, Context context) {		
		ImageView mImageView = (ImageView) view.findViewById(R.id.image);
		if (DeviceHelper.isTablet(context)){
		    ApiHelper.setLargeImageForImageView(this, mImageView);
		} else {
		    ApiHelper.setMediumImageForImageView(this, mImageView);
		}
		

		TextView mTextView = (TextView) view.findViewById(R.id.titleText);
		mTextView.setText(getTitle());
		
		TextView mSubTitle = (TextView) view.findViewById(R.id.detailText);
		mSubTitle.setText(getDetailText());
		ApiHelper.bLinkify(mSubTitle, Linkify.WEB_URLS);
	}

}
