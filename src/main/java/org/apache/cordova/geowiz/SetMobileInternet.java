/*
 * Cordova plugin whose execute call returns true for any action without sending a result. It also
 * has two helpers that no shown code calls: one cuts a URL down to its host name and the other
 * resolves a host and packs its address bytes into an int.
 */
package org.apache.cordova.geowiz;

import android.annotation.SuppressLint;
import android.content.IntentFilter;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SetMobileInternet extends CordovaPlugin
{

    private final IntentFilter			intentFilter	= new IntentFilter();
    private volatile boolean			bulkEchoing;

    public SetMobileInternet() {
    }


    @Override
    @SuppressLint("NewApi")
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        return true;
    }

    public String extractAddressFromUrl(String urlStr) {
        //if query string with question mark ("?") take just the part before it


        String urlNoPrefix = urlStr;

        //remove http:// or https:// etc if present in front
        int indexProtocolSignal = urlStr.indexOf("://");
        // Greater than zero, so text starting with "://" keeps it.
        if (indexProtocolSignal > 0) {
            urlNoPrefix = urlStr.substring(indexProtocolSignal + 3);
        }

        //remove starting at colon ":" if present
        int colonPortSeparator = urlNoPrefix.indexOf(':');
        // Runs before the slash cut, so "host/a:b" becomes "host/a" and then "host".
        if (colonPortSeparator >= 0) {
            urlNoPrefix = urlNoPrefix.substring(0, colonPortSeparator);
        }

        //remove starting at "/" if present
        int indexSlashAfterDomainName = urlNoPrefix.indexOf('/');
        if (indexSlashAfterDomainName >= 0) {
            urlNoPrefix = urlNoPrefix.substring(0, indexSlashAfterDomainName);
        }

        // remove the question mark stuff, e.g. ?device=5, if present
        int indexQuestionMarkAfterDomainName = urlNoPrefix.indexOf('?');
        if (indexQuestionMarkAfterDomainName >= 0) {
            urlNoPrefix = urlNoPrefix.substring(0, indexQuestionMarkAfterDomainName);
        }
        return urlNoPrefix;
    }


    /**
     * Returns -1 when the name does not resolve; a null or empty name is passed straight to
     * InetAddress.getByName.
     */
    private int lookupHost (String hostname) {
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            return -1;
        }
        byte[] addrBytes;
        int addr;
        addrBytes = inetAddress.getAddress();
        addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16)
                | ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);
        return addr;
    }


}
