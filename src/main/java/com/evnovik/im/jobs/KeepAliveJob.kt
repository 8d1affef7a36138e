package com.evnovik.im.jobs

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.helper.SocketHelper

/**
 * Run when a push arrives: brings the IM socket of the signed-in user back up so that the rest of
 * the conversation comes in over it.
 */
class KeepAliveJob(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {

    override fun doWork(): Result {
        if (AppSharePre.getPersonalInfo() != null && SocketHelper.isConnect() != true) {
            SocketHelper.init(applicationContext)
        }
        return Result.success()
    }

    companion object {
        fun startJob() {
            WorkManager.getInstance().enqueueUniqueWork(KeepAliveJob::class.java.simpleName, ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequest.from(KeepAliveJob::class.java))
        }
    }
}
