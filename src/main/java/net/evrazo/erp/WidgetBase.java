package net.evrazo.erp;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/** Common base of the snapshot widgets: paint from the cache, then fetch fresh numbers. */
public class WidgetBase extends AppWidgetProvider {
    @Override public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
        WidgetData.drawAll(c);
        WidgetData.refreshAsync(c);
    }

    /** Before API 31 the layout follows the reported height, so a resize repaints. */
    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager mgr, int id, Bundle o) {
        WidgetData.drawAll(c);
    }

    @Override public void onEnabled(Context c) { WidgetData.schedule(c); }

    @Override public void onDisabled(Context c) { WidgetData.unscheduleIfNone(c); }
}
