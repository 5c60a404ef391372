package net.evrazo.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 17: an update push offers a newer version; tapping it checks Play at once, a resume at most hourly. */
public class UpdateTest extends AppTest {

    private ShadowNotificationManager nm() { return shadowOf(app.getSystemService(NotificationManager.class)); }

    @Test
    public void onlyANewerVersionIsOffered() {
        assertEquals(1, Updater.myCode(app));
        push("{\"kind\":\"appupdate\",\"code\":1}");
        assertNull(nm().getNotification(480000));
        push("{\"kind\":\"appupdate\",\"code\":2,\"title\":\"Version 2 is out\"}");
        assertEquals("Version 2 is out", nm().getNotification(480000).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tappingTheOfferChecksAtOnceWhileAResumeWaits() {
        push("{\"kind\":\"appupdate\",\"code\":2}");
        SharedPreferences prefs = Cfg.prefs(app);
        long window = System.currentTimeMillis() + 1800000L;   // checked half an hour ago
        prefs.edit().putLong("updAt", window).apply();
        ActivityController<MainActivity> c = launch(shadowOf(nm().getNotification(480000).contentIntent).getSavedIntent());
        // the resume inside the window did not ask; the tap's forced check does, 600 ms on
        assertEquals(window, prefs.getLong("updAt", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        long forced = prefs.getLong("updAt", 0);
        assertTrue(forced > window);
        assertNull(nm().getNotification(480000));
        // a later resume is inside the new window
        c.pause().resume();
        assertEquals(forced, prefs.getLong("updAt", 0));
    }
}
