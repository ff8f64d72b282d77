/*
 * Drives the SetIoSixWifi and SetMobileInternet plugins through PluginHost and checks what they
 * send back and what they do to Robolectric's shadow ConnectivityManager. Each test builds its own
 * host, so results and registered callbacks start empty.
 */
package org.apache.cordova.geowiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.PluginHost;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class GeowizPluginsTest {
    /**
     * getStatus returns an int, so OK is compared by ordinal. The message must then parse as a
     * JSON object.
     */
    private static JSONObject okReply(PluginHost host) throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), host.lastResult().getStatus());
        return new JSONObject(host.lastResult().getMessage());
    }

    @Test
    public void wifiCallbackIsRegisteredUnbindsALostNetworkIsReplacedAndUnregistered() throws Exception {
        PluginHost host = new PluginHost();
        ConnectivityManager cm = (ConnectivityManager) host.activity.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // The action name is arbitrary. Only the first argument, the URL, matters here.
        host.exec("SetIoSixWifi", "anyAction", "[\"https://host.example/\"]");
        // The snapshot is copied into a HashSet, so later registrations can be compared against
        // it.
        Set<ConnectivityManager.NetworkCallback> first = new HashSet<>(shadowOf(cm).getNetworkCallbacks());
        assertEquals(1, first.size());
        JSONObject reply = okReply(host);
        assertEquals("https://host.example/", reply.getString("URL"));
        assertEquals("Register", reply.getString("Action"));
        // Binds the process to a fake network with id 1, then reports it lost to the registered
        // callback. The callback must clear the binding.
        Network wifi = ShadowNetwork.newInstance(1);
        cm.bindProcessToNetwork(wifi);
        first.iterator().next().onLost(wifi);
        assertNull(cm.getBoundNetworkForProcess());

        // Registering again must still leave exactly one callback, and it must not be the first
        // one, so the old callback is replaced rather than added to.
        host.exec("SetIoSixWifi", "anyAction", "[\"https://other.example/\"]");
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        assertFalse(first.containsAll(shadowOf(cm).getNetworkCallbacks()));

        // "UNREGISTER" in place of a URL removes the callback.
        host.exec("SetIoSixWifi", "anyAction", "[\"UNREGISTER\"]");
        assertEquals("Unregister", okReply(host).getString("Action"));
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());

        // Unregistering again yields a distinct reply rather than an error.
        host.exec("SetIoSixWifi", "anyAction", "[\"UNREGISTER\"]");
        assertEquals("Already Unregistered", okReply(host).getString("Action"));
        // Four exec calls gave four results, so onLost itself sent nothing.
        assertEquals(4, host.results.size());
    }

    @Test
    public void bothPluginsExtractTheHostFromAUrl() throws Exception {
        PluginHost host = new PluginHost();
        // A port, path and query are all included, so both plugins must strip everything but the
        // host.
        String url = "https://host.example:8080/path?x=1";
        assertEquals("host.example", ((SetIoSixWifi) host.pluginManager.getPlugin("SetIoSixWifi")).extractAddressFromUrl(url));
        assertEquals("host.example", ((SetMobileInternet) host.pluginManager.getPlugin("SetMobileInternet")).extractAddressFromUrl(url));
    }

    @Test
    public void setMobileInternetTakesAnyActionAndSendsNothing() throws Exception {
        PluginHost host = new PluginHost();
        // No result is recorded even for an arbitrary action.
        host.exec("SetMobileInternet", "anyAction", "[\"https://host.example/\"]");
        assertTrue(host.results.isEmpty());
    }
}
