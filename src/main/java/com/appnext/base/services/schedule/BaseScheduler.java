package com.appnext.base.services.schedule;

import android.os.Bundle;
import android.text.TextUtils;

import com.appnext.base.data.model.ScheduledItem;
import com.appnext.base.utils.IntervalUtils;
import com.appnext.base.utils.Preferences;
import com.appnext.base.operations.OperationsManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Base class for AlarmManager and JobScheduler based services scheduling
 */

public abstract class BaseScheduler {

    public static final String MORE_DATA_KEY = "more_data";
    private static final long MILLIS_PER_SECOND = 1_000;
    protected static final long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    private static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
    protected static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;

    /**
     * Schedules service/alarm based on the type provided in the config section
     *
     * @param scheduledItem config data for scheduling
     * @param isNewInstall  indicates if the schedule should be done as a new install
     */
    public final void schedule(ScheduledItem scheduledItem, boolean isNewInstall, Bundle more) {
        try {
            // A null item, an empty status or status "off" schedules nothing.
            if (scheduledItem != null && !TextUtils.isEmpty(scheduledItem.getStatus()) && !scheduledItem.getStatus().equals("off")) {
                // Value type "time" is checked before schedule type, so a time-of-day item is
                // always scheduled daily.
                if (scheduledItem.getValue() != null && scheduledItem.getValueType().equals("time")) {
                    long timeStartInMillis = 0;
                    // no start time on new install case
                    if (!isNewInstall) {
                        timeStartInMillis = timeOfDayMillis(scheduledItem.getValue());
                    }
                    // -1 means the time string was not a valid "hhmm".
                    if (timeStartInMillis != -1) {
                        // Shifts the start by a random offset in (-30 min, +30 min]. For this
                        // range randomJitter returns 1800000 - nextInt(3600000).
                        scheduleDaily(scheduledItem, timeStartInMillis + randomJitter(-1800000L, 1800000L), MILLIS_PER_DAY);
                    }
                } else if (scheduledItem.getScheduleType() != null && scheduledItem.getScheduleType().equals("interval")) {
                    long inter = IntervalUtils.toMillis(scheduledItem.getValue(), scheduledItem.getValueType());
                    if (inter != -1) {
                        // The next run is the last update plus one interval. For example, last
                        // 1000000 and interval 3600000 give 4600000, which may already be in the
                        // past.
                        long timeStartInMillis = Preferences.getInstance().getLong(scheduledItem.getKey() + "_lastupdate", 0);
                        if (timeStartInMillis == 0 || isNewInstall) {
                            timeStartInMillis = System.currentTimeMillis();
                        } else {
                            timeStartInMillis += inter;
                        }
                        scheduleRepeating(scheduledItem, timeStartInMillis, inter);
                    }
                } else if (scheduledItem.getScheduleType() != null && scheduledItem.getScheduleType().equals("once")) {
                    // One-shot items run now, with no extras.
                    scheduleOnce(scheduledItem, System.currentTimeMillis(), null);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Remove the event from operations manager and cancel the schedule
     *
     * @param scheduledItem to remove
     */
    public final void remove(ScheduledItem scheduledItem) {
        try {
            if (scheduledItem != null) {
                OperationsManager.getInstance().removeOperation(scheduledItem.getKey(), scheduledItem, null, null);
                cancel(scheduledItem);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Remove the event list from operations manager and cancel the scheduling
     *
     * @param all list to remove
     */
    public final void removeAll(List<ScheduledItem> all) {
        try {
            if (all != null) {
                for (ScheduledItem scheduledItem : all) {
                    // Every operation is removed before anything is cancelled.
                    OperationsManager.getInstance().removeOperation(scheduledItem.getKey(), scheduledItem, null, null);
                }
                cancelAll(all);
            }
        } catch (Throwable e) {
        }
    }

    // Schedule repeating wakeup every fixed time
    protected abstract void scheduleRepeating(ScheduledItem scheduledItem, long start, long interval);

    // Schedule in time and wakeup immediately and the repeating wakeup every fixed time
    protected abstract void scheduleDaily(ScheduledItem scheduledItem, long time, long interval);

    // Schedule one time wakeup in time
    protected abstract void scheduleOnce(ScheduledItem scheduledItem, long time, Bundle more);

    // Cancel the schedule operation if exists
    protected abstract void cancel(ScheduledItem scheduledItem);

    // Cancel all the schedule operation if exists
    protected abstract void cancelAll(List<ScheduledItem> all);

    // -----------------------------
    // Helper functions
    // -----------------------------

    /**
     * This method returns the next occurrence of the given time of day, in milliseconds, from the given time of day string.
     *
     * @param timeOfDay The time of day as a string, using 24 hour time format (hhmm). For example, "0100" would be 1
     *                  a.m. and "1400" would be 2 p.m.
     * @return The milliseconds for the next occurrence of that time of day, or -1 if the string is invalid.
     */
    private static long timeOfDayMillis(String timeOfDay) {
        // Only exactly four characters are accepted. "0930" gives 09:30:00 today, or tomorrow if
        // that has passed. Non-digits give -1. Milliseconds keep their current value, and
        // Calendar's default leniency rolls out-of-range values over, so "2500" becomes 01:00 the
        // next day.
        long retVal = -1;
        try {
            if (timeOfDay.length() == 4) {
                int hours = Integer.parseInt(timeOfDay.substring(0, 2));
                int minutes = Integer.parseInt(timeOfDay.substring(2, 4));
                Calendar time = Calendar.getInstance();
                time.set(Calendar.HOUR_OF_DAY, hours);
                time.set(Calendar.MINUTE, minutes);
                time.set(Calendar.SECOND, 0);
                if (new Date().after(time.getTime())) {
                    time.add(Calendar.DATE, 1);
                }
                retVal = time.getTimeInMillis();
            }
        } catch (Throwable e) {
        }
        return retVal;
    }

    /**
     * Returns a random offset within the given range.
     *
     * @param previousDayInterval min duration (in ms)
     * @param nextDayInterval     max duration (in ms)
     * @return duration (in ms)
     */
    private static long randomJitter(long previousDayInterval, long nextDayInterval) {
        // Returns 0 when min > max. With both bounds non-negative the span is always 3600000 ms,
        // whatever max is. With mixed signs the result lies in (min, max].
        long time = 0;
        if (previousDayInterval <= nextDayInterval) {
            time = previousDayInterval;
            try {
                Random random = new Random();
                if (previousDayInterval >= 0 && nextDayInterval >= 0) {
                    time = previousDayInterval + random.nextInt(3600000);
                } else if (nextDayInterval <= 0) {
                    time = nextDayInterval - random.nextInt((int) (Math.abs(nextDayInterval) - Math.abs(previousDayInterval)));
                } else {
                    time = nextDayInterval - random.nextInt((int) (Math.abs(previousDayInterval) + nextDayInterval));
                }
            } catch (Throwable e) {
            }
        }
        return time;
    }

}
