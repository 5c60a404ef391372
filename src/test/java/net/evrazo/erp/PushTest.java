/*
 * Feeds push payloads through push() and inspects both what NotificationManager holds and the
 * delivery count the stub server reports through state(). A chat push must give a MessagingStyle
 * notification on the message channel and one delivery receipt. While MainActivity.visible is set
 * only an urgent stock alert shows, and with no stored key no push shows anything, though a new
 * token is still saved.
 */
package net.evrazo.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 8: pushes from FCM become notifications and delivery receipts. */
public class PushTest extends AppTest {
    /**
     * A chat payload for thread 42, message 9; chatId(42) is the id its notification is posted
     * under.
     */
    static final String CHAT = "{\"kind\":\"chat\",\"thread\":42,\"msg\":9,\"who\":\"Ravi Kumar\",\"from\":7,\"text\":\"Truck is here\"}";

    /** The app is off screen unless a test opens it (an earlier test's activity may have left the flag set). */
    @Before
    public void offScreen() { MainActivity.visible = false; }

    private java.util.List<Notification> shown() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * The count of delivery receipts the server has recorded.
     */
    private long got() throws Exception { return state().getLong("got"); }

    @Test
    public void chatPushShowsTheThreadAndSendsGot() throws Exception {
        push(CHAT);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Notif.chatId(42));
        assertNotNull(n);
        assertEquals(Notif.CH_MSG, n.getChannelId());
        NotificationCompat.MessagingStyle ms = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
        assertEquals("Truck is here", ms.getMessages().get(0).getText().toString());
        assertEquals("Ravi Kumar", ms.getMessages().get(0).getPerson().getName().toString());
        // The receipt is sent in the background, so the count is polled until it reaches one.
        await(() -> { try { return got() == 1; } catch (Exception e) { return false; } });
    }

    @Test
    public void whileOnScreenOnlyUrgentAlertsShow() throws Exception {
        launch(null);
        assertTrue(MainActivity.visible);
        push(CHAT);
        // Even on screen the chat push still sends its receipt, though it shows no notification.
        await(() -> { try { return got() == 1; } catch (Exception e) { return false; } });
        push("{\"kind\":\"stock\",\"id\":\"s1\",\"title\":\"Low stock\"}");
        assertTrue(shown().isEmpty());
        // The same kind of push shows only when marked urgent, and then on the alert channel
        // rather than the message one.
        push("{\"kind\":\"stock\",\"id\":\"s2\",\"title\":\"Cold room warm\",\"urgency\":\"urgent\"}");
        assertEquals(1, shown().size());
        assertEquals(Notif.CH_ALERT, shown().get(0).getChannelId());
    }

    @Test
    public void tokenIsStoredAndPushesWaitForLogin() throws Exception {
        // Removing the stored key makes the app act as if no one is logged in.
        Cfg.prefs(app).edit().remove("key").apply();
        Robolectric.setupService(GDMessagingService.class).onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", Cfg.prefs(app).getString("token", null));
        push(CHAT);
        push("{\"kind\":\"stock\",\"title\":\"Low stock\",\"urgency\":\"urgent\"}");
        assertTrue(shown().isEmpty());
    }
}
