/*
 * Drives UsbSavePlugin through PluginHost for each action. dirList answers at once with the
 * external directories, while save and init wait on document pickers and then write the chosen
 * file. usbSupported reports the USB host feature, and an unknown action gives an error result.
 * Picker answers are fed back with activityResult and the request codes below.
 */
package com.lannerio.plugin.usbsave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginHost;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbSavePluginTest {
    /**
     * The request codes that the plugin's pickers are answered with.
     */
    private static final int REQUEST_CODE_OPEN_DIRECTORY = 1;
    private static final int WRITE_REQUEST_CODE = 43;

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Creates the file a picker answer points at, filled with old text so a test can see whether
     * the write replaces it.
     */
    private static File document(PluginHost host, String text) throws Exception {
        File file = new File(host.activity.getCacheDir(), "document.txt");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void dirListNamesTheListableExternalDirectoriesAndKeepsTheCallback() throws Exception {
        PluginHost host = new PluginHost();
        File external = host.activity.getExternalFilesDir(null);

        host.exec("UsbSavePlugin", "dirList", "[]");

        PluginResult result = host.lastResult();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // keepCallback is set, so the JavaScript side may receive more results on this callback.
        assertTrue(result.getKeepCallback());
        JSONArray dirList = new JSONObject(result.getMessage()).getJSONArray("dirlist");
        // The first entry is a fixed label that comes before the directory paths.
        assertEquals("from L", dirList.getString(0));
        // quote escapes the path the way JSON text does, so the slashes match however toString
        // writes them.
        assertTrue(dirList.toString().contains(JSONObject.quote(external.getAbsolutePath())));
    }

    @Test
    public void saveWritesTheContentIntoTheChosenDocumentThenAnswers() throws Exception {
        PluginHost host = new PluginHost();
        host.exec("UsbSavePlugin", "save", "[\"notes.txt\", \"new\"]");

        // save only opens the create-document prompt; its result waits for the picked document.
        assertTrue(host.results.isEmpty());
        Intent prompt = host.startedForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, prompt.getAction());
        assertEquals("notes.txt", prompt.getStringExtra(Intent.EXTRA_TITLE));

        File chosen = document(host, "older and longer text");
        host.activityResult(WRITE_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // Exactly "new": the longer old text is truncated, not just overwritten at the start.
        assertEquals("new", read(chosen));
        assertEquals(PluginResult.Status.OK.ordinal(), host.lastResult().getStatus());

        host.exec("UsbSavePlugin", "save", "[\"notes.txt\", \"lost\"]");
        host.activityResult(WRITE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        // Cancelling gives an error with a fixed message.
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.lastResult().getStatus());
        assertEquals("Failed to save", host.lastResult().getStrMessage());

        host.exec("UsbSavePlugin", "save", "[\"notes.txt\", \"lost\"]");
        // A path beneath a regular file cannot be opened for writing.
        File unwritable = new File(chosen, "inside a file");
        host.activityResult(WRITE_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(unwritable)));
        // One result per save, the third an error.
        assertEquals(3, host.results.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.lastResult().getStatus());
    }

    @Test
    public void initAsksForThePermissionAFolderAndTheFileThenWritesTheTimestamp() throws Exception {
        PluginHost host = new PluginHost();
        host.exec("UsbSavePlugin", "init", "[]");

        // init asks for the storage permission and opens a folder picker at once.
        assertTrue(Arrays.asList(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, host.startedForResult().getAction());

        host.activityResult(REQUEST_CODE_OPEN_DIRECTORY, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://documents/tree/folder")));
        // Once a folder is chosen, init prompts for a file with a fixed title.
        Intent prompt = host.startedForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, prompt.getAction());
        assertEquals("corifile", prompt.getStringExtra(Intent.EXTRA_TITLE));

        File chosen = document(host, "older text that is longer than the new line");
        host.activityResult(WRITE_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // The whole file must be the fixed sentence, a timestamp with six fraction digits and a
        // suffix, and one newline, so the old, longer text must be gone; the file content serves
        // as the failure message.
        assertTrue(read(chosen), read(chosen).matches("Overwritten by MyCloud at \\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{6}\\S+\n"));
    }

    @Test
    public void usbSupportedReportsTheUsbHostFeature() throws Exception {
        PluginHost host = new PluginHost();
        // Turns on the USB host feature so the plugin's answer can be checked as true.
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);

        host.exec("UsbSavePlugin", "usbSupported", "[]");

        assertEquals(PluginResult.Status.OK.ordinal(), host.lastResult().getStatus());
        assertTrue(new JSONObject(host.lastResult().getMessage()).getBoolean("isUsbSupported"));
    }

    @Test
    public void anUnknownActionIsAnErrorAndNotHandled() throws Exception {
        PluginHost host = new PluginHost();
        host.exec("UsbSavePlugin", "eject", "[]");

        assertEquals(1, host.results.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.lastResult().getStatus());
        assertEquals("UsbSavePlugin - invalid action: eject", host.lastResult().getStrMessage());
        // Called directly, execute returns false for the unknown action.
        assertFalse(host.pluginManager.getPlugin("UsbSavePlugin").execute("eject", "[]", new CallbackContext("direct", host.webView)));
    }
}
