package net.evrazo.erp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.core.content.pm.PackageInfoCompat;

/** Asks Play for an app update at most once an hour unless forced. */
final class Updater {
    private Updater() {}

    /** The installed version code; 0 when it can't be read. */
    static long myCode(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return PackageInfoCompat.getLongVersionCode(pi);
        } catch (Exception e) { return 0; }
    }

    /** An unforced check waits for the stored time updAt; every check moves it an hour on. */
    static void check(Activity a, boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now < Cfg.prefs(a).getLong("updAt", 0)) return;
        Cfg.prefs(a).edit().putLong("updAt", now + 3600000L).apply();
        PlayUpdate.check(a);
    }
}
