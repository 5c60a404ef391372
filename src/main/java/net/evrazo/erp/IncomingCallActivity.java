/*
 * Presents a ringing call full-screen over the lock screen and passes the user's choice on.
 * onCreate parses the JSON payload from the "p" extra and quits at once unless the call is still
 * the one RingService reports ringing. If it stays, it registers itself in a static weak reference
 * for close() and builds the avatar, name, call type and an Answer/Decline row in code. A "test"
 * extra runs the same screen with no real call: call stays 0, the ringing check is skipped, and
 * both buttons work on the notification id made from 599999 instead of going through Answer.
 */
package net.evrazo.erp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * The incoming-call screen, opened by the call notification's full-screen intent:
 * caller, voice or video, Answer and Decline, over the lock screen.
 */
public class IncomingCallActivity extends Activity {
    /**
     * Green fills the avatar and Answer, and red fills Decline. Both stay the same in dark mode,
     * unlike the text and background colours.
     */
    private static final int GREEN = 0xFF059669, RED = 0xFFDC2626;
    /** Weak so a finished screen is never kept alive; close() then does nothing. */
    @SuppressLint("StaticFieldLeak")
    private static WeakReference<IncomingCallActivity> me = new WeakReference<>(null);

    private JSONObject p;
    private boolean test, video;
    private int call;
    private String who;
    private int cText, cSub;

    /** Closes the screen when its call stops ringing; callable from any thread. */
    static void close() {
        final IncomingCallActivity a = me.get();
        // finish is posted to the UI thread, as the ring may end on another thread.
        if (a != null) a.runOnUiThread(a::finish);
    }

    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A missing or malformed payload becomes an empty object, so every opt lookup below takes
        // its default.
        try { p = new JSONObject(getIntent().getStringExtra("p")); } catch (Exception e) { p = new JSONObject(); }
        test = getIntent().getBooleanExtra("test", false);
        // A test screen uses call 0 and never compares it with the ringing call.
        call = test ? 0 : p.optInt("call");
        // The call may have stopped ringing before the screen came up.
        if (!test && call != RingService.ringing) { finish(); return; }
        // Registered only after the ringing check, so a screen that finished early is never the
        // one close() reaches.
        me = new WeakReference<>(this);
        // API 27 and later use the activity methods; older versions get the same effect from the
        // window flags.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Dark mode from this activity's configuration, as in QuickAlarmActivity.
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        int cBg = dark ? 0xFF1F1F1F : 0xFFFFFFFF;
        cText = dark ? 0xFFE8EAED : 0xFF1F1F1F;
        cSub = dark ? 0xFF9AA0A6 : 0xFF5F6368;
        // The default name differs for tests. An empty "who" in the payload is kept as it is, and
        // the avatar then shows "?".
        who = p.optString("who", test ? "Test call" : "Call");
        // video is true only for the number 1. A missing key reads as 0, which is a voice call.
        video = p.optInt("video") == 1;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(cBg);
        root.setPadding(dp(24), dp(96), dp(24), dp(64));

        // The avatar letter is the first code point, not the first char. A name that starts with
        // an emoji or another surrogate pair therefore shows the whole character.
        TextView avatar = text(who.isEmpty() ? "?" : new String(Character.toChars(who.codePointAt(0))), 40, 0xFFFFFFFF);
        avatar.setBackground(round(GREEN));
        root.addView(avatar, new LinearLayout.LayoutParams(dp(112), dp(112)));
        TextView name = text(who, 28, cText);
        name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nl.topMargin = dp(24);
        root.addView(name, nl);
        root.addView(text(test ? "Test — calls will ring on this phone"
                : (video ? "Incoming video call" : "Incoming voice call"), 16, cSub));
        // A zero-height view with weight 1 takes the leftover height, which pushes the button row
        // to the bottom.
        root.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));

        LinearLayout row = new LinearLayout(this);
        // Equal weights over zero width split the row into two halves, with Decline on the left.
        row.addView(button("✕", "Decline", RED, v -> decline()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(button(video ? "🎥" : "📞", "Answer", GREEN, v -> answer()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    private static GradientDrawable round(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }

    /** A round icon button with its label underneath. */
    private View button(String icon, String label, int color, View.OnClickListener l) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView b = text(icon, 28, 0xFFFFFFFF);
        b.setBackground(round(color));
        b.setContentDescription(label);
        b.setOnClickListener(l);
        col.addView(b, new LinearLayout.LayoutParams(dp(72), dp(72)));
        col.addView(text(label, 14, cSub));
        return col;
    }

    private void answer() {
        // Without a "url" in the payload, answering goes to the chat page.
        String rel = p.optString("url", "/index.php?r=chat");
        if (test) {
            // Same target as the test notification's answer: the page, marked as a call launch.
            int nid = Notif.callId(599999);
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("url", Cfg.abs(rel)).putExtra("call", true).putExtra("cancel", nid));
        } else {
            // answer=1 is joined with & when the address already has a query. "/index.php?r=chat"
            // becomes "/index.php?r=chat&answer=1", while "/chat" would become "/chat?answer=1".
            Answer.go(this, call, Cfg.abs(rel + (rel.contains("?") ? "&" : "?") + "answer=1"),
                    Notif.callId(call), who, video);
        }
        finish();
    }

    private void decline() {
        if (test) {
            // A test has no real call behind it, so the tone is stopped and the test notification
            // cancelled here rather than through Answer.decline.
            Ringer.stop();
            NotificationManagerCompat.from(this).cancel(Notif.callId(599999));
        } else {
            // The payload's "dk" string goes along with the call and its notification id, and it
            // is "" when absent.
            Answer.decline(this, call, p.optString("dk"), Notif.callId(call));
        }
        // Both paths close the screen straight after acting, so a tap is handled only once.
        finish();
    }
}
