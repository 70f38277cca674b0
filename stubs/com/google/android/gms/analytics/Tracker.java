// Stand-in for the Google Analytics tracker: nothing leaves the device; every hit sent is kept in
// hits, with the tracker's own values (screen name, currency ...) merged in.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<Map<String, String>> hits = new ArrayList<>();
    private final Map<String, String> values = new HashMap<>();
    private boolean autoActivityTracking;

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    public boolean isAutoActivityTrackingEnabled() {
        return autoActivityTracking;
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(values);
        sent.putAll(hit);
        hits.add(sent);
    }
}
