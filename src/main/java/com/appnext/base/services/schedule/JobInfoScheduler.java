/*
 * Schedules BaseScheduler's requests as JobScheduler jobs that OperationJobService runs. All three
 * schedule methods call scheduleJob with the given interval, one day, or zero. The job id is the
 * tag's hash code, so scheduling the same tag again replaces the earlier job and cancel removes it
 * by that id. Item data and any extras travel in the job's PersistableBundle. Jobs persist across
 * reboots and need some network connection.
 */
package com.appnext.base.services.schedule;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.RequiresApi;

import com.appnext.base.data.model.ScheduledItem;
import com.appnext.base.utils.BundleConverter;
import com.appnext.base.utils.ItemBundles;
import com.appnext.base.services.OperationJobService;

import java.util.List;

/**
 * This class implements {@link JobScheduler} based scheduling.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public final class JobInfoScheduler extends BaseScheduler {

    private Context mContext;
    private JobScheduler jobScheduler;
    /**
     * 900000 ms is 15 minutes; a shorter positive interval is raised to this value.
     */
    private static final int MIN_PERIODIC_MILLIS = 900000;

    /**
     * A failed lookup leaves the fields null, and later calls then fail silently in their catch
     * blocks.
     */
    public JobInfoScheduler(Context context) {
        try {
            mContext = context.getApplicationContext();
            jobScheduler = (JobScheduler) this.mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        } catch (Throwable e) {
        }
    }

    @Override
    protected final void scheduleRepeating(ScheduledItem scheduledItem, long start, long interval) {
        scheduleJob(scheduledItem, start, interval, null);
    }

    @Override
    protected final void scheduleDaily(ScheduledItem scheduledItem, long time, long interval) {
        scheduleJob(scheduledItem, time, MILLIS_PER_DAY, null);
    }

    @Override
    protected final void scheduleOnce(ScheduledItem scheduledItem, long time, Bundle extras) {
        scheduleJob(scheduledItem, time, 0, extras);
    }

    @Override
    public final void cancel(ScheduledItem scheduledItem) {
        try {
            jobScheduler.cancel(scheduledItem.getTag().hashCode());
        } catch (Throwable e) {
        }
    }

    @Override
    public final void cancelAll(List<ScheduledItem> all) {
        try {
            // A null list throws here and is swallowed. A failure for one item is caught inside
            // cancel, so the loop continues.
            for (ScheduledItem scheduledItem : all) {
                cancel(scheduledItem);
            }
        } catch (Throwable e) {
        }
    }

    private void scheduleJob(ScheduledItem scheduledItem, long time, long interval, Bundle extras) {
        try {
            JobInfo.Builder builder = new JobInfo.Builder(scheduledItem.getTag().hashCode(), new ComponentName(mContext, OperationJobService.class))
                    .setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);    // requires any network connection

            // Caller extras are nested under MORE_DATA_KEY and are dropped if the conversion
            // returns null.
            PersistableBundle pb = ItemBundles.toPersistableBundle(scheduledItem);
            if (extras != null) {
                PersistableBundle pbMore = BundleConverter.toPersistableBundle(extras);
                if (pbMore != null) {
                    pb.putPersistableBundle(MORE_DATA_KEY, pbMore);
                }
            }
            // For example, 60000 becomes 900000. Zero stays zero, so one-shot jobs stay one-shot.
            if (interval > 0 && interval < MIN_PERIODIC_MILLIS) {
                interval = MIN_PERIODIC_MILLIS;
            }
            // A future start gives a one-shot job, and the interval is not applied in this branch.
            // A start 30 s ahead still gets a latency of 60000 ms. The "schedule" flag in the
            // extras marks this case.
            if (time > System.currentTimeMillis()) {
                long delay = time - System.currentTimeMillis();
                // avoid min latency smaller than 1 min
                builder.setMinimumLatency(Math.max(delay, MILLIS_PER_MINUTE));
                pb.putString("schedule", "true");
            } else if (interval > 0 && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || interval >= MIN_PERIODIC_MILLIS)) {
                builder.setPeriodic(interval);
            }
            builder.setExtras(pb);
            JobInfo jobInfo = builder.build();
            // Replaces any pending job with the same id.
            jobScheduler.schedule(jobInfo);
        } catch (Throwable e) {
        }
    }
}
