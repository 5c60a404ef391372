/*
 * Builds one RemoteViews with four tap targets, two launching on-device activities and two opening
 * web routes through WidgetData.open. It then applies those views to every placed widget id.
 * refresh() lets other code redraw all instances outside the system update cycle.
 */
package net.evrazo.erp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Tools widget: four quick actions. Calculator and alarm are on device;
 * CCTV and Calendar open the WebView.
 */
public class ToolsWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_tools);
        // IMMUTABLE stops the launcher filling in the intents; UPDATE_CURRENT reuses the matching
        // PendingIntent.
        int f = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request codes 7950 and 7900 differ, so the two activity PendingIntents stay distinct.
        // CLEAR_TASK starts each tool in a fresh task.
        v.setOnClickPendingIntent(R.id.t1, PendingIntent.getActivity(ctx, 7950,
                new Intent(ctx, CalcActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), f));
        v.setOnClickPendingIntent(R.id.t2, WidgetData.open(ctx, "/index.php?r=cctv"));
        v.setOnClickPendingIntent(R.id.t3, PendingIntent.getActivity(ctx, 7900,
                new Intent(ctx, QuickAlarmActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), f));
        v.setOnClickPendingIntent(R.id.t4, WidgetData.open(ctx, "/index.php?r=calendar"));
        for (int id : ids) mgr.updateAppWidget(id, v);
    }

    static void refresh(Context ctx) {
        try {
            AppWidgetManager m = AppWidgetManager.getInstance(ctx);
            int[] ids = m.getAppWidgetIds(new ComponentName(ctx, ToolsWidget.class));
            // Returns early when no instances are placed.
            if (ids == null || ids.length == 0) return;
            // A throwaway instance reuses onUpdate; any failure goes to Crash.note instead of
            // propagating.
            new ToolsWidget().onUpdate(ctx, m, ids);
        } catch (Exception e) { Crash.note("tools widget", e); }
    }
}
