package com.evnovik.im.common.workers;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Queues jobs on WorkManager: a job runs once its constraints hold (the network, if it needs it);
 * jobs of one group run one after another, in the order they were added (a failed chain is
 * started afresh by the next job).
 */
public class JobManager {
    private final WorkManager workManager;

    public JobManager(Context context, WorkManager workManager) {
        this.workManager = workManager;
    }

    public void add(ContextJob job) {
        JobParameters parameters = job.getJobParameters();
        Data.Builder data = new Data.Builder();
        if (parameters != null) data.putInt(ContextJob.KEY_RETRY_COUNT, parameters.getRetryCount());
        Data input = job.serialize(data);
        Constraints.Builder constraints = new Constraints.Builder();
        if (parameters != null && parameters.isRequiresNetwork()) constraints.setRequiredNetworkType(NetworkType.CONNECTED);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(job.getClass())
                .setInputData(input)
                .setConstraints(constraints.build())
                .build();
        String group = parameters == null ? null : parameters.getGroupId();
        if (group == null) workManager.enqueue(request);
        else workManager.beginUniqueWork(group, ExistingWorkPolicy.APPEND_OR_REPLACE, request).enqueue();
    }
}
