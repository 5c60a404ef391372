package net.evrazo.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.PortalStub;

/** Job 13: the Tools widget's alarm tile opens the quick-alarm sheet, which saves through AlarmSaver. */
public class QuickAlarmTest extends AppTest {

    /** Places a Tools widget, taps its alarm tile and starts the sheet that tap opens. */
    private QuickAlarmActivity openFromWidget() {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ToolsWidget.class, R.layout.widget_tools);
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.t3).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(QuickAlarmActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(QuickAlarmActivity.class, started).setup().get();
    }

    /** The view in the sheet showing this text or hint (the time wheels hold edit boxes of their own). */
    private static TextView find(QuickAlarmActivity a, String text) {
        return find(a.getWindow().getDecorView(),
                t -> text.equals(t.getText().toString()) || text.equals(String.valueOf(t.getHint())));
    }

    private static void closes(QuickAlarmActivity a) throws InterruptedException {
        // the close animation runs on the main looper's clock
        await(() -> { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); return a.isFinishing(); });
    }

    private JSONArray alarms() throws Exception { return state().getJSONArray("alarms"); }

    @Test
    public void widgetSheetSavesTheAlarm() throws Exception {
        QuickAlarmActivity a = openFromWidget();
        find(a, "What to remind?").setText("Call the cold room");
        find(a, "Tmrw 9").performClick();
        find(a, "Save").performClick();
        closes(a);
        JSONObject saved = alarms().getJSONObject(alarms().length() - 1);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals("Call the cold room", saved.getString("title"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(at.getTime()) + " 09:00", saved.getString("when"));
        assertEquals("once", saved.getString("repeat"));
    }

    @Test
    public void emptyReminderSendsNothingAndNoKeyClosesAtOnce() throws Exception {
        QuickAlarmActivity a = openFromWidget();
        find(a, "Save").performClick();
        assertEquals("Write what to remind", find(a, "What to remind?").getError().toString());
        assertFalse(a.isFinishing());
        assertEquals(1, alarms().length());
        Cfg.prefs(app).edit().remove("key").apply();
        assertTrue(openFromWidget().isFinishing());
    }

    @Test
    public void offlineAlarmIsQueuedAndSentWhenTheNetIsBack() throws Exception {
        // offline: the server can't be reached and the default network has no validated internet
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        int port = stub.port();
        stub.stop();
        QuickAlarmActivity a = openFromWidget();
        find(a, "What to remind?").setText("Lock the gate");
        find(a, "Save").performClick();
        closes(a);
        assertEquals("Lock the gate", new JSONArray(Cfg.prefs(app).getString("wa_q", "[]")).getJSONObject(0).getString("title"));
        // back online: the server answers again and Android reports the network validated
        stub = PortalStub.start(port, System.getProperty("stub.data"), System.getProperty("stub.dir") + "/portal.p12");
        // WorkManager listens for the network once the queued send waits on it
        await(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
            cb.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        await(() -> !AlarmSaver.hasQueued(app));
        assertEquals("Lock the gate", alarms().getJSONObject(1).getString("title"));
    }

    /** An alarm queued while a replay is sending stays queued, and a second replay sends nothing twice. */
    @Test
    public void alarmQueuedDuringAReplayIsKeptAndSentOnce() throws Exception {
        String base = Cfg.prefs(app).getString("base", "");
        Cfg.prefs(app).edit().putString("base", Cfg.ORIGIN + ":1").apply();   // nothing answers there
        assertEquals("queued", AlarmSaver.add(app, "Lock the gate", "2099-01-01 09:00", "once"));
        Cfg.prefs(app).edit().putString("base", base).apply();
        Thread replay = new Thread(() -> AlarmSaver.sendQueued(app));
        // the worker that REPLACE starts while the first one still sends
        Thread next = new Thread(() -> AlarmSaver.sendQueued(app));
        synchronized (stub) {
            replay.start();
            await(AppTest::stubHeld);
            Cfg.prefs(app).edit().putString("base", Cfg.ORIGIN + ":1").apply();
            assertEquals("queued", AlarmSaver.add(app, "Feed the dog", "2099-01-02 09:00", "once"));
            Cfg.prefs(app).edit().putString("base", base).apply();
            next.start();
            Thread.sleep(300);
        }
        replay.join();
        next.join();
        await(() -> !AlarmSaver.hasQueued(app));
        JSONArray all = alarms();
        StringBuilder titles = new StringBuilder();
        for (int i = 1; i < all.length(); i++) titles.append(all.getJSONObject(i).getString("title")).append(';');
        assertEquals("Lock the gate;Feed the dog;", titles.toString());
    }

    /** The server's own check: an empty title comes back as its error text, and nothing is queued. */
    @Test
    public void serverRefusalComesBackAsItsText() throws Exception {
        assertEquals("Say what to remind", AlarmSaver.add(app, "", "2099-01-01 09:00", "once"));
        assertEquals(1, alarms().length());
        assertFalse(AlarmSaver.hasQueued(app));
    }
}
