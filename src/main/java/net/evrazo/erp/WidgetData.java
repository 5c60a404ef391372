/*
 * Builds and refreshes the app's home-screen widgets (today board, weather card, quick actions and
 * an orders list) from one JSON snapshot sent by the server. fetch posts to the widget endpoint,
 * stores a good payload and its time in shared preferences, then drawAll repaints every placed
 * widget from that cache, so widgets draw from the last snapshot even when the network fails.
 * refreshAsync runs fetch on a background thread behind a process-wide guard, and schedule and
 * unscheduleIfNone keep one periodic WorkManager job alive only while some widget is placed. Each
 * builder falls back to a placeholder view when the cache or device key is missing, and taps go
 * through PendingIntents made by open or action.
 */
package net.evrazo.erp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Home-screen widgets: cache-first, live numbers over /api/native.php?a=widget, scheduled 15-min refresh. */
final class WidgetData {
    /** Shared preferences, via Cfg. */
    static SharedPreferences p(Context c) { return Cfg.prefs(c); }

    /**
     * Size classes shared by size, bySize and board; size maps heights below 150, 260 and 380 dp
     * to S, M and L, the same heights used as SizeF keys on API 31+.
     */
    static final int S = 0, M = 1, L = 2, XL = 3;   // board layouts — size is picked by real height, in dp

    /**
     * Actions for broadcasts to WidgetReceiver built by action(); every refresh button in this
     * class sends A_REFRESH.
     */
    static final String A_HIDE = "net.evrazo.erp.W_HIDE", A_REFRESH = "net.evrazo.erp.W_REFRESH";

    /**
     * Unique work name; schedule and unscheduleIfNone must use the same name so the cancel finds
     * the job that was enqueued.
     */
    private static final String WORK = "gd-widgets";

    private WidgetData() {}

    /* ---------- cache-first: the last successful fetch ---------- */
    static JSONObject cached(Context c) {
        // Returns null both when nothing has been stored and when the stored text no longer
        // parses, so every builder treats a corrupt cache like a missing one.
        try {
            String s = p(c).getString("w_json", "");
            return s.isEmpty() ? null : new JSONObject(s);
        } catch (Exception e) { return null; }
    }

    /**
     * Only repaints from the cache; no network call is made here.
     */
    static void toggleHide(Context c) { drawAll(c); }
    /**
     * True as soon as any of the four widget providers has at least one placed instance; used to
     * skip network work and to cancel the periodic job once no widget remains.
     */
    static boolean any(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        Class<?>[] all = {BoardWidget.class, WeatherWidget.class, ActionsWidget.class, OrdersWidget.class};
        for (Class<?> k : all) if (mgr.getAppWidgetIds(new ComponentName(c, k)).length > 0) return true;
        return false;
    }

    /* ---------- fetch one snapshot from the server ---------- */
    /** @return true on success. Also repaints every widget either way (cache or empty state). */
    static boolean fetch(Context c) {
        // With no device key the network is skipped; drawAll then shows the log-in prompt, and the
        // actions widget its single open-app button.
        if (Cfg.deviceKey(c).isEmpty()) { drawAll(c); return false; }
        // The result is read as an array whose first element is the HTTP status and whose second
        // is the body string, which may be null.
        Object[] r = Net.postLong(c, "/api/native.php?a=widget");
        int code = (int) r[0];
        // A 200 body is cached only when its ok flag is true; a body that fails to parse leaves
        // the previous cache in place, while the return value still follows the status alone.
        if (code == 200 && r[1] != null) {
            try {
                JSONObject j = new JSONObject((String) r[1]);
                // w_at records when this payload arrived; ago() formats it for the widget footers
                // and the orders subtitle.
                if (j.optBoolean("ok")) p(c).edit().putString("w_json", j.toString())
                        .putLong("w_at", System.currentTimeMillis()).apply();
            } catch (Exception ignored) {}
        } else if (code == 401) {
            p(c).edit().remove("w_json").apply();   // logged out — a stale payload would show old numbers forever
        }
        // Repaints in every case: other failures keep showing the last cached snapshot, and after
        // a 401 the builders fall back to their placeholder views.
        drawAll(c);
        return code == 200;
    }

