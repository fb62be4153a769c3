/*
 * Turns BaseScheduler's scheduling requests into AlarmManager alarms that start OperationService.
 * All three schedule methods go through setAlarm and differ only in the interval they pass: the
 * given one, one day, or zero for a single alarm. Each alarm's PendingIntent uses the item's tag
 * hash code as its request code. Scheduling the same tag again therefore reuses the PendingIntent
 * and replaces the earlier alarm, and cancel finds it with the same code.
 */
package com.appnext.base.services.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.appnext.base.data.model.ScheduledItem;
import com.appnext.base.services.OperationService;

import java.util.List;

/**
 * This class implements {@link android.app.AlarmManager} based scheduling.
 */
public final class AlarmScheduler extends BaseScheduler {

    /**
     * Holds the application context rather than the caller's context, because this object may
     * outlive the caller.
     */
    private Context mContext;
    private AlarmManager alarmManager;

    /**
     * If either lookup throws, the fields stay null. Later calls then fail inside their own catch
     * blocks and do nothing.
     */
    public AlarmScheduler(Context context) {
        try {
            mContext = context.getApplicationContext();
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        } catch (Throwable e) {
        }
    }

    @Override
    protected final void scheduleRepeating(ScheduledItem scheduledItem, long start, long interval) {
        // A zero or negative interval falls into setAlarm's one-shot branch instead of repeating.
        setAlarm(scheduledItem.getTag(), scheduledItem.getKey(), start, interval, null);
    }

    @Override
    protected final void scheduleDaily(ScheduledItem scheduledItem, long time, long interval) {
        // The interval argument is ignored; the period is always one day.
        setAlarm(scheduledItem.getTag(), scheduledItem.getKey(), time, MILLIS_PER_DAY, null);
    }

    @Override
    protected final void scheduleOnce(ScheduledItem scheduledItem, long time, Bundle extras) {
        // Interval 0 selects AlarmManager.set, so this fires once; extras are attached under
        // MORE_DATA_KEY.
        setAlarm(scheduledItem.getTag(), scheduledItem.getKey(), time, 0, extras);
    }

    @Override
    public final void cancel(ScheduledItem scheduledItem) {
        try {
            Intent intent = new Intent(mContext, OperationService.class);
            // Matches the alarm set in setAlarm because the request code and target service are
            // the same. Extras play no part in PendingIntent matching.
            PendingIntent pendingIntent = PendingIntent.getService(mContext, scheduledItem.getTag().hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(pendingIntent);
            // This stops OperationService as a whole, not only the work started for this item.
            Intent stopIntent = new Intent(mContext, OperationService.class);
            mContext.stopService(stopIntent);
        } catch (Throwable e) {
        }
    }

    @Override
    public final void cancelAll(List<ScheduledItem> all) {
        try {
            // A null list does nothing. A failure for one item is caught inside cancel, so the
            // loop goes on to the next.
            if (all != null) {
                for (ScheduledItem scheduledItem : all) {
                    cancel(scheduledItem);
                }
            }
        } catch (Throwable e) {
        }
    }

    private void setAlarm(String tag, String key, long time, long interval, Bundle extras) {
        try {
            Intent intent = new Intent(mContext, OperationService.class);
            // Every alarm carries the item's key under "config_data_obj"; extras are added only
            // for one-shot calls.
            intent.putExtra("config_data_obj", key);
            if (extras != null) {
                intent.putExtra(MORE_DATA_KEY, extras);
            }
            // FLAG_UPDATE_CURRENT keeps an existing PendingIntent for this tag and swaps in the
            // new extras.
            PendingIntent pendingIntent = PendingIntent.getService(mContext, tag.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (interval > 0) {
                // RTC measures time by the wall clock and does not wake the device. An interval of
                // 3600000 gives roughly hourly firings from time onward, which the system may
                // batch.
                alarmManager.setInexactRepeating(AlarmManager.RTC, time, interval, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC, time, pendingIntent);
            }
        } catch (Throwable e) {
        }
    }

}
