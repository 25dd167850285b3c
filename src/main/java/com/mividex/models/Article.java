/*
 * API model of an article. Public fields hold the article data and counts, and the overrides feed
 * ApiObject's row and action bar. The row shows the headline and summary; the action bar shows the
 * fixed type name "Article" over the headline.
 */
package com.mividex.models;

public class Article extends ApiObject  {
		
	private static final long serialVersionUID = 6999402561178265031L;

	public static final String CONTENT_URI = "content://com.mividex/article/";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mividex.article";
	public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.mividex.article";
	
	public static final String TYPE = "Article";
	/**
	 * Hides ApiObject.BASE_PATH as a static field, so which value is read depends on the declared
	 * type, not the runtime one.
	 */
	public static final String BASE_PATH = "article";
	
	public String headline;
	public String text;
	public String html;
	public String raw_html_url;
	public int likes_count;
	public int comments_count;
	public int products_count;
	public int videos_count;
	public boolean featured;
	public boolean sponsored;
	public String url;
	public String summary;
	public String published;
	
	public Image hero_image;
	public Tag primary_tag;
	public Image image;
	
	@Override
	public String getTitle(){
		return headline;
	}
	@Override
    public String getDetailText(){
	    return summary;
	}
	@Override
	public String getActionBarTitle(){
		return TYPE;
	}
	@Override
	public String getActionBarSubtitle(){
		return headline;
	}
}
