/*
 * Shows a ringing alarm full-screen over the lock screen and turns its two buttons into
 * AlarmService actions. Both onCreate and onNewIntent call show(). show() reads the JSON payload
 * from the "p" extra, records its aid, registers this screen in the static weak reference and
 * rebuilds the whole view tree in code. close(aid) lets other code finish the screen from any
 * thread, but only while it shows that alarm. onDestroy drops the reference unless a newer screen
 * has already taken it.
 */
package net.evrazo.erp;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Full-screen alarm shown over the lock screen: the alarm's title and body with
 * Snooze and Done. Built in code; dark mode follows this activity's configuration.
 */
public class AlarmActivity extends Activity {
  /** The screen on show, so AlarmService can close it when the ring ends elsewhere. */
  private static WeakReference<AlarmActivity> shown = new WeakReference<>(null);
  /**
   * Alarm id from the current payload. close() compares against it and both buttons report it. It
   * is 0 when the payload has none.
   */
  private int aid;

  /** Finishes the screen if it is showing this alarm. */
  static void close(int aid) {
    AlarmActivity a = shown.get();
    // The id check keeps a ring that ends for one alarm from closing a screen that now shows
    // another. finish is posted to the UI thread because the caller may be on any thread.
    if (a != null && a.aid == aid) a.runOnUiThread(a::finish);
  }

  private int dp(int v) {
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
  }

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // setShowWhenLocked and setTurnScreenOn exist only from API 27.
    if (Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }
    show();
  }

  /** A later ring reuses the screen (singleTop) with its own payload. */
  @Override protected void onNewIntent(android.content.Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    show();
  }

  private void show() {
    JSONObject p;
    try {
      // A missing extra becomes the text "null", which does not parse as an object. The catch then
      // leaves an empty payload, which gives aid 0, the title "⏰ Alarm" and an empty body.
      p = new JSONObject(String.valueOf(getIntent().getStringExtra("p")));
    } catch (Exception e) {
      p = new JSONObject();
    }
    aid = p.optInt("aid");
    // Registered again on every show, so a screen reused through onNewIntent stays the one close()
    // finds.
    shown = new WeakReference<>(this);

    boolean dark = (getResources().getConfiguration().uiMode
        & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
        == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    int cBg = dark ? 0xFF1F1F1F : 0xFFFFFFFF;
    int cText = dark ? 0xFFE8EAED : 0xFF1F1F1F;
    int cSub = dark ? 0xFF9AA0A6 : 0xFF5F6368;
    int cOn = dark ? 0xFF0B3A82 : 0xFFD3E3FD;
    int cOnText = dark ? 0xFFD3E3FD : 0xFF041E49;

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setBackgroundColor(cBg);
    root.setFitsSystemWindows(true);
    root.setPadding(dp(24), dp(24), dp(24), dp(24));

    TextView title = new TextView(this);
    title.setText(p.optString("title", "⏰ Alarm"));
    title.setTextSize(28);
    title.setTextColor(cText);
    title.setGravity(Gravity.CENTER);
    title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    root.addView(title);

    TextView body = new TextView(this);
    body.setText(p.optString("body", ""));
    body.setTextSize(18);
    body.setTextColor(cSub);
    body.setGravity(Gravity.CENTER);
    body.setPadding(0, dp(12), 0, dp(36));
    root.addView(body);

    // Snooze reports 10 minutes to AlarmService.act; Done passes 0 minutes.
    root.addView(button("Snooze 10 min", cOn, cOnText, "snooze", 10));
    root.addView(button("Done", 0xFF0B57D0, 0xFFFFFFFF, "done", 0));
    setContentView(root);
  }

  private TextView button(String text, int bg, int fg, String action, int mins) {
    TextView t = new TextView(this);
    t.setText(text);
    t.setTextSize(18);
    t.setTextColor(fg);
    t.setGravity(Gravity.CENTER);
    GradientDrawable g = new GradientDrawable();
    g.setColor(bg);
    g.setCornerRadius(dp(28));
    t.setBackground(g);
    t.setOnClickListener(v -> {
      // aid is read when the button is tapped, so it is the id of the payload shown at that
      // moment.
      AlarmService.act(this, aid, action, mins);
      finish();
    });
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
    lp.topMargin = dp(12);
    t.setLayoutParams(lp);
    return t;
  }

  @Override protected void onDestroy() {
    // Cleared only while it still points here, so destroying an older screen cannot unregister a
    // newer one.
    if (shown.get() == this) shown.clear();
    super.onDestroy();
  }
}
