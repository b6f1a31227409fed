/*
 * Handles the midnight day-log alarm. It keeps the broadcast open with goAsync and asks StepDayLog
 * for one counter reading. A reading that is not negative is recorded under today's date with the
 * boot time. The following midnight is booked either way, and pending.finish runs in a finally
 * block so the broadcast always ends.
 */
package com.ralledor.fitness;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * The midnight alarm booked by {@link StepDayLog#schedule}: stores the counter's reading as the
 * new day's entry, then books the next midnight.
 */
public class DayStartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action returns before goAsync, so no pending result is left open.
        if (!StepDayLog.ACTION.equals(intent.getAction())) return;
        final Context app = context.getApplicationContext();
        // readRaw answers later, on the main thread; the broadcast stays alive until then.
        final PendingResult pending = goAsync();
        StepDayLog.readRaw(app, new StepDayLog.RawCallback() {
            @Override public void got(long raw) {
                try {
                    if (raw >= 0) StepDayLog.record(app, StepDayLog.day(Calendar.getInstance()), raw, StepDayLog.bootTime(app));
                    // The alarm is one-shot: the next midnight is booked whatever the reading.
                    StepDayLog.schedule(app);
                } finally {
                    pending.finish();
                }
            }
        });
    }
}
