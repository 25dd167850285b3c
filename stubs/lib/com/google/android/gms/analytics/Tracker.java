package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google Play services' analytics Tracker (not available here): each hit it is sent
 * is written to the log (tag "GoogleAnalytics", message "hit: " + the hit's fields), nothing is
 * sent anywhere.
 */
public class Tracker {

    Tracker() {
    }

    public void send(Map<String, String> hit) {
        Log.i(GoogleAnalytics.TAG, "hit: " + hit);
    }
}
