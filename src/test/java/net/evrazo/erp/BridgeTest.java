/*
 * Exercises window.GDAndroid through the GDBridge object registered on the page's WebView. Login
 * must carry its key and base to the server. Logout clears the device key and tracking. Permission
 * and voice results are reported back by evaluating window callbacks. A ring the page shows passes
 * to RingService only if it is still up when the activity stops. Page callbacks are checked
 * through the last JavaScript the WebView shadow evaluated.
 */
package net.evrazo.erp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Job 18: the page's bridge, window.GDAndroid. */
public class BridgeTest extends AppTest {

    @Test
    public void loginCarriesTheKeyToTheServer() throws Exception {
        MainActivity a = launch(null).get();
        // Removing the key and base first means only the login call can supply them.
        Cfg.prefs(app).edit().remove("key").remove("base").apply();
        // a Board widget on the home screen, so the login refreshes it
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(1, new ComponentName(app, BoardWidget.class));
        String base = Cfg.ORIGIN + ":" + stub.port();
        page(a).login(KEY, base, 12);
        // the stub answers only a known device key, so a cached snapshot means the key went out
        await(() -> WidgetData.cached(app) != null);
        assertEquals(base, Cfg.base(app));
        assertEquals("Gour Fresh Foods", WidgetData.cached(app).getString("biz"));
    }

    @Test
    public void logoutTokenPermissionsAndVoice() {
        MainActivity a = launch(null).get();
        GDBridge g = page(a);
        Cfg.prefs(app).edit().putBoolean("trackOn", true).apply();
        // The read below defaults to true, so false proves logout stored false rather than just
        // removing the entry.
        g.logout();
        assertEquals("", Cfg.deviceKey(app));
        assertFalse(Cfg.prefs(app).getBoolean("trackOn", true));

        // Before any FCM token arrives the page gets ""; onNewToken makes the new token visible to
        // the page straight away.
        assertEquals("", g.token());
        Robolectric.setupService(GDMessagingService.class).onNewToken("fcm-1");
        assertEquals("fcm-1", g.token());

        // location not granted: both asked with the bridge's code, the answer goes to the page
        g.permission("location");
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, req.requestedPermissions);
        // Fine granted but coarse denied is reported as false, so the page's true needs both
        // grants.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("window.GDPermission&&GDPermission(\"location\",false)", js(a));
        // granted already: answered at once; the launch's own notification request maps back too
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        g.permission("notifications");
        assertEquals("window.GDPermission&&GDPermission(\"notifications\",true)", js(a));
        // Empty arrays under code 701 count as not granted.
        a.onRequestPermissionsResult(701, new String[0], new int[0]);
        assertEquals("window.GDPermission&&GDPermission(\"notifications\",false)", js(a));
        g.permission("camera");
        // Camera adds no request: the last one recorded is still the location request.
        assertEquals(req, shadowOf(a).getLastRequestedPermission());

        // voice input: the recogniser's text reaches the page; none installed gives ""
        g.listen();
        ShadowActivity.IntentForResult speak = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speak.intent.getAction());
        shadowOf(a).receiveResult(speak.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList("ten boxes"))));
        assertEquals("window.GDListen&&GDListen(\"ten boxes\")", js(a));
        // With strict activity checks, a start that nothing resolves fails, as it would with no
        // recogniser installed.
        shadowOf(app).checkActivities(true);
        g.listen();
        assertEquals("window.GDListen&&GDListen(\"\")", js(a));
    }

    @Test
    public void pageRingHandsOverWhenTheAppLeaves() {
        ActivityController<MainActivity> c = launch(null);
        GDBridge g = page(c.get());
        // The ring is shown and then cleared with "", so nothing is left to hand over when the
        // activity stops.
        g.ringing("{\"call\":501,\"who\":\"Ravi Kumar\"}");
        g.ringing("");
        c.pause().stop();
        assertEquals(0, RingService.ringing);
        c.restart().resume();
        g.ringing("{\"call\":501,\"who\":\"Ravi Kumar\"}");
        // The ring is still up when the activity stops, so RingService takes call 501.
        c.pause().stop();
        assertEquals(501, RingService.ringing);
        // ringing is static, so the ring is ended here to keep it out of later tests.
        RingService.stop(app, 501, "test over");
    }

    private static String js(MainActivity a) { return shadowOf(web(a)).getLastEvaluatedJavascript(); }
}
