/*
 * Runs in the background when WorkManager fires the job queued by NotificationScheduler. It posts
 * a reminder notification that opens MainActivity when tapped, then queues the next run one day
 * later. Any exception while building or posting the notification is logged and swallowed. The job
 * therefore always reports success, and the chain of daily reminders continues even when a
 * notification fails.
 */
package com.kp.elloenglish.ui.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.blankj.utilcode.util.LogUtils
import com.kp.ello_english_study.R
import com.kp.elloenglish.v2.ui.main.MainActivity

class NotificationWorker(private val appContext: Context, workerParameters: WorkerParameters) :
        Worker(appContext, workerParameters) {

    private fun showNotification() {
        try {
            val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels are required from Android O. Creating one with an id that already
                // exists does not add a duplicate, so doing this on every run is harmless.
                val channel = NotificationChannel(CHANNEL_ID, applicationContext.getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT)
                channel.description = applicationContext.getString(R.string.mess_channel_des)
                manager.createNotificationChannel(channel)
            }
            val builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            builder.setSmallIcon(R.drawable.ic_learning)
            builder.setContentTitle(applicationContext.getString(R.string.app_name))
            builder.setContentText(applicationContext.getString(R.string.mess_notification))
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
            // Dismissed on tap. The content intent below starts MainActivity.
            builder.setAutoCancel(true)
            val iMyMessage = Intent(applicationContext, MainActivity::class.java)
            iMyMessage.addFlags(0)
            builder.setContentIntent(PendingIntent.getActivity(applicationContext, 0, iMyMessage, PendingIntent.FLAG_UPDATE_CURRENT))
            // The fixed id 101 means each reminder replaces the previous one instead of stacking.
            manager.notify(NOTIFICATION_ID, builder.build())
        } catch (ex: Exception) {
            LogUtils.e(ex)
        }
    }

    override fun doWork(): Result {
        showNotification()
        // Rescheduled whether or not the notification was shown, with cancelExisting false so this
        // running request is left alone.
        NotificationScheduler.schedule(appContext, false)

        return Result.success()
    }

    companion object {
        private const val CHANNEL_ID = "default"
        private const val NOTIFICATION_ID = 101
    }

}
