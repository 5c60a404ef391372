/*
 * Tests CallService as the page drives it through the bridge's callStart and callEnd. The checks
 * cover the foreground notification's id, channel and category, hang-up from its action, an end
 * reported through the server's call status, a poll still out when the service is destroyed, and
 * audio routing on an older SDK. Each service is built from the intent the app queued, which
 * started() finds. Services are destroyed in finally blocks so CallService's static state does not
 * leak into other tests.
 */
package net.evrazo.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Job 11: a call the page has up, held by CallService. */
public class CallTest extends AppTest {

    @SuppressWarnings("unchecked")
    @Test
    public void pageCallIsHeldUntilTheServerEndsIt() throws Exception {
        MainActivity a = launch(null).get();
        // callStart only queues the service start; the test builds the service from that intent
        // and delivers start id 1.
        page(a).callStart("Ravi Kumar", false, System.currentTimeMillis(), 501, "live");
        ServiceController<CallService> c = Robolectric.buildService(CallService.class, started()).create().startCommand(0, 1);
        try {
            Notification n = shadowOf(c.get()).getLastForegroundNotification();
            assertEquals(CallService.NID, shadowOf(c.get()).getLastForegroundNotificationId());
            assertEquals(Notif.CH_ONGOING, n.getChannelId());
            assertEquals(Notification.CATEGORY_CALL, n.category);
            assertTrue(CallService.running);

            // hang-up from the notification asks the service to stop
            n.actions[0].actionIntent.send();
            Intent[] stop = new Intent[1];
            await(() -> (stop[0] = shadowOf(app).getNextStartedService()) != null);
            assertEquals(CallService.ACT_STOP, stop[0].getAction());

            // the server reports the call over: the page is told to sync and the service ends
            synchronized (stub) {
                // The id is compared with 501L because the stub's parsed data holds ids as Long;
                // an Integer 501 would not be equal.
                for (Object call : (Iterable<Object>) stub.data().get("calls"))
                    if (((Map<String, Object>) call).get("id").equals(501L)) ((Map<String, Object>) call).put("status", "ended");
            }
            await(() -> {
                // Each pass moves the main looper on three seconds so delayed work posted there
                // runs, letting the service see the ended status.
                ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
                return shadowOf(c.get()).isStoppedBySelf();
            });
            assertEquals("window.GDCallAction&&GDCallAction('sync')", shadowOf(web(a)).getLastEvaluatedJavascript());
        } finally {
            c.destroy();
        }
        assertFalse(CallService.running);
    }

    @Test
    public void callStartEndsOnlyItsOwnNativeRing() throws Exception {
        GDBridge g = page(launch(null).get());
        // Call 502 rings natively; a callStart for call 501 must leave it ringing, while the one
        // for 502 ends it.
        RingService.start(app, new JSONObject().put("call", 502).put("who", "Meena Joshi"), "push");
        g.callStart("Ravi Kumar", false, 0, 501, "connecting");
        assertEquals(502, RingService.ringing);
        g.callStart("Meena Joshi", true, 0, 502, "connecting");
        assertEquals(0, RingService.ringing);
        // with no call up, ending one starts nothing
        shadowOf(app).clearStartedServices();
        g.callEnd();
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The call ends while a status poll is out: the poll comes back to an ended service and stops. */
    @Test
    public void callEndedDuringAPollEndsCleanly() throws Exception {
        page(launch(null).get()).callStart("Ravi Kumar", false, System.currentTimeMillis(), 501, "live");
        ServiceController<CallService> c = Robolectric.buildService(CallService.class, started()).create().startCommand(0, 1);
        Throwable[] crash = new Throwable[1];
        Thread[] pollers;
        // Holding the stub's lock stalls the service's request, so the destroy happens while the
        // poll is still waiting.
        synchronized (stub) {
            await(() -> { ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); return stubHeld(); });
            // An exception on the gd-call threads would not fail the test thread, so each one's
            // handler records it for the check below.
            pollers = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("gd-call")).toArray(Thread[]::new);
            for (Thread t : pollers) t.setUncaughtExceptionHandler((th, e) -> crash[0] = e);
            c.destroy();
        }
        // Each poller gets up to 15 s to finish once the stub's lock is released.
        for (Thread t : pollers) t.join(15000);
        assertNull(crash[0]);
    }

    /** Before Android 12, a voice call with SCO supported but no Bluetooth headset stays on the earpiece. */
    @Test
    public void voiceCallBeforeAndroid12WithoutHeadsetUsesTheEarpiece() throws Exception {
        // SCO is reported supported off-call, but no Bluetooth headset is set up.
        shadowOf(app.getSystemService(AudioManager.class)).setIsBluetoothScoAvailableOffCall(true);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field every later test reads, so it is restored in the finally
        // block.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        ServiceController<CallService> c = null;
        try {
            CallService.start(app, "Ravi Kumar", false, 0);
            c = Robolectric.buildService(CallService.class, started()).create().startCommand(0, 1);
            assertEquals("earpiece", CallService.current);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            if (c != null) c.destroy();
        }
    }

    private Intent started() {
        Intent i;
        // Queued starts for other services are consumed and skipped; the method fails only when
        // the queue runs out before a CallService start.
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (CallService.class.getName().equals(i.getComponent().getClassName())) return i;
        throw new AssertionError("CallService not started");
    }
}
