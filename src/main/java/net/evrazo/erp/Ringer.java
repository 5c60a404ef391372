/*
 * Plays the incoming-call alert, ringtone and/or vibration, according to the phone's current ring
 * mode, and ends it after a time cap. start() first calls stop(), reads mode(), plays the first
 * ringtone that works from a fallback list under transient audio focus, starts the vibration
 * pattern, and posts cap to call stop() after maxMs. stop() removes the posted runnables, stops
 * the tone and vibrator, and abandons focus. All state is static and shared, and start and stop
 * are synchronized on the class.
 */
package net.evrazo.erp;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.util.Log;

final class Ringer {
    private Ringer() {}

    /**
     * Waveform of 0 ms delay, 900 ms buzz and 700 ms pause; vibrate() passes repeat index 0, so
     * the pattern loops until cancelled.
     */
    private static final long[] VIB = { 0, 900, 700 };
    private static final Handler main = new Handler(Looper.getMainLooper());

    private static Ringtone tone;
    private static Vibrator vib;
    private static AudioFocusRequest focus;
    private static Context appCtx;
    /**
     * Volatile because ringing() and keepGoing read it without the class lock.
     */
    private static volatile boolean on = false;

    // restart playback every second on devices without ringtone looping
    private static final Runnable keepGoing = new Runnable() {
        @Override public void run() {
            // Stops rescheduling itself once stop() has cleared on or tone.
            if (!on || tone == null) return;
            try { if (!tone.isPlaying()) tone.play(); } catch (Exception ignored) {}
            main.postDelayed(this, 1000);
        }
    };
    /**
     * One shared instance, so removeCallbacks(cap) in stop() can find and cancel the pending cap.
     */
    private static final Runnable cap = Ringer::stop;

    // actual posture right now.
    static String mode(Context ctx) {
        AudioManager a = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        NotificationManager n = ctx.getSystemService(NotificationManager.class);
        // Any filter stricter than ALL counts as do-not-disturb, and it is checked before ringer
        // mode, so DND wins even in normal mode.
        if (n != null && n.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL) return "dnd";
        // A missing AudioManager is treated as normal ring mode.
        int rm = (a != null) ? a.getRingerMode() : AudioManager.RINGER_MODE_NORMAL;
        if (rm == AudioManager.RINGER_MODE_SILENT) return "silent";
        if (rm == AudioManager.RINGER_MODE_VIBRATE) return "vibrate";
        // Normal mode with the ring stream at volume 0 is reported as vibrate.
        if (a != null && a.getStreamVolume(AudioManager.STREAM_RING) == 0) return "vibrate";
        return "ring";
    }

