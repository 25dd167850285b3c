/*
 * Models a forum topic from the API and shows it as one list row. Its content URI and its two MIME
 * types are all built from one base path. For example, CONTENT_TYPE becomes the platform's
 * directory cursor type, "vnd.android.cursor.dir", followed by "/vnd.mividex.forum-topic". The row
 * shows the last active user, how long ago that activity was, and the comment count. The category
 * code is turned into a display name through ApiHelper.
 */
package com.mividex.models;

import android.content.ContentResolver;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.StringHelper;
import com.mividex.views.UserByLine;

public class Topic extends ApiObject {
  public static final String TYPE = "ForumTopic";
  public static final String BASE_PATH = "forum-topic";
  public static final String CONTENT_URI = "content://com.mividex/" + BASE_PATH + "/";
  public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.mividex." + BASE_PATH;
  public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.mividex." + BASE_PATH;
  
  
  private static final long serialVersionUID = -5705272178024551811L;

  /**
   * A category code, not a display name; getDetailText maps it through
   * ApiHelper.getTopicCategoryName.
   */
  public String category;
  public String created;
  public int comments_count;
  public String title;
  public User last_active_user;
  public String last_active_timestamp;
  public boolean is_followed;
  
  public String getTitle() {
    return title;
  }

  public String getDetailText() {
    return ApiHelper.getTopicCategoryName(category);
  }
  
  public int getRowLayout() {
    return R.layout.row_topic;
  }

  /**
   * The superclass binds the shared row fields first. This method then fills the byline and count
   * views that the row_topic layout must contain.
   */
  public void updateRowView(View v, Context context) {
    super.updateRowView(v, context);
    UserByLine userByLine = (UserByLine) v.findViewById(R.id.byline);
    userByLine.setIsSmall(true);
    userByLine.setUser(last_active_user);
    // The timestamp string is parsed to a date, then turned into a relative "ago" phrase.
    userByLine.setText(StringHelper.getAgo(StringHelper.getDate(last_active_timestamp)));
    TextView count = (TextView) v.findViewById(R.id.count);
    count.setText(String.valueOf(comments_count));
  }

}
