/*
 * Replays the saved quick alarms through AlarmSaver.sendQueued; it succeeds once nothing is left
 * to deliver, otherwise it asks WorkManager to run it again later.
 */
package net.evrazo.erp;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class AlarmSendWorker extends Worker {
    public AlarmSendWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        return AlarmSaver.sendQueued(getApplicationContext()) ? Result.success() : Result.retry();
    }
}
