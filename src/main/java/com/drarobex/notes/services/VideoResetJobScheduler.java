/*
 * A JobService whose job resets the stored upload counter, writing 0 under "UploadCnt" in the
 * "app_pref" shared preferences. The reset runs synchronously inside onStartJob unless onStopJob
 * has already set the cancellation flag on this instance, so the job is always reported as
 * finished at once.
 */
package com.drarobex.notes.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.drarobex.notes.App;

public class VideoResetJobScheduler extends JobService {

    /**
     * Set only by onStopJob and checked before the reset; it never goes back to false on this
     * instance.
     */
    private boolean isCancelled = false;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d("VideoResetJobScheduler", "onStartJob: ");
        resetIfNotCancelled(jobParameters);
        // false tells the scheduler that no work continues after this method returns.
        return false;
    }

    private void resetIfNotCancelled(JobParameters jobParameters) {
        if (isCancelled) {
            return;
        }
        resetUploadCount();
    }

    private void resetUploadCount() {
        SharedPreferences pref = App.getInstance().getSharedPreferences("app_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("UploadCnt", 0);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d("VideoResetJobScheduler", "onStopJob: cancelled before completion");
        isCancelled = true;
        // true asks the scheduler to reschedule this job, so a stopped reset is retried later.
        return true;
    }
}
