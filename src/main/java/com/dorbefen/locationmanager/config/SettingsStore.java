/*
 * Holds the plugin's settings and runtime flags as static fields, backed by a SharedPreferences
 * file. A list of SettingEntry descriptors drives the bulk operations. applyConfig reads matching
 * keys from a JSON config, type-converts and clamps them, and runs an optional transform method
 * named by the entry. It then writes the result into the static field of the same name by
 * reflection and stores the untransformed value in preferences. resetToDefaults and
 * getStoredSettings walk the same list. A license check compares a manifest meta-data value with a
 * digest derived from the package name, and ensureLicensed uses flags set along that path to
 * decide whether settings fall back to defaults.
 */
package com.dorbefen.locationmanager.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.security.TamperChecker;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SettingsStore
 *
 * Central store for plugin settings and runtime state.
 *
 * Settings are static fields, persisted in SharedPreferences. Values from a JSON
 * config are written into the field whose name equals the setting's key.
 */
public class SettingsStore {
    // ============================================================
    // CONSTANTS
    // ============================================================

    public static final String TAG_PRIMARY = Application.decode("");
    public static final String TAG_SECONDARY = Application.decode("");
    public static final String TAG_TERTIARY = Application.decode("");
    public static final String ORIGIN_TAG = Application.decode("");
    public static final String TAG_QUATERNARY = Application.decode("");
    public static final String DEFAULT_TAG = Application.decode("");
    private static final String STORE_TAG = Application.decode("");
    public static final String SOURCE_TAG = Application.decode("");
    public static final String SETTING_TAG = Application.decode("");
    public static final String FALLBACK_TEXT = "";
    public static final String EMPTY_VALUE = "";
    public static final String EMPTY_TEXT = "";
    public static final String EMPTY_HOST = "";
    public static final String DEFAULT_HOST_NAME = "";
    public static final String EMPTY_SUFFIX = "";
    public static final String NULL_KEY = null;

    public static final long DEFAULT_STOP_DELAY = 5L;
    public static final float MAX_ACCURACY = 100.0F;
    public static final long LOCATION_TIMEOUT_MS = 10000L;
    public static final int LOW_BATTERY_PERCENT = 75;
    public static final boolean VERBOSE_LOGGING = false;
    public static final int LEVEL_NONE = 0;
    public static final boolean AUTO_RESET = false;
    public static final int MIN_COUNT = 1;
    public static final int INVALID_ID = -1;
    public static final boolean PERSIST_STATE = true;
    public static final boolean SYNC_ON_START = false;
    public static final int NOT_SET = -1;
    public static final boolean FORCE_SYNC = false;
    public static final boolean ALLOW_HEADLESS = true;
    public static final boolean ALLOW_BACKGROUND = false;
    public static final boolean ENABLE_GEOFENCE = false;
    public static final int NO_SAMPLE = -1;
    public static final boolean FAIL_FAST = false;
    public static final int MAX_BUFFER = 5;
    public static final int MIN_BUFFER = 3;
    public static final int DEFAULT_MODE = 0;
    public static final long MS_PER_SECOND = 1000L;
    public static final long DEFAULT_TIMEOUT_MS = 10000L;
    public static final long RETRY_INTERVAL_MS = 1000L;
    public static final boolean GPS_ENABLED = true;
    public static final boolean USE_DEFAULT_CONFIG = false;
    public static final long START_TIME_ZERO = 0L;
    public static final int PERCENT_THRESHOLD = 25;

    /**
     * Boxed defaults; readStoredValue casts an entry's defaultValue to Integer, Float, Boolean or
     * Long according to its type code, so a default must have the boxed type matching that code or
     * the read falls into the ClassCastException path.
     */
    public static final Float DEFAULT_ACCURACY = 100.0F;
    public static final Float DEFAULT_DISTANCE = 10.0F;
    public static final Integer ONE_MINUTE_SECONDS = 60;
    public static final Float DEFAULT_MULTIPLIER = 1.0F;
    public static final Integer DEFAULT_LIMIT = 25;
    public static final Boolean DEFAULT_FLAG = false;
    public static final Integer ZERO_VALUE = 0;
    public static final Integer ONE_MINUTE_MS = 60000;
    public static final Integer DEFAULT_MODE_VALUE = 0;

