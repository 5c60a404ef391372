/*
 * Builds chat notifications from pushes and acts on their Reply, Mark as read and delete intents,
 * then checks both the notification and the server's threads read through state(). reply() fills a
 * RemoteInput result into an intent and sends the action's PendingIntent with it, as the system
 * does. Results arrive in the background, so each test awaits the change in the notification or
 * the server state.
 */
package net.evrazo.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Job 9: Reply, Mark as read and swipe on a chat notification. */
public class ReplyTest extends AppTest {

    @Before public void offScreen() { MainActivity.visible = false; }

    /**
     * The text is placed into the JSON as it stands, so it must hold no quote or backslash.
     */
    private Notification chat(int thread, int msg, String text) {
        push("{\"kind\":\"chat\",\"thread\":" + thread + ",\"msg\":" + msg + ",\"from\":7,\"who\":\"Ravi Kumar\","
                + "\"text\":\"" + text + "\"}");
        return note(thread);
    }

    private Notification note(int thread) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Notif.chatId(thread));
    }

    private static List<NotificationCompat.MessagingStyle.Message> lines(Notification n) {
        return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n).getMessages();
    }

    /** Types text into the Reply action and sends it, as the system does. */
    private void reply(Notification n, String text) throws Exception {
        // Reply is taken to be the first action; Mark as read is the second, as used below.
        Notification.Action a = n.actions[0];
        Bundle typed = new Bundle();
        typed.putCharSequence(Notif.KEY_TEXT, text);
        Intent fill = new Intent();
        // Puts the typed text under the action's remote input keys into the fill-in intent, which
        // send() merges into the PendingIntent.
        RemoteInput.addResultsToIntent(a.getRemoteInputs(), fill, typed);
        a.actionIntent.send(app, 0, fill);
    }

    private static String last(Notification n) {
        List<NotificationCompat.MessagingStyle.Message> m = lines(n);
        // An empty string when the notification has no lines, so callers can compare without a
        // size check.
        return m.isEmpty() ? "" : m.get(m.size() - 1).getText().toString();
    }

    @Test
    public void replyReachesTheThreadAndShowsAsYourLine() throws Exception {
        reply(chat(3, 11, "Stock at 5?"), "On my way");
        await(() -> "On my way".equals(last(note(3))));
        assertEquals("On my way", state().getJSONObject("threads").getJSONObject("3")
                .getJSONArray("messages").getJSONObject(0).getString("text"));
        List<NotificationCompat.MessagingStyle.Message> m = lines(note(3));
        assertEquals(2, m.size());
        // A null person marks a line sent by the device's user, unlike the incoming line at index
        // 0.
        assertNull(m.get(1).getPerson());   // your own line

        // With the server stopped the reply still shows as the last line, but marked not sent.
        stub.stop();
        reply(note(3), "Call me");
        await(() -> last(note(3)).startsWith("Call me"));
        assertTrue(last(note(3)).contains("not sent"));
    }

    @Test
    public void readAndSwipeClearTheThread() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification three = chat(3, 11, "Stock at 5?");
        chat(4, 12, "Invoice sent");
        chat(4, 13, "Please check");
        // Thread 4's second message updates its one notification, so there is one per thread plus
        // the group summary.
        assertEquals(3, shadowOf(nm).size());   // two chats and their summary

        // The second action is Mark as read: it removes thread 3's notification and sets read on
        // the server.
        three.actions[1].actionIntent.send();
        await(() -> note(3) == null);
        await(() -> { try { return state().getJSONObject("threads").getJSONObject("3").getBoolean("read"); }
                      catch (Exception e) { return false; } });

        // The delete intent is what a swipe fires; once thread 4's notification goes the summary
        // goes too, leaving none.
        note(4).deleteIntent.send();
        await(() -> shadowOf(nm).size() == 0);
        // the swiped thread starts afresh with the next message
        assertEquals(1, lines(chat(4, 14, "Any news?")).size());
    }
}
