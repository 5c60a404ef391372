package net.evrazo.erp;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Tiny wrapper over Firebase Crashlytics so the rest of the app never
 * touches the SDK directly. Every call swallows its own errors, so a
 * report can never crash the app.
 */
final class Crash {

    private Crash() {}

    static void user(int id) {
        try {
            // An id of zero or less clears the user with an empty string.
            FirebaseCrashlytics.getInstance().setUserId(id > 0 ? String.valueOf(id) : "");
        } catch (Throwable ignored) { /* ignore */ }
    }

    static void note(String msg, Throwable t) {
        try {
            FirebaseCrashlytics c = FirebaseCrashlytics.getInstance();
            c.log(msg);
            // With no throwable, the message itself is recorded as a RuntimeException.
            c.recordException(t != null ? t : new RuntimeException(msg));
        } catch (Throwable ignored) { /* ignore */ }
    }
}
