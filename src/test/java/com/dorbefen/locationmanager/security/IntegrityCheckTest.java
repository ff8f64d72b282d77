/*
 * Checks that, without a key, SettingsStore's integrity check fails, logs boxed error reports
 * naming the package, and posts one notification only once the main looper runs.
 */
package com.dorbefen.locationmanager.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.config.SettingsStore;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IntegrityCheckTest {
    /**
     * Counts error logs that hold the top-left box corner from TSLog.header together with the
     * package name, so each boxed report counts once.
     */
    private static int reports(Context context) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.ERROR && item.msg.contains("\u2554") && item.msg.contains(context.getPackageName())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void withoutAKeyTheCheckFailsReportsAndNotifies() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        SettingsStore.initIntegrity(context);
        assertEquals(1, reports(context));

        assertFalse(SettingsStore.checkIntegrity(context));
        assertFalse(TamperChecker.isTampered(context));
        // These two calls are expected to add two reports, three in all.
        assertEquals(3, reports(context));

        // The notification is posted through the main looper, so nothing shows until the looper is
        // idled.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
    }
}
