/*
 * Plays a call push through the whole ringing flow. push() asks for a RingService start, ring()
 * runs that start as the system would, and the tests then act on the call notification's actions,
 * its full-screen intent, later stop pushes or the looper clock. RingService.ringing is a shared
 * static holding the ringing call number, with 0 meaning none. MainActivity.visible is reset
 * before each test and the ring is stopped after each, so no state leaks into the next.
 * Server-side results are polled with await on call 501's status.
 */
package net.evrazo.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 10: a call push rings; answer, decline, stop, missed call and the skipped ring. */
public class IncomingCallTest extends AppTest {
    /**
     * Call 501's payload; the second call is made by replacing every 501 in this text with 502.
     */
    static final String CALL = "{\"kind\":\"call\",\"call\":501,\"who\":\"Ravi Kumar\",\"dk\":\"dk-501\","
            + "\"url\":\"/index.php?r=chat&t=3\"}";

    @Before public void offScreen() { MainActivity.visible = false; }

    /**
     * Stops any ring a test left running, so the next test starts with RingService.ringing at 0
     * and no call notification.
     */
    @After public void silence() { RingService.stop(app, 0, "test end"); }

    /** The call push, then the foreground start it asked for, run as the system would. */
    private Notification ring() {
        push(CALL);
        // The push only records a start request; nothing runs until the service is built from that
        // recorded intent, so the check first proves the start targeted RingService.
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(RingService.class.getName(), svc.getComponent().getClassName());
        Robolectric.buildService(RingService.class, svc).create().startCommand(0, 1);
        return callNote();
    }

    private Notification callNote() {
        // Looks the notification up by the id Notif derives from the call number, so null here
        // means that call's ring notification is gone.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Notif.callId(501));
    }

    /**
     * Finds the action whose saved intent targets the given component, and throws rather than
     * returning null so a missing button fails with a clear message.
     */
    private PendingIntent action(Notification n, Class<?> to) {
        for (Notification.Action a : n.actions)
            if (to.getName().equals(shadowOf(a.actionIntent).getSavedIntent().getComponent().getClassName()))
                return a.actionIntent;
        throw new AssertionError("no action to " + to);
    }

    /** Call 501's status on the server. */
    private String status() {
        // Any failure to read the first call, such as an empty array, yields an empty string, so
        // await keeps polling instead of throwing.
        try { return state().getJSONArray("calls").getJSONObject(0).getString("status"); } catch (Exception e) { return ""; }
    }

    /** A second call rings before the first one's start reaches the service. */
    @Test
    public void staleStartLeavesTheServiceToTheNewerCall() throws Exception {
        // The foreground notification id must be call 502's, so the late start for 501 does not
        // take over the running service.
        RingService s = staleThenNewer(RingService.class, CALL, CALL.replace("501", "502"));
        assertEquals(502, RingService.ringing);
        assertEquals(Notif.callId(502), shadowOf(s).getLastForegroundNotificationId());
    }

    @Test
    public void callRingsAndAnswerOpensItsPage() throws Exception {
        Notification n = ring();
        assertEquals(501, RingService.ringing);
        assertNotNull(n);
        assertEquals("Ravi Kumar", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // a repeat of the ringing call starts nothing new
        push(CALL);
        // Null proves the repeat push for the call already ringing asked for no second service
        // start.
        assertNull(shadowOf(app).getNextStartedService());

        // Builds CallActivity from the Answer action's saved intent, as tapping that action would
        // launch it.
        Robolectric.buildActivity(CallActivity.class, shadowOf(action(n, CallActivity.class)).getSavedIntent()).setup();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The answer flag is added to the call's own url, so both the page opened and the url kept
        // by Pending are the chat page with answer=1.
        String page = Cfg.abs("/index.php?r=chat&t=3&answer=1");
        assertEquals(page, open.getStringExtra("url"));
        assertEquals(501, open.getIntExtra("answerCall", 0));
        assertEquals(0, RingService.ringing);
        assertNull(callNote());
        assertEquals(page, Pending.get(app).getString("url"));
        // The server's status changes in the background, so it is polled rather than asserted at
        // once.
        await(() -> "answered".equals(status()));
    }

    @Test
    public void declineFromTheNotificationTellsTheServer() throws Exception {
        action(ring(), ReplyReceiver.class).send();
        await(() -> "declined".equals(status()));
        assertEquals(0, RingService.ringing);
        assertNull(callNote());
    }

    @Test
    public void fullScreenDeclineAndStopCloseTheScreen() throws Exception {
        // The full-screen intent is kept so the same screen can be opened again for the second
        // ring below.
        Intent screen = shadowOf(ring().fullScreenIntent).getSavedIntent();
        IncomingCallActivity a = Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get();
        ArrayList<View> decline = new ArrayList<>();
        // The decline control is found by its content description as well as by any text.
        a.getWindow().getDecorView().findViewsWithText(decline, "Decline", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        decline.get(0).performClick();
        assertTrue(a.isFinishing());
        assertEquals(0, RingService.ringing);
        await(() -> "declined".equals(status()));

        // a screen still up when its call stops ringing closes itself
        ring();
        IncomingCallActivity b = Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get();
        push("{\"kind\":\"callstop\",\"call\":501}");
        // The screen's close is only seen after the main looper runs its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(b.isFinishing());
    }

    @Test
    public void stopsEndTheRingOnlyForTheirCall() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        ring();
        // A stop for another call number leaves call 501 ringing with its notification up.
        push("{\"kind\":\"callstop\",\"call\":502}");
        assertEquals(501, RingService.ringing);
        assertNotNull(callNote());

        push("{\"kind\":\"callend\",\"call\":501,\"title\":\"Missed call\",\"body\":\"Ravi Kumar called\"}");
        assertEquals(0, RingService.ringing);
        assertNull(callNote());
        // After callend the missed-call note is the only notification left, because the ring's own
        // notification was cancelled.
        assertEquals(1, shadowOf(nm).size());
        assertEquals("Missed call", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // unanswered, the ring ends by itself after 62 s with a missed-call message
        nm.cancelAll();
        ring();
        // Advancing the main looper clock by 62 seconds lets the ring time out by itself, with no
        // stop push.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        assertEquals(0, RingService.ringing);
        assertNull(callNote());
        String missed = shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        // The actual title is passed as the failure message so a mismatch shows what was posted.
        assertTrue(missed, missed.contains("Missed voice call — Ravi Kumar"));
    }

    @Test
    public void callWhileTheAppIsOnScreenIsOnlyNoted() throws Exception {
        MainActivity.visible = true;
        // With the app on screen the push neither rings nor starts the service; the server instead
        // gets one note whose what field is skipped.
        push(CALL);
        assertEquals(0, RingService.ringing);
        assertNull(shadowOf(app).getNextStartedService());
        await(() -> { try { return state().getJSONArray("notes").length() == 1; } catch (Exception e) { return false; } });
        assertEquals("skipped", state().getJSONArray("notes").getJSONObject(0).getString("what"));
    }
}
