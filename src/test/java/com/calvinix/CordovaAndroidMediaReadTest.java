/*
 * Drives the CordovaAndroidMediaRead plugin through PluginHost. A pick opens a text file chooser.
 * An accepted file comes back with normalised line endings and is copied to app storage. A
 * cancelled pick yields an error.
 */
package com.calvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.PluginHost;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaAndroidMediaReadTest {
    @Test
    public void pickedTextComesBackAndIsCopiedWhileACancelledPickGetsTheError() throws Exception {
        PluginHost host = new PluginHost();
        // The action name is arbitrary here; no result is sent until the activity returns.
        host.exec("CordovaAndroidMediaRead", "anyAction", "[]");
        Intent chooser = host.startedForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("text/plain", pick.getType());
        assertTrue(host.results.isEmpty());

        File picked = new File(host.activity.getCacheDir(), "picked.txt");
        // Uses a CR LF line ending and no final newline, to show how the reply rejoins the lines.
        Files.write(picked.toPath(), "first\r\nsecond".getBytes(StandardCharsets.UTF_8));
        host.activityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertEquals(1, host.results.size());
        assertEquals(PluginResult.Status.OK.ordinal(), host.lastResult().getStatus());
        // The text first, CR LF, second comes back as first and second, each ending in a bare
        // newline: the carriage return is dropped and a final newline is added.
        assertEquals("first\nsecond\n", host.lastResult().getStrMessage());
        File copy = new File(host.activity.getFilesDir(), "newFileName");
        assertEquals("first\nsecond\n", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

        host.exec("CordovaAndroidMediaRead", "anyAction", "[]");
        // A cancelled pick with no data intent gives the second result, an error.
        host.activityResult(0, Activity.RESULT_CANCELED, null);
        assertEquals(2, host.results.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.lastResult().getStatus());
        assertEquals("Failed to get file", host.lastResult().getStrMessage());
    }
}
