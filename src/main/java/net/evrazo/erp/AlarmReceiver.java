package net.evrazo.erp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The alarm notification's Done, Snooze and delete actions. */
public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        int aid = i.getIntExtra("aid", 0);
        String a = String.valueOf(i.getAction());
        if (AlarmService.DONE.equals(a)) AlarmService.act(c, aid, "done", 0);
        else if (AlarmService.SNOOZE.equals(a)) AlarmService.act(c, aid, "snooze", i.getIntExtra("mins", 10));
        // Clearing the notification is not a deliberate press: stop here, report nothing.
        else if (AlarmService.DISMISS.equals(a)) AlarmService.stop(c, aid, -1, "dismiss");
    }
}
