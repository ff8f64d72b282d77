package org.apache.cordova.geowiz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that, unless the first argument is "UNREGISTER", watches for unrestricted Wi-Fi
 * networks and makes each one the process default network as it becomes available, until it is
 * lost. Only one callback is held at a time, so a new registration always replaces the old one.
 */
public class SetIoSixWifi extends CordovaPlugin {
    private final IntentFilter			intentFilter	= new IntentFilter();
    private volatile boolean			bulkEchoing;



private ConnectivityManager.NetworkCallback	networkCallback;

    public SetIoSixWifi() {
    }


    @Override
    @SuppressLint("NewApi")
    public boolean execute (String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d("GeoWizp2p", "Start SetIoSixWifi");


        // get the context
        Context context = cordova.getActivity()
                .getApplicationContext();

        Log.d("GeoWizp2p","SetIoSixWifi: go get ConnectivityMge");

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        Log.d("GeoWizp2p", "SetIoSixWifi: Is ConnectivityMgr Null? " + cm);

        if (cm == null) {
            //log error
            String msg = "ConnectivityManager is null, cannot try to force a mobile connection";
            Log.d("GeoWizp2p", msg);
            //send error
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, msg));

        } else {
            String message = "SetIoSixWifi: Is ConnectivityMgr Null? " + cm;
            String wasRegistered = "";

            ///////UNREGISTER/////////////////////////

            if (!args.getString(0).equals("UNREGISTER")) {


                //----------START Previous Single Network Unregister for Work WiFi
                if (networkCallback != null) {
                    // The process binding is cleared before the old callback goes, so traffic does
                    // not stay pinned to a network nothing tracks any more.
                    cm.bindProcessToNetwork(null);
                    // already registered, so unregister
                    cm.unregisterNetworkCallback(networkCallback);
                    //set the callback as unregistered
                    networkCallback = null;
                }

                //----------START Register for Work WiFi


                NetworkRequest.Builder builder;
                // NetworkRequest.Builder is missing on older platforms, so that case is sent back
                // as an error result instead of crashing the plugin.
                try {
                    builder = new NetworkRequest.Builder();
                } catch (NoClassDefFoundError ncdfe) {
                    message = ncdfe.getMessage();
                    Log.d("GeoWizp2p", message);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
                    // Returning true tells Cordova the action was handled, even though the result
                    // sent is an error.
                    return true;
                }

                // this request asks for a not-restricted network over wifi
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);

                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

                //Here - this is the Network Callback
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // This runs on every matching network that appears, so the last Wi-Fi
                        // network to come up becomes the process default.
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }

                    @Override
                    public void onLost(Network network) {
                        // Traffic does not stay pinned to a bound network that has gone.
                        if (network.equals(cm.getBoundNetworkForProcess())) {
                            cm.bindProcessToNetwork(null);
                        }
                    }
                };

                // The callback field is set before registering, so a later call can always find it
                // and unregister it.
                cm.registerNetworkCallback(builder.build(), networkCallback);

                //--------- Register for Work WiFi

                //set the registered status
                wasRegistered = "Register";

            } /////// if args.getString(0)


            else {

                //----------START Single Network unregister for work WiFi
                if (networkCallback != null) {
                    //mark that the callback is unregistered
                    wasRegistered = "Unregister";
                    // already registered, so unregister
                    cm.bindProcessToNetwork(null);
                    cm.unregisterNetworkCallback(networkCallback);
                    //set the callback as unregistered
                    networkCallback = null;
                }
                else {
                    //mark that the callback WAS already unregistered
                    wasRegistered ="Already Unregistered";
                }
                ////----------END Single Network unregister for work WiFi
            }

            // The reply echoes the first argument under "URL" and reports "Register", "Unregister"
            // or "Already Unregistered" under "Action".
            JSONObject json = new JSONObject();

            //log the params
            json.put("URL", args.getString(0));

            // was it registered or unregistered
            json.put("Action", wasRegistered);


            //send the result
            callbackContext.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK, json));


            // log the connectivity manager check again
            Log.d("GeoWizp2p", message);

            message ="SetIoSixWifi: done waiting";


            Log.d("GeoWizp2p", message);

        }


        // Every path ends here with true, so callers learn about failure only from the plugin
        // result.
        return true;
    }


    @Override
    public void onDestroy() {
        // The callback and the binding go with the plugin, as an UNREGISTER call takes them.
        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) cordova.getActivity().getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.bindProcessToNetwork(null);
            cm.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }


    public String extractAddressFromUrl(String urlStr) {
        //if query string with question mark ("?") take just the part before it


        String urlNoPrefix = urlStr;

        //remove http:// or https:// etc if present in front
        int indexProtocolSignal = urlStr.indexOf("://");
        if (indexProtocolSignal > 0) {
            urlNoPrefix = urlStr.substring(indexProtocolSignal + 3);
        }

        //remove starting at colon ":" if present
        int colonPortSeparator = urlNoPrefix.indexOf(':');
        // Cutting at the first colon also truncates IPv6 literals.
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
