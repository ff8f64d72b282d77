/*
 * Keeps one process-wide configuration as a JSONObject loaded once from SharedPreferences. Reads
 * come from memory. Each write updates the object and then stores its whole text again with apply,
 * which writes asynchronously. Getters and the put path share the instance lock.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tracking configuration, one per process, kept as a JSON object in SharedPreferences.
 */
public class TSConfig {
    private static final String PREFS_NAME = "TSConfig";
    private static final String PREFS_KEY = "config";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_TRACKING_MODE = "trackingMode";
    private static final String KEY_IS_MOVING = "isMoving";

    private static TSConfig instance;

    private final SharedPreferences prefs;
    private final JSONObject state;

    private TSConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONObject stored;
        try {
            // A missing entry reads as {}, an empty configuration.
            stored = new JSONObject(prefs.getString(PREFS_KEY, "{}"));
        } catch (JSONException e) {
            // Stored text that cannot be parsed starts from an empty object, and the next put
            // overwrites it.
            stored = new JSONObject();
        }
        state = stored;
    }

    public static synchronized TSConfig getInstance(Context context) {
        if (instance == null) {
            instance = new TSConfig(context.getApplicationContext());
        }
        return instance;
    }

    /** Merges the given keys into the configuration. */
    public synchronized void updateWithJSONObject(JSONObject config) {
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each key is stored and persisted on its own, so a batch of three keys writes the
            // preferences three times.
            put(key, config.opt(key));
        }
    }

    private synchronized void put(String key, Object value) {
        try {
            state.put(key, value);
        } catch (JSONException e) {
            // A rejected value, such as a NaN number, fails before anything is persisted; keys
            // earlier in the same batch stay stored.
            throw new IllegalArgumentException(e);
        }
        prefs.edit().putString(PREFS_KEY, state.toString()).apply();
    }

    public synchronized boolean getEnabled() {
        return state.optBoolean(KEY_ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
        put(KEY_ENABLED, enabled);
    }

    public synchronized int getTrackingMode() {
        // An absent key gives 0 here; the absent boolean keys give false.
        return state.optInt(KEY_TRACKING_MODE);
    }

    public void setTrackingMode(int trackingMode) {
        put(KEY_TRACKING_MODE, trackingMode);
    }

    public synchronized boolean getIsMoving() {
        return state.optBoolean(KEY_IS_MOVING, false);
    }

    public void setIsMoving(boolean isMoving) {
        put(KEY_IS_MOVING, isMoving);
    }
}
