/*
 * Fills the rows of the home-screen orders widget's list. Each refresh reads the "orders" array
 * from the snapshot cached by WidgetData. The system asks the service for a factory, calls
 * onDataSetChanged() to load the rows, then asks for getCount() and a getViewAt() view for each
 * position. Tapping a row sends its url through the fill-in intent, which the widget provider's
 * click template completes.
 */
package net.evrazo.erp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.json.JSONArray;
import org.json.JSONObject;

/** Supplies the rows of the orders widget's list from the cached widget snapshot. */
public class OrdersService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Uses the application context, because the factory outlives this call.
        return new OrdersFactory(getApplicationContext());
    }

    static final class OrdersFactory implements RemoteViewsFactory {
        private final Context c;
        /**
         * Starts empty, so getCount() returns 0 before the first load; each refresh replaces it as
         * a whole.
         */
        private JSONArray rows = new JSONArray();

        OrdersFactory(Context c) { this.c = c; }

        @Override public void onCreate() {}

        /* Reloads the order rows from the cached snapshot; an empty list when there is none. */
        @Override
        public void onDataSetChanged() {
            JSONObject d = WidgetData.cached(c);
            JSONArray o = d == null ? null : d.optJSONArray("orders");
            rows = o == null ? new JSONArray() : o;
        }

        @Override public void onDestroy() {}

        @Override public int getCount() {
            return rows.length();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews row = new RemoteViews(c.getPackageName(), R.layout.widget_order_item);
            JSONObject o = rows.optJSONObject(position);
            // A position with no JSON object produces the blank row layout.
            if (o == null) return row;
            row.setTextViewText(R.id.oi_party, o.optString("party"));
            int n = o.optInt("n");
            // Example: no "SO-12", n 1 and status "open" give "SO-12 · 1 product · open"; any n
            // other than 1 uses "products".
            row.setTextViewText(R.id.oi_meta, o.optString("no") + " · " + n + (n == 1 ? " product" : " products") + " · " + o.optString("status"));
            row.setTextViewText(R.id.oi_when, o.optString("when"));
            // Late orders get the reddish colour, and all others get the amber one.
            row.setTextColor(R.id.oi_when, Color.parseColor(o.optBoolean("late") ? "#FF9AA8" : "#FFD27A"));
            row.setTextViewText(R.id.oi_value, o.optString("value"));
            // Rows fill the click template set by the widget provider; only the link differs.
            row.setOnClickFillInIntent(R.id.oi_row, new Intent().putExtra("url", Cfg.abs(o.optString("url"))));
            return row;
        }

        @Override public RemoteViews getLoadingView() { return null; }   // default loading view

        @Override public int getViewTypeCount() { return 1; }

        @Override
        public long getItemId(int position) { return position; }

        @Override public boolean hasStableIds() { return false; }
    }
}
