package net.evrazo.erp;

import android.os.SystemClock;

import org.json.JSONObject;

/** Start-up phase stamps: process/activity start → created → loaded → ready, reported once. */
final class Perf {
    private static long start, create, loaded, ready;
    private static boolean reported, cold;
    private Perf() {}

    static void created() {
        long now = SystemClock.uptimeMillis(), proc = android.os.Process.getStartUptimeMillis();
        // Cold start: first creation within 10 s of process start; timing then counts from process start.
        cold = start == 0 && now - proc < 10000;
        start = cold ? proc : now;
        create = now; loaded = 0; ready = 0; reported = false;
    }
    static void loaded() { if (loaded == 0 && start > 0) loaded = SystemClock.uptimeMillis(); }

    static void ready() {
        if (ready == 0 && start > 0) ready = SystemClock.uptimeMillis();
    }

    /** Returns the phase breakdown once after ready(), or null. */
    static synchronized JSONObject report() {
        // Reports once per created(). Nothing is reported until ready() has been marked.
        if (reported || ready == 0) return null;
        reported = true;
        try {
            return new JSONObject().put("kind", cold ? "cold" : "warm").put("create", create - start)
                    .put("loaded", loaded > 0 ? loaded - start : -1L).put("ready", ready - start);
        } catch (Exception e) { return null; }
    }
}
