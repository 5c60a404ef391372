/*
 * Builds and posts every notification the app shows: the notification channels, chat threads,
 * incoming and missed calls, update notices and generic alerts. channels() must run before posting
 * on API 26 and later, and it may move the call channel to a new id kept in preferences, which
 * callCh() then returns to callNotification(). A chat push first goes through addLine(), which
 * writes a short per-thread log in the "gdchat" preferences. show() then rebuilds that thread's
 * notification from the log, and summary() adds a group summary once two or more threads exist.
 * Taps and actions become PendingIntents aimed at MainActivity, CallActivity, IncomingCallActivity
 * or ReplyReceiver, with request codes derived from the notification ids.
 */
package net.evrazo.erp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Everything that puts a notification on screen. */
final class Notif {

    static final String CH_MSG = "messages";       // IMPORTANCE_HIGH — banners + sound
    static final String CH_ALERT = "alerts";       // HIGH — non-chat ERP alerts (orders/stock/payments)
    static final String CH_CALL = "calls";         // default call channel id
    static final String CH_ALARM = "alarms_1";     // IMPORTANCE_HIGH, silent channel, bypass-DnD
    static final String CH_OTHER = "other";
    static final String CH_ONGOING = "ongoing";    // LOW — quiet "call in progress" chip

    /**
     * Result key of the inline reply's RemoteInput, under which the typed reply text is stored.
     */
    static final String KEY_TEXT = "text";
    /**
     * Used both as the group summary's notification id and as its PendingIntent request code; it
     * sits below the chat id range, which starts at 100001 for thread 1.
     */
    static final int SUMMARY_ID = 99999;
    private static final int COLOR = 0xFF0D2A6B;

    private Notif() {}

    /** The call channel id currently in use; channels() may move it to a fresh id. */
    static String callCh(Context c) { return Cfg.prefs(c).getString("callCh", CH_CALL); }

    /**
     * Example: call 1234 gives 301234, and call 600005 wraps to 300005; the test call uses 599999,
     * which gives 899999.
     */
    static int callId(int call) { return 300000 + (call % 600000); }  // stable per-call id

    // ---------- channels ----------

