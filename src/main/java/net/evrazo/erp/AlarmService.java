package net.evrazo.erp;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Owns one alarm from ring until it is resolved: stopped on this device, resolved
 * by the server, or timed out after two minutes. Resolved rings are recorded in
 * {@code Cfg "alarmsOver"} (keyed aid.snz) so a repeated delivery stays silent.
 */
public class AlarmService extends Service {
    static final String DISMISS = "net.evrazo.erp.ALARM_DISMISS";
    static final String SNOOZE = "net.evrazo.erp.ALARM_SNOOZE";
    static final String DONE = "net.evrazo.erp.ALARM_DONE";
    static final long MAX_MS = 120000;        // longest a ring lasts
    static final long POLL_MS = 5000;         // server check while ringing
    static final long FRESH_MS = 15 * 60000;  // past due longer than this stays silent

    /** Id of the alarm ringing now, 0 when silent. */
    static volatile int ringing = 0;
    /**
     * Guarded by the class lock in start, stop and finish; the poll runnable takes it to read
     * them and to act on its answer, but not across its request.
     */
    private static Handler handler;
    private static HandlerThread handlerThread;
    private static long startedAt;
    private static JSONObject current;
    private static AlarmService service;

    /**
     * Example: aid 1234 gives 701234. Positive ids map into 700000–899999, and aids 200000 apart
     * share a notification id.
     */
    static int nid(int alarmId) { return 700000 + (alarmId % 200000); }

    /** Ring this alarm now. Ignores a repeated delivery of the same ring and
        anything already resolved for the same (aid.snz). */
    static synchronized void start(Context context, JSONObject alarm) {
        Context app = context.getApplicationContext();
        int aid = alarm.optInt("aid");
        int snz = alarm.optInt("snz");
        // A missing aid reads as 0 and is ignored.
        if (aid <= 0) return;
        if (aid == ringing && current != null && current.optInt("snz") == snz) return;
        // Ledger key is aid.snz, e.g. "42.3".
        if (isOver(app, aid + "." + snz)) return;
        // A missing or zero st skips the freshness check below.
        long st = alarm.optLong("st");
        // A stamped alarm older than the fresh window stays silent and leaves a reminder.
        if (st > 0 && System.currentTimeMillis() - st > FRESH_MS) {
            try {
                // Built from a copy, so the caller's alarm object is not changed by put.
                Notif.simple(app, new JSONObject(alarm.toString())
                        .put("body", "Alarm time has passed — " + alarm.optString("body", "")),
                        Notif.CH_ALERT);
            } catch (Exception ignored) {}
            return;
        }
        // A new alarm replaces the current one; outcome "next" is not recorded, so the replaced
        // ring can still ring if delivered again.
        if (ringing != 0) finish(app, "next", false);
        ringing = aid;
        current = alarm;
        startedAt = System.currentTimeMillis();
        // Sound first.
        Ringer.start(app, MAX_MS);
        try {
            ContextCompat.startForegroundService(app,
                    new Intent(app, AlarmService.class).putExtra("p", alarm.toString()));
        } catch (Exception e) {
            Crash.note("alarm service start", e);
            // The service could not start: post the alarm's own notification instead
            // so the user still has open/dismiss controls.
            try {
                NotificationManagerCompat nm = NotificationManagerCompat.from(app);
                if (nm.areNotificationsEnabled()) {
                    // Same id as the service notification, so finish() cancels whichever one was
                    // posted.
                    nm.notify(nid(aid), notification(app, alarm));
                }
            } catch (SecurityException missingPermission) {
                // POST_NOTIFICATIONS denied.
            } catch (Exception fullRing) {
                Crash.note("alarm notification", fullRing);
            }
        }
        // Runs whether or not the service started, so the cap and the server check still end the
        // ring.
        loop(app);
        // Only while visible; otherwise the notification is the way in.
        if (MainActivity.visible) showScreen(app);
    }

    /** Open (or bring to front) the alarm screen. */
    static void showScreen(Context context) {
        JSONObject alarm;
        int aid;
        // showScreen is not synchronized; alarm and id are read together under the lock.
        synchronized (AlarmService.class) {
            alarm = current;
            aid = ringing;
        }
        if (alarm == null || aid == 0) return;
        try {
            context.getApplicationContext().startActivity(
                    new Intent(context.getApplicationContext(), AlarmActivity.class)
                            // One action per alarm id keeps the intents of different alarms distinct.
                            .setAction("alarm." + aid)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("p", alarm.toString()));
        } catch (Exception e) {
            Crash.note("alarm screen", e);
        }
    }

