package com.evnovik.im.jobs

import android.content.Context
import androidx.work.Data
import androidx.work.WorkerParameters
import com.evnovik.im.common.net.CryptoInterface
import com.evnovik.im.common.signal.crypto.SignalWrapper
import com.evnovik.im.common.workers.ContextJob
import com.evnovik.im.common.workers.JobParameters

/**
 * Keeps enough of my one-time pre-keys on the server for others to start encrypted chats with me:
 * when fewer than PREKEY_MINIMUM are left, a new batch is made and uploaded.
 */
class RefreshPreKeysJob : ContextJob {

    constructor(context: Context, workerParameters: WorkerParameters) : super(context, workerParameters)

    constructor(context: Context) : super(
            context,
            JobParameters.newBuilder()
                    .withGroupId(RefreshPreKeysJob::class.java.simpleName)
                    .withNetworkRequirement()
                    .withRetryCount(3)
                    .create()
    )

    override fun onRun() {
        val count = CryptoInterface.getOneTimeKeyCountSynchronize()?.oneTimeKeyCount ?: return
        if (count >= PREKEY_MINIMUM) return
        CryptoInterface.incrementOneTimeKey(SignalWrapper.generatePreKeyEntity(applicationContext), null)
    }

    override fun onCanceled() {
    }

    override fun onShouldRetry(exception: Exception): Boolean {
        return true
    }

    override fun serialize(dataBuilder: Data.Builder): Data {
        return dataBuilder.build()
    }

    companion object {
        private const val PREKEY_MINIMUM = 10
    }
}
