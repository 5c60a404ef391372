package net.evrazo.erp;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.ServiceCompat;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the real phone-call state while a call is up: a microphone (and,
 * for video, camera) foreground service, plus call audio routing and the
 * proximity wake lock.
 */
public class CallService extends Service {

    /**
     * Static so the start/stop helpers can read it. It is set only after the foreground start
     * succeeds, and cleared in onDestroy. While it is false, stop() and setRoute() send no intent.
     */
    static boolean running = false;
    /** Set by a stop that came while no call was up yet; a start not yet handled then ends. */
    static volatile boolean stopAsked = false;
    static final int NID = 299999;
    /**
     * route is the route asked for, where "auto" lets the device and call type decide. current is
     * the route last applied: "speaker", "bluetooth", "headset" or "earpiece".
     */
    static String current = "earpiece", route = "auto";

    static final String ACT_START = "start", ACT_STOP = "stop", ACT_ROUTE = "route";

    private String who = "Call";
    private boolean video = false;
    private long since = 0;
    private int callId = 0;
    private String state = "live";
    private HandlerThread workThread;
    private Handler workHandler;

    private AudioFocusRequest focus;
    private PowerManager.WakeLock prox;

    static void start(Context c, String who, boolean video, long since) {
        start(c, who, video, since, 0, "live");
    }

    static void start(Context c, String who, boolean video, long since, int callId, String state) {
        stopAsked = false;
        Intent i = new Intent(c, CallService.class).setAction(ACT_START)
                .putExtra("who", who).putExtra("video", video).putExtra("since", since)
                .putExtra("id", callId).putExtra("state", state);
        try {
            // From API 26 a background start must use startForegroundService, and the service must
            // then call startForeground soon after, which ACT_START does.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
            else c.startService(i);
        } catch (Exception e) { Log.w("GD", "call service", e); }
    }

    static void stop(Context c) {
        // Never starts the service just to end it when no call is up; a start on its way reads
        // stopAsked instead.
        if (!running) { stopAsked = true; return; }
        c.startService(new Intent(c, CallService.class).setAction(ACT_STOP));
    }

    static void setRoute(Context c, String r) {
        // The wish is kept even with no call up. A start only overrides it when the service is not
        // already running.
        route = (r == null) ? "auto" : r;
        if (!running) return;
        c.startService(new Intent(c, CallService.class).setAction(ACT_ROUTE));
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent (a system restart) or one with no action is treated as stop, so the
        // service never comes back without its call data.
        String act = intent == null ? ACT_STOP : (intent.getAction() == null ? ACT_STOP : intent.getAction());
        if (ACT_STOP.equals(act)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACT_START.equals(act)) {
            who = intent.getStringExtra("who") != null ? intent.getStringExtra("who") : "Call";
            video = intent.getBooleanExtra("video", false);
            since = intent.getLongExtra("since", System.currentTimeMillis());
            // a fresh call starts on the speaker for video, automatic otherwise
            if (!running) route = video ? "speaker" : "auto";
            // From API 30 the foreground type must name the microphone, and the camera for video,
            // before either can be used from here.
            int fg = 0;
            if (Build.VERSION.SDK_INT >= 30) fg |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            if (Build.VERSION.SDK_INT >= 30 && video) fg |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            try {
                ServiceCompat.startForeground(this, NID, notification(), fg);
            } catch (Exception e) {
                // If the combined type is refused, this retries with the microphone only. If that
                // also fails, the service ends rather than running without its notification.
                try { ServiceCompat.startForeground(this, NID, notification(), Build.VERSION.SDK_INT >= 30 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0); }
                catch (Exception e2) { Log.w("GD", "foreground", e2); stopSelf(); return START_NOT_STICKY; }
            }
            // Hung up before this start was handled.
            if (!running && stopAsked) { stopSelf(); return START_NOT_STICKY; }
            // Audio mode and focus are taken once per call. A repeat start while running keeps
            // them.
            if (!running) audioOn();
            running = true;
            int idExtra = intent.getIntExtra("id", 0);
            // A zero or missing id keeps the earlier callId, so an update without an id still lets
            // polling continue.
            if (idExtra > 0) callId = idExtra;
            state = intent.getStringExtra("state") != null ? intent.getStringExtra("state") : "live";
            watch();
        }
        // Reached for every action except stop, so a route change is applied at once.
        applyRoute();
        return START_NOT_STICKY;
    }

