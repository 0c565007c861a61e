package com.kp.elloenglish.ui.notification

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object NotificationScheduler {

    private const val WORKER_TAG = "NotificationWorkerTag"

    private fun cancelWork(context: Context) {
        WorkManager.getInstance(context).a(WORKER_TAG)
    }

    /**
     * Each request is one-time. It repeats because NotificationWorker calls schedule again after
     * every run.
     */
    fun schedule(context: Context, cancelExisting: Boolean = true) {
        if (cancelExisting) {
            cancelWork(context)
        }

        // WORKER_TAG is what cancelWork looks up.
        val updateWork = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
                .f(1, TimeUnit.DAYS)
                .a(WORKER_TAG)
                .b()
        WorkManager.getInstance(context).b(updateWork)
    }

}