    // ============================================================
    // PREFERENCES FILE + KEY STORE
    // ============================================================

    private static SharedPreferences prefs;
    /**
     * Descriptors for the persisted settings. Each key must equal a static field declared in this
     * class for setField to work. Each type code (0 string, 1 int, 2 float, 3 boolean, 4 long, 5
     * JSON object, 6 JSON array) selects the branch taken in reading, writing and transforming.
     * List order is the order applyConfig and resetToDefaults process entries in.
     */
    public static ArrayList<SettingEntry> settingEntries = new ArrayList<>();
    /**
     * Keys touched by the latest applyConfig call; it clears the list first, so isKeyApplied
     * answers only for the most recent config.
     */
    public static ArrayList<String> savedKeys = new ArrayList<>();

    // ============================================================
    // RUNTIME STATE
    // ============================================================

    private static boolean locked = false;
    /**
     * Together with bootRequested and metaDataFound, this decides in ensureLicensed whether
     * defaults are restored. markInitialized sets it once checkLicense obtains a digest, and
     * readLicenseKey sets metaDataFound when the manifest holds a key.
     */
    private static boolean initialized = false;
    private static boolean bootRequested = false;
    private static boolean forceCheck = false;
    private static boolean metaDataFound = false;
    /**
     * Set by checkLicense from isDebugBuild before any failure is reported, so reportFailure sees
     * the current build's value.
     */
    private static boolean debuggable = false;
    /**
     * Becomes true only at the end of applyConfig; isLoaded reports it.
     */
    private static boolean loaded = false;

    // ============================================================
    // JSON CONFIG STORAGE
    // ============================================================

    public static JSONObject configJson;
    public static JSONObject settingsJson;
    public static JSONObject locationJson;
    public static JSONArray geofences;
    public static ArrayList<Integer> activeSensors;

    // ============================================================
    // TIMESTAMPS
    // ============================================================

    public static Long lastSyncTime;
    public static Long lastPingTime;
    public static Long lastHeartbeatTime;
    public static Long lastStopTime;
    public static Long lastActivityTime;
    public static Long startTimestamp;

    // ============================================================
    // STRING SETTINGS
    // ============================================================

    public static String trackingMode;
    public static String sessionId;
    public static String userAgent;
    public static String serverUrl;
    public static String authToken;
    public static String apiUrl;
    public static String provider;
    public static String notificationText;
    public static String registrationId;
    public static String deviceId;
    public static String clientId;
    public static String overrideClientId;
    public static String apiKey;
    public static String trackingId;
    public static String lastMessage;

    // ============================================================
    // NUMERIC SETTINGS
    // ============================================================

    public static Integer maxRetries;
    public static Integer motionState;
    public static Integer retryCount;
    public static Integer heartbeatInterval;
    public static Integer accuracyLevel;
    public static Integer maxRecords;
    public static Integer sampleCount;
    public static Integer lastSpeedCategory;
    public static Integer logDepth;
    public static Integer priority;
    public static Integer activityType;
    public static Integer motionDetected;
    public static Integer notificationPriority;
    /**
     * These two start with values so that applyConfig can hand them to TSLog through the unboxing
     * getters even when the config carries neither key.
     */
    public static Integer logLevel = 5;
    public static Integer maxHistory = 3;

    public static Float locationAccuracy;
    public static Float distanceFilter;
    public static Float speedThreshold;
    public static Float distanceMultiplier;

    // ============================================================
    // BOOLEAN SETTINGS
    // ============================================================

