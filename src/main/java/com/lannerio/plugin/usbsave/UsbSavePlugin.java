/*
 * Writes text into documents the user chooses through Android's document prompts, lists external
 * storage directories and reports USB host support, dispatching on the action name given to
 * execute. A save stores its text in mContent and its callback in mSaveCallback, then opens a
 * create-document prompt. onActivityResult writes mContent into the returned document and answers
 * that callback through answerSave. The init action resets the stored URIs, sets mContent to a
 * timestamp line and asks for storage permission, then opens a directory prompt whose result leads
 * to another create-document prompt. Both flows share mContent, so the text written is whichever
 * was set last.
 */
package com.lannerio.plugin.usbsave;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsbSavePlugin extends CordovaPlugin {
    private static final String TAG = "UsbSavePlugin";

    public static final String SERVICE_TYPE = "_wdm_p2p._tcp";

    private static final String ACTION_DIRLIST = "dirList";
    private static final String ACTION_INIT = "init";
    private static final String ACTION_SAVE = "save";
    private static final String ACTION_USB__SUPPORTED = "usbSupported";

    /**
     * Text written into the next document returned by a create-document prompt; it is set by
     * saveReq and initReq.
     */
    private String mContent;
    /**
     * Callback of the save that waits for its document; answerSave clears it after replying so it
     * is answered once.
     */
    private CallbackContext mSaveCallback;
    private Uri mCurrentDirectoryUri;

    private String mFolderUriStr;
    private String mFileUriStr;

    /**
     * Set by getFiles to whether the API 21 branch ran; dirListReq reads it for the first list
     * entry.
     */
    private boolean fromL;
    private MarshMallowPermission mPermission;

    /**
     * These request codes tell onActivityResult which prompt a result belongs to.
     */
    private static final int REQUEST_CODE_OPEN_DIRECTORY = 1;
    private static final int WRITE_REQUEST_CODE = 43;

    @Override
    public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        if (ACTION_DIRLIST.equals(action)) {
            dirListReq(args, callbackContext);
        } else if (ACTION_SAVE.equals(action)) {
            saveReq(args, callbackContext);
        } else if (ACTION_INIT.equals(action)) {
            initReq();
            init();
        } else if (ACTION_USB__SUPPORTED.equals(action)) {
            usbSupported(callbackContext);
        } else {
            callbackContext.error(String.format("UsbSavePlugin - invalid action: %s", action));
            return false;
        }

        return true;
    }


    private void initReq() {
        mFolderUriStr = null;
        mFileUriStr = null;

        java.util.Date dt = new java.util.Date();

        // SSSSSS pads the milliseconds to six digits and ZZZZZ gives an RFC 822 offset, so 123 ms
        // at UTC+1 prints as ...:05.000123+0100.
        java.text.SimpleDateFormat simpleDate =  new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZZZZ");
        String strDt = simpleDate.format(dt);
        mContent = "Overwritten by MyCloud at " + strDt + "\n";

        mPermission = new MarshMallowPermission(cordova.getActivity());

        if (!mPermission.checkPermissionForExternalStorage()) {
            Log.d(TAG, "Permission to external storage` about to request");
            mPermission.requestPermissionForExternalStorage();
        }
    }

    /**
     * is usb supported
     *
     * @param callbackContext
     */

    void usbSupported(CallbackContext callbackContext) {
        // The package manager reports FEATURE_USB_HOST. The answer is {"isUsbSupported": true or
        // false} and, unlike dirList, the callback is not kept.
        boolean isSupported = cordova.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("isUsbSupported", isSupported);
            PluginResult result = new PluginResult(PluginResult.Status.OK, parameter);
            callbackContext.sendPluginResult(result);
        } catch (JSONException e) {
            callbackContext.error(String.format("Failed to list"));
        }
    }

    /**
     * Asks the user to pick a directory if none is known yet; otherwise writes a
     * timestamp line to the known file.
     */
    void init() {
        if (mFolderUriStr == null) {
            // Registers this plugin to receive the directory prompt's result in onActivityResult
            // under REQUEST_CODE_OPEN_DIRECTORY.
            cordova.setActivityResultCallback(this);
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            cordova.startActivityForResult(this, intent, REQUEST_CODE_OPEN_DIRECTORY);

        } else {
            Uri folderUri = Uri.parse(mFolderUriStr);
            Uri fileUri = Uri.parse(mFileUriStr);
            if (isFileExist(folderUri)) {
                Toast.makeText(cordova.getActivity(), "File exists", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(cordova.getActivity(), "File doesn't exist", Toast.LENGTH_SHORT).show();
            }
            java.util.Date dt = new java.util.Date();

            java.text.SimpleDateFormat simpleDate =  new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZZZZ");

            String strDt = simpleDate.format(dt);
            String content = "Overwritten by MyCloud at " + strDt + "\n";
            // The write replaces the document's whole content, since writeToFile opens it in "rwt"
            // mode.
            writeToFile(fileUri, content);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A chosen directory is only stored. The user is then asked to create "corifile", and that
        // document's result comes back under WRITE_REQUEST_CODE to receive mContent. A cancelled
        // directory prompt matches no branch and is ignored.
        if (requestCode == REQUEST_CODE_OPEN_DIRECTORY && resultCode == Activity.RESULT_OK) {
            Log.d(TAG, String.format("Open Directory result Uri : %s", data.getData()));
            updateDirectoryEntries(data.getData());

            createFile("text/plain", "corifile");
        } else if (requestCode == WRITE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri docUri = data.getData();
            Log.d(TAG, String.format("Write request result Uri : %s", docUri));
            writeContent(docUri);
        } else if (requestCode == WRITE_REQUEST_CODE) {
            answerSave(false);
        }
    }

    void updateDirectoryEntries(Uri uri) {
        mCurrentDirectoryUri = uri;
    }

    private void createFile(String mimeType, String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        // EXTRA_TITLE only suggests the name; the document written is whatever URI the prompt
        // returns.
        intent.putExtra(Intent.EXTRA_TITLE, fileName);

        cordova.startActivityForResult(this, intent, WRITE_REQUEST_CODE);
    }

    private void writeContent(Uri uri) {
        answerSave(writeToFile(uri, mContent));
    }

    /** Answers the save that waits for its document, if any: OK once written, else an error. */
    private void answerSave(boolean saved) {
        if (mSaveCallback != null) {
            if (saved) {
                mSaveCallback.success();
            } else {
                mSaveCallback.error("Failed to save");
            }
            mSaveCallback = null;
        }
    }

    private void saveReq(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        // Argument 0 is the suggested file name and argument 1 the text. A missing one throws
        // JSONException out of execute before any field changes.
        String fileName = args.getString(0);
        String content = args.getString(1);

        mContent = content;
        createFile("text/plain", fileName);
        // The answer waits until the chosen document is written or the prompt is cancelled; it is
        // kept after the start, so a prompt still pending sends its cancel to its own caller.
        mSaveCallback = callbackContext;
    }

    /**
     * Replies with {"dirlist": [label, path...]}, where the label is "from L" or "not from L" and
     * each path is a listable external directory. For example, one volume on API 21 or later gives
     * ["from L", p], with p that volume's app files directory.
     */
    private void dirListReq(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        fromL = false;

        File[] files = getFiles();
        List<String> dirList = new ArrayList<String>();

        if (fromL) {
            dirList.add("from L");
        } else {
            dirList.add("not from L");
        }

        // Populate the dirList list with the listable external directories
        if (files != null) {
            for (File file : files) {
                if (file != null) {
                    //file now contains external file object
                    if (lsOk(file)) {
                        dirList.add(file.getAbsolutePath());
                    }
                } else {
                    Log.d(TAG, "file is empty");
                }
            }
        }
        String[] result = dirList.toArray(new String[dirList.size()]);
        Log.d(TAG, "The result: " + Arrays.toString(result));

        JSONArray jsonArr = null;
        boolean    bSuccess = false;
        JSONObject obj      = null;
        try {
            // JSONArray accepts an array; a failure here leaves bSuccess false and leads to the
            // error reply below.
            jsonArr  = new JSONArray(result);
            obj      = new JSONObject();
            if (null != jsonArr) {
                obj.put("dirlist", jsonArr);
                bSuccess = true;
            } // End if (null != jsonArr)


        } catch (JSONException je) {
            /* ignore */
        }

        if (bSuccess) {
            sendCallbackResultJSON(callbackContext, PluginResult.Status.OK, obj);
        } else {
            callbackContext.error(String.format("Failed to list"));
        }
    }

    /**
     * From API 21, getExternalFilesDirs returns the app's directory on each storage volume, with
     * null entries for unavailable ones. Earlier versions list the children of /storage, which
     * gives null if it cannot be read.
     */
    File[] getFiles() {
        File[] files;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fromL = true;
            files = cordova.getActivity().getExternalFilesDirs(null);
        } else {
            String root = "/storage";

            File dir = new File(root);
            fromL = false;

            //returns a listing of all files in the dir
            files = dir.listFiles();
        }

        return files;
    }

    /**
     * True for any file whose listing succeeds, so readable directories pass, empty ones included,
     * while plain files and unreadable directories fail.
     */
    boolean lsOk(File file) {
        boolean bSuccess = false;

        File[] filePaths = file.listFiles();

        if (null != filePaths) {
            bSuccess = true;
        } // End if (null != filePaths)

        return bSuccess;
    }

    /**
     * Helper to send a JSON object, keeping the callback for subsequent use
     *
     * @param callbackContext - callback to send the response to
     * @param status          - status of the operation
     * @param jsonObj         - JSON parameter to include in response
     */
    private void sendCallbackResultJSON(CallbackContext callbackContext,
                                        PluginResult.Status status, JSONObject jsonObj) {
        PluginResult result = new PluginResult(status, jsonObj);
        // Keeping the callback lets further results be sent on the same JavaScript callback.
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * True when the URI opens for reading and writing; a missing or unopenable document is logged
     * and gives false.
     */
    boolean isFileExist(Uri fileUri) {
        boolean bExist = false;
        try {
            ParcelFileDescriptor pfd = cordova.getActivity().getContentResolver().openFileDescriptor(fileUri, "rwt");
            pfd.close();
            bExist = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bExist;
    }

    /** True once the document holds content. */
    boolean writeToFile(Uri fileUri, String content) {
        ParcelFileDescriptor pfd = null;
        FileOutputStream fileOutputStream = null;
        boolean saved = false;
        try {
            pfd = cordova.getActivity().getContentResolver().openFileDescriptor(fileUri, "rwt");

            // content.getBytes uses the platform charset, which is UTF-8 on Android.
            fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
            fileOutputStream.write(content.getBytes());
            fileOutputStream.close();
            pfd.close();
            saved = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block also closes both when a step above throws; on success they were
            // already closed and are closed again here.
            closeQuietly(fileOutputStream);
            closeQuietly(pfd);
        }
        return saved;
    }


    /**
     * Checked exceptions from close are swallowed while runtime exceptions are rethrown; a null
     * argument is skipped.
     */
    public void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }
}
