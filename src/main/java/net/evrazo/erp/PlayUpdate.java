/*
 * Offers in-app updates from Google Play as an immediate, full-screen update flow. check() asks
 * the update manager for update info without blocking. On success, onUpdateInfo() starts the flow
 * when an update is already in progress, or when one is available, the immediate type is allowed
 * and more than a minute has passed since the last offer. Failures of the lookup or of the flow
 * are not reported.
 */
package net.evrazo.erp;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/** In-app updates from Google Play. */
final class PlayUpdate {
    /**
     * Static and shared by every activity in the process; it starts at 0, so the first available
     * update is offered at once.
     */
    private static long askedAt;
    private PlayUpdate() {}

    /** Resumes an immediate update in progress, or offers an available one at most once a minute. */
    private static void onUpdateInfo(Activity a, AppUpdateManager manager, AppUpdateInfo info) {
        int availability = info.updateAvailability();
        boolean inProgress = availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;
        boolean available = availability == UpdateAvailability.UPDATE_AVAILABLE
                && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);
        long now = System.currentTimeMillis();
        // && binds tighter than ||, so an update already in progress bypasses the one-minute
        // limit.
        if (inProgress || available && now - askedAt > 60000L) {
            askedAt = now;
            // askedAt is stamped even when the activity is finishing, so that offer still counts
            // toward the one-minute limit.
            if (!a.isFinishing()) {
                try {
                    manager.startUpdateFlow(info, a, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build());
                } catch (Exception ignored) {}
            }
        }
    }

    static void check(Activity a) {
        AppUpdateManager manager = AppUpdateManagerFactory.create(a);
        // Only the success listener is attached, so a failed lookup leaves the app running without
        // an update prompt.
        manager.getAppUpdateInfo().addOnSuccessListener(info -> onUpdateInfo(a, manager, info));
    }
}
