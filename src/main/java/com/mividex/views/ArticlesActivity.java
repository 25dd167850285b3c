package com.mividex.views;

import android.os.Bundle;

import com.mividex.controllers.AnalyticsController;
import com.mividex.controllers.LoginController;
import com.mividex.helpers.ApiHelper;

import java.util.LinkedHashMap;

/**
 * Lists the articles related to mApiObject. The title, URL and view log all derive from it.
 */
public class ArticlesActivity extends BFragmentActivity {
    private static final String TAG = "ArticlesActivity";
    protected static final String LIST_FRAGMENT_KEY = "com.mividex.views.ArticlesActivity.LIST_FRAGMENT_KEY";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on mApiObject being non-null once super.onCreate returns.
        ApiHelper.setActionBarTitles(getSupportActionBar(), mApiObject, getUrl());
        logView();
    }

    protected String getUrl() {
        return ApiHelper.urlStringForItemArticles(mApiObject);
    }

    /**
     * Logs "<type>-articles-view" with the object's id. The user's id is added only when logged
     * in.
     */
    protected void logView() {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("ciphered_id", mApiObject.ciphered_id);

        LoginController lc = LoginController.getInstance(this);
        if (lc.isLoggedIn()) {
            params.put("logged_in_user", lc.user.ciphered_id);
        }

        AnalyticsController.log(mApiObject.type + "-articles-view", params);
    }
}
