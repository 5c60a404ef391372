package net.evrazo.erp;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Owns one incoming call from ring until it is answered, declined, stopped or
 * timed out, and keeps the ring log ({@code Cfg "ringLog"}) that explains each ring.
 */
public class RingService extends Service {
    static final long RING_MS = 62000;   // the call notification's own timeout

    /** Id of the call ringing now, 0 when none. */
    static volatile int ringing = 0;
    private static volatile RingService service;
    // Own handler, so removing its callbacks cancels only the ring timeout.
    private static final Handler timer = new Handler(Looper.getMainLooper());
    // Separate from the class lock: Ringer logs steps while holding its own lock.
    private static final Object LOG = new Object();

    /** Ring call {@code p.call}; a repeat of the ringing call is ignored, a new call replaces it. */
    static synchronized void start(Context c, JSONObject p, String via) {
        final Context app = c.getApplicationContext();
        final int call = p.optInt("call");
        if (call <= 0) { step(app, "no call id (" + via + ")"); return; }
        if (call == ringing) { step(app, "repeat of call " + call + " (" + via + ")"); return; }
        if (ringing != 0) stop(app, ringing, "replaced");
        ringing = call;
        step(app, "ring call " + call + " via " + via);
        Ringer.start(app, RING_MS);
        try {
            ContextCompat.startForegroundService(app,
                    new Intent(app, RingService.class).putExtra("p", p.toString()));
        } catch (Exception e) {
            // Refused (e.g. a background start): the call notification alone still rings.
            step(app, "service refused: " + e.getClass().getSimpleName());
            Notif.call(app, p, false);
        }
        MainActivity.overLock(true);
        timer.postDelayed(() -> {
            synchronized (RingService.class) {
                if (ringing != call) return;
                stop(app, call, "timeout");
            }
            Notif.missed(app, p);
        }, RING_MS);
    }

    /** Ends the ring for {@code call} (0 or less: whatever rings); another call's stop is stale. */
    static synchronized void stop(Context c, int call, String outcome) {
        Context app = c.getApplicationContext();
        if (call > 0 && call != ringing) { step(app, "stale stop " + call + " (" + outcome + ")"); return; }
        int was = ringing;
        ringing = 0;
        step(app, "stop " + was + ": " + outcome);
        Ringer.stop();
        timer.removeCallbacksAndMessages(null);
        RingService ref = service;
        if (ref != null) {
            try { ServiceCompat.stopForeground(ref, ServiceCompat.STOP_FOREGROUND_REMOVE); } catch (Exception ignored) {}
            ref.stopSelf();
        }
        // Also clears the notification posted when the foreground start was refused.
        if (was != 0) NotificationManagerCompat.from(app).cancel(Notif.callId(was));
        MainActivity.overLock(false);
        IncomingCallActivity.close();
    }

    /** The app was opened for a call: the page shows it, so only the ringtone stops. */
    static void opened(Context c, int call) {
        if (call > 0 && call != ringing) return;
        step(c, "ringer silenced, app open for call " + ringing);
        Ringer.stop();
    }

    /** Appends a timestamped line to the ring log, keeping the newest 40. */
    static void step(Context c, String msg) {
        synchronized (LOG) {
            SharedPreferences sp = Cfg.prefs(c);
            String[] old = sp.getString("ringLog", "").split("\n");
            StringBuilder sb = new StringBuilder();
            for (int i = Math.max(0, old.length - 39); i < old.length; i++)
                if (!old[i].isEmpty()) sb.append(old[i]).append('\n');
            sb.append(new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date())).append(' ').append(msg);
            sp.edit().putString("ringLog", sb.toString()).apply();
        }
    }

    /** A call push that did not ring: logged and reported to the server. */
    static void note(Context c, String what, String why) {
        step(c, what + ": " + why);
        Map<String, String> f = new HashMap<>();
        f.put("what", what);
        f.put("why", why);
        Net.post(c, "ringnote", f);
    }

    @Override public void onCreate() {
        super.onCreate();
        service = this;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        JSONObject p;
        try { p = new JSONObject(intent.getStringExtra("p")); } catch (Exception e) { p = new JSONObject(); }
        int call = p.optInt("call");
        Notification n;
        try { n = Notif.callNotification(this, p, false); } catch (Exception e) {
            n = new NotificationCompat.Builder(this, Notif.callCh(this)).setSmallIcon(R.drawable.ic_stat_call)
                    .setContentTitle("Call").build();
        }
        // A service started with startForegroundService must enter the foreground, even if stale.
        boolean started = false;
        try {
            ServiceCompat.startForeground(this, Notif.callId(call), n,
                    Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE : 0);
            started = true;
        } catch (Exception e) {
            Crash.note("ring foreground", e);
        }
        if (call > 0 && call == ringing) {
            step(this, started ? "foreground" : "foreground refused, notification posted");
            if (!started) Notif.call(this, p, false);
        } else {
            // The call stopped before the service came up. stopSelf(startId) leaves the service to
            // a newer call's start already on its way.
            if (started) ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /** The system's short-service limit ends the ring. */
    @Override public void onTimeout(int startId) {
        stop(this, 0, "service timeout");
        stopSelf();
    }

    @Override public void onDestroy() {
        if (service == this) service = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
