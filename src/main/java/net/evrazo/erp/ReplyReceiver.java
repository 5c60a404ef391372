package net.evrazo.erp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Notification actions: chat Reply, Mark as read and dismiss, the call's Decline
 * and the ongoing call's Hang up. The plain action is in extra "a", its JSON payload in "p".
 */
public class ReplyReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        final Context c = context.getApplicationContext();
        final String a = String.valueOf(intent.getStringExtra("a"));
        JSONObject json;
        try { json = new JSONObject(intent.getStringExtra("p")); } catch (Exception e) { json = new JSONObject(); }
        final JSONObject p = json;
        Bundle in = RemoteInput.getResultsFromIntent(intent);
        CharSequence typed = in == null ? null : in.getCharSequence(Notif.KEY_TEXT);
        final String text = typed == null ? "" : typed.toString().trim();
        // Server calls block, so the work runs off the main thread while the broadcast stays alive.
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try { act(c, a, p, text); } catch (Exception e) { Crash.note("notification action " + a, e); }
            finally { pr.finish(); }
        }).start();
    }

    private static void act(Context c, String a, JSONObject p, String text) {
        int thread = p.optInt("thread");
        Map<String, String> f = new HashMap<>();
        f.put("thread", String.valueOf(thread));
        switch (a) {
            case "reply":
                if (!text.isEmpty()) {
                    f.put("text", text);
                    boolean sent = Net.postNow(c, "/api/native.php?a=reply", f) == 200;
                    Notif.addLine(c, thread, 0, "You", -1, sent ? text : text + "  ⚠ not sent");
                }
                // Redrawing also ends the reply spinner.
                Notif.show(c, thread, false);
                break;
            case "read":
                Net.post(c, "read", f);
                Notif.clearThread(c, thread);
                break;
            case "dismiss":
                Notif.clearThread(c, thread);
                break;
            case "decline":
                Answer.decline(c, p.optInt("call"), p.optString("dk"), p.optInt("nid"));
                break;
            case "hangup":
                GDBridge.js("window.GDCallAction&&GDCallAction('hangup')");
                CallService.stop(c);
                break;
        }
    }
}