    // resolved current ringtone
    static Uri uri(Context ctx) {
        Uri u = null;
        try { u = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE); } catch (Exception ignored) {}
        // Used when there is no actual default or the lookup threw.
        if (u == null) u = Settings.System.DEFAULT_RINGTONE_URI;
        return u;
    }

    // display name, best effort
    static String title(Context ctx) {
        try {
            Ringtone r = RingtoneManager.getRingtone(ctx, uri(ctx));
            return r != null ? r.getTitle(ctx) : "";
        } catch (Exception e) { return ""; }
    }

    // play if mode is ring/vibrate, cap at maxMs. starting again replaces the previous alarm.
    static synchronized void start(Context ctx, long maxMs) {
        stop();
        appCtx = ctx.getApplicationContext();
        on = true;
        String m = mode(appCtx);
        RingService.step(appCtx, "ringtone: " + m);

        // Nothing plays or buzzes here, but on stays true and cap is posted, so ringing() reports
        // true until maxMs passes or stop() runs.
        if ("silent".equals(m) || "dnd".equals(m)) {
            main.postDelayed(cap, maxMs);
            return;
        }

        // Stays true in vibrate mode, where the setting is never read.
        boolean vibrateWhenRinging = true;
        if ("ring".equals(m)) {
            try {
                // In ring mode the system "vibrate when ringing" setting decides (1 if absent),
                // and a read failure means vibrate.
                vibrateWhenRinging = Settings.System.getInt(appCtx.getContentResolver(), "vibrate_when_ringing", 1) != 0;
            } catch (Exception e) { vibrateWhenRinging = true; }

            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            // fallbacks so the user is never left silent
            Uri[] tries = {
                uri(appCtx),
                Settings.System.DEFAULT_RINGTONE_URI,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                Settings.System.DEFAULT_NOTIFICATION_URI
            };
            // The first URI that gives a non-null Ringtone and plays without throwing wins. For
            // example, if the user's ringtone throws, the default ringtone is tried next.
            for (Uri u : tries) {
                if (u == null) continue;
                try {
                    Ringtone r = RingtoneManager.getRingtone(appCtx, u);
                    if (r == null) continue;
                    r.setAudioAttributes(aa);
                    // Looping exists from API 28; older devices rely on keepGoing instead.
                    if (Build.VERSION.SDK_INT >= 28) r.setLooping(true);
                    askFocus(appCtx, aa);
                    r.play();
                    tone = r;
                    break;
                } catch (Exception e) { Log.w("GD", "ringtone " + u, e); }
            }
            // tone was cleared by stop() at the top, so null here means every fallback failed.
            if (tone == null) {
                RingService.step(appCtx, "ringtone: none could play");
                Crash.note("ringtone", new IllegalStateException("no ringtone could play"));
            } else if (Build.VERSION.SDK_INT < 28) {
                main.postDelayed(keepGoing, 1000);
            }
        }
        if (vibrateWhenRinging) vibrate(appCtx);
        // The cap also covers vibration, so a vibrate-only alert stops after maxMs.
        main.postDelayed(cap, maxMs);
    }

    // silence ring + buzz immediately
    static synchronized void stop() {
        // Cleared first so a keepGoing run already queued returns without replaying.
        on = false;
        main.removeCallbacks(keepGoing);
        main.removeCallbacks(cap);
        if (tone != null) {
            try { tone.stop(); } catch (Exception ignored) {}
            tone = null;
        }
        if (vib != null) {
            try { vib.cancel(); } catch (Exception ignored) {}
            vib = null;
        }
        if (appCtx != null) {
            AudioManager a = (AudioManager) appCtx.getSystemService(Context.AUDIO_SERVICE);
            if (a != null) {
                try {
                    // Releases the stored request on 26+, otherwise the legacy null-listener focus
                    // that askFocus requests on older versions.
                    if (Build.VERSION.SDK_INT >= 26 && focus != null)
                        a.abandonAudioFocusRequest(focus);
                    else a.abandonAudioFocus(null);
                } catch (Exception ignored) {}
            }
        }
        focus = null;
    }

    /**
     * True from start() until stop(), including silent and DND alerts that make no sound.
     */
    static boolean ringing() { return on; }

    // transient focus so other audio can resume afterwards.
    private static void askFocus(Context ctx, AudioAttributes aa) {
        AudioManager a = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (a == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                // Focus changes are ignored, so the ringtone keeps playing even if another app
                // takes focus.
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(aa)
                        .setOnAudioFocusChangeListener(c -> { /* focus changes are ignored */ })
                        .build();
                a.requestAudioFocus(focus);
            } else {
                a.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        } catch (Exception ignored) {}
    }

    private static void vibrate(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                VibratorManager vm = (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vib = vm != null ? vm.getDefaultVibrator() : null;
            } else {
                vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            }
            // Without vibrator hardware vib stays null, leaving stop() nothing to cancel.
            if (vib == null || !vib.hasVibrator()) { vib = null; return; }
            AudioAttributes va = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
            if (Build.VERSION.SDK_INT >= 26) vib.vibrate(VibrationEffect.createWaveform(VIB, 0), va);
            else vib.vibrate(VIB, 0, va);
        } catch (Exception e) { vib = null; }
    }
}
