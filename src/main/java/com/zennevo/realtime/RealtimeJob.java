/*
 * Runs as a persisted periodic job, id 7302, every 15 minutes on any network; each run builds a
 * client through RealtimeState and makes one snapshot request on its own thread, which then
 * finishes the job.
 */
package com.zennevo.realtime;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** Periodic job that fetches one snapshot per run. */
public final class RealtimeJob extends JobService {
    private volatile RealtimeClient client;

    public static void schedule(Context c) {
        if (!RealtimeState.background(c)) return; // Changing the opt-in toggle cancels the job.
        JobScheduler s = (JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE);
        // An existing job is left in place, so repeated calls neither duplicate it nor reset its
        // period.
        for (JobInfo j : s.getAllPendingJobs()) if (j.getId() == 7302) return;
        s.schedule(new JobInfo.Builder(7302, new ComponentName(c, RealtimeJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60_000L).setPersisted(true).build());
    }

    public static void cancel(Context c) { ((JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE)).cancel(7302); }

    @Override public boolean onStartJob(JobParameters p) {
        if (!RealtimeState.background(this)) return false;
        client = RealtimeState.client(this, true, false);
        // Reschedule only when the snapshot fails.
        new Thread(() -> {
            // An Exception asks the system to retry; any other Throwable finishes without retry
            // and is rethrown.
            try { client.snapshot(); }
            catch (Exception e) { jobFinished(p, true); return; }
            catch (Throwable e) { jobFinished(p, false); throw e; }
            jobFinished(p, false);
        }, "NL-snapshot").start();
        // true keeps the job running until the thread calls jobFinished.
        return true;
    }

    /**
     * Closing aborts a snapshot in progress; the job is rescheduled only while background mode is
     * on.
     */
    @Override public boolean onStopJob(JobParameters p) { if (client != null) client.close(); return RealtimeState.background(this); }
}
