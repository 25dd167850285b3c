/*
 * Lists the photos of the item held in mApiObject: the list URL comes from
 * ApiHelper.urlStringForItemPhotos, and each creation sets the action bar titles and logs an
 * analytics view.
 */
package com.mividex.views;

import android.os.Bundle;

import com.mividex.controllers.AnalyticsController;
import com.mividex.controllers.LoginController;
import com.mividex.helpers.ApiHelper;

import java.util.LinkedHashMap;

public class PhotosActivity extends BFragmentActivity {
    
    private static final String TAG = "PhotosActivity";
    
    protected static final String LIST_FRAGMENT_KEY = "com.mividex.views.PhotosActivity.LIST_FRAGMENT_KEY";
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiHelper.setActionBarTitles(getSupportActionBar(), mApiObject, getUrl());     
        logView();
    }
    
    @Override
    protected String getUrl() {
        return ApiHelper.urlStringForItemPhotos(mApiObject);
    }
  
    @Override
    protected void logView() {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("ciphered_id", mApiObject.ciphered_id);
        LoginController lc = LoginController.getInstance(this);
        if (lc.isLoggedIn()) {
            params.put("logged_in_user", lc.user.ciphered_id);
        }        
        // The event name joins the item's type with "-photos-view", so type "user" gives
        // "user-photos-view"; the parameters are the item's id and, when logged in, the user's id.
        AnalyticsController.log(mApiObject.type + "-photos-view", params);
    }    
}