    /**
     * Stop and record an outcome. {@code snz<0} means "current snooze".
     * A stale stop (another alarm, or an older snooze of this one) never ends the
     * alarm ringing now.
     */
    static synchronized void stop(Context context, int aid, int snz, String outcome) {
        Context app = context.getApplicationContext();
        // Resolves "current snooze" only when aid is the alarm ringing now; otherwise nothing is
        // recorded.
        if (snz < 0 && aid == ringing && current != null) snz = current.optInt("snz");
        // Recorded even when nothing is stopped, so a later delivery of that ring stays silent.
        if (snz >= 0) markOver(app, aid + "." + snz);
        // An aid of 0 or below stops whatever is ringing.
        if (ringing == 0 || (aid > 0 && aid != ringing)) return;
        // The caller's snooze must match this ring.
        if (snz >= 0 && current != null && current.optInt("snz") != snz) return;
        finish(app, outcome, false);
    }

    /** A deliberate press: stop the local ring first, then report the action to the server. */
    static void act(Context context, int aid, String action, int minutes) {
        Context app = context.getApplicationContext();
        stop(app, aid, -1, action);
        Map<String, String> values = new HashMap<>();
        values.put("id", String.valueOf(aid));
        values.put("do", action);
        values.put("mins", String.valueOf(minutes));
        values.put("via", "app");
        Net.post(app, "alarm", values);
    }

    private static synchronized void finish(Context context, String outcome, boolean notifyMissed) {
        int aid = ringing;
        if (aid == 0) return;
        // Snapshot the ring being resolved before it is cleared.
        JSONObject ownAlarm = current;
        // Clearing ringing first makes an in-flight poll drop its result at the ringing != aid
        // check.
        ringing = 0;
        current = null;
        Ringer.stop();
        // Cancels the pending poll and the cap check for this ring.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // Record the outcome under this ring's own snooze.
        if (!"next".equals(outcome) && ownAlarm != null) {
            markOver(context, aid + "." + ownAlarm.optInt("snz"));
        }
        AlarmActivity.close(aid);
        NotificationManagerCompat.from(context).cancel(nid(aid));
        AlarmService ref = service;
        if (ref != null) {
            try {
                ServiceCompat.stopForeground(ref, ServiceCompat.STOP_FOREGROUND_REMOVE);
            } catch (Exception ignored) {}
            ref.stopSelf();
        }
        // Only the timeout paths pass true.
        if (notifyMissed && ownAlarm != null) {
            try {
                Notif.simple(context, new JSONObject()
                        .put("id", "alarmx" + aid)
                        .put("title", "⏰ Missed alarm — " + ownAlarm.optString("title", "")
                                .replace("⏰ ", ""))
                        .put("body", ownAlarm.optString("body", ""))
                        .put("url", ownAlarm.optString("url",
                                "/index.php?r=calendar/reminders")), Notif.CH_ALERT);
            } catch (Exception ignored) {}
        }
    }

