package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics service's tracker (play-services-analytics cannot be linked beside
 * the wearable client this app uses). It keeps the screen name and logs each sent hit instead of
 * uploading it.
 */
public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.v("Analytics", "screen=" + screenName + " hit=" + hit);
    }
}
