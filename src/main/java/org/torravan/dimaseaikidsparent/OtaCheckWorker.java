package org.torravan.dimaseaikidsparent;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * WorkManager job that runs OtaUpdater.checkBackground(); any exception
 * makes WorkManager retry the job later.
 */
public class OtaCheckWorker extends Worker {
    /**
     * WorkManager instantiates workers through this (Context, WorkerParameters) constructor.
     */
    public OtaCheckWorker(@NonNull Context ctx, @NonNull WorkerParameters p) {
        super(ctx, p);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            OtaUpdater.checkBackground(getApplicationContext());
            return Result.success();
        } catch (Exception e) {
            // Only Exception leads to a retry; an Error propagates out of doWork.
            return Result.retry();
        }
    }
}
