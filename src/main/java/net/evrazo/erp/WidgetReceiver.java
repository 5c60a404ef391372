/*
 * Dispatches widget button taps by action string: refresh starts a background fetch and hide
 * toggles hiding.
 */
package net.evrazo.erp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Taps on the widgets' refresh and hide buttons (WidgetData.action). */
public class WidgetReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // A null action becomes the text "null", which matches neither constant, so nothing runs.
        String a = String.valueOf(i.getAction());
        if (WidgetData.A_REFRESH.equals(a)) WidgetData.refreshAsync(c);
        else if (WidgetData.A_HIDE.equals(a)) WidgetData.toggleHide(c);
    }
}
