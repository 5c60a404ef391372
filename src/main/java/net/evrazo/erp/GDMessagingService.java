package net.evrazo.erp;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

/**
 * FCM lane: dispatches each push by its "kind" once this device has a key.
 */
public class GDMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // stored locally
        Cfg.prefs(this).edit().putString("token", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> data = msg.getData();
        // The payload is JSON under "p". A push without it, or with bad JSON, is dropped.
        if (data == null || !data.containsKey("p")) return;
        JSONObject p;
        try { p = new JSONObject(data.get("p")); } catch (Exception e) { return; }
        // With no device key, nothing is shown or refreshed.
        if (Cfg.deviceKey(this).isEmpty()) return;

        String kind = p.optString("kind", "");

        // A widget push only refreshes and shows nothing.
        if ("widget".equals(kind)) {
            WidgetData.refreshAsync(this);
            return;
        }
        // every push except the call ones also refreshes the widget
        if (!"call".equals(kind) && !"callstop".equals(kind) && !"calltest".equals(kind)) WidgetData.refreshAsync(this);

        switch (kind) {
            case "chat":
                // Sent before the visibility check, so it goes out even while the app is on
                // screen.
                Net.post(this, "got", null);
                if (MainActivity.visible) break;
                Notif.chat(this, p);
                break;
            case "call":
                // With the app on screen the ring is skipped and only noted.
                if (MainActivity.visible) {
                    RingService.note(this, "skipped", "app open");
                    break;
                }
                RingService.start(this, p, "fcm");
                break;
            case "alarm":
                AlarmService.start(this, p);
                break;
            case "alarmstop":
                // A missing aid reads as 0, and a missing snz as -1.
                AlarmService.stop(this, p.optInt("aid"), p.optInt("snz", -1), "alarmstop");
                break;
            case "calltest":
                Notif.call(this, p, true);
                break;
            case "callend":
                Notif.callEnd(this, p);
                break;
            case "callstop":
                Notif.callStop(this, p);
                break;
            case "appupdate":
                // Shown only when the offered code is above the installed one. A missing code
                // reads as 0.
                if (p.optInt("code") > Updater.myCode(this)) Notif.appUpdate(this, p);
                break;
            default:
                // urgent always notifies; anything else only while the app is not on screen
                if (MainActivity.visible && !"urgent".equals(p.optString("urgency"))) break;
                Notif.simple(this, p, Notif.CH_ALERT);
                break;
        }
    }
}
