package net.evrazo.erp;

import android.content.Context;
import android.webkit.WebView;

import org.json.JSONObject;

/** The one-shot "an incoming call was just accepted" record between the native call UI
 *  and the app page, kept in preferences for a short time. */
final class Pending {
    // how long an accepted call stays pending
    private static final long VALID_MS = 45000L;
    private Pending() {}

    static void set(Context c, int call, String rel) {
        try {
            Cfg.prefs(c).edit().putString("pendAns", new JSONObject()
                    .put("id", call).put("url", rel).put("at", System.currentTimeMillis()).toString())
                    .apply();
        } catch (Exception ignored) {}
    }

    static JSONObject get(Context c) {
        try {
            JSONObject p = new JSONObject(Cfg.prefs(c).getString("pendAns", "{}"));
            // Valid only with a positive call id and for 45 s after set(). A record read 46000 ms
            // after it was written returns null.
            if (p.optInt("id") <= 0 || System.currentTimeMillis() - p.optLong("at") > VALID_MS) return null;
            return p;
        } catch (Exception ignored) { return null; }
    }

    /** Drop the pending record — never one for another call id. */
    static void clear(Context c, int call) {
        JSONObject p = get(c);
        // With no live record, or with call 0 or below, the key is removed anyway. Only a live
        // record for another call is kept.
        if (p != null && call > 0 && p.optInt("id") != call) return;
        Cfg.prefs(c).edit().remove("pendAns").apply();
    }

    /** After a page load: if the page exposes GDRtc it answers the call itself, otherwise the
     *  answered call's page is opened. Skipped on chat and login/pin/otp/reauth pages. */
    static void afterLoad(Context c, WebView v) {
        JSONObject p = get(c);
        if (p == null || v == null) return;
        String url = v.getUrl() == null ? "" : v.getUrl();
        // Only runs on the app's own pages. Chat and the login, pin, otp and reauth pages are
        // skipped.
        if (!Cfg.ours(url) || url.contains("r=chat") || url.matches(".*/(login|pin|otp|reauth)\\.php.*")) return;
        // evaluateJavascript returns a JSON-encoded value, so a true result arrives as the string
        // "true".
        v.evaluateJavascript("(function(){try{return !!window.GDRtc}catch(e){return false}})()", result -> {
            if ("true".equals(result)) {
                RingService.step(c, "app → the page answers the call");
                return;
            }
            RingService.step(c, "app → opening the answered call");
            v.loadUrl(Cfg.abs(p.optString("url")));
        });
    }
}
