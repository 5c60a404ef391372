package net.evrazo.erp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The page's bridge to the app (window.GDAndroid), plus the statics the rest of
 * the app uses to talk back to the page.
 */
public class GDBridge {
    /** Files and text shared into the app, waiting for the page to take them. */
    static volatile JSONObject sharePending;

    static final int REQ_LISTEN = 7310, REQ_NOTIF = 701, REQ_LOC = 702;
    // Weak, so these statics never keep a destroyed activity or its WebView alive.
    @SuppressLint("StaticFieldLeak")
    private static WeakReference<Activity> act = new WeakReference<>(null);
    private static WeakReference<WebView> web = new WeakReference<>(null);
    private static final Handler main = new Handler(Looper.getMainLooper());
    // Payload of the call the page says is ringing in it; null when none.
    private static volatile JSONObject pageRing;

    private final Context ctx;

    GDBridge(Activity a, WebView w) {
        ctx = a.getApplicationContext();
        act = new WeakReference<>(a);
        web = new WeakReference<>(w);
    }

    /** Runs a script in the current page on the UI thread; nothing when there is no page. */
    static void js(String script) {
        final WebView w = web.get();
        if (w != null) ui(() -> w.evaluateJavascript(script, null));
    }

    // Page calls arrive on a binder thread; views are touched only on the UI thread.
    private static void ui(Runnable r) {
        Activity a = act.get();
        if (a != null) a.runOnUiThread(() -> {
            try { r.run(); } catch (Exception e) { Crash.note("bridge ui", e); }
        });
    }

    static void resumed() { js("window.GDResumed&&GDResumed()"); }

    /** Result of the voice-input request: the first recognised text, "" when cancelled. */
    static void listenResult(int res, Intent data) {
        String text = "";
        if (res == Activity.RESULT_OK && data != null) {
            ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (r != null && !r.isEmpty()) text = r.get(0);
        }
        js("window.GDListen&&GDListen(" + JSONObject.quote(text) + ")");
    }

    static void permissionResult(int requestCode, boolean granted) {
        String name = requestCode == REQ_NOTIF ? "notifications" : requestCode == REQ_LOC ? "location" : null;
        // Other codes belong to Capacitor's own plugins.
        if (name != null) js("window.GDPermission&&GDPermission(\"" + name + "\"," + granted + ")");
    }

    /** The app left the screen while a call rang in the page: the native ring takes over, once. */
    static void ringFromPage(Context c) {
        JSONObject p = pageRing;
        pageRing = null;
        if (p != null) RingService.start(c, p, "page");
    }

    /** After a native answer: if no call is up 15 s later, ask the page once more to join. */
    static void watchJoin(Context c, int call) {
        main.postDelayed(() -> {
            if (CallService.running) return;
            RingService.step(c, "no call up 15 s after answer, asking the page again");
            js("window.GDCallAction&&GDCallAction('answer'," + call + ")");
        }, 15000);
    }

    // ── called by the page ─────────────────────────────────────────────────

    @JavascriptInterface
    public void login(String key, String base, int user) {
        Cfg.prefs(ctx).edit().putString("key", key).putString("base", base).apply();
        Crash.user(user);
        WidgetData.refreshAsync(ctx);
    }

    @JavascriptInterface
    public void logout() {
        Cfg.prefs(ctx).edit().remove("key").apply();
        Crash.user(0);
        Notif.clearAll(ctx);
        TrackService.stop(ctx);
        WidgetData.drawAll(ctx);
    }

    @JavascriptInterface
    public String token() { return Cfg.prefs(ctx).getString("token", ""); }

    /** The staged share as JSON text, handed over once; "" when nothing is staged. */
    @JavascriptInterface
    public String share() {
        JSONObject s = sharePending;
        sharePending = null;
        return s == null ? "" : s.toString();
    }

