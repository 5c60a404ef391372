/*
 * Checks duty tracking started from the page bridge. TrackService runs as a foreground service and
 * posts GPS points to the stub server. It stops itself when the server ends duty, when location
 * permission is missing, when the duty started more than sixteen hours ago, or when the server
 * refuses the device key. Each test calls trackStart on the bridge and then startService here,
 * which runs the service the app asked for. Points are read back from the stub's track list under
 * its lock.
 */
package net.evrazo.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Job 16: duty tracking started by the page. */
public class TrackTest extends AppTest {

    @SuppressWarnings("unchecked")
    @Test
    public void dutyPostsPointsUntilTheServerEndsIt() throws Exception {
        // Fine location is granted, and a GPS fix at 22.7196, 75.8577 is set as the last known
        // location before the app starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps();
        GDBridge g = page(launch(null).get());
        g.trackStart(30);
        TrackService s = startService(TrackService.class);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(TrackService.CH, n.getChannelId());
        // tapping the duty notification opens the duty page in the app
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // The notification's intent carries the duty page URL on the app's origin, and Cfg.ours
        // accepts it.
        assertEquals(Cfg.ORIGIN + "/index.php?r=duty", open.getDataString());
        assertTrue(Cfg.ours(open.getDataString()));

        // the first tick comes 20 s after the start
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        // Waits for exactly one point at the stub and for the reported state to show nothing
        // queued.
        await(() -> track().size() == 1 && g.trackState().contains("\"queued\":0"));
        Map<String, Object> pt = (Map<String, Object>) track().get(0);
        // The posted point carries the fix's latitude under the key la.
        assertEquals(22.7196, ((Number) pt.get("la")).doubleValue(), 1e-7);
        assertTrue(new JSONObject(g.trackState()).getBoolean("on"));

        // the server says duty is over: the next tick ends it
        synchronized (stub) { ((Map<String, Boolean>) stub.data().get("user")).put("duty", false); }
        // (the clock moves on until then, as the tick re-arms itself just after its post)
        await(() -> {
            // Each pass moves the clock 30 s and runs the due work. The loop ends once a tick has
            // seen the stub reply with on false and the service has stopped itself.
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            return shadowOf(s).isStoppedBySelf();
        });
        assertFalse(new JSONObject(g.trackState()).getBoolean("on"));
    }

    @Test
    public void dutyEndsWithoutPermissionAfterSixteenHoursAndOn401() throws Exception {
        // Without any location permission, the service stops itself at once, and the state reports
        // both perm and on as false.
        GDBridge g = page(launch(null).get());
        g.trackStart(30);
        assertTrue(shadowOf(startService(TrackService.class)).isStoppedBySelf());
        assertFalse(new JSONObject(g.trackState()).getBoolean("perm"));
        assertFalse(new JSONObject(g.trackState()).getBoolean("on"));

        // Coarse permission is enough to start. A trackSince 17 hours back, past the sixteen-hour
        // limit, makes the new service stop itself at start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        g.trackStart(30);
        Cfg.prefs(app).edit().putLong("trackSince", System.currentTimeMillis() - 17 * 3600000L).apply();
        assertTrue(shadowOf(startService(TrackService.class)).isStoppedBySelf());
        assertFalse(new JSONObject(g.trackState()).getBoolean("on"));

        // a device key the server no longer knows
        gps();
        // With a key the stub does not list, the first post is refused, which ends duty with no
        // point stored.
        Cfg.prefs(app).edit().putString("key", "old-key").apply();
        g.trackStart(30);
        TrackService s = startService(TrackService.class);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        await(() -> shadowOf(s).isStoppedBySelf());
        assertFalse(new JSONObject(g.trackState()).getBoolean("on"));
        assertTrue(track().isEmpty());
    }

    private void gps() {
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.7196);
        fix.setLongitude(75.8577);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @SuppressWarnings("unchecked")
    private List<Object> track() {
        // Copies the list under the stub's lock, because the stub's server threads add to it while
        // the test reads.
        synchronized (stub) { return new ArrayList<>((List<Object>) stub.data().get("track")); }
    }

    /** Runs the service the app asked the system to start, as the system would. */
    private <T extends android.app.Service> T startService(Class<T> k) {
        // Takes the next service start the app asked for and checks that it names the expected
        // class. It then builds the service with that intent and runs onCreate and onStartCommand
        // with flags 0 and start id 1.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(k.getName(), i.getComponent().getClassName());
        return Robolectric.buildService(k, i).create().startCommand(0, 1).get();
    }
}
