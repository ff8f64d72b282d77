/*
 * Gives the app one process-wide object for tracking commands. stop and changePace write through
 * TSConfig, and stop also removes the GPS request through TrackingService. The geofence calls edit
 * an in-memory map keyed by identifier, and destroyLog clears TSLog's records. Each command
 * answers through its TSCallback before it returns. The instance and the single-thread executor
 * are both created lazily under the class lock.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's entry point: tracking state, pace, geofences by identifier and the log.
 */
public class BackgroundGeolocation {
    /**
     * Created by the first getInstance call; later calls return it and ignore their context.
     */
    private static BackgroundGeolocation instance;
    /**
     * Has one thread, so submitted tasks run one at a time in submission order.
     */
    private static ExecutorService threadPool;

    private final Context context;
    /**
     * Keeps insertion order; re-adding an existing identifier replaces the geofence but keeps its
     * original position.
     */
    private final Map<String, TSGeofence> geofences = new LinkedHashMap<>();

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton never holds on to an Activity.
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    /** The one executor that runs the queued commands. */
    public static synchronized ExecutorService getThreadPool() {
        if (threadPool == null) {
            threadPool = Executors.newSingleThreadExecutor();
        }
        return threadPool;
    }

    public void stop(TSCallback callback) {
        TrackingService.stop(context);
        TSConfig.getInstance(context).setEnabled(false);
        callback.onSuccess();
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        // Only stores the flag; the active GPS request is left as it is.
        TSConfig.getInstance(context).setIsMoving(isMoving);
        callback.onSuccess();
    }

    public synchronized void addGeofence(TSGeofence geofence) {
        geofences.put(geofence.getIdentifier(), geofence);
    }

    public synchronized void addGeofences(List<TSGeofence> list, TSCallback callback) {
        for (TSGeofence geofence : list) {
            addGeofence(geofence);
        }
        callback.onSuccess();
    }

    public synchronized void removeGeofence(String identifier, TSCallback callback) {
        // remove returns null only for an absent identifier, because addGeofence never stores a
        // null value.
        if (geofences.remove(identifier) == null) {
            callback.onFailure("geofence not found: " + identifier);
        } else {
            callback.onSuccess();
        }
    }

    /** An empty list removes them all. */
    public synchronized void removeGeofences(List<String> identifiers, TSCallback callback) {
        if (identifiers.isEmpty()) {
            geofences.clear();
        } else {
            // Removing through the key-set view removes the map entries; identifiers that are not
            // present are ignored, and the call still succeeds.
            geofences.keySet().removeAll(identifiers);
        }
        callback.onSuccess();
    }

    public void destroyLog(TSCallback callback) {
        TSLog.destroyLog();
        callback.onSuccess();
    }
}
