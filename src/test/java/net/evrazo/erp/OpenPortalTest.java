/*
 * Launches MainActivity and checks its start state: the WebView loads a url under Cfg.ORIGIN,
 * page(a) is present, the gd_app cookie is set, the client is a GDClient, each of four
 * notification channels exists, and the notification permission is requested with code 701. The
 * println lines echo the loaded url for a manual run.
 */
package net.evrazo.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.webkit.CookieManager;

import org.junit.Test;

/** Job 1: the app starts, loads the portal and puts its native parts in place. Also the start command of the README. */
public class OpenPortalTest extends AppTest {

    @Test
    public void startOpensThePortalWithItsNativeParts() {
        MainActivity a = launch(null).get();
        String url = shadowOf(web(a)).getLastLoadedUrl();
        System.out.println("WebView loads: " + url);
        System.out.println("GDAndroid in place: " + (page(a) != null));
        assertTrue(url, url.startsWith(Cfg.ORIGIN));
        assertNotNull(page(a));
        assertTrue(CookieManager.getInstance().getCookie(Cfg.ORIGIN).contains("gd_app=1.0"));
        assertTrue(web(a).getWebViewClient() instanceof GDClient);
        assertTrue(ShadowWebViewProvider.client != null);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // Each channel id is passed as the failure message, so a missing channel names itself.
        for (String ch : new String[]{Notif.CH_MSG, Notif.CH_ALERT, Notif.CH_ALARM, Notif.CH_ONGOING})
            assertNotNull(ch, nm.getNotificationChannel(ch));
        assertEquals(701, shadowOf(a).getLastRequestedPermission().requestCode);
        // asked once per install
        launch(null);
        assertTrue(Cfg.prefs(a).getBoolean("askedNotif", false));
    }
}
