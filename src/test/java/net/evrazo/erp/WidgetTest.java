/*
 * Checks the home-screen widgets against the stub server. A Board widget fetches a snapshot into
 * the w_json preference, draws four tiles, and schedules the unique periodic work gd-widgets every
 * 15 minutes. A refresh tap, a missing key or an unknown key each change what it shows. The
 * Launcher shadow moves RemoteViews updates onto the main looper, so the helpers that read the
 * drawn views see what a launcher would show. The tests wait with await for background fetches
 * rather than sleeping.
 */
package net.evrazo.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 14: widgets placed on the home screen draw the stub's snapshot, refresh, and fall back when logged out. */
@Config(shadows = WidgetTest.Launcher.class)
public class WidgetTest extends AppTest {

    /** A launcher applies RemoteViews on its main thread; the shadow would on the fetch thread, where a list has no Looper. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        @Implementation @Override
        protected void updateAppWidget(int id, RemoteViews views) {
            // Applies the update at once on the main thread. From any other thread it posts the
            // update, so the update only shows after the main looper runs.
            if (Looper.myLooper() == Looper.getMainLooper()) super.updateAppWidget(id, views);
            else new Handler(Looper.getMainLooper()).post(() -> super.updateAppWidget(id, views));
        }
    }

    private ShadowAppWidgetManager widgets() { return shadowOf(AppWidgetManager.getInstance(app)); }

    /** A text on the widget as drawn now; "" while it shows a layout without that view. */
    private String text(int widget, int id) {
        // getViewFor gives the views as last applied. After a switch to a layout without this id,
        // such as the logged-out one, findViewById returns null.
        TextView t = widgets().getViewFor(widget).findViewById(id);
        return t == null ? "" : t.getText().toString();
    }

    /** Taps ↻; its PendingIntent's broadcast reaches WidgetReceiver when the main looper runs. */
    private void tapRefresh(int widget) {
        // The click fires the refresh PendingIntent, which the shadow records as a broadcast. Only
        // index 0 is checked, so this assumes no earlier broadcast in the test.
        widgets().getViewFor(widget).findViewById(R.id.w_ref).performClick();
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(WidgetData.A_REFRESH, sent.getAction());
    }

    private WorkInfo work() {
        // Reads the single work entry enqueued under the unique name gd-widgets. The second get
        // blocks on the future, and any failure is rethrown as an assertion error.
        try {
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("gd-widgets").get().get(0);
        } catch (Exception e) { throw new AssertionError(e); }
    }

    /** Places a Board widget and waits for its tiles and for the first run of the 15-minute refresh. */
    private int placeBoard() throws Exception {
        // Places a medium Board widget. The fetch must first store w_json, and the posted update
        // must then reach the main looper, before the Open tile shows 4.
        int id = widgets().createWidget(BoardWidget.class, R.layout.widget_board_m);
        // the stub has four open orders, one of them past due
        await(() -> Cfg.prefs(app).contains("w_json"));
        await(() -> "4".equals(text(id, R.id.t4_value)));
        // the first run is done once the next one is a period away
        await(() -> work().getState() == WorkInfo.State.ENQUEUED
                && work().getNextScheduleTimeMillis() > System.currentTimeMillis() + 10 * 60000);
        return id;
    }

    @Test
    public void placedBoardShowsTheStubsTilesAndRefreshes() throws Exception {
        // Tiles are Due today, Today's value, Late and Open, in that order, so t3 is the Late
        // count (1 in the stub) and t4 is the Open count.
        int id = placeBoard();
        assertEquals("Open", text(id, R.id.t4_label));
        assertEquals("1", text(id, R.id.t3_value));
        assertEquals(15 * 60000L, work().getPeriodicityInfo().getRepeatIntervalMillis());

        // Marks SO-1041 delivered under the stub's lock. Delivered orders leave the open list, so
        // the refresh shows 3 open and 0 late, which shows SO-1041 was the late order.
        synchronized (stub) {
            for (Object o : (List<?>) stub.data().get("orders"))
                if ("SO-1041".equals(((Map<?, ?>) o).get("no"))) ((Map<String, Object>) o).put("status", "delivered");
        }
        tapRefresh(id);
        await(() -> "3".equals(text(id, R.id.t4_value)));
        assertEquals("0", text(id, R.id.t3_value));
    }

    @Test
    public void withoutAKeyTheBoardAsksToLogIn() {
        // With no key, the widget draws the log-in prompt straight away, without waiting for a
        // fetch.
        Cfg.prefs(app).edit().remove("key").apply();
        int id = widgets().createWidget(BoardWidget.class, R.layout.widget_board_m);
        assertTrue(text(id, R.id.w_empty).startsWith("Log in"));
    }

    @Test
    public void unknownKeyClearsTheCache() throws Exception {
        int id = placeBoard();
        // An unknown key makes the next refresh fail. The widget then goes back to the log-in
        // prompt, and the cached snapshot is removed.
        Cfg.prefs(app).edit().putString("key", "old-key").apply();
        tapRefresh(id);
        await(() -> text(id, R.id.w_empty).startsWith("Log in"));
        assertFalse(Cfg.prefs(app).contains("w_json"));
    }

    @Test
    public void ordersListHasTheOpenOrdersWithTheLateOneColoured() throws Exception {
        int id = widgets().createWidget(OrdersWidget.class, R.layout.widget_orders);
        await(() -> Cfg.prefs(app).contains("w_json"));
        // The Orders widget title counts the same four open orders from the stored snapshot.
        await(() -> "4 orders to deliver".equals(text(id, R.id.o_title)));
        // List rows come from OrdersService's RemoteViewsFactory, driven by hand through onCreate
        // and onDataSetChanged before the count is read.
        RemoteViewsFactory f = Robolectric.setupService(OrdersService.class).onGetViewFactory(
                new Intent(app, OrdersService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        f.onCreate();
        f.onDataSetChanged();
        assertEquals(4, f.getCount());
        // Open orders come sorted by due time, so the late order is row 0. Its time is drawn in a
        // different colour from the next row's.
        View late = f.getViewAt(0).apply(app, null), next = f.getViewAt(1).apply(app, null);
        assertEquals("Sharma Traders", ((TextView) late.findViewById(R.id.oi_party)).getText().toString());
        assertEquals(Color.parseColor("#FF9AA8"), ((TextView) late.findViewById(R.id.oi_when)).getCurrentTextColor());
        assertEquals(Color.parseColor("#FFD27A"), ((TextView) next.findViewById(R.id.oi_when)).getCurrentTextColor());
    }

    @Test
    public void toolsTilesOpenTheirScreens() {
        int id = widgets().createWidget(ToolsWidget.class, R.layout.widget_tools);
        // Each tile opens either a native activity or MainActivity with a url extra. The check
        // joins the class name and the url, so a single contains test covers both kinds.
        String[] want = {CalcActivity.class.getName(), "r=cctv", QuickAlarmActivity.class.getName(), "r=calendar"};
        int[] tiles = {R.id.t1, R.id.t2, R.id.t3, R.id.t4};
        // Clicks the tiles in order and takes the next started activity after each click, so the
        // clicks and the started intents pair up one to one.
        for (int i = 0; i < 4; i++) {
            widgets().getViewFor(id).findViewById(tiles[i]).performClick();
            Intent it = shadowOf(app).getNextStartedActivity();
            String where = it.getComponent().getClassName() + " " + it.getStringExtra("url");
            assertTrue(where, where.contains(want[i]));
        }
    }
}