    private Notification notification() {
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("call", true);
        // Request codes NID and NID + 1 keep the open and hang-up PendingIntents apart.
        // FLAG_UPDATE_CURRENT refreshes their extras on each rebuild.
        PendingIntent content = PendingIntent.getActivity(this, NID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent hangup = PendingIntent.getBroadcast(this, NID + 1,
                new Intent(this, ReplyReceiver.class).setAction("hangup")
                        .putExtra("a", "hangup").putExtra("p", "{}"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Person caller = new Person.Builder().setName(who).setImportant(true).build();
        // setWhen(since) with the chronometer shows the time since the call began, not since this
        // notification was posted.
        return new NotificationCompat.Builder(this, Notif.CH_ONGOING)
                .setSmallIcon(R.drawable.ic_stat_call)
                .setColor(0xFF059669)
                .setContentTitle(who)
                .setContentText(video ? "Video call" : "Voice call")
                .setStyle(NotificationCompat.CallStyle.forOngoingCall(caller, hangup).setIsVideo(video))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true).setOnlyAlertOnce(true).setSilent(true)
                .setUsesChronometer(true).setWhen(since).setShowWhen(true)
                .setContentIntent(content)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
    }

    /** Polls the server for the call's status and stops the service once the call is over. */
    private void watch() {
        // Nothing to poll without a positive call id.
        if (callId <= 0) return;
        if (workThread == null) {
            workThread = new HandlerThread("gd-call");
            workThread.start();
            workHandler = new Handler(workThread.getLooper());
        }
        // Drops any earlier tick, so repeated starts leave a single polling loop.
        workHandler.removeCallbacksAndMessages(null);
        // The tick keeps its own handler: onDestroy may clear the field while a request is out.
        final Handler h = workHandler;
        final Context c = getApplicationContext();
        final Runnable tick = new Runnable() { public void run() {
            if (!running || callId <= 0) return;
            Map<String, String> form = new HashMap<>();
            form.put("id", String.valueOf(callId));
            // Runs on the gd-call thread, so this blocking request stays off the main thread.
            Object[] reply = Net.postJson(c, "/api/native.php?a=callstate", form);
            JSONObject json = (JSONObject) reply[1];
            // reply[0] is the HTTP status, reply[1] the parsed body
            int code = (int) reply[0];
            // A non-200 reply, a missing body or ok=false counts as still going and is polled
            // again.
            boolean ok = code == 200 && json != null && json.optBoolean("ok");
            if (ok) {
                String status = json.optString("status");
                boolean gone = "ended".equals(status)
                        || "missed".equals(status) || "declined".equals(status) || "busy".equals(status);
                if (gone) {
                    GDBridge.js("window.GDCallAction&&GDCallAction('sync')");
                    // Stops 2500 ms after the page is told to sync. The running check skips the
                    // stop if the service already ended.
                    h.postDelayed(new Runnable() { public void run() { if (running) stopSelf(); } }, 2500);
                    return;
                }
            }
            // Polls every 10 s while live, every 3 s in any other state.
            h.postDelayed(this, "live".equals(state) ? 10000 : 3000);
        } };
        workHandler.postDelayed(tick, 3000);
    }

    private AudioManager audioManager() {
        return (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    private void audioOn() {
        AudioManager am = audioManager();
        try {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= 26) {
                // Transient focus for voice communication, held for the call and abandoned in
                // onDestroy.
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                        .build();
                am.requestAudioFocus(focus);
            }
        } catch (Exception e) { Log.w("GD", "audio", e); }
    }

    private void applyRoute() {
        AudioManager am = audioManager();
        boolean onHeadset;
        if (Build.VERSION.SDK_INT >= 31) {
            AudioDeviceInfo wantBt = null, wantEar = null, wantSp = null, bestHead = null;
            // When several devices fall in one group, the last one listed wins.
            for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                switch (d.getType()) {
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    case AudioDeviceInfo.TYPE_BLE_HEADSET: wantBt = d; break;
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    case AudioDeviceInfo.TYPE_USB_HEADSET: bestHead = d; break;
                    case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: wantEar = d; break;
                    case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: wantSp = d; break;
                }
            }
            AudioDeviceInfo pick = null;
            if ("speaker".equals(route)) pick = wantSp;
            else if ("earpiece".equals(route)) pick = wantEar != null ? wantEar : wantSp;
            else if ("bluetooth".equals(route)) pick = wantBt != null ? wantBt : (bestHead != null ? bestHead : wantEar);
            else pick = wantBt != null ? wantBt : (bestHead != null ? bestHead : (video ? wantSp : wantEar));
            // A null pick leaves the communication device as it was.
            if (pick != null) { try { am.setCommunicationDevice(pick); } catch (Exception e) { /* ignore */ } }
            boolean headset = pick != null && (pick == wantBt || pick == bestHead);
            boolean bt = pick != null && pick == wantBt;
            current = (pick == wantSp) ? "speaker" : (headset ? (bt ? "bluetooth" : "headset") : "earpiece");
            onHeadset = headset;
        } else {
            boolean headset = am.isWiredHeadsetOn();
            // SCO support is a device capability; it counts only with a Bluetooth headset connected.
            boolean sco = false;
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) sco = am.isBluetoothScoAvailableOffCall();
            // Before API 31 only wired and SCO state are known. Auto uses the speaker for video
            // without a wired headset, and Bluetooth whenever a SCO headset is connected.
            if ("speaker".equals(route) || ("auto".equals(route) && video && !headset)) {
                am.stopBluetoothSco(); am.setBluetoothScoOn(false); am.setSpeakerphoneOn(true);
                current = "speaker"; onHeadset = false;
            } else if (("bluetooth".equals(route) || "auto".equals(route)) && sco) {
                am.setSpeakerphoneOn(false); am.startBluetoothSco(); am.setBluetoothScoOn(true);
                current = "bluetooth"; onHeadset = true;
            } else {
                am.stopBluetoothSco(); am.setBluetoothScoOn(false); am.setSpeakerphoneOn(false);
                current = headset ? "headset" : "earpiece";
                onHeadset = headset;
            }
        }
        // Screen-off by proximity applies only to a voice call on the earpiece.
        proximity(!video && "earpiece".equals(current) && !onHeadset);
    }

    /** Turn the screen off when an audio call is held to the ear. */
    private void proximity(boolean on) {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (on) {
                // Where the proximity level is unsupported, prox stays null and no lock is ever
                // taken.
                if (prox == null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
                    prox = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "gd:call");
                // The 4 h timeout (14,400,000 ms) frees the lock even if the call never ends
                // cleanly.
                if (prox != null && !prox.isHeld()) prox.acquire(4 * 3600 * 1000L);
            } else {
                if (prox != null && prox.isHeld()) prox.release();
            }
        } catch (Exception e) { /* ignore */ }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so any tick or delayed stop still pending sees the call as over.
        running = false;
        if (workHandler != null) workHandler.removeCallbacksAndMessages(null);
        if (workThread != null) { workThread.quitSafely(); workThread = null; workHandler = null; }
        proximity(false);
        AudioManager am = audioManager();
        try {
            if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice();
            else { am.stopBluetoothSco(); am.setBluetoothScoOn(false); am.setSpeakerphoneOn(false); }
            if (Build.VERSION.SDK_INT >= 26 && focus != null) am.abandonAudioFocusRequest(focus);
            // Normal mode is restored last, after the device and focus are released.
            am.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception e) { /* ignore */ }
        super.onDestroy();
    }
}
