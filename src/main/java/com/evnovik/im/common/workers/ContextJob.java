package com.evnovik.im.common.workers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * A background job. The app creates one with its JobParameters and hands it to the JobManager;
 * WorkManager later rebuilds it from its class (the WorkerParameters constructor) and runs it:
 * onRun, and when that throws, another run while onShouldRetry allows and the retry count is not
 * used up; onCanceled when it gives up.
 */
public abstract class ContextJob extends Worker {
    private static final String TAG = "ContextJob";
    static final String KEY_RETRY_COUNT = "job_retry_count";

    private final JobParameters parameters;

    /** Made by WorkManager to run the job. */
    public ContextJob(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
        this.parameters = null;
    }

    /** Made by the app, to enqueue or to use its methods directly. */
    public ContextJob(@NonNull Context context, JobParameters parameters) {
        super(context, new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Executors.newSingleThreadExecutor(), null, null, null, null));
        this.parameters = parameters;
    }

    public JobParameters getJobParameters() {
        return parameters;
    }

    public abstract void onRun() throws Exception;

    public abstract void onCanceled();

    public abstract boolean onShouldRetry(Exception exception);

    /** The job's state to run it again later; what it writes comes back in getInputData(). */
    public abstract Data serialize(Data.Builder dataBuilder);

    @NonNull
    @Override
    public Result doWork() {
        try {
            onRun();
            return Result.success();
        } catch (Exception e) {
            int allowed = getInputData().getInt(KEY_RETRY_COUNT, 0);
            if (onShouldRetry(e) && getRunAttemptCount() < allowed) {
                Log.w(TAG, getClass().getSimpleName() + " failed, retrying", e);
                return Result.retry();
            }
            Log.w(TAG, getClass().getSimpleName() + " failed", e);
            onCanceled();
            return Result.failure();
        }
    }
}