    static void channels(Context c) {
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel ids passed to the builders.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;

        // All channels are registered in one call at the end. Registering an id that already
        // exists does not change its importance or sound, so the call channel is replaced under a
        // new id rather than edited in place.
        List<NotificationChannel> all = new ArrayList<>();

        NotificationChannel msg = new NotificationChannel(CH_MSG, "Messages", NotificationManager.IMPORTANCE_HIGH);
        msg.setDescription("Chat messages");
        msg.enableVibration(true);
        msg.setShowBadge(true);
        msg.enableLights(true);
        msg.setLightColor(0xFF25D366);
        all.add(msg);

        SharedPreferences sp = Cfg.prefs(c);
        String ch = callCh(c);
        NotificationChannel existing = nm.getNotificationChannel(ch);
        // Counts how many times the call channel has already been recreated; it caps the
        // recreation at three.
        int resets = sp.getInt("callChResets", 0);
        // A call channel lowered below HIGH (but not blocked) is recreated under a fresh id, at most three times.
        if (existing != null && existing.getImportance() != NotificationManager.IMPORTANCE_NONE
                && existing.getImportance() < NotificationManager.IMPORTANCE_HIGH && resets < 3) {
            nm.deleteNotificationChannel(ch);
            // Example: with no earlier resets the new id is "calls_2", then "calls_3", then
            // "calls_4".
            ch = CH_CALL + "_" + (resets + 2);
            sp.edit().putString("callCh", ch).putInt("callChResets", resets + 1).apply();
            // Marks the old channel as gone, so the silent-channel check below neither deletes it
            // a second time nor reads its sound.
            existing = null;
        }
        // True on the first run, before callChQuiet has been set, even when no call channel exists
        // yet. It is also true whenever the live call channel carries a sound.
        if (!sp.getBoolean("callChQuiet", false) || (existing != null && existing.getSound() != null)) {
            // Move to the next silent call channel: once, and again whenever the current one has a sound.
            if (existing != null) nm.deleteNotificationChannel(ch);
            // Example: with callChQuietN at 0 the channel becomes "callsq_1" and the counter
            // becomes 1. If this block is skipped, ch keeps its current id, or the calls_N id
            // picked above.
            ch = "callsq_" + (sp.getInt("callChQuietN", 0) + 1);
            // Saved so that callCh() returns the new id to every later callNotification().
            sp.edit().putString("callCh", ch).putBoolean("callChQuiet", true)
                    .putInt("callChQuietN", sp.getInt("callChQuietN", 0) + 1).apply();
        }

        // Silent: the app plays its own ringtone for calls.
        NotificationChannel calls = new NotificationChannel(ch, "Calls", NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription("Incoming voice and video calls");
        calls.setSound(null, null);
        calls.enableVibration(false);
        calls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        calls.setShowBadge(false);
        all.add(calls);

        // Generic ERP alerts (orders, stock, payments, messages from the office).
        NotificationChannel alerts = new NotificationChannel(CH_ALERT, "ERP alerts", NotificationManager.IMPORTANCE_HIGH);
        alerts.setDescription("Orders, stock, payments and messages from the office");
        all.add(alerts);

        // Quiet persistent "call in progress" chip.
        NotificationChannel ongoing = new NotificationChannel(CH_ONGOING, "Call in progress",
                NotificationManager.IMPORTANCE_LOW);
        ongoing.setDescription("Shown while you are in a call");
        ongoing.setSound(null, null);
        ongoing.enableVibration(false);
        ongoing.setShowBadge(false);
        all.add(ongoing);

        // Alarms channel: silent, public on the lock screen, allowed to bypass Do Not Disturb.
        NotificationChannel alarm = new NotificationChannel(CH_ALARM, "Alarms", NotificationManager.IMPORTANCE_HIGH);
        alarm.setDescription("Reminders set to ring like an alarm");
        alarm.setSound(null, null);
        alarm.enableVibration(false);
        alarm.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        alarm.setShowBadge(false);
        alarm.setBypassDnd(true);
        all.add(alarm);

        // Fallback channel with default importance and no further settings.
        all.add(new NotificationChannel(CH_OTHER, "Other", NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannels(all);
    }

    // ---------- PendingIntents ----------

    /** Open a page in MainActivity. `call` marks a call launch, `cancel` is the notification to
     *  cancel and `thread` (>0) the chat thread it belongs to. */
    static PendingIntent page(Context c, String rel, int req, boolean call, int cancel, int thread) {
        // The action "open."+req makes each request's Intent distinct, because extras are not
        // compared when the system matches PendingIntents. Without it, FLAG_UPDATE_CURRENT would
        // overwrite the url of another notification's tap. The cancel extra lets MainActivity
        // dismiss the notification that was tapped.
        Intent i = new Intent(c, MainActivity.class).setAction("open." + req)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("url", Cfg.abs(rel)).putExtra("call", call).putExtra("cancel", cancel).putExtra("thread", thread);
        // The same request code and action reuse one PendingIntent, and FLAG_UPDATE_CURRENT
        // refreshes its extras.
        return PendingIntent.getActivity(c, req, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Accept a call through CallActivity; `cancel` is the ringing notification, `callId` the call to answer. */
    static PendingIntent answerIntent(Context c, String rel, int req, int cancel, int callId, String who, boolean video) {
        // The action is keyed by request code for the same reason as in page(). answerCall carries
        // the call id, and cancel carries the ringing notification to remove.
        Intent i = new Intent(c, CallActivity.class).setAction("answer." + req)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra("call", true).putExtra("url", Cfg.abs(rel)).putExtra("answerCall", callId)
                .putExtra("who", who).putExtra("video", video).putExtra("cancel", cancel);
        return PendingIntent.getActivity(c, req, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Broadcast to ReplyReceiver: the extra "a" holds the action name and "p" holds the JSON
     * payload. The action string a+"."+req keeps reply, read, dismiss and decline apart, even for
     * the same thread.
     */
    private static PendingIntent action(Context c, String a, int req, JSONObject p, boolean mutable) {
        Intent i = new Intent(c, ReplyReceiver.class).setAction(a + "." + req)
                .putExtra("a", a).putExtra("p", p.toString());
        // FLAG_MUTABLE is used only when the caller asks for it and the device runs API 31 or
        // later; every other case gets FLAG_IMMUTABLE.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (mutable && Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE);
        return PendingIntent.getBroadcast(c, req, i, flags);
    }

    /**
     * Per-thread keys in this store are t<thread> for the message log, g<thread> for the group
     * title, n<thread> for the title and u<thread> for the page url.
     */
    private static SharedPreferences store(Context c) { return c.getSharedPreferences("gdchat", Context.MODE_PRIVATE); }

    // ---------- message log (local, de-duplicates) ----------

    /** Records a message line in the thread's local log (deduped by message id, keeps the last eight). */
    static void addLine(Context c, int thread, int mid, String who, int from, String txt) {
        // Any JSON or preferences error drops the line without a trace.
        try {
            SharedPreferences sp = store(c);
            JSONArray a = new JSONArray(sp.getString("t" + thread, "[]"));
            boolean dup = false;
            for (int i = 0; i < a.length(); i++) {
                JSONObject m = a.getJSONObject(i);
                // A message id of 0 or less never matches, so lines without an id are always
                // appended.
                if (mid > 0 && m.optInt("m") == mid) { dup = true; break; }
            }
            if (dup) return;
            JSONArray keep = new JSONArray();
            // Keeps the newest seven entries, and the new line makes eight. Example: with 10
            // stored entries, indices 3 to 9 are kept.
            for (int i = Math.max(0, a.length() - 7); i < a.length(); i++) keep.put(a.get(i));
            keep.put(new JSONObject().put("m", mid).put("w", who).put("f", from).put("x", txt)
                    .put("t", System.currentTimeMillis()));
            sp.edit().putString("t" + thread, keep.toString()).apply();
        } catch (Exception ignored) {}
    }

    static void chat(Context c, JSONObject p) {
        int thread = p.optInt("thread");
        // With no thread, the message is posted as a generic notification on the messages channel.
        if (thread <= 0) { simple(c, p, CH_MSG); return; }
        addLine(c, thread, p.optInt("msg"), p.optString("who", "Someone"), p.optInt("from"),
                p.optString("text", p.optString("body")));
        SharedPreferences sp = store(c);
        // Stores thread metadata so that show() can rebuild the notification later without the
        // push payload, for example from clearThread or a refresh.
        sp.edit().putString("g" + thread, p.optString("group", ""))
                .putString("n" + thread, p.optString("title", ""))
                .putString("u" + thread, p.optString("url", "/index.php?r=chat&t=" + thread))
                .apply();
        // alert=true so that a new message makes the notification alert again.
        show(c, thread, true);
    }

    /** (Re)render a thread's notification from the local log. alert=false refreshes it without alerting again. */
    static void show(Context c, int thread, boolean alert) {
        try {
            SharedPreferences sp = store(c);
            JSONArray a = new JSONArray(sp.getString("t" + thread, "[]"));
            // An empty or missing log means nothing is left to show, so any stale notification for
            // the thread is removed.
            if (a.length() == 0) { NotificationManagerCompat.from(c).cancel(chatId(thread)); return; }

            String group = sp.getString("g" + thread, "");
            String rel = sp.getString("u" + thread, "/index.php?r=chat&t=" + thread);
            // MessagingStyle needs the device user as a Person. Log entries with from == -1 are
            // the user's own messages; they are added with a null sender, which the style renders
            // as this user.
            Person me = new Person.Builder().setName("You").setKey("me").build();
            NotificationCompat.MessagingStyle ms = new NotificationCompat.MessagingStyle(me);
            if (!group.isEmpty()) { ms.setConversationTitle(group); ms.setGroupConversation(true); }

            // incoming counts the messages not sent by the user and becomes the badge number.
            // senderName ends as the last incoming sender's name and is the title when there is no
            // group.
            int incoming = 0; String senderName = "";
            for (int i = 0; i < a.length(); i++) {
                JSONObject m = a.getJSONObject(i);
                boolean self = m.optInt("f") == -1;
                Person who = self ? null : new Person.Builder().setName(m.optString("w")).setKey("u" + m.optInt("f")).build();
                ms.addMessage(m.optString("x"), m.optLong("t"), who);
                if (!self) { incoming++; senderName = m.optString("w"); }
            }

            // The only payload the actions carry is the thread id.
            JSONObject data = new JSONObject().put("thread", thread);
            RemoteInput ri = new RemoteInput.Builder(KEY_TEXT).setLabel("Reply").build();
            PendingIntent replyPi = action(c, "reply", thread, data, true);   // MUTABLE: inline RemoteInput fills the text
            // The request codes are offset (reply uses thread, read uses 50000+thread, dismiss
            // uses 70000+thread), so one thread's three PendingIntents stay separate.
            PendingIntent readPi = action(c, "read", 50000 + thread, data, false);

            // setShowsUserInterface(false) marks the reply as handled in the background by
            // ReplyReceiver, with no activity opening.
            NotificationCompat.Action reply = new NotificationCompat.Action.Builder(R.drawable.ic_stat_reply, "Reply", replyPi)
                    .addRemoteInput(ri).setAllowGeneratedReplies(true).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY).setShowsUserInterface(false).build();
            NotificationCompat.Action read = new NotificationCompat.Action.Builder(R.drawable.ic_stat_read, "Mark as read", readPi)
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ).setShowsUserInterface(false).build();

            // The tap uses chatId(thread) as both its request code and its cancel id, so opening
            // the chat dismisses this notification.
            NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH_MSG)
                    .setSmallIcon(R.drawable.ic_stat_gd)
                    .setColor(COLOR)
                    .setStyle(ms)
                    .setContentTitle(group.isEmpty() ? senderName : group)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(page(c, rel, chatId(thread), false, chatId(thread), thread))
                    .setAutoCancel(true)
                    .setGroup("chats")
                    .setNumber(incoming)
                    .setOnlyAlertOnce(!alert)   // refreshes stay silent, keep the badge count
                    .setShowWhen(true)
                    .addAction(reply).addAction(read)
                    .setDeleteIntent(action(c, "dismiss", thread + 70000, data, false));
            NotificationManagerCompat nm = NotificationManagerCompat.from(c);
            // When notifications are disabled, neither the thread notification nor the summary is
            // posted.
            if (nm.areNotificationsEnabled()) {
                nm.notify(chatId(thread), b.build());
                // Refreshed after each thread notification so that the group summary follows the
                // current number of threads.
                summary(c);
            }
        } catch (SecurityException ignored) {
        } catch (Exception e) { Log.w("GD", "chat notification", e); }
    }

    /**
     * Posts the bundle header for the "chats" group only when at least two thread logs exist.
     */
    private static void summary(Context c) {
        try {
            SharedPreferences sp = store(c);
            int threads = 0;
            // Only the message logs use the "t" prefix in this store, so this counts threads.
            for (String k : sp.getAll().keySet()) if (k.startsWith("t")) threads++;
            if (threads < 2) return;
            // GROUP_ALERT_CHILDREN lets the thread notifications make the sound, while the summary
            // stays silent.
            NotificationCompat.Builder s = new NotificationCompat.Builder(c, CH_MSG)
                    .setSmallIcon(R.drawable.ic_stat_gd).setColor(COLOR)
                    .setContentTitle("Acme Produce ERP Demo")
                    .setContentText(threads + " chats")
                    .setGroup("chats").setGroupSummary(true).setAutoCancel(true)
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                    .setContentIntent(page(c, "/index.php?r=chat", SUMMARY_ID, false, 0, 0));
            NotificationManagerCompat.from(c).notify(SUMMARY_ID, s.build());
        } catch (SecurityException ignored) {}
    }

    /**
     * Example: thread 42 gets notification id 100042.
     */
    static int chatId(int thread) { return 100000 + thread; }

    static void clearThread(Context c, int thread) {
        if (thread <= 0) return;
        // The thread's preferences are removed before counting, so the count below no longer
        // includes this thread.
        store(c).edit().remove("t" + thread).remove("g" + thread).remove("n" + thread).remove("u" + thread).apply();
        NotificationManagerCompat.from(c).cancel(chatId(thread));
        int left = 0;
        // The summary is cancelled only when no thread logs remain; with one left it stays posted.
        for (String k : store(c).getAll().keySet()) if (k.startsWith("t")) left++;
        if (left == 0) NotificationManagerCompat.from(c).cancel(SUMMARY_ID);
    }

    static void clearAll(Context c) {
        // Wipes every key in "gdchat", which means the logs and metadata of all threads.
        store(c).edit().clear().apply();
        NotificationManagerCompat.from(c).cancelAll();    // also cancels the ongoing "call in progress" chip
    }

    // ---------- calls ----------

    /** Build the incoming-call notification without posting it. */
    static Notification callNotification(Context c, JSONObject p, boolean test) throws Exception {
        // A test ring uses call id 0 and the fixed notification id callId(599999), which is
        // 899999.
        int callId = test ? 0 : p.optInt("call");
        int nid = test ? callId(599999) : callId(callId);
        String who = p.optString("who", test ? "Test call" : "Call");
        boolean video = p.optInt("video") == 1;
        String rel = p.optString("url", "/index.php?r=chat");

        Person caller = new Person.Builder().setName(who).setImportant(true).build();
        // Full-screen intent shows the incoming-call screen, also over the lock screen.
        Intent fs = new Intent(c, IncomingCallActivity.class).setAction("ring." + nid)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                .putExtra("p", p.toString()).putExtra("test", test);
        // Request code nid, with the action keyed by nid as well. Example for call 1234: the
        // full-screen intent uses 301234, answer uses 301235 and decline uses 301236.
        PendingIntent full = PendingIntent.getActivity(c, nid, fs, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Answer: a test call just opens the page; a real call goes through CallActivity with answer=1.
        PendingIntent ans;
        if (test) {
            ans = page(c, rel, nid + 1, true, nid, 0);
        } else {
            // Example: "/index.php?r=chat" becomes "/index.php?r=chat&answer=1", while a url
            // without a query gets "?answer=1".
            ans = answerIntent(c, rel + (rel.contains("?") ? "&" : "?") + "answer=1", nid + 1, nid, callId, who, video);
        }
        // The decline payload carries the call id, the dk value and the notification id for the
        // broadcast receiver.
        JSONObject dd = new JSONObject().put("call", callId).put("dk", p.optString("dk")).put("nid", nid);
        PendingIntent dec = action(c, "decline", nid + 2, dd, false);

        // Posted on the current silent call channel from callCh(). The timeout removes the
        // notification after 25 s for a test and after 62 s for a real call.
        NotificationCompat.Builder cb = new NotificationCompat.Builder(c, callCh(c))
                .setSmallIcon(R.drawable.ic_stat_call)
                .setColor(0xFF059669)
                .setContentTitle(who)
                .setContentText(test ? "Test — calls will ring on this phone"
                        : (video ? "Incoming video call" : "Incoming voice call"))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(full)
                .setFullScreenIntent(full, true)
                .setTimeoutAfter(test ? 25000L : 62000L)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        cb.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, dec, ans)
                .setIsVideo(video));
        // Built only here; call() posts it, and the built object is also returned for callers that
        // post it themselves.
        Notification call = cb.build();
        call.flags |= Notification.FLAG_INSISTENT;   // keep alerting until the user responds
        return call;
    }

    /** Post the ring notification; a test call also starts the ringtone in-process. */
    static void call(Context c, JSONObject p, boolean test) {
        try {
            Notification call = callNotification(c, p, test);
            NotificationManagerCompat nm = NotificationManagerCompat.from(c);
            if (nm.areNotificationsEnabled()) {
                // The id matches the one computed in callNotification, so callStop() and callEnd()
                // can cancel it by call id.
                nm.notify(test ? callId(599999) : callId(p.optInt("call")), call);
                if (test) Ringer.start(c, 25000L); // a lone test notification needs local ringing
            }
        } catch (SecurityException ignored) {
        } catch (Exception e) { Log.w("GD", "call notification", e); }
    }

    /** Stop ringing + notification for an answered call. */
    static void callStop(Context c, JSONObject p) {
        // Ringing is stopped before the notification is cancelled.
        RingService.stop(c, p.optInt("call"), "callstop");
        NotificationManagerCompat.from(c).cancel(callId(p.optInt("call")));
    }

    /** Call ended — stop ringing AND clear the ringing notification. A missed call shows a message instead. */
    static void callEnd(Context c, JSONObject p) {
        RingService.stop(c, p.optInt("call"), "callend");
        NotificationManagerCompat.from(c).cancel(callId(p.optInt("call")));
        // The title check ignores case. When it matches, the end payload's own title and body are
        // shown as a generic message.
        if (p.optString("title", "").toLowerCase().contains("missed")) simple(c, p, CH_MSG);
    }

    /** Missed call: shown on the messages channel, opening the chat thread when known. */
    static void missed(Context c, JSONObject p) {
        try {
            boolean video = p.optInt("video") == 1;
            // The id "callx"+call gives simple() a stable notification id, so repeated missed-call
            // pushes for one call replace each other.
            JSONObject d = new JSONObject()
                    .put("id", "callx" + p.optInt("call"))
                    .put("title", "📞 Missed " + (video ? "video" : "voice") + " call — " + p.optString("who", "Call"))
                    .put("body", "Tap to open the chat")
                    .put("url", p.optInt("thread") > 0 ? "/index.php?r=chat&t=" + p.optInt("thread") : "/index.php?r=chat");
            simple(c, d, CH_MSG);
        } catch (Exception ignored) {}
    }

    // ---------- app update / generic ----------

    /** A newer version is available: tapping opens MainActivity with the update extra. */
    static void appUpdate(Context c, JSONObject p) {
        try {
            // The action carries the version code, so the Intent differs for each version offered.
            Intent i = new Intent(c, MainActivity.class).setAction("update." + p.optInt("code"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("update", true);
            // The fixed id 480000 serves as both request code and notification id, so a newer
            // notice replaces the older one.
            PendingIntent pi = PendingIntent.getActivity(c, 480000, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH_ALERT)
                    .setSmallIcon(R.drawable.ic_stat_gd).setColor(COLOR)
                    .setContentTitle(p.optString("title", "Update available"))
                    .setContentText(p.optString("body", "Tap to install the new version."))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(p.optString("body", "Tap to install the new version.")))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            NotificationManagerCompat nm = NotificationManagerCompat.from(c);
            if (nm.areNotificationsEnabled()) nm.notify(480000, b.build());
        } catch (SecurityException ignored) {}
    }

    static void simple(Context c, JSONObject p, String channel) {
        try {
            // Without an "id", the current time is used as the seed, so each such push almost
            // always gets its own notification.
            String idSeed = p.optString("id", String.valueOf(System.currentTimeMillis()));
            // Example: a seed hash of -1234567 gives abs 1234567, then 234567 after the modulo, so
            // the id is 634567. The ids fall between 400000 and 899999.
            int nid = 400000 + (Math.abs(idSeed.hashCode()) % 500000);   // stable id so a resend replaces, not stacks
            // An urgency of "urgent" raises the priority to MAX, and anything else uses HIGH.
            NotificationCompat.Builder b = new NotificationCompat.Builder(c, channel)
                    .setSmallIcon(R.drawable.ic_stat_gd)
                    .setColor(COLOR)
                    .setContentTitle(p.optString("title", "Acme Produce ERP Demo"))
                    .setContentText(p.optString("body", ""))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(p.optString("body", "")))
                    .setPriority("urgent".equals(p.optString("urgency")) ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(page(c, p.optString("url", "/index.php"), nid, false, nid, 0));
            NotificationManagerCompat nm = NotificationManagerCompat.from(c);
            if (nm.areNotificationsEnabled()) nm.notify(nid, b.build());
        } catch (SecurityException ignored) {}
    }
}
