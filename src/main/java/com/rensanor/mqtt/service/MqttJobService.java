/*
 * On Android 8.0 (API 26) and later, keeps a persisted job scheduled: startForeground schedules it
 * under a random id, and each time the system stops the job, onStopJob schedules a replacement
 * under a fresh id. The static runJobId holds the newest scheduled id and JobId holds the one
 * onDestroy cancels; all instances share both. Because onStartJob returns true, the job counts as
 * still running after it returns.
 */
package com.rensanor.mqtt.service;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.os.Build;
import android.util.Log;

import java.util.Random;

public class MqttJobService extends JobService {
    public static final String TAG = MqttJobService.class.getSimpleName();
    public static int JobId = -1; //JobId
    public static int runJobId = -1; //正在运行job的Id

    public static void startForeground(Service service) {
        // Ids are drawn from 0 to 999. Both fields start equal, so an onDestroy before any restart
        // cancels this same job.
        JobId = runJobId = new Random().nextInt(1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobInfo.Builder builder = new JobInfo.Builder(runJobId,
                    new ComponentName(service, MqttJobService.class));
            // 30 s initial backoff, growing linearly.
            builder.setBackoffCriteria(1000 * 30, JobInfo.BACKOFF_POLICY_LINEAR);
            builder.setMinimumLatency(1000 * 30);
            // Keeps the job across reboots; JobScheduler requires the RECEIVE_BOOT_COMPLETED
            // permission for this.
            builder.setPersisted(true);

            JobScheduler jobScheduler = (JobScheduler) service.getSystemService(JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "-onStartJob-");
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "-onStartJob-");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            reStart();
        }
        // Returning false tells the system not to retry the stopped job, which leaves the newly
        // scheduled one.
        return false;
    }


    /**
     * Schedules another run under a new runJobId with the same 30 s delay, backoff and persistence;
     * JobId keeps the stopped job's id, which onDestroy cancels.
     */
    public void reStart() {
        Random r = new Random();
        JobId = runJobId;
        // Redraws until the id differs. For example, after a job with id 417 stops, JobId becomes
        // 417 and runJobId gets any other value, say 82.
        while (runJobId == JobId) {
            runJobId = r.nextInt(1000);
        }
        Log.d(TAG, "jobId = " + JobId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobInfo.Builder builder = new JobInfo.Builder(runJobId,
                    new ComponentName(this, MqttJobService.class));
            builder.setBackoffCriteria(1000 * 30, JobInfo.BACKOFF_POLICY_LINEAR);
            builder.setMinimumLatency(1000 * 30);
            builder.setPersisted(true);

            JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "-onDestroy- JobId = " + JobId);

        ((JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE)).cancel(JobId);

        super.onDestroy();
    }
}
