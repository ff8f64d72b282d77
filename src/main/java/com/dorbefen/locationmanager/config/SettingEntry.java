package com.dorbefen.locationmanager.config;

/**
 * One setting of SettingsStore: the static field named key, its type (0 String, 1 Integer,
 * 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray), its default, the name of an optional
 * transform method, an optional minimum, and whether it may be set and is kept across starts.
 */
public class SettingEntry {
    public String key;
    public int type;
    public Object defaultValue;
    public String transform;
    public Object minValue;
    public boolean readOnly;
    /**
     * Both flags default to false, so an entry is settable and not kept unless they are set.
     */
    public boolean persist;
}
