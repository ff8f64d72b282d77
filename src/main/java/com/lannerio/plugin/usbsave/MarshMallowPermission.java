/*
 * Checks and asks for the write-external-storage permission on behalf of one Activity.
 */
package com.lannerio.plugin.usbsave;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The runtime storage permission, which devices from Marshmallow on ask the user for.
 */
public class MarshMallowPermission {
    /**
     * Handed back in the activity's permission result, so the activity can match this request.
     */
    public static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 2;

    private final Activity activity;

    public MarshMallowPermission(Activity activity) {
        this.activity = activity;
    }

    public boolean checkPermissionForExternalStorage() {
        // Below Android 6 permissions are granted at install, so this is true without asking; the
        // short-circuit also skips checkSelfPermission, which older versions lack.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissionForExternalStorage() {
        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
    }
}
