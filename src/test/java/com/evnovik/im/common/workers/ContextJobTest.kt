/*
 * Runs ContextJob.doWork on a subclass whose onRun always throws and whose onShouldRetry always
 * allows a retry. This checks how the run attempt count and the KEY_RETRY_COUNT input decide
 * between retry and failure. run builds WorkerParameters by reflection from those two numbers,
 * runs one job, and reports the result along with whether onCanceled was called.
 */
package com.evnovik.im.common.workers

import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.evnovik.im.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.util.UUID
import java.util.concurrent.Executors

/** Queued jobs (downloads, pre-key refresh) run once they may and are retried as their parameters allow. */
@RunWith(AppTestRunner::class)
class ContextJobTest {

    class FailingJob(context: Context, parameters: WorkerParameters) : ContextJob(context, parameters) {
        var canceled = false
        override fun onRun() = throw IllegalStateException("offline")
        override fun onCanceled() {
            canceled = true
        }
        override fun onShouldRetry(exception: Exception) = true
        override fun serialize(dataBuilder: Data.Builder): Data = dataBuilder.build()
    }

    private fun run(attempt: Int, retries: Int): Pair<ListenableWorker.Result, Boolean> {
        // KEY_RETRY_COUNT in the input data is how many retries the job allows.
        val input = Data.Builder().putInt(ContextJob.KEY_RETRY_COUNT, retries).build()
        // As WorkManager hands them to a run; the parts a run doesn't touch are left out (null).
        val params = WorkerParameters::class.java.constructors.single().newInstance(UUID.randomUUID(), input, emptyList<String>(),
            WorkerParameters.RuntimeExtras(), attempt, Executors.newSingleThreadExecutor(), null, null, null, null) as WorkerParameters
        val job = FailingJob(RuntimeEnvironment.getApplication(), params)
        // doWork is called directly on the test thread, so the result is available at once.
        return job.doWork() to job.canceled
    }

    @Test
    fun aFailedRunIsRetriedUntilTheRetryCountIsUsedUpThenCanceled() {
        // On attempt 0 with one retry allowed, the retryable exception makes doWork return retry,
        // and the job is not cancelled.
        val (firstResult, firstCanceled) = run(attempt = 0, retries = 1)
        assertEquals(ListenableWorker.Result.retry(), firstResult)
        assertFalse(firstCanceled)
        // Attempt 1 has used up the single retry, so doWork returns failure and calls onCanceled.
        val (lastResult, lastCanceled) = run(attempt = 1, retries = 1)
        assertEquals(ListenableWorker.Result.failure(), lastResult)
        assertTrue(lastCanceled)
    }
}
