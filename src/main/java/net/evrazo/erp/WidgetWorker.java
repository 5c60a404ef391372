/*
 * Runs a widget fetch on WorkManager's worker thread; a false result from the fetch asks
 * WorkManager to retry the job later.
 */
package net.evrazo.erp;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** The 15-minute widget refresh that WidgetData.schedule enqueues. */
public class WidgetWorker extends Worker {
    public WidgetWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        return WidgetData.fetch(getApplicationContext()) ? Result.success() : Result.retry();
    }
}
