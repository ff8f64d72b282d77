/*
 * Tests CommandExecutor.enqueue with JSON command arrays run on BackgroundGeolocation's thread
 * pool. An empty command name stops tracking, and an unknown name logs one TSLog error while later
 * commands still run. An empty array logs an error and runs nothing. drainQueue waits for the
 * queue before each set of assertions.
 */
package com.dorbefen.locationmanager.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommandExecutorTest {
    private Context context;
    private LocationManager locationManager;
    /**
     * Ignores fixes and errors, so start only registers the GPS request.
     */
    private final TSLocationCallback noFix = new TSLocationCallback() {
        @Override
        public void onLocation(TSLocation location) {
        }

        @Override
        public void onError(Integer error) {
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Lets the queue run: each round waits for one queued command on the thread pool. */
    private static void drainQueue() throws Exception {
        for (int i = 0; i < 5; i++) {
            // The pool has one thread and runs tasks in order, so get returns only after every
            // task submitted earlier has finished.
            BackgroundGeolocation.getThreadPool().submit(() -> { }).get();
        }
    }

    /**
     * TSLog sends error-level records to Log.e under its tag, which is what this picks out.
     */
    private static List<ShadowLog.LogItem> errors() {
        List<ShadowLog.LogItem> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TSLog.TAG)) {
            if (item.type == Log.ERROR) {
                errors.add(item);
            }
        }
        return errors;
    }

    @Test
    public void emptyNameStopsTrackingAndUnknownNamesAreLoggedWhileTheQueueGoesOn() throws Exception {
        // Without this permission, start's request would throw and tracking would stay off.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingService.start(context, noFix);
        assertTrue(TSConfig.getInstance(context).getEnabled());

        // Two commands: an unknown name with an argument, then an empty name.
        CommandExecutor.enqueue(context, new JSONArray("[[\"bogus\", 1], [\"\"]]"));
        drainQueue();

        assertEquals(1, errors().size());
        assertTrue(errors().get(0).msg.contains("bogus"));
        // Both effects of BackgroundGeolocation.stop are expected: enabled is cleared and the GPS
        // request is removed.
        assertFalse(TSConfig.getInstance(context).getEnabled());
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        TSConfig.getInstance(context).setEnabled(true);
        // A flat array with an empty name first: tracking stops again and the error count stays at
        // 1.
        CommandExecutor.enqueue(context, new JSONArray("[\"\", null]"));
        drainQueue();
        assertFalse(TSConfig.getInstance(context).getEnabled());
        assertEquals(1, errors().size());
    }

    @Test
    public void emptyArrayIsLoggedAndRunsNothing() throws Exception {
        TSConfig.getInstance(context).setEnabled(true);

        // No commands at all: one error is logged and enabled stays true.
        CommandExecutor.enqueue(context, new JSONArray());
        drainQueue();

        assertEquals(1, errors().size());
        assertTrue(TSConfig.getInstance(context).getEnabled());
    }
}