    /** While ringing: verify against the server so a resolution elsewhere stops this
        one, and apply the 2-minute cap. */
    private static void loop(Context app) {
        // One handler thread, created on first ring and reused for every later ring.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("gd-alarm");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        // Keeps a single poll chain; a new ring discards the previous one's callbacks.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                int aid;
                // Read and timed out under the class lock, so a ring started meanwhile is kept.
                synchronized (AlarmService.class) {
                    aid = ringing;
                    if (aid == 0) return;
                    // Checked only on each poll: polls at 1.5 s, 6.5 s … 121.5 s, so a timeout
                    // lands at about 121.5 s plus request time.
                    if (System.currentTimeMillis() - startedAt > MAX_MS) {
                        finish(app, "timeout", true);
                        return;
                    }
                }
                Map<String, String> values = new HashMap<>();
                values.put("id", String.valueOf(aid));
                // Blocking request on the handler thread; the next poll waits for it.
                Object[] reply = Net.postJson(app, "/api/native.php?a=alarmstate", values);
                // The ring may have ended during the request; act only if it is still ours. The
                // check and the finish hold the class lock, so a ring started meanwhile is kept.
                synchronized (AlarmService.class) {
                    if (ringing != aid) return;
                    int code = (int) reply[0];
                    JSONObject body = (JSONObject) reply[1];
                    if (code == 200 && body != null && body.optBoolean("ok")) {
                        String status = body.optString("status");
                        if (!"ringing".equals(status)) {
                            finish(app, "server:" + status, false);
                            return;
                        }
                    } else if (code == 401 || code == 404 || code == 422) {
                        finish(app, "server:" + code, false);
                        return;
                    }
                }
                handler.postDelayed(this, POLL_MS);
            }
        }, 1500);
    }

    /** The alarm's own full-screen notification with Snooze and Done actions. */
    static Notification notification(Context context, JSONObject alarm) {
        int aid = alarm.optInt("aid");
        int base = nid(aid);
        // Request codes base to base+3 keep the four PendingIntents of one alarm apart.
        PendingIntent open = PendingIntent.getActivity(context, base,
                new Intent(context, AlarmActivity.class)
                        .setAction("alarm." + aid)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                        .putExtra("p", alarm.toString()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent done = PendingIntent.getBroadcast(context, base + 1,
                new Intent(context, AlarmReceiver.class).setAction(DONE)
                        .putExtra("aid", aid),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent snooze = PendingIntent.getBroadcast(context, base + 2,
                new Intent(context, AlarmReceiver.class).setAction(SNOOZE)
                        .putExtra("aid", aid).putExtra("mins", 10),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Used as the delete intent: clearing the notification sends DISMISS.
        PendingIntent dismiss = PendingIntent.getBroadcast(context, base + 3,
                new Intent(context, AlarmReceiver.class).setAction(DISMISS)
                        .putExtra("aid", aid),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Times out at MAX_MS + 5000 = 125000 ms, after the ring's own cap.
        return new NotificationCompat.Builder(context, Notif.CH_ALARM)
                .setSmallIcon(R.drawable.ic_stat_gd)
                .setColor(0xFFF59E0B)
                .setContentTitle(alarm.optString("title", "⏰ Alarm"))
                .setContentText(alarm.optString("body", "Tap to open"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(
                        alarm.optString("body", "")))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .setDeleteIntent(dismiss)
                .setTimeoutAfter(MAX_MS + 5000)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .addAction(0, "Snooze 10 min", snooze)
                .addAction(0, "Done", done)
                .build();
    }

    @Override public void onCreate() {
        super.onCreate();
        // finish() stops the foreground state through this static reference; it is null until the
        // service is created.
        service = this;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        JSONObject alarm = null;
        try {
            // A missing or bad payload parses as {} and gives aid 0.
            alarm = new JSONObject(intent != null && intent.getStringExtra("p") != null
                    ? intent.getStringExtra("p") : "{}");
        } catch (Exception ignored) {}
        int aid = alarm != null ? alarm.optInt("aid") : 0;
        Notification notification = alarm != null ? notification(this, alarm) : null;
        if (notification == null)
            notification = new NotificationCompat.Builder(this, Notif.CH_ALARM)
                    .setSmallIcon(R.drawable.ic_stat_gd)
                    .setContentTitle("Alarm").build();
        // startForeground is attempted even for a stale instance, since a service started with
        // startForegroundService must enter the foreground.
        boolean started = false;
        try {
            ServiceCompat.startForeground(this, nid(aid), notification,
                    Build.VERSION.SDK_INT >= 34
                            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE : 0);
            started = true;
        } catch (Exception e) {
            Crash.note("alarm foreground", e);
        }
        if (!started) {
            // The foreground start was refused: still show the notification.
            try {
                NotificationManagerCompat.from(this).notify(nid(aid), notification);
            } catch (SecurityException ignored) {}
        }
        // A stale/resolved instance has nothing to keep alive. stopSelf(startId) leaves the service
        // to a newer start already on its way.
        if (aid == 0 || aid != ringing) {
            if (started) ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf(startId);
        }
        // A killed instance is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * The system's time limit ends the ring as missed.
     */
    @Override public void onTimeout(int startId) {
        finish(getApplicationContext(), "timeout", true);
        stopSelf();
    }

    @Override public void onTimeout(int startId, int fgsType) { onTimeout(startId); }

    @Override public void onDestroy() {
        // A newer instance may already have replaced the reference.
        if (service == this) service = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /* Ledger of resolved rings, keyed aid.snz, newest first. */

    private static void markOver(Context context, String key) {
        SharedPreferences prefs = Cfg.prefs(context);
        String list = prefs.getString("alarmsOver", "");
        // Comma-wrapped match, so "4.1" matches neither "14.1" nor "4.10".
        if (("," + list + ",").contains("," + key + ",")) return;
        StringBuilder sb = new StringBuilder(key);
        String[] old = list.isEmpty() ? new String[0] : list.split(",");
        // New key plus at most 30 older ones: 31 entries at most, oldest dropped.
        for (int i = 0; i < Math.min(old.length, 30); i++) sb.append(',').append(old[i]);
        prefs.edit().putString("alarmsOver", sb.toString()).apply();
    }

    private static boolean isOver(Context context, String key) {
        return ("," + Cfg.prefs(context).getString("alarmsOver", "") + ",")
                .contains("," + key + ",");
    }
}
