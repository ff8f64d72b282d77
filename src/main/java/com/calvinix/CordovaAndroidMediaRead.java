/*
 * Lets the JavaScript side pick a plain-text document with the system chooser, reads it line by
 * line, saves a copy in the app's private storage and returns the text. execute starts the pick
 * and keeps its callback in a field, and onActivityResult later reads the chosen URI and answers
 * that stored callback. A result can only be answered after execute has run, and each call to
 * execute replaces the stored callback.
 */
package com.calvinix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaAndroidMediaRead extends CordovaPlugin {

    CallbackContext callbackContextPlugin;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.i("MyMediaCode", "EXECUTE");
        final Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        // The text/plain filter and the openable category limit the chooser to documents that can
        // be opened as a stream, which openInputStream below needs.
        i.setType("text/plain");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // Request code 0 is not checked in onActivityResult; any result with RESULT_OK is
            // handled as this pick. Starting it cancels a pick still pending, whose error goes to
            // the callback that asked for it.
            cordova.startActivityForResult(this, Intent.createChooser(i, "Select a File to Upload"), 0);
            this.callbackContextPlugin = callbackContext;
        } catch (Exception ex) {
            System.out.println("browseClick :" + ex);
        }

        return true;
    }

    Uri TextUri;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("MyMediaCode", "requestCode=" + requestCode);
        Log.i("MyMediaCode", "resultCode=" + resultCode);
        if (data == null) {
            Log.i("MyMediaCode", "data=" + null);
        } else {
            Log.i("MyMediaCode", "data=Not Null");

        }


        // A RESULT_OK with null data takes the else branch and gets the same error as a cancel.
        if ((resultCode == Activity.RESULT_OK) && (data != null)) {

            int fileNameAvailable = 0;
            String fileName = null;
            final Context context = cordova.getActivity();
            Uri fileUri = data.getData();

            Log.i("MyMediaCode", "uri=" + fileUri);
            Log.i("MyMediaCode", "fileName=" + fileName);

            String mimeType = context.getContentResolver().getType(fileUri);

            Log.i("MyMediaCode", "mimeType=" + mimeType);

            // Both are closed when reading or writing fails too.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(cordova.getActivity().getContentResolver().openInputStream(fileUri)));
                 FileOutputStream fileOutputStream = context.openFileOutput("newFileName", Context.MODE_PRIVATE)) {
                String strToSave = "";

                String partialStr;
                // readLine strips each line ending and the loop rejoins the lines with a single
                // newline, then adds one more at the end, so a document holding "a", CRLF, "b"
                // becomes "a", LF, "b", LF.
                while ((partialStr = br.readLine()) != null) {
                    if (strToSave != "") strToSave += "\n";
                    strToSave += partialStr;
                }
                strToSave += "\n";
                // The private copy holds the same text, line breaks included.
                fileOutputStream.write(strToSave.getBytes());
                br.close();
                fileOutputStream.close();

                JSONObject obj = new JSONObject();
                try {
                    strToSave.getBytes("UTF-16");
                    obj.put("elogStr", URLEncoder.encode(strToSave, "UTF-8"));
                    URLEncoder.encode(strToSave, "UTF-8");
                } catch (org.json.JSONException je) {
                    this.callbackContextPlugin.error(String.format("Failed to get file"));
                }
                // The callback gets the joined text as a plain string.
                this.callbackContextPlugin.success(strToSave);


            } catch (IOException e) {
                e.printStackTrace();
                // An unreadable document or a failed write of the private copy ends here with an
                // error.
                this.callbackContextPlugin.error("Failed to get file");
            }


            if (fileNameAvailable == 0) {
                String str_ = "Null filename data received!";
                Log.i("MyMediaCode", str_);
            }
        } else {
            // A cancelled pick is answered too, so the JavaScript side always gets a reply.
            this.callbackContextPlugin.error("Failed to get file");
        }
    }

}