    /** One network job in flight across the whole process: a single shared timestamp. */
    private static volatile long busyUntil;

    /** Async and deduped: at most one fetch thread at a time, and only while a widget exists. */
    static void refreshAsync(Context c) {
        // The application context is used so the background thread keeps no reference to the
        // caller's context.
        Context app = c.getApplicationContext();
        long now = System.currentTimeMillis();
        // in-flight guard; it is cleared as soon as the fetch thread finishes
        if (now < busyUntil) return;
        if (!any(app)) return;   // only arm the guard when a fetch will actually run
        // The 15 s stamp doubles as an expiry: if the thread never reaches its finally block, a
        // later call can still start a new fetch once 15 seconds have passed.
        busyUntil = now + 15000L;
        new Thread(() -> {
            try {
                fetch(app);
            } finally {
                // Clearing to 0 in finally lets the next call run at once, even when fetch throws.
                busyUntil = 0;
            }
        }).start();
    }

    /**
     * Fifteen minutes is the shortest period WorkManager allows for periodic work; KEEP leaves an
     * already enqueued job and its timing as they are, so repeated calls do not restart the
     * schedule.
     */
    static void schedule(Context c) {
        try {
            PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(WidgetWorker.class, 15, TimeUnit.MINUTES).build();
            WorkManager.getInstance(c.getApplicationContext()).enqueueUniquePeriodicWork(
                    WORK, ExistingPeriodicWorkPolicy.KEEP, req);
        } catch (Exception ignored) {}
    }
    /**
     * Cancels the periodic job only when no widget of any of the four kinds remains; WorkManager
     * errors are swallowed as in schedule.
     */
    static void unscheduleIfNone(Context c) {
        try { if (!any(c)) WorkManager.getInstance(c.getApplicationContext()).cancelUniqueWork(WORK); } catch (Exception ignored) {}
    }

    /* ---------- repaint every widget from the cache ---------- */
    static void drawAll(Context c) {
        // The cache is read once and the same snapshot, possibly null, goes to every builder; each
        // builder picks its own fallback.
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        JSONObject j = cached(c);

        int[] board = mgr.getAppWidgetIds(new ComponentName(c, BoardWidget.class));
        // Board and weather widgets share bySize; the boolean argument picks the weather builder.
        for (int id : board) mgr.updateAppWidget(id, bySize(c, j, mgr, id, false));

        int[] wx = mgr.getAppWidgetIds(new ComponentName(c, WeatherWidget.class));
        for (int id : wx) mgr.updateAppWidget(id, bySize(c, j, mgr, id, true));

        int[] actions = mgr.getAppWidgetIds(new ComponentName(c, ActionsWidget.class));
        for (int id : actions) mgr.updateAppWidget(id, actions(c, j));

        int[] orders = mgr.getAppWidgetIds(new ComponentName(c, OrdersWidget.class));
        for (int id : orders) mgr.updateAppWidget(id, orders(c, j, id));
        // updateAppWidget does not reload a collection's rows; this makes each list backed by
        // OrdersService query its data again.
        if (orders.length > 0) mgr.notifyAppWidgetViewDataChanged(orders, R.id.w_list);
    }

