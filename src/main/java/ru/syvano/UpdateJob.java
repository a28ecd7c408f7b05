package ru.syvano;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** The hourly job that Updates.schedule sets up: a background check on the update worker. */
public class UpdateJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Updates.worker.execute(() -> {
            Updates.check(getApplicationContext(), false);
            jobFinished(params, false);
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
