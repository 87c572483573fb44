// Stand-in for Google Play services' analytics Tracker, which can't be had here because the
// device's Google Play services can't be: sends nothing, and logs each hit with the fields set on
// the tracker (screen name, "&uid") that go with it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String LOG_TAG = "Tracker";

    private final Map<String, String> fields = new HashMap<>();

    public void setScreenName(String screenName) {
        set("screenName", screenName);
    }

    /**
     * A null value clears the field.
     */
    public void set(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(fields);
        all.putAll(hit);
        Log.d(LOG_TAG, "hit " + all);
    }
}
