/*
 * Runs plugins under Robolectric by reading plugin.xml into plugin entries and preferences and
 * wiring them into a PluginManager with a proxy web view. Tests call exec, which PluginManager
 * routes to the named service. Any result a plugin sends back passes through the proxy's
 * sendPluginResult into the results list, where lastResult reads it. Activity results go back in
 * through activityResult to CordovaInterfaceImpl.
 */
package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Xml;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

/**
 * Runs the plugins as a Cordova app does: the services that plugin.xml registers, Cordova's own
 * PluginManager over a CordovaInterfaceImpl on a Robolectric Activity, and a CordovaWebView
 * stand-in that records the results sent to JavaScript.
 */
public class PluginHost {
    /**
     * setup() drives the Activity through its lifecycle so plugins get a live context.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    public final List<PluginResult> results = new ArrayList<>();
    public final CordovaWebView webView;
    public final PluginManager pluginManager;
    /**
     * Shared by all services, so each exec call gets a distinct callback id.
     */
    private int callbackCount;

    public PluginHost() throws Exception {
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // The path is relative to the working directory. Try-with-resources closes the reader even
        // if parsing throws.
        try (Reader reader = new FileReader("plugin.xml")) {
            xml.setInput(reader);
            parser.parse(xml);
        }
        CordovaPreferences preferences = parser.getPreferences();
        webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
                new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "sendPluginResult":
                            results.add((PluginResult) args[0]);
                            return null;
                        case "getPreferences":
                            return preferences;
                        case "getContext":
                            return activity;
                        case "hashCode":
                            // An identity hash is returned because the default branch's null would
                            // fail to unbox to int.
                            return System.identityHashCode(proxy);
                        default:
                            // Any other boolean method answers false, and every remaining method
                            // returns null.
                            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
        // Called only after the PluginManager exists, so the interface is handed a fully built
        // manager.
        cordova.onCordovaInit(pluginManager);
    }

    public void exec(String service, String action, String rawArgs) {
        // Callback ids are the service name plus the running count: a first call to SetIoSixWifi
        // gives "SetIoSixWifi1", and a following call to SetMobileInternet gives
        // "SetMobileInternet2".
        pluginManager.exec(service, action, service + ++callbackCount, rawArgs);
    }

    public PluginResult lastResult() {
        // Throws IndexOutOfBoundsException when no result has been recorded.
        return results.get(results.size() - 1);
    }

    /** The intent that a plugin last started for a result. */
    public Intent startedForResult() {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    public void activityResult(int requestCode, int resultCode, Intent data) {
        cordova.onActivityResult(requestCode, resultCode, data);
    }
}
