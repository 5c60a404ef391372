package net.evrazo.erp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/** The app's fixed host and name, plus its stored settings. */
final class Cfg {

    static final String HOST = "portal.example";
    static final String ORIGIN = "https://" + HOST;
    static final String NAME = "Example Office Suite";

    private Cfg() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("gd", Context.MODE_PRIVATE);
    }

    static String base(Context c) {
        String b = prefs(c).getString("base", "");
        // A stored base is used only when it starts with ORIGIN. Anything else, including empty,
        // gives ORIGIN.
        return b.startsWith(ORIGIN) ? b : ORIGIN;
    }

    static boolean ours(String url) {
        try {
            Uri u = Uri.parse(url);
            // Only https with exactly HOST counts as ours. http or a subdomain does not.
            return "https".equals(u.getScheme()) && HOST.equalsIgnoreCase(u.getHost());
        } catch (Exception e) { return false; }
    }

    static String abs(String path) {
        if (path == null || path.isEmpty()) return ORIGIN + "/index.php?r=chat";
        // A full https URL to another host collapses to ORIGIN.
        if (path.startsWith("https://")) return ours(path) ? path : ORIGIN;
        return ORIGIN + (path.startsWith("/") ? "" : "/") + path;
    }

    /** The stored device key; empty when none is set. */
    static String deviceKey(Context c) {
        return prefs(c).getString("key", "");
    }
}
