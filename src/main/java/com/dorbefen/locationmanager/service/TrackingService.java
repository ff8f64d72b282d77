/*
 * Holds at most one GPS listener in static state. start removes any earlier listener and requests
 * updates. Only when that request succeeds does it record the listener and mark TSConfig enabled.
 * stop removes the listener. start and stop both lock the class, so the listener swap is never
 * interleaved.
 */
package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Asks the platform LocationManager for GPS updates while tracking is on.
 */
public class TrackingService {
    /**
     * Codes passed to TSLocationCallback.onError when start's request fails.
     */
    public static final int ERROR_PERMISSION_DENIED = 1;
    public static final int ERROR_PROVIDER_UNAVAILABLE = 2;

    /**
     * Null while no request is active.
     */
    private static LocationListener listener;

    /**
     * Turns tracking on and requests GPS updates; the callback gets the first fix once, or an
     * error code when the request fails.
     */
    public static synchronized void start(Context context, final TSLocationCallback callback) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Removing first means a second start replaces the request instead of adding another.
        removeUpdates(locationManager);
        LocationListener newListener = new LocationListener() {
            // Each start makes a new listener, so each call gets a fresh flag and its own first
            // fix.
            private boolean delivered = false;

            @Override
            public void onLocationChanged(Location location) {
                // Later fixes are ignored, though updates keep arriving until stop.
                if (!delivered) {
                    delivered = true;
                    callback.onLocation(new TSLocation(location));
                }
            }

            // Abstract before API 30, where the platform calls them.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            // A zero interval and zero distance ask for every fix; the callbacks run on the main
            // thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, newListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            callback.onError(ERROR_PERMISSION_DENIED);
            return;
        } catch (IllegalArgumentException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            callback.onError(ERROR_PROVIDER_UNAVAILABLE);
            return;
        }
        listener = newListener;
        TSConfig.getInstance(context).setEnabled(true);
    }

    /** Stores the tracking mode and starts again. */
    public static void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        TSConfig.getInstance(context).setTrackingMode(trackingMode);
        // start removes the current request first, so this restarts with the stored mode already
        // saved.
        start(context, callback);
    }

    /** Removes the updates that start requested. */
    public static synchronized void stop(Context context) {
        // Leaves TSConfig's enabled flag alone; BackgroundGeolocation.stop clears it.
        removeUpdates((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Both callers hold the class lock here.
     */
    private static void removeUpdates(LocationManager locationManager) {
        if (listener != null) {
            locationManager.removeUpdates(listener);
            listener = null;
        }
    }
}
