package net.evrazo.erp;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Quick-alarm saving: POST now; on network failure put it in {@code wa_q} and let one
 * {@link AlarmSendWorker} replay it when the network returns. Other failures are
 * reported to the caller.
 */
final class AlarmSaver {
    /**
     * Unique work name; with REPLACE in schedule() at most one send worker is ever pending.
     */
    private static final String WORK = "gd-alarm-send";

    /** Guards the queue's read-and-write in add and at the end of a replay. */
    private static final Object QUEUE = new Object();

    private AlarmSaver() {}

    static SharedPreferences p(Context context) {
        return Cfg.prefs(context);
    }

    /** @return null when saved, "queued" when held for the sync worker, or a user-facing error. */
    static String add(Context context, String title, String when, String repeat) {
        Map<String, String> values = new HashMap<>();
        values.put("title", title);
        values.put("when", when);
        values.put("repeat", repeat);
        Object[] reply = Net.postForm(context, "/api/native.php?a=walarmadd", values);
        int status = (int) reply[0];
        // Success needs both a 200 and a body; a 200 without a body falls through to the error
        // text below.
        if (status == 200 && reply[1] != null) return null;
        // Status 0 is taken as no network; every other failure is reported instead of queued.
        if (status == 0) {
            // No network: append to the queue; a corrupt queue is left as it is.
            synchronized (QUEUE) {
                try {
                    JSONArray queue = new JSONArray(p(context).getString("wa_q", "[]"));
                    queue.put(new JSONObject().put("title", title).put("when", when)
                            .put("repeat", repeat));
                    p(context).edit().putString("wa_q", queue.toString()).apply();
                } catch (Exception ignoredQueueError) {
                }
            }
            // Scheduled even when the queue write failed, so an existing queue still gets
            // replayed.
            schedule(context);
            return "queued";
        }
        try {
            return new JSONObject((String) reply[1]).optString("error",
                    "Not saved (" + status + ")");
        } catch (Exception ignore) {
            return "Not saved (" + status + ")";
        }
    }

    static void schedule(Context context) {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(AlarmSendWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build()).build();
        // REPLACE swaps out any pending worker; the new one re-reads the whole queue, so nothing
        // queued is skipped.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                WORK, ExistingWorkPolicy.REPLACE, work);
    }

    static boolean hasQueued(Context context) {
        // Any stored text other than exactly [] counts as queued, including an unreadable one.
        return !"[]".equals(p(context).getString("wa_q", "[]"));
    }

    /**
     * Replay the queue. True = nothing left for a retry to deliver.
     * Only network failures and 5xx answers stay queued; any other answer drops the entry.
     * Synchronized: a worker that REPLACE cancels may still be sending, and the next one waits.
     */
    static synchronized boolean sendQueued(Context context) {
        int remaining;
        try {
            JSONArray queue = new JSONArray(p(context).getString("wa_q", "[]"));
            JSONArray keep = new JSONArray();
            // An empty queue returns before anything is rewritten.
            if (queue.length() == 0) return true;
            for (int i = 0; i < queue.length(); i++) {
                JSONObject entry = queue.getJSONObject(i);
                Map<String, String> values = new HashMap<>();
                values.put("title", entry.optString("title"));
                values.put("when", entry.optString("when"));
                // Entries without a repeat value are sent as "once".
                values.put("repeat", entry.optString("repeat", "once"));
                int status = (int) Net.postForm(context, "/api/native.php?a=walarmadd",
                        values)[0];
                // 4xx and any other non-5xx answer drop the entry.
                if (status == 0 || status >= 500) keep.put(entry);  // retry these
            }
            synchronized (QUEUE) {
                // Entries queued while this replay was sending follow the ones it read; keep them.
                JSONArray stored = new JSONArray(p(context).getString("wa_q", "[]"));
                for (int i = queue.length(); i < stored.length(); i++) keep.put(stored.get(i));
                p(context).edit().putString("wa_q", keep.toString()).apply();
            }
            remaining = keep.length();
        } catch (Exception unreadable) {
            // An unreadable queue cannot be replayed; report it as done.
            return true;
        }
        return remaining == 0;
    }

    /**
     * Formats a "yyyy-MM-dd HH:mm" or "yyyy-MM-ddTHH:mm" time for display; unparseable input comes
     * back unchanged.
     */
    static String when(String iso) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                    Locale.US).parse(iso.replace('T', ' '));
            if (date != null) {
                Calendar now = Calendar.getInstance();
                Calendar then = Calendar.getInstance();
                then.setTime(date);
                String time = new SimpleDateFormat("h:mm a", Locale.US).format(date);
                // Day keys from day(), so Dec 31 to Jan 1 gives 1, so "Tmrw".
                int days = (int) (day(then) - day(now));
                if (days == 0) return time;
                if (days == 1) return "Tmrw " + time;
                // Past days and days after tomorrow both get the full date.
                return new SimpleDateFormat("EEE d MMM", Locale.US).format(date) + " " + time;
            }
        } catch (Exception ignore) {
        }
        return iso;
    }

    /** The local calendar day counted from 1970: time plus zone and summer offsets, in whole days. */
    static long day(Calendar c) {
        return (c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET))
                / 86400000L;
    }

    /** Drop old widget state and saved widget images once. */
    static void cleanOldWidgets(Context context) {
        SharedPreferences prefs = p(context);
        if (prefs.getBoolean("old_w_clean_52", false)) return;
        SharedPreferences.Editor edit = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            // && binds tighter than ||, so the wa_q exception applies only to the wa_ prefix and
            // the alarm queue survives.
            if (key.startsWith("calc_") || key.startsWith("wv_")
                    || key.startsWith("wa_") && !key.equals("wa_q")) edit.remove(key);
        }
        // The flag is set before files are deleted, so a failed deletion is not retried.
        edit.putBoolean("old_w_clean_52", true).apply();
        try {
            File[] views = context.getFilesDir().listFiles(
                    (dir, name) -> name.startsWith("wv_") && name.endsWith(".jpg"));
            if (views != null) for (File view : views) view.delete();
        } catch (Exception ignored) {}
        // The kept queue gets its worker back after cleanup.
        if (hasQueued(context)) schedule(context);
    }
}
