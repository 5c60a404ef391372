package net.evrazo.erp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Answering or declining a call from any surface: stop the ringer on the tap,
 * tell the server in the background, and (for answer) open the call in the app
 * with the call id carried on the intent.
 */
final class Answer {
    private Answer() {}

    static void go(Activity tapped, int id, String url, int cancelId,
                   String name, boolean video) {
        Context app = tapped.getApplicationContext();
        RingService.step(app, "answer tapped");
        // Without a positive id there is no server report, join watch or pending call.
        if (id > 0) {
            // Stop the ringer immediately, then report the answer in the background.
            RingService.stop(app, id, "answer");
            // The tap is not held up by the request.
            new Thread(() -> {
                Map<String, String> fields = new HashMap<>();
                fields.put("id", String.valueOf(id));
                Object[] result = Net.postJson(app, "/api/native.php?a=answer", fields);
                JSONObject res = (JSONObject) result[1];
                RingService.step(app, "server answer " + result[0]
                        + (res != null ? " " + res.optString("status") : ""));
            }).start();
            GDBridge.watchJoin(app, id);
        }
        // A cancelId of 0 means there is no notification to clear.
        if (cancelId != 0) NotificationManagerCompat.from(app).cancel(cancelId);
        if (id > 0) Pending.set(app, id, url);
        Intent intent = new Intent(tapped, MainActivity.class)
                // The id is also the intent's identity, so answers for different calls stay distinct.
                .setAction("answered." + id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("url", url)
                .putExtra("call", true)
                .putExtra("cancel", cancelId)
                .putExtra("answerCall", id)
                .putExtra("who", name)
                .putExtra("video", video);
        try { tapped.startActivity(intent); } catch (Exception e) {
            Crash.note("answer open", e);
        }
    }

    /** Decline without opening the app: silence and the notification go on the tap,
     *  the server hears it on a background thread. */
    static void decline(Context context, int id, String key, int cancelId) {
        Context app = context.getApplicationContext();
        RingService.step(app, "decline tapped");
        // Silences the ring even when id is not positive.
        RingService.stop(app, id, "decline");
        if (cancelId != 0) NotificationManagerCompat.from(app).cancel(cancelId);
        // The server is told only for a positive id.
        if (id <= 0) return;
        new Thread(() -> {
            Map<String, String> fields = new HashMap<>();
            fields.put("id", String.valueOf(id));
            int code = Net.postNow(app, "/api/native.php?a=decline", fields);
            // If the native decline fails and a key is known, also decline through the chat endpoint.
            if (code != 200 && key != null && !key.isEmpty()) {
                // The same fields are reused, so the chat decline also carries the id.
                fields.put("k", key);
                Net.postNow(app, "/api/chat.php?a=swdecline", fields);
            }
            // Logs only the native endpoint's code.
            RingService.step(app, "server decline " + code);
            // Let the web layer reconcile its call list.
            GDBridge.js("window.GDCallAction&&GDCallAction('sync')");
        }).start();
    }
}
