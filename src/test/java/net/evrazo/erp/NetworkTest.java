/*
 * Checks that MainActivity keeps the WebView's online flag in step with the default network, by
 * calling the registered ConnectivityManager callbacks by hand and reading the flag that
 * ShadowWebViewPage records. The flag follows the active network info at the moment of each
 * callback, not the network the callback names.
 */
package net.evrazo.erp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 19: the WebView's online flag follows the default network. */
@Config(shadows = ShadowWebViewPage.class)
public class NetworkTest extends AppTest {

    @Test
    public void webViewGoesOfflineAndBackWithTheDefaultNetwork() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager net = shadowOf(cm);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        Network first = cm.getActiveNetwork();
        // The active network is cleared before launch, so the flag set at startup is false.
        net.setActiveNetworkInfo(null);
        ShadowWebViewPage w = Shadow.extract(web(launch(null).get()));
        assertEquals(Boolean.FALSE, w.online);
        net.setActiveNetworkInfo(mobile);
        for (ConnectivityManager.NetworkCallback cb : net.getNetworkCallbacks()) cb.onAvailable(first);
        assertEquals(Boolean.TRUE, w.online);
        net.setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback cb : net.getNetworkCallbacks()) cb.onLost(first);
        assertEquals(Boolean.FALSE, w.online);
        // losing a network while another one is already the default keeps the page online
        w.online = null;
        net.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The lost network is the first one, while a Wi-Fi network is now active, so the flag must
        // come out true.
        for (ConnectivityManager.NetworkCallback cb : net.getNetworkCallbacks()) cb.onLost(first);
        assertEquals(Boolean.TRUE, w.online);
    }
}
