/*
 * Queues a single WorkManager job that runs NotificationWorker a day later, tagged so it can be
 * found again. By default it first cancels any earlier job with that tag, so only the newest stays
 * pending. The worker calls back in to keep a day-by-day chain going.
 */
package com.kp.elloenglish.ui.notification

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object NotificationScheduler {

    private const val WORKER_TAG = "NotificationWorkerTag"

    private fun cancelWork(context: Context) {
        WorkManager.getInstance(context).cancelAllWorkByTag(WORKER_TAG)
    }

    /**
     * The worker passes false so it does not cancel its own running request, which carries the
     * same tag.
     */
    fun schedule(context: Context, cancelExisting: Boolean = true) {
        if (cancelExisting) {
            cancelWork(context)
        }

        val updateWork = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
                .setInitialDelay(1, TimeUnit.DAYS)
                .addTag(WORKER_TAG)
                .build()
        WorkManager.getInstance(context).enqueue(updateWork)
    }

}
