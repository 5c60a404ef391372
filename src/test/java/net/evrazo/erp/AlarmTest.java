/*
 * Drives the alarm path end to end. A push reaches the messaging service, and the service start it
 * queues is replayed into a built AlarmService. Each test then ends the ring by a different route:
 * the screen's Done button, the notification's Snooze action, a stop push, a status change in the
 * stub's data, or the system's time limit. Server state is read back as JSON from the stub. The
 * app is marked off screen before each test, and the alarm service is stopped after each one so no
 * ring carries over.
 */
package net.evrazo.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Job 12: an alarm push rings until Done, Snooze, a stop push or the server ends it. */
public class AlarmTest extends AppTest {
    static final int AID = 7;
    AlarmService service;

    @Before public void offScreen() { MainActivity.visible = false; }

    @After public void silence() { AlarmService.stop(app, 0, -1, "test end"); }

    /**
     * Builds the alarm push for alarm AID. snz is passed through as given: these tests use 0 for a
     * first ring and 1 for the ring that returns after a snooze.
     */
    private static String alarm(int snz) {
        return "{\"kind\":\"alarm\",\"aid\":" + AID + ",\"snz\":" + snz
                + ",\"title\":\"⏰ Check the cold room\",\"body\":\"Before the noon delivery\"}";
    }

    /** The alarm push, then the foreground start it asked for, run as the system would. */
    private Notification ring(int snz) {
        push(alarm(snz));
        // Takes the queued start from Robolectric's list, so each ring consumes the intent its own
        // push queued.
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), svc.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so the test creates it and
        // delivers start id 1 as the system would.
        service = Robolectric.buildService(AlarmService.class, svc).create().startCommand(0, 1).get();
        assertEquals(AID, AlarmService.ringing);
        assertTrue(Ringer.ringing());
        return note();
    }

    private Notification note() {
        // Null here means the alarm's notification was cancelled or never posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(AlarmService.nid(AID));
    }

    /** Alarm 7 on the server: its status, and the minutes when snoozed. */
    private String status() {
        try {
            // Yields the status alone, or the status with the minutes, such as "snoozed 10". Any
            // missing field gives "", which await keeps polling past.
            JSONObject a = state().getJSONArray("alarms").getJSONObject(0);
            return a.getString("status") + (a.has("mins") ? " " + a.getLong("mins") : "");
        } catch (Exception e) { return ""; }
    }

    /**
     * Silent needs all three: no alarm id held, the ringer off, and no alarm notification.
     */
    private void assertSilent() {
        assertEquals(0, AlarmService.ringing);
        assertFalse(Ringer.ringing());
        assertNull(note());
    }

    @Test
    public void doneOnTheScreenEndsTheAlarm() throws Exception {
        assertEquals("⏰ Check the cold room", ring(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class,
                new Intent(app, AlarmActivity.class).putExtra("p", alarm(0))).setup().get();
        ArrayList<View> done = new ArrayList<>();
        // The alarm screen is built in code, so the Done button is found by its text rather than
        // by an id.
        screen.getWindow().getDecorView().findViewsWithText(done, "Done", View.FIND_VIEWS_WITH_TEXT);
        done.get(0).performClick();
        assertSilent();
        assertTrue(screen.isFinishing());
        // The Done report reaches the server off the test thread, so the stub state is polled.
        await(() -> "done".equals(status()));

        // the same ring delivered again stays silent
        push(alarm(0));
        assertEquals(0, AlarmService.ringing);
        // No service start was queued for the repeated push.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void snoozeAndStopPushEndTheRing() throws Exception {
        Notification n = ring(0);
        assertEquals("Snooze 10 min", n.actions[0].title.toString());
        // Sending the Snooze action's PendingIntent only posts a broadcast; idling the main looper
        // lets it run before the checks.
        n.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertSilent();
        await(() -> "snoozed 10".equals(status()));

        // the snoozed ring comes back; a stop push for it ends it here without a report
        ring(1);
        push("{\"kind\":\"alarmstop\",\"aid\":" + AID + "}");
        assertSilent();
        push(alarm(1));
        assertEquals(0, AlarmService.ringing);
        Thread.sleep(500);   // time for a report, were one sent
        assertEquals("snoozed 10", status());
    }

    @Test @SuppressWarnings("unchecked")
    public void serverResolvedAlarmStopsRinging() throws Exception {
        ring(0);
        // Requests also take the stub's lock, so the status is changed while no request is being
        // served.
        synchronized (stub) {
            ((Map<String, Object>) ((List<?>) stub.data().get("alarms")).get(0)).put("status", "done");
        }
        // Moves the main looper's clock on 1.5 s so delayed work posted there can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // the poll's thread ends the ring; the notification goes last
        await(() -> note() == null);
        assertSilent();
    }

    /** A second alarm rings before the first one's start reaches the service. */
    @Test
    public void staleStartLeavesTheServiceToTheNewerAlarm() throws Exception {
        // The second push is the same alarm with aid 8 in place of 7.
        service = staleThenNewer(AlarmService.class, alarm(0), alarm(0).replace("\"aid\":" + AID, "\"aid\":8"));
        assertEquals(8, AlarmService.ringing);
        // The last foreground notification is alarm 8's, so the stale start for alarm 7 did not
        // take the service's foreground slot.
        assertEquals(AlarmService.nid(8), shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void systemTimeLimitEndsTheRingAsMissed() throws Exception {
        ring(0);
        // Calls the short-service time-limit callback directly, as the system would when the limit
        // runs out.
        service.onTimeout(1);
        assertSilent();
        // The ring's own notification is gone after assertSilent, so the first notification left
        // is the missed one.
        String title = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0)
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        assertEquals("⏰ Missed alarm — Check the cold room", title);
    }
}
