/*
 * Shows the reviews of the item held in mApiObject: getUrl points the inherited list at
 * ApiHelper's reviews URL for that item, and onCreate titles the action bar from the item and that
 * URL, then logs one analytics view.
 */
package com.mividex.views;

import android.os.Bundle;

import com.mividex.controllers.AnalyticsController;
import com.mividex.controllers.LoginController;
import com.mividex.helpers.ApiHelper;

import java.util.LinkedHashMap;

public class ReviewsActivity extends BFragmentActivity {
    private static final String TAG = "ReviewsActivity";
    protected static final String LIST_FRAGMENT_KEY = "com.mividex.views.ReviewsActivity.LIST_FRAGMENT_KEY";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApiHelper.setActionBarTitles(getSupportActionBar(), mApiObject, getUrl());
        logView();
    }

    protected String getUrl() {
        return ApiHelper.urlStringForReviews(mApiObject);
    }

    protected void logView() {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // The event name joins the item's type with "-reviews-view"; the logged-in user's id is
        // added only when LoginController reports a login.
        params.put("ciphered_id", mApiObject.ciphered_id);
        LoginController lc = LoginController.getInstance(this);

        if   (lc.isLoggedIn()) {
            params.put("logged_in_user", lc.user.ciphered_id);
        }

        AnalyticsController.log(mApiObject.type + "-reviews-view", params);
    }
}