    /* ---------- one tap target that opens a path inside the app ---------- */
    static PendingIntent open(Context c, String path) {
        Intent it = new Intent(c, MainActivity.class)
                .setAction("android.intent.action.VIEW.w" + (path == null ? "" : path.hashCode()))   // unique action per path ⇒ each gets its OWN PendingIntent
                .putExtra("url", Cfg.abs(path == null || path.isEmpty() ? "/index.php?r=dashboard" : path))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code is 7100 plus the low 12 bits of the path hash, giving 7100 to 11195, and
        // 7100 for a null path. Example: a hash of 0x12345 masks to 0x345 = 837, giving 7937. Two
        // paths may share a code, but their distinct actions keep the PendingIntents apart.
        int rc = 7100 + ((path == null ? 0 : path.hashCode()) & 0xfff);
        // FLAG_UPDATE_CURRENT refreshes the url extra of a matching PendingIntent that already
        // exists; FLAG_IMMUTABLE stops the launcher from changing the intent.
        return PendingIntent.getActivity(c, rc, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * All refresh buttons send the same action, so callers pass distinct request codes (7002
     * board, 7003 orders, 7004 weather) to give each button its own PendingIntent.
     */
    static PendingIntent action(Context c, String what, int rc) {
        return PendingIntent.getBroadcast(c, rc, new Intent(c, WidgetReceiver.class).setAction(what),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** colour name from the server → ARGB, used to tint the tile notes. */
    static int tone(String t) {
        // A null or unknown name falls through to the default tint.
        switch (t == null ? "" : t) {
            case "rose":   return Color.parseColor("#FF9AA8");
            case "amber":  return Color.parseColor("#FFD27A");
            case "green":  return Color.parseColor("#7BE0A6");
            case "violet": return Color.parseColor("#C7B6FF");
            default:       return Color.parseColor("#9CC3FF");
        }
    }

    /** "Updated 6:42 pm" — when the cached snapshot was fetched, shown on the widget. */
    static String ago(Context c) {
        // Before the first successful fetch this returns an empty string, so footers show nothing
        // rather than a made-up time; lower-casing turns the AM/PM marker into am/pm.
        long at = p(c).getLong("w_at", 0);
        if (at == 0) return "";
        return "Updated " + new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(new Date(at)).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Shared fallback for the board, weather and orders widgets: the text tells "no device key,
     * log in" apart from "key but no cache yet", and the whole widget opens the dashboard.
     */
    private static RemoteViews loggedOut(Context c, int size) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_empty);
        v.setTextViewText(R.id.w_empty, Cfg.deviceKey(c).isEmpty()
                ? "Log in to GOUR FRESH ERP Demo to see your live numbers" : "Loading… tap ↻ if it stays empty");
        v.setOnClickPendingIntent(R.id.w_root, open(c, "/index.php?r=dashboard"));
        return v;
    }

    /** Size class from the height the launcher reports (max height, else min height). */
    static int size(AppWidgetManager mgr, int id) {
        // Launchers report heights in dp. Example: a max height of 300 gives L; a max of 0 falls
        // back to the min height, and a missing min height counts as 150, which gives M. Any
        // exception also yields M.
        try {
            Bundle o = mgr.getAppWidgetOptions(id);
            int h = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
            if (h <= 0) h = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 150);
            if (h < 150) return S;
            if (h < 260) return M;
            if (h < 380) return L;
            return XL;
        } catch (Exception e) { return M; }
    }
    /** On API 31+ the launcher picks among size-keyed layouts; older versions pick by the reported height. */
    static RemoteViews bySize(Context c, JSONObject j, AppWidgetManager mgr, int id, boolean weather) {
        // On API 31+ one RemoteViews built from a SizeF map lets the launcher switch layouts on
        // resize by itself; every layout is built up front, four for the board and two for
        // weather, since weather has only a small and a regular layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Map<SizeF, RemoteViews> blobs = new HashMap<>();
            blobs.put(new SizeF(100f, 40f),  weather ? weather(c, j, S) : board(c, j, S));
            blobs.put(new SizeF(100f, 150f), weather ? weather(c, j, M) : board(c, j, M));
            if (!weather) {
                blobs.put(new SizeF(100f, 260f), board(c, j, L));
                blobs.put(new SizeF(100f, 380f), board(c, j, XL));
            }
            return new RemoteViews(blobs);
        }
        // Older launchers get one layout picked from the sizes reported right now.
        int sz = size(mgr, id);
        return weather ? weather(c, j, sz) : board(c, j, sz);
    }

    /** the background drawable for a weather theme key */
    static int bg(JSONObject wx) {
        // A null wx or an unknown theme falls back to the daytime cloud background; hot night
        // reuses the daytime hot image.
        switch (wx == null ? "" : wx.optString("theme", "")) {
            case "clear_d": return R.drawable.wb_clear_d;
            case "clear_n": return R.drawable.wb_clear_n;
            case "cloud_d": return R.drawable.wb_cloud_d;
            case "cloud_n": return R.drawable.wb_cloud_n;
            case "rain_d":  return R.drawable.wb_rain_d;
            case "rain_n":  return R.drawable.wb_rain_n;
            case "storm_d": return R.drawable.wb_storm_d;
            case "storm_n": return R.drawable.wb_storm_n;
            case "fog_d":   return R.drawable.wb_fog_d;
            case "fog_n":   return R.drawable.wb_fog_n;
            case "hot_d": case "hot_n": return R.drawable.wb_hot_d;
            default:        return R.drawable.wb_cloud_d;
        }
    }

    /** Tomorrow, as one short caption. */
    private static String tmShort(JSONObject tm) {
        // optInt gives 0 for a missing hi or lo, so a partial object still prints numbers; an
        // empty em leaves a leading space that callers trim.
        if (tm == null) return "";
        return tm.optString("em", "") + " " + tm.optInt("hi") + "° / " + tm.optInt("lo") + "°";
    }
    private static String tmRain(JSONObject tm) {
        if (tm == null) return "";
        // A chance of rain under 20% reads as dry: pop 35 gives "35% rain", pop 10 gives "dry".
        int pop = tm.optInt("pop");
        return pop >= 20 ? pop + "% rain" : "dry";
    }

    /* ---------- the TODAY BOARD widget ---------- */
    static RemoteViews board(Context c, JSONObject j, int size) {
        // A missing cache or device key replaces the whole board with the placeholder view.
        if (j == null || Cfg.deviceKey(c).isEmpty()) return loggedOut(c, 0);
        int layout = size == S ? R.layout.widget_board_s
                : size == M ? R.layout.widget_board_m
                : size == L ? R.layout.widget_board_l : R.layout.widget_board_xl;
        RemoteViews v = new RemoteViews(c.getPackageName(), layout);
        JSONObject wx = j.optJSONObject("wx");
        JSONObject tm = wx == null ? null : wx.optJSONObject("tomorrow");
        // The board's background follows the weather theme; with no wx this is the default cloud
        // image.
        v.setInt(R.id.w_root, "setBackgroundResource", bg(wx));

        if (wx != null) {   // the weather head opens the weather link
            v.setTextViewText(R.id.w_em, wx.optString("em", "🌤"));
            v.setTextViewText(R.id.w_temp, wx.optString("temp", ""));
            String place = wx.optString("place", ""), feels = wx.optString("feels", "");
            // Example at M with desc "Haze", feels "31°" and place "Yard": "Haze · feels 31° ·
            // Yard"; at S the feels part is dropped.
            v.setTextViewText(R.id.w_desc, wx.optString("desc", "")
                    + (size == S || feels.isEmpty() ? "" : " · feels " + feels)
                    + (place.isEmpty() ? "" : " · " + place));
            // At S the tap is bound to the description text instead of the weather head.
            if (size != S) v.setOnClickPendingIntent(R.id.w_wx, open(c, wx.optString("url")));
            else v.setOnClickPendingIntent(R.id.w_desc, open(c, wx.optString("url")));
        } else {
            // Without weather the head shows a chart emoji and the business name from biz.
            v.setTextViewText(R.id.w_em, "📊");
            v.setTextViewText(R.id.w_temp, "");
            v.setTextViewText(R.id.w_desc, j.optString("biz"));
        }

        // tomorrow — a single line at S, a three-line box otherwise
        if (size == S) {
            // The text below is set even when tm is null; the view just stays hidden.
            v.setViewVisibility(R.id.w_tm2, tm == null ? View.GONE : View.VISIBLE);
            v.setTextViewText(R.id.w_tm2, "Tomorrow " + tmShort(tm).trim());
        } else {
            v.setViewVisibility(R.id.w_tmbox, tm == null ? View.GONE : View.VISIBLE);
            v.setTextViewText(R.id.w_tm1, "Tomorrow");
            v.setTextViewText(R.id.w_tm2, tmShort(tm).trim());
            v.setTextViewText(R.id.w_tm3, tmRain(tm));
            if (wx != null) v.setOnClickPendingIntent(R.id.w_tmbox, open(c, wx.optString("url")));
        }

        // the 2×2 number grid
        JSONArray tiles = j.optJSONArray("tiles");
        // Exactly four tile slots: missing tiles turn INVISIBLE rather than GONE so the 2×2 grid
        // keeps its shape, and tiles past the fourth are ignored.
        for (int i = 0; i < 4; i++) {
            JSONObject t = tiles == null ? null : tiles.optJSONObject(i);
            if (t == null) { v.setViewVisibility(TILE[i][0], View.INVISIBLE); continue; }
            v.setViewVisibility(TILE[i][0], View.VISIBLE);
            v.setTextViewText(TILE[i][1], t.optString("label"));
            v.setTextViewText(TILE[i][2], t.optString("value"));
            if (size != S) {
                String note = t.optString("note", "");
                // Notes and their tint are set only above S; an empty note collapses with GONE.
                v.setViewVisibility(TILE[i][3], note.isEmpty() ? View.GONE : View.VISIBLE);
                v.setTextViewText(TILE[i][3], note);
                v.setTextColor(TILE[i][3], tone(t.optString("tone")));
            }
            // A tile without a url opens the dashboard, because optString gives an empty string
            // and open treats an empty path as the dashboard; the same holds for events, actions
            // and weather links.
            v.setOnClickPendingIntent(TILE[i][0], open(c, t.optString("url")));
        }

        // event chips: one at M and L, two at XL
        if (size != S) {
            JSONArray evs = j.optJSONArray("events");
            // n is 2 at XL and 1 at M and L; a missing event collapses with GONE.
            for (int i = 0, n = size == XL ? 2 : 1; i < n; i++) {
                JSONObject e = evs == null ? null : evs.optJSONObject(i);
                if (e == null) { v.setViewVisibility(EV[i][0], View.GONE); continue; }
                v.setViewVisibility(EV[i][0], View.VISIBLE);
                v.setTextViewText(EV[i][1], e.optString("em") + " " + e.optString("name") + " · " + e.optString("date"));
                v.setTextViewText(EV[i][2], e.optString("when"));
                v.setOnClickPendingIntent(EV[i][0], open(c, e.optString("url")));
            }
        }

        // XL — the week strip
        if (size == XL) {
            JSONArray dy = wx == null ? null : wx.optJSONArray("days");
            // The strip hides when days is absent or empty; otherwise up to four day cells are
            // filled and the others turn INVISIBLE.
            v.setViewVisibility(R.id.w_days, dy == null || dy.length() == 0 ? View.GONE : View.VISIBLE);
            for (int i = 0; i < 4; i++) {
                JSONObject dd = dy == null ? null : dy.optJSONObject(i);
                if (dd == null) { v.setViewVisibility(DAY[i][0], View.INVISIBLE); continue; }
                v.setViewVisibility(DAY[i][0], View.VISIBLE);
                v.setTextViewText(DAY[i][1], dd.optString("d"));
                v.setTextViewText(DAY[i][2], dd.optString("em"));
                v.setTextViewText(DAY[i][3], dd.optInt("hi") + "°/" + dd.optInt("lo") + "°");
            }
        }
        // Only L and XL carry the chart and the footer.
        if (size == L || size == XL) {
            // 7-day trend drawn as bars with labels
            JSONObject sp = j.optJSONObject("spark");
            if (sp == null) v.setViewVisibility(R.id.w_chartbox, View.GONE);
            else {
                v.setViewVisibility(R.id.w_chartbox, View.VISIBLE);
                v.setTextViewText(R.id.w_chart_t, sp.optString("label", "Sales · last 7 days"));
                v.setTextViewText(R.id.w_chart_v, sp.optString("total", ""));
                // Drawing is wrapped in a Throwable catch so a failure while building the bitmap,
                // out-of-memory included, leaves the chart image unset instead of failing the
                // whole update.
                try { v.setImageViewBitmap(R.id.w_chart, chart(c, sp.optJSONArray("v"), sp.optJSONArray("l"))); } catch (Throwable ignored) {}
                v.setOnClickPendingIntent(R.id.w_chartbox, open(c, "/index.php?r=reports"));
            }
            // footer: when the snapshot was fetched, and for whom
            JSONObject who = j.optJSONObject("who");
            // Before any fetch the time part is empty, leaving only the name part.
            v.setTextViewText(R.id.w_foot, ago(c) + (who != null ? " · " + who.optString("name", "") : ""));
        }
        // The refresh button is bound at every size, always with request code 7002.
        v.setOnClickPendingIntent(R.id.w_ref, action(c, A_REFRESH, 7002));
        return v;
    }

    /** Up to 7 bars, the last one highlighted, with a short label under each. */
    static Bitmap chart(Context c, JSONArray vals, JSONArray labels) {
        // The canvas is 300×62 dp converted to pixels by density, for example 900×186 px at
        // density 3.
        float dp = c.getResources().getDisplayMetrics().density;
        int w = (int) (300f * dp), h = (int) (62f * dp);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        // At most the first seven values are drawn; with none the bitmap stays blank and
        // transparent.
        int n = vals == null ? 0 : Math.min(7, vals.length());
        if (n == 0) return bmp;
        // max starts at 1.0, so all-zero data never divides by zero and values below 1 are scaled
        // against 1.
        double max = 1.0;
        for (int i = 0; i < n; i++) max = Math.max(max, vals.optDouble(i, 0.0));
        Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        txt.setColor(Color.parseColor("#B3FFFFFF"));
        txt.setTextSize(10f * dp);
        txt.setTextAlign(Paint.Align.CENTER);
        float labelH = 14f * dp, radius = 4f * dp;
        // Each bar gets an equal slot and is 52% of its width: seven bars across 900 px give slots
        // of about 128.6 px and bars of about 66.9 px.
        float slot = (float) w / n, barW = 0.52f * slot;
        for (int i = 0; i < n; i++) {
            double val = vals.optDouble(i, 0.0);
            float base = h - labelH;
            // Height is val/max of the space above the label band less one corner radius; at
            // density 3, base = 186 − 42 = 144, so a value equal to max draws 144 − 12 = 132 px
            // tall.
            float bh = (float) ((base - radius) * (val / max));
            if (val > 0.0 && bh < 3f * dp) bh = 3f * dp;   // a non-zero day always shows a sliver
            float cx = i * slot + slot / 2f;
            // The last bar gets the strong highlight colour, every other bar the faint one.
            bar.setColor(Color.parseColor(i == n - 1 ? "#F2FFFFFF" : "#59FFFFFF"));
            float half = barW / 2f;
            cv.drawRoundRect(new RectF(cx - half, base - bh, cx + half, base), radius, radius, bar);
            String lb = labels == null ? "" : labels.optString(i, "");
            // Labels are cut to five characters to fit under a slot; a missing label draws an
            // empty string.
            if (lb.length() > 5) lb = lb.substring(0, 5);
            cv.drawText(lb, cx, h - 3f * dp, txt);
        }
        return bmp;
    }

    /* ---------- the WEATHER widget ---------- */
    static RemoteViews weather(Context c, JSONObject j, int size) {
        // Same fallback as the board; S picks the compact layout, which gets no place, day strip,
        // alert or refresh binding here.
        if (j == null || Cfg.deviceKey(c).isEmpty()) return loggedOut(c, 0);
        boolean small = size == S;
        RemoteViews v = new RemoteViews(c.getPackageName(), small ? R.layout.widget_weather_s : R.layout.widget_weather);
        JSONObject wx = j.optJSONObject("wx");
        v.setInt(R.id.w_root, "setBackgroundResource", bg(wx));
        if (wx == null) {   // no place configured yet: point to the settings page
            v.setTextViewText(R.id.x_temp, "—");
            v.setTextViewText(R.id.x_desc, "No weather yet — add the factory place in Settings → Weather");
            v.setViewVisibility(R.id.x_tm, View.GONE);
            if (!small) v.setViewVisibility(R.id.x_days, View.GONE);
            // With no weather, the whole card opens the weather settings page.
            v.setOnClickPendingIntent(R.id.w_root, open(c, "/index.php?r=settings/weather"));
            return v;
        }
        v.setTextViewText(R.id.x_em, wx.optString("em", "🌤"));
        v.setTextViewText(R.id.x_temp, wx.optString("temp", ""));
        String feels = wx.optString("feels", "");
        // isNull treats an absent humidity and an explicit JSON null alike as unknown, so a real 0
        // is still shown as "0% humid".
        String hum = wx.isNull("hum") ? "" : wx.optInt("hum") + "% humid";
        v.setTextViewText(R.id.x_desc, wx.optString("desc", "")
                + (feels.isEmpty() ? "" : " · feels " + feels)
                + (!small && !hum.isEmpty() ? " · " + hum : ""));
        JSONObject tm = wx.optJSONObject("tomorrow");
        v.setViewVisibility(R.id.x_tm, tm == null ? View.GONE : View.VISIBLE);
        // The text is set even when tomorrow is missing; the view stays GONE in that case.
        v.setTextViewText(R.id.x_tm, "Tomorrow " + tmShort(tm).trim() + " · " + tmRain(tm));
        if (!small) {
            String at = wx.optString("at");
            v.setTextViewText(R.id.x_place, wx.optString("place", "") + (at.isEmpty() ? "" : " · " + at));
            JSONArray dy = wx.optJSONArray("days");
            v.setViewVisibility(R.id.x_days, dy == null || dy.length() == 0 ? View.GONE : View.VISIBLE);
            for (int i = 0; i < 4; i++) {
                JSONObject dd = dy == null ? null : dy.optJSONObject(i);
                if (dd == null) { v.setViewVisibility(DAY[i][0], View.INVISIBLE); continue; }
                v.setViewVisibility(DAY[i][0], View.VISIBLE);
                v.setTextViewText(DAY[i][1], dd.optString("d"));
                v.setTextViewText(DAY[i][2], dd.optString("em"));
                // A day's rain chance is shown only at 30% or more: hi 34, lo 26 and pop 40 give
                // "34°/26° 40%".
                int pop = dd.optInt("pop");
                v.setTextViewText(DAY[i][3], dd.optInt("hi") + "°/" + dd.optInt("lo") + "°"
                        + (pop >= 30 ? " " + pop + "%" : ""));
            }
            String alert = wx.optString("alert", "");
            v.setViewVisibility(R.id.x_alert, alert.isEmpty() ? View.GONE : View.VISIBLE);
            v.setTextViewText(R.id.x_alert, alert);
            // Refresh is bound only on the regular layout, with request code 7004.
            v.setOnClickPendingIntent(R.id.w_ref, action(c, A_REFRESH, 7004));
        }
        // The card's tap opens the weather link, or the dashboard when url is missing.
        v.setOnClickPendingIntent(R.id.w_root, open(c, wx.optString("url")));
        return v;
    }

    /* ---------- the QUICK ACTIONS widget ---------- */
    static RemoteViews actions(Context c, JSONObject j) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_actions);
        // Unlike the other builders this one always renders; the snapshot only adds the tint and
        // the server's action list.
        if (j != null) v.setInt(R.id.w_root, "setBackgroundResource", bg(j.optJSONObject("wx")));
        JSONArray acts = j != null && !Cfg.deviceKey(c).isEmpty() ? j.optJSONArray("actions") : null;
        if (acts == null || acts.length() == 0) {   // nothing offered: a single "Open app" button
            acts = new JSONArray();
            try {
                acts.put(new JSONObject().put("k", "home").put("label", "Open app").put("url", "/index.php?r=dashboard"));
            } catch (Exception ignored) {}
        }
        // Up to four buttons; extra actions are ignored and empty slots collapse with GONE.
        for (int i = 0; i < 4; i++) {
            JSONObject a = acts.optJSONObject(i);
            if (a == null) { v.setViewVisibility(ACT[i][0], View.GONE); continue; }
            v.setViewVisibility(ACT[i][0], View.VISIBLE);
            // icon maps the action kind to an emoji; unknown kinds get the house.
            v.setTextViewText(ACT[i][1], icon(a.optString("k")));
            v.setTextViewText(ACT[i][2], a.optString("label"));
            v.setOnClickPendingIntent(ACT[i][0], open(c, a.optString("url")));
        }
        return v;
    }

    /* ---------- the ORDERS widget (a scrolling list fed by OrdersService) ---------- */
    static RemoteViews orders(Context c, JSONObject j, int id) {
        // Same placeholder fallback as the board when the cache or device key is missing.
        if (j == null || Cfg.deviceKey(c).isEmpty()) return loggedOut(c, 0);
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_orders);
        v.setInt(R.id.w_root, "setBackgroundResource", bg(j.optJSONObject("wx")));
        JSONArray list = j.optJSONArray("orders");
        int n = list == null ? 0 : list.length();
        // Counts every order in the snapshot: 1 gives "1 order to deliver", 3 gives "3 orders to
        // deliver", 0 or a missing list gives "No orders due".
        v.setTextViewText(R.id.o_title, n == 0 ? "No orders due" : n + (n == 1 ? " order" : " orders") + " to deliver");
        v.setTextViewText(R.id.o_sub, ago(c));
        Intent svc = new Intent(c, OrdersService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Intent.filterEquals ignores extras, so without distinct data the system would treat the
        // adapter intents of different widget ids as one.
        svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));   // distinct data per widget id
        v.setRemoteAdapter(R.id.w_list, svc);
        v.setEmptyView(R.id.w_list, R.id.o_empty);
        Intent tap = new Intent(c, MainActivity.class).setAction("android.intent.action.VIEW.worders")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // the list rows fill in the template, so it has to stay mutable on API 31+
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
                | PendingIntent.FLAG_UPDATE_CURRENT;
        // Its fixed action sets this template apart from the intents made by open(), even though
        // 7300 lies within open()'s request-code range.
        v.setPendingIntentTemplate(R.id.w_list, PendingIntent.getActivity(c, 7300, tap, flags));
        // A who.role of "portal" sends the header tap to the portal orders page; anyone else goes
        // to the main orders page.
        v.setOnClickPendingIntent(R.id.o_head, open(c,
                j.optJSONObject("who") != null && "portal".equals(j.optJSONObject("who").optString("role"))
                        ? "/index.php?r=portal/orders" : "/index.php?r=orders"));
        v.setOnClickPendingIntent(R.id.o_ref, action(c, A_REFRESH, 7003));
        return v;
    }

    /**
     * View-id tables indexed by slot: column 0 is the container toggled for visibility and taps,
     * the rest are its text views; TILE, DAY and ACT have four rows and EV two, matching the loop
     * bounds above.
     */
    private static final int[][] TILE = {
            {R.id.t1, R.id.t1_label, R.id.t1_value, R.id.t1_note},
            {R.id.t2, R.id.t2_label, R.id.t2_value, R.id.t2_note},
            {R.id.t3, R.id.t3_label, R.id.t3_value, R.id.t3_note},
            {R.id.t4, R.id.t4_label, R.id.t4_value, R.id.t4_note}};
    private static final int[][] EV = {{R.id.e1, R.id.e1_t, R.id.e1_w}, {R.id.e2, R.id.e2_t, R.id.e2_w}};
    private static final int[][] DAY = {{R.id.d1, R.id.d1_d, R.id.d1_e, R.id.d1_t}, {R.id.d2, R.id.d2_d, R.id.d2_e, R.id.d2_t},
            {R.id.d3, R.id.d3_d, R.id.d3_e, R.id.d3_t}, {R.id.d4, R.id.d4_d, R.id.d4_e, R.id.d4_t}};
    private static final int[][] ACT = {{R.id.a1, R.id.a1_i, R.id.a1_l}, {R.id.a2, R.id.a2_i, R.id.a2_l},
            {R.id.a3, R.id.a3_i, R.id.a3_l}, {R.id.a4, R.id.a4_i, R.id.a4_l}};
    /**
     * Callers pass optString results, so k is not null here; a switch on a null String would
     * throw.
     */
    static String icon(String k) {
        switch (k) {
            case "sale": return "🧾"; case "order": return "🛒"; case "collect": return "💰";
            case "trip": return "🚚"; case "batch": return "🏭"; case "bills": return "📄";
            case "sell": return "🏪"; case "duty": return "📍"; case "chat": return "💬";
            case "pay": return "💳"; default: return "🏠";
        }
    }
}