    public static Boolean locationEnabled;
    public static Boolean stationaryEnabled;
    public static Boolean geofenceEnabled;
    public static Boolean elasticityDisabled;
    public static Boolean autoStartEnabled;
    public static Boolean syncEnabled;
    public static Boolean networkReady;
    public static Boolean heartbeatEnabled;
    public static Boolean debugEnabled;
    public static Boolean logEnabled;
    public static Boolean headlessEnabled;
    public static Boolean batteryOptimizationIgnored;
    public static Boolean wakeLockHeld;
    public static Boolean autoSyncEnabled;
    public static Boolean batchSyncEnabled;
    public static Boolean persistEnabled;
    public static Boolean retryEnabled;
    public static Boolean compressionEnabled;
    public static Boolean scheduleEnabled;
    public static Boolean foregroundEnabled;
    public static Boolean motionTriggerEnabled;
    public static Boolean strictModeEnabled = false;

    // ============================================================
    // GETTERS / SETTERS
    // ============================================================

    private static boolean isForegroundEnabled() {
        // On Android O and later the field is forced to true and stays true for later calls; on
        // older versions the stored value is returned as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            foregroundEnabled = true;
        }
        return foregroundEnabled;
    }

    private static boolean isHeadlessEnabled() {
        return headlessEnabled;
    }

    private static long getStartTimestamp() {
        return startTimestamp;
    }

    private static String getApiUrl() {
        // An empty URL comes back as null, so callers only have to test for null.
        return !apiUrl.isEmpty() ? apiUrl : null;
    }

    private static JSONObject getSettingsJson() {
        return settingsJson;
    }

    private static String getTrackingId() {
        return trackingId;
    }

    private static Integer getLogDepth() {
        return logDepth;
    }

    private static String getUserAgent() {
        String value = userAgent;
        // A null agent is replaced by a fixed text on each call without changing the field.
        return value == null ? Application.decode("") : value;
    }

    private static String getServerUrl() {
        return serverUrl;
    }

    private static Integer getSampleCount() {
        return sampleCount;
    }

    private static boolean isStationaryEnabled() {
        return stationaryEnabled;
    }

    private static String getAuthToken() {
        // As with getApiUrl, an empty token is reported as null.
        return !authToken.isEmpty() ? authToken : null;
    }

    private static Integer getMotionDetected() {
        return motionDetected;
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    // Falls back to a default when the value is not one of the two accepted ones
    private static String getProvider() {
        // An unrecognised provider is logged and the field itself is overwritten with the
        // fallback, so later calls return the fallback without warning again.
        if (!provider.equalsIgnoreCase(Application.decode(""))
                && !provider.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + provider));
            provider = Application.decode("");
        }
        return provider;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxHistory() {
        return maxHistory;
    }

    private static int getMaxRecords() {
        return maxRecords;
    }

    private static int getRetryCount() {
        return retryCount;
    }

    private static Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static Integer getMaxRetries() {
        return maxRetries;
    }

    private static String getDeviceId() {
        return deviceId;
    }

    private static String getClientId() {
        return clientId;
    }

    private static String getApiKey() {
        return apiKey;
    }

    private static Integer getPriority() {
        return priority;
    }

    private static String getEffectiveClientId() {
        // The override wins whenever it is non-empty; otherwise the plain client id is returned,
        // which may be null.
        return !overrideClientId.isEmpty() ? overrideClientId : clientId;
    }

    // Distance filter grows with speed (in steps of 5) unless elasticity is disabled
    private static float calculateDistanceFilter(float speed) {
        float result;
        if (!(speed <= 0.0F) && !isElasticityDisabled()) {
            float rounded = (float) (Math.floor(speed / 5.0 + 0.5) * 5.0 / 5.0);
            float steps = !(rounded < 0.0F) ? rounded : 0.0F;
            float base = distanceFilter;
            result = steps * (distanceFilter * distanceMultiplier) + base;
        } else {
            result = distanceFilter;
        }
        return result;
    }

    private static long getLastStopTime() {
        return lastStopTime;
    }

    /**
     * Answers from savedKeys, so it reflects only the keys present in the last applied config.
     */
    private static Boolean isKeyApplied(String key) {
        return savedKeys.contains(key);
    }

    /**
     * Reads a stored value with the getter matching the entry's type code, falling back to the
     * entry default when the key is absent. A ClassCastException, raised when the stored kind or
     * the default's boxed type differs from the code, is logged and yields the default. For codes
     * 5 and 6 the stored text is parsed, and an unparseable text yields an empty object or array.
     * An unknown code returns null.
     */
    private static Object readStoredValue(SettingEntry entry) {
        Object value;
        try {
            value = null;
            switch (entry.type) {
                // The string default is passed through toString, so a non-String default is stored
                // as its text form.
                case 0:
                    value = prefs.getString(entry.key,
                            entry.defaultValue != null ? entry.defaultValue.toString() : null);
                    break;
                case 1:
                    value = prefs.getInt(entry.key, (Integer) entry.defaultValue);
                    break;
                case 2:
                    value = prefs.getFloat(entry.key, (Float) entry.defaultValue);
                    break;
                case 3:
                    value = prefs.getBoolean(entry.key, (Boolean) entry.defaultValue);
                    break;
                case 4:
                    value = prefs.getLong(entry.key, (Long) entry.defaultValue);
                    break;
                case 5:
                    // Codes 5 and 6 call toString on the default, so those entries need a non-null
                    // default whose text is valid JSON.
                    try {
                        value = new JSONObject(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
                        value = new JSONObject();
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    try {
                        value = new JSONArray(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
                        value = new JSONArray();
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + entry.key + Application.decode("")));
            value = entry.defaultValue;
        }
        return value;
    }

    // Runs the value through the entry's transform method, looked up by name on this class; a
    // transform that fails leaves the value as it was
    private static Object applyTransform(Object value, SettingEntry entry) {
        // A null value is replaced by the default before the transform is looked up, so the
        // transform never receives null unless the default is null.
        if (value == null) {
            value = entry.defaultValue;
        }
        String methodName = entry.transform;
        if (methodName != null) {
            try {
                Method method;
                // The lookup uses the parameter type matching the code. A boolean, JSON object or
                // JSON array entry with a transform finds no branch, and the default is returned
                // in place of the value. Example: an int entry whose transform names
                // toLocationPriority turns 100 into 104.
                switch (entry.type) {
                    case 0:
                        method = SettingsStore.class.getDeclaredMethod(methodName, String.class);
                        break;
                    case 1:
                        method = SettingsStore.class.getDeclaredMethod(methodName, Integer.class);
                        break;
                    case 2:
                        method = SettingsStore.class.getDeclaredMethod(methodName, Float.class);
                        break;
                    case 4:
                        method = SettingsStore.class.getDeclaredMethod(methodName, Long.class);
                        break;
                    default:
                        method = null;
                        break;
                }
                return method != null ? method.invoke(null, value) : entry.defaultValue;
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * JSONObject.NULL equals null, so an explicit JSON null maps to the entry default. Codes 1, 2
     * and 4 are re-read with the typed getters, which also accept numeric strings. A JSONException
     * from them, or from a missing key, propagates to the caller. Strings, booleans converted here
     * and JSON values are not clamped.
     */
    private static Object readJsonValue(JSONObject json, SettingEntry entry) throws JSONException {
        Object value = json.get(entry.key);
        if (value.equals(null)) {
            value = entry.defaultValue;
        } else {
            try {
                switch (entry.type) {
                    case 1:
                        value = json.getInt(entry.key);
                        break;
                    case 2:
                        // The double from JSON is narrowed to float, so very precise values lose
                        // digits.
                        value = (float) json.getDouble(entry.key);
                        break;
                    case 3:
                        value = json.getBoolean(entry.key);
                        break;
                    case 4:
                        value = json.getLong(entry.key);
                        break;
                    default:
                        break;
                }
            } catch (NumberFormatException e) {
                TSLog.logger.warn(TSLog.warn(Application.decode("")
                        + entry.key + Application.decode("") + value
                        + Application.decode("")
                        + entry.defaultValue + Application.decode("")));
                return entry.defaultValue;
            }
            // Example: an int entry with minimum 1 receiving 0 logs a warning and returns 1.
            // Values at or above the minimum pass unchanged.
            if (entry.minValue != null) {
                // Values below the entry's minimum are raised to it
                Object minimum = null;
                switch (entry.type) {
                    case 1:
                        if ((Integer) value < (Integer) entry.minValue) {
                            minimum = entry.minValue;
                        }
                        break;
                    case 2:
                        if ((Float) value < (Float) entry.minValue) {
                            minimum = entry.minValue;
                        }
                        break;
                    case 4:
                        if ((Long) value < (Long) entry.minValue) {
                            minimum = entry.minValue;
                        }
                        break;
                    default:
                        break;
                }
                if (minimum != null) {
                    TSLog.logger.warn(TSLog.warn(Application.decode("")
                            + entry.key + Application.decode("") + value
                            + Application.decode("") + minimum));
                    value = minimum;
                }
            }
        }
        return value;
    }

    /**
     * This setter and the ones like it below update the field and persist it at once; apply
     * schedules the disk write asynchronously.
     */
    private static void setStartTimestamp(long timestamp) {
        startTimestamp = timestamp;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.decode(""), startTimestamp);
        editor.apply();
    }

    private static void setStationaryEnabled(Boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        stationaryEnabled = enabled;
        // The Boolean is unboxed by putBoolean, so passing null throws.
        editor.putBoolean(Application.decode(""), enabled);
        editor.apply();
    }

    private static void setLocationAccuracy(Float accuracy) {
        locationAccuracy = accuracy;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.decode(""), locationAccuracy);
        editor.apply();
    }

    /**
     * Held in memory only; unlike the other setters nothing is written to preferences.
     */
    private static void setMotionState(Integer state) {
        motionState = state;
    }

    /**
     * Writes into the caller's editor without applying it, so the caller decides when the batch is
     * committed. Codes 5 and 6 are stored as JSON text, which readStoredValue parses back. Numeric
     * and boolean codes unbox the value, so it must be non-null.
     */
    private static void writeValue(Object value, SettingEntry entry, SharedPreferences.Editor editor) {
        switch (entry.type) {
            case 0:
                editor.putString(entry.key, value != null ? value.toString() : null);
                break;
            case 1:
                editor.putInt(entry.key, (Integer) value);
                break;
            case 2:
                editor.putFloat(entry.key, (Float) value);
                break;
            case 3:
                editor.putBoolean(entry.key, (Boolean) value);
                break;
            case 4:
                editor.putLong(entry.key, (Long) value);
                break;
            case 5:
            case 6:
                editor.putString(entry.key, value.toString());
                break;
            default:
                break;
        }
    }

    /**
     * Logs a boxed message and posts a SettingsFailureEvent on the default EventBus. When
     * debuggable was set by checkLicense, both texts are replaced by fixed ones before logging and
     * posting.
     */
    private static void reportFailure(String title, String message) {
        if (debuggable) {
            title = Application.decode("");
            message = Application.decode("");
        }
        String text = new StringBuffer().append(TSLog.header(title)).append(TSLog.boxRow(message)).toString();
        Log.i(Application.decode(""), text);
        EventBus.getDefault().post(new SettingsFailureEvent(title, message));
    }

    private static void applyConfig(JSONObject json) {
        // Cleared first, so keys from an earlier config do not linger.
        savedKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settingEntries.size(); i++) {
            SettingEntry entry = settingEntries.get(i);
            // Read-only entries and keys absent from the JSON are left untouched, so their fields
            // keep earlier values.
            if (!entry.readOnly && json.has(entry.key)) {
                try {
                    // The key is recorded before reading, so an entry whose read throws
                    // JSONException still counts as applied while its field and preference stay
                    // unchanged.
                    savedKeys.add(entry.key);
                    Object value = readJsonValue(json, entry);
                    // The field receives the transformed value, but the preference below receives
                    // the raw value from the JSON.
                    setField(applyTransform(value, entry), entry);
                    writeValue(value, entry, editor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Log level and history are pushed to TSLog only after every entry is processed, so values
        // from this config take effect.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());
        // One apply commits all the entry writes together; loaded is set only after that.
        editor.apply();
        loaded = true;
    }

    private static void setLocked(boolean value) {
        locked = value;
    }

    private static boolean isLicensed(Context context) {
        // Returns checkLicense's result, which also updates debuggable, metaDataFound and
        // initialized.
        return checkLicense(context);
    }

    private static String getRegistrationId() {
        return registrationId;
    }

    // Maps a desired-accuracy value to a location request priority
    private static Integer toLocationPriority(Integer accuracy) {
        // Unboxes its argument, so null throws. Mapping examples: -2, -1 and 0 give 100; 100 gives
        // 104; 1000 and 3000 give 105; any other value, for example 10, gives 102.
        int value = accuracy;
        if (value == -2 || value == -1 || value == 0) {
            return 100;
        }
        if (value == 100) {
            return 104;
        }
        if (value == 1000 || value == 3000) {
            return 105;
        }
        return 102;
    }

    private static void setDistanceFilter(float value) {
        distanceFilter = value;
    }

    // Outside debug builds, settings fall back to defaults unless the license checks passed
    private static void ensureLicensed(Context context) {
        // With forceCheck set, the license is rechecked and its result ignored. Otherwise, on
        // non-debug builds, defaults are restored when any of initialized, bootRequested or
        // metaDataFound is false. Debug builds skip the reset entirely.
        if (forceCheck) {
            checkLicense(context);
        } else if (!isDebugBuild(context) && (!initialized || !bootRequested || !metaDataFound)) {
            resetToDefaults();
        }
    }

    // Writes the value into the static field named after the entry's key
    private static void setField(Object value, SettingEntry entry) {
        try {
            // The field is looked up on this class and set with a null instance, so the key must
            // name a static field here. A value whose type does not fit the field raises
            // IllegalArgumentException, which is not caught here.
            Field field = SettingsStore.class.getDeclaredField(entry.key);
            field.set(null, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
            e.printStackTrace();
        }
    }

    private static void setTrackingMode(String mode) {
        trackingMode = mode;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.decode(""), trackingMode);
        editor.apply();
    }

    private static void setLocationEnabled(boolean enabled) {
        locationEnabled = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), enabled);
        editor.apply();
    }

    private static boolean isAutoStartEnabled() {
        return autoStartEnabled;
    }

    private static String getNotificationText() {
        return notificationText;
    }

    private static Integer toNotificationPriority(Integer value) {
        // Every case assigns the value it matched, so any input, listed or not, comes back
        // unchanged; a null argument throws when the switch unboxes it.
        switch (value) {
            case -2:
                value = -2;
                break;
            case -1:
                value = -1;
                break;
            case 0:
                value = 0;
                break;
            case 1:
                value = 1;
                break;
            case 2:
                value = 2;
                break;
            default:
                break;
        }
        return value;
    }

    private static String readLicenseKey(Context context) {
        String licenseKey = null;
        try {
            // A missing meta-data bundle or key gives null; metaDataFound is set only when a key
            // string is present.
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String value = metaData != null ? metaData.getString(Application.decode("")) : null;
            if (value != null) {
                metaDataFound = true;
                licenseKey = value;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no license key available
        }
        return licenseKey;
    }

    private static void setSessionId(String id) {
        sessionId = id;
    }

    private static void setGeofenceEnabled(boolean enabled) {
        geofenceEnabled = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), enabled);
        editor.apply();
    }

    private static boolean isDebugEnabled() {
        // locked overrides the setting, so debug is reported off while locked even if debugEnabled
        // is true.
        return debugEnabled && !locked;
    }

    private static Float getLocationAccuracy() {
        return locationAccuracy;
    }

    private static Integer getAccuracyLevel() {
        return accuracyLevel;
    }

    // Parses a list of activity names into activity type codes
    private static ArrayList<Integer> parseActivityTypes(String value) {
        ArrayList<Integer> types = new ArrayList<>();
        // Characters matching a fixed pattern are stripped before the text is split. Each token is
        // matched case-insensitively against five names, giving codes 0, 1, 2, 8 and 7.
        // Unrecognised tokens, an empty one included, are logged and skipped, so the list can be
        // shorter than the input.
        for (String token : Arrays.asList(value.replaceAll(Application.decode(""), "")
                .split(Application.decode("")))) {
            if (token.equalsIgnoreCase(Application.decode(""))) {
                types.add(0);
                continue;
            }
            if (token.equalsIgnoreCase(Application.decode(""))) {
                types.add(1);
                continue;
            }
            if (token.equalsIgnoreCase(Application.decode(""))) {
                types.add(2);
                continue;
            }
            if (token.equalsIgnoreCase(Application.decode(""))) {
                types.add(8);
                continue;
            }
            if (token.equalsIgnoreCase(Application.decode(""))) {
                types.add(7);
                continue;
            }
            TSLog.logger.warn(TSLog.error(Application.decode("") + token));
        }
        return types;
    }

    // Reads an ApplicationInfo flag constant by reflection and tests it against the app's flags
    private static boolean isDebugBuild(Context context) {
        // The flag constant is read by name from ApplicationInfo; getInt ignores its argument for
        // a static field. Any lookup failure leaves the result false, so the build counts as not
        // debuggable.
        boolean result = false;
        String packageName = context.getPackageName();
        try {
            Field flagField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
            if ((context.getPackageManager().getApplicationInfo(packageName, 0).flags
                    & flagField.getInt(flagField)) != 0) {
                result = true;
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (PackageManager.NameNotFoundException e) {
            // treated as not debuggable
        }
        return result;
    }

    private static JSONObject getConfigJson() {
        return configJson;
    }

    private static boolean isLogEnabled() {
        return logEnabled;
    }

    public static boolean checkIntegrity(Context context) {
        // Both integrity methods delegate to TamperChecker and keep no state here.
        return TamperChecker.isTampered(context);
    }

    private static boolean isHeartbeatActive() {
        // Both conditions must hold; an interval of 0 means no heartbeat even when the flag is on.
        return heartbeatEnabled && heartbeatInterval.intValue() != 0;
    }

    private static Integer getNotificationPriority() {
        return notificationPriority;
    }

    public static void initIntegrity(Context context) {
        TamperChecker.checkTampering(context);
    }

    private static JSONArray getGeofences() {
        return geofences;
    }

    private static String getLastMessage() {
        return lastMessage;
    }

    // Compares the license key from the manifest with a hex digest derived from the package name
    private static boolean checkLicense(Context context) {
        // debuggable is set first so that each reportFailure call below uses the current build's
        // value.
        debuggable = isDebugBuild(context);
        String packageName = context.getPackageName();
        String licenseKey = readLicenseKey(context);
        // Without a manifest key, a failure is reported and false returned; initialized stays
        // false.
        if (licenseKey == null) {
            reportFailure(Application.decode(""), Application.decode(""));
        } else {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance(Application.decode(""));
            } catch (Exception e) {
                // If the digest algorithm is unavailable, a failure is reported with the package
                // name and initialized stays false.
                reportFailure(Application.decode(""), packageName);
                return false;
            }
            // initialized is set before the comparison, so it becomes true even when the key does
            // not match.
            markInitialized();
            try {
                // The digest input is the package name followed by two fixed texts, encoded with a
                // named charset. BigInteger(1, hash) reads the bytes as a non-negative number. It
                // is formatted with a width of two characters per digest byte and compared with
                // the key, ignoring case.
                byte[] hash = digest.digest((packageName + Application.decode("")
                        + Application.decode(""))
                        .getBytes(Application.decode("")));
                if (String.format(Application.decode("") + hash.length * 2
                        + Application.decode(""), new BigInteger(1, hash)).equalsIgnoreCase(licenseKey)) {
                    return true;
                }
            } catch (Exception e) {
                // An encoding or format error is logged and falls through to the mismatch failure
                // below.
                TSLog.logger.error(TSLog.error(Application.decode("")));
            }
            reportFailure(Application.decode(""), packageName);
        }
        return false;
    }

    private static boolean isGeofenceEnabled() {
        return geofenceEnabled;
    }

    private static boolean isStrictModeEnabled() {
        return strictModeEnabled;
    }

    private static boolean isWakeLockHeld() {
        return wakeLockHeld;
    }

    private static long getLastHeartbeatTime() {
        return lastHeartbeatTime;
    }

    private static JSONObject getStoredSettings() {
        // Only keys present in preferences appear, so the result shows stored values rather than
        // current field values.
        JSONObject json = new JSONObject();
        for (int i = 0; i < settingEntries.size(); i++) {
            SettingEntry entry = settingEntries.get(i);
            if (prefs.contains(entry.key)) {
                Object value = readStoredValue(entry);
                if (entry.type == 2) {
                    // Floats pass through their text form to keep the short decimal. For example
                    // 0.1f becomes 0.1, whereas widening directly would give 0.10000000149011612.
                    value = Double.valueOf(value.toString());
                }
                try {
                    json.put(entry.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.decode("")
                            + entry.key + Application.decode("")), e);
                }
            }
        }
        return json;
    }

    private static Integer getActivityType() {
        return activityType;
    }

    private static Integer getMotionState() {
        return motionState;
    }

    private static float getSpeedThreshold() {
        return speedThreshold;
    }

    private static Integer getLastSpeedCategory() {
        return lastSpeedCategory;
    }

    private static boolean isLocked() {
        return locked;
    }

    private static boolean isNetworkReady() {
        return networkReady;
    }

    private static boolean isElasticityDisabled() {
        return elasticityDisabled;
    }

    private static boolean isBatteryOptimizationIgnored() {
        return batteryOptimizationIgnored;
    }

    private static boolean isSyncEnabled() {
        return syncEnabled;
    }

    private static long getLastActivityTime() {
        return lastActivityTime;
    }

    private static float getDistanceFilter() {
        return distanceFilter;
    }

    private static String getTrackingMode() {
        return trackingMode;
    }

    private static float getDistanceMultiplier() {
        return distanceMultiplier;
    }

    private static ArrayList<Integer> getActiveSensors() {
        return activeSensors;
    }

    private static boolean isMotionTriggerEnabled() {
        return motionTriggerEnabled;
    }

    private static String getSessionId() {
        return sessionId;
    }

    private static boolean isLocationEnabled() {
        return locationEnabled;
    }

    private static void refresh() {}

    private static JSONObject getLocationJson() {
        return locationJson;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    private static long getLastPingTime() {
        return lastPingTime;
    }

    private static boolean isTrackingModeMatched() {
        // Case-insensitive comparison with a fixed mode name; a null trackingMode throws.
        return trackingMode.equalsIgnoreCase(Application.decode(""));
    }

    private static boolean isRetryEnabled() {
        return retryEnabled;
    }

    private static void logSettings() {
        // The JSON is indented by two spaces. If serialising fails, only the header and the
        // closing text are logged.
        StringBuffer buffer = new StringBuffer(4096);
        buffer.append(TSLog.header(Application.decode("")));
        try {
            buffer.append(getStoredSettings().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        buffer.append(Application.decode(""));
        TSLog.logger.info(buffer.toString());
    }

    private static boolean isPersistEnabled() {
        return persistEnabled;
    }

    // Restores defaults for entries that are not stored or not meant to be kept
    private static void resetToDefaults() {
        // An entry is reset when nothing is stored for its key or when it is not marked persist.
        // Stored persist entries keep their values, and their fields are not touched here. As in
        // applyConfig, the field receives the transformed default and the preference the raw
        // default. All writes commit in a single apply.
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settingEntries.size(); i++) {
            SettingEntry entry = settingEntries.get(i);
            if (!prefs.contains(entry.key) || !entry.persist) {
                setField(applyTransform(entry.defaultValue, entry), entry);
                writeValue(entry.defaultValue, entry, editor);
            }
        }
        editor.apply();
    }

    private static boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    private static void markInitialized() {
        // Set only from checkLicense, once a digest instance has been obtained.
        initialized = true;
    }

    private static boolean isAutoSyncEnabled() {
        return autoSyncEnabled;
    }

    private static boolean isBatchSyncEnabled() {
        return batchSyncEnabled;
    }

    /**
     * Unboxes scheduleEnabled, so it must be set by applyConfig or resetToDefaults before this is
     * called.
     */
    private static boolean isScheduleEnabled() {
        return scheduleEnabled;
    }
}
