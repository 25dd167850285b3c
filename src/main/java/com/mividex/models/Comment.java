/*
 * API model of a user comment, shown in row_comment. Its row binding first runs ApiObject's image,
 * title and text binding. It then fills the byline with the author and a relative time, and lets
 * ApiHelper fill the extra container.
 */
package com.mividex.models;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.mividex.R;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.StringHelper;
import com.mividex.views.UserByLine;

import java.util.ArrayList;

public class Comment extends ApiObject  {
		
	private static final long serialVersionUID = 4468550011275301248L;
	public static final String CONTENT_URI = "content://com.mividex/comment/";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mividex.comment";
	public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.mividex.comment";	
	
	public static final String TYPE = "Comment";
	public static final String BASE_PATH = "comment";
	
	public String text;
	public String created;
	public String featured;
	
	public ArrayList<Object> replies; //TODO:Currently the comment object is all wrong.
	public User user;
	public Image image;

	@Override
	public int getRowLayout() {
		return R.layout.row_comment;
	}
	
	/**
	 * Trims the text, so text must be set before the row is bound.
	 */
	@Override
	public String getDetailText(){
		return this.text.trim();
	}
	
	@Override
	public void updateRowView(View view, Context context) {
		super.updateRowView(view, context);
		UserByLine byline = (UserByLine) view.findViewById(R.id.byline);
		byline.setIsSmall(false);
		byline.setUser(this.user);
		// created is parsed with the pattern yyyy-MM-dd'T'HH:mm:ss. It is then turned into text
		// such as "5 minutes ago", "Yesterday" or a medium-style date.
		byline.setText(StringHelper.getAgo(StringHelper.getDate(this.created)));
		
		ViewGroup extra = (ViewGroup) view.findViewById(R.id.extra);
		ApiHelper.getExtra(context, extra, this);
	}
}