    /** Bar colours as #rrggbb. */
    @JavascriptInterface
    public void bars(String status, String nav) {
        ui(() -> { if (MainActivity.shell != null) MainActivity.shell.bars(Color.parseColor(status), Color.parseColor(nav)); });
    }

    @JavascriptInterface
    public void haptic(String kind) {
        ui(() -> { if (MainActivity.shell != null) MainActivity.shell.haptic(kind); });
    }

    @JavascriptInterface
    public String kbInfo() {
        Shell s = MainActivity.shell;
        return s == null ? "{}" : s.kbInfo().toString();
    }

    @JavascriptInterface
    public void ready() {
        Perf.ready();
        ui(() -> { if (MainActivity.shell != null) MainActivity.shell.ready(); });
    }

    @JavascriptInterface
    public String perf() {
        JSONObject r = Perf.report();
        return r == null ? "" : r.toString();
    }

    /** The page has a call up: hold it natively and end any native ring or cover for it. */
    @JavascriptInterface
    public void callStart(String who, boolean video, long since, int call, String state) {
        CallService.start(ctx, who, video, since, call, state);
        Pending.clear(ctx, call);
        if (call > 0 && RingService.ringing == call) RingService.stop(ctx, call, "answered in app");
        if (MainActivity.shell != null) MainActivity.shell.callCoverOff();
    }

    @JavascriptInterface
    public void callEnd() { CallService.stop(ctx); }

    @JavascriptInterface
    public String callRoute(String route) {
        CallService.setRoute(ctx, route);
        return CallService.current;
    }

    /** The ringing call's payload (with "call"), or "" when the page stops ringing. */
    @JavascriptInterface
    public void ringing(String json) {
        JSONObject p = null;
        try { if (json != null && !json.isEmpty()) p = new JSONObject(json); } catch (Exception ignored) {}
        pageRing = p;
    }

    @JavascriptInterface
    public String ringInfo() {
        try {
            return new JSONObject().put("mode", Ringer.mode(ctx)).put("tone", Ringer.title(ctx))
                    .put("log", Cfg.prefs(ctx).getString("ringLog", "")).toString();
        } catch (Exception e) { Crash.note("ring info", e); return "{}"; }
    }

    @JavascriptInterface
    public void trackStart(int seconds) { TrackService.start(ctx, seconds); }

    @JavascriptInterface
    public void trackStop() { TrackService.stop(ctx); }

    @JavascriptInterface
    public String trackState() {
        try { return TrackService.state(ctx).toString(); }
        catch (Exception e) { Crash.note("track state", e); return "{}"; }
    }

    @JavascriptInterface
    public void trackFlush() {
        // The post blocks, and the page waits on every bridge call, so it runs on its own thread.
        new Thread(() -> TrackService.flush(ctx)).start();
    }

    /** Voice input through the system recogniser; the text comes back through listenResult. */
    @JavascriptInterface
    public void listen() {
        final Activity a = act.get();
        if (a == null) return;
        ui(() -> {
            Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            try { a.startActivityForResult(it, REQ_LISTEN); }
            catch (ActivityNotFoundException e) { listenResult(Activity.RESULT_CANCELED, null); }
        });
    }

    /** Asks for "location" or "notifications"; the answer reaches the page through permissionResult. */
    @JavascriptInterface
    public void permission(String name) {
        final Activity a = act.get();
        int req = "location".equals(name) ? REQ_LOC : "notifications".equals(name) ? REQ_NOTIF : 0;
        if (a == null || req == 0) return;
        // Before API 33 notifications need no runtime permission.
        if (req == REQ_NOTIF && Build.VERSION.SDK_INT < 33) { permissionResult(req, true); return; }
        final String[] perms = req == REQ_LOC
                ? new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }
                : new String[]{ Manifest.permission.POST_NOTIFICATIONS };
        boolean has = true;
        for (String p : perms) has = has && ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED;
        if (has) { permissionResult(req, true); return; }
        ui(() -> ActivityCompat.requestPermissions(a, perms, req));
    }
}
