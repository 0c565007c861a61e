/*
 * Downloads pending lessons one at a time over HTTP into each lesson's download path. downloadNext
 * claims the first stored lesson that is not Error or DownloadSuccess and runs the download on an
 * IO thread. currentLesson marks the lesson being fetched, which the adapter also reads. Each
 * progress change is saved to the store and posted as a DownloadProgressEvent. When a download
 * ends in success or error, updateProgress calls downloadNext again, so the queue keeps draining
 * until no pending lesson is left.
 */
package com.kp.elloenglish.ui.download

import android.app.Application
import com.blankj.utilcode.util.LogUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.kp.elloenglish.ElloApplication
import com.kp.elloenglish.data.models.DownloadLesson
import com.kp.elloenglish.data.models.DownloadStatus
import com.kp.elloenglish.data.models.getDownloadPath
import com.kp.elloenglish.storage.DownloadLessonStore
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable

class LessonDownloader constructor(
    val dataManager: DownloadLessonStore,
    private val application: Application
) {

    @Volatile
    private var cancelled: Boolean = false

    var currentLesson: DownloadLesson? = null
        private set

    private fun downloadLesson(lesson: DownloadLesson) {
        // While this is set, downloadNext returns early and the adapter refuses to delete or
        // re-download this lesson.
        currentLesson = lesson
        val downloadPath = lesson.getDownloadPath(application)
        var output: OutputStream? = null
        var connection: HttpURLConnection? = null
        var input: InputStream? = null
        try {
            val url = URL(lesson.mediaUrl)
            connection = url.openConnection() as HttpURLConnection
            // A bearer token is attached only for SoundCloud media URLs, and only when the
            // application holds an access token.
            if (lesson.mediaUrl.contains("soundcloud") && ElloApplication.INSTANCE.soundCloudAccessToken != null) {
                connection.setRequestProperty(
                    "Authorization",
                    "Bearer " + ElloApplication.INSTANCE.soundCloudAccessToken!!.accessToken
                )
            }
            connection.connect()
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                LogUtils.e("error " + connection.responseMessage)
                // currentLesson is cleared before updateProgress because updateProgress calls
                // downloadNext, which would return early while a lesson is still set; the same
                // order holds at each end of the download.
                currentLesson = null
                updateProgress(
                    lesson,
                    DownloadStatus.Error
                )
                // The finally block still runs, so the connection is disconnected.
                return
            }
            updateProgress(lesson, DownloadStatus.Downloading)
            // HttpURLConnection reports -1 when the length is unknown, and then no percentage is
            // published.
            val fileLength = connection.contentLength

            // delete the file if it exists
            val file = File(downloadPath)
            // Any existing file is deleted first, so a lesson left partly fetched is downloaded
            // again from the start.
            if (file.exists()) {
                file.delete()
            }

            // download the file
            input = connection.inputStream
            output = FileOutputStream(downloadPath)

            val data = ByteArray(2048)
            var total: Long = 0
            var count: Int
            while (input.read(data).also { count = it } != -1) {
                if (cancelled) {
                    input.close()
                    currentLesson = null
                    return
                }

                total += count.toLong()

                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    // Long arithmetic keeps total*100 from overflowing; for example, 1024 of 4096
                    // bytes gives 25. Each 2048-byte read saves the lesson and posts an event.
                    updateProgress(lesson, (total * 100 / fileLength).toInt())
                output.write(data, 0, count)
            }
            currentLesson = null
            updateProgress(lesson, DownloadStatus.DownloadSuccess)
        } catch (e: Exception) {
            currentLesson = null
            updateProgress(lesson, DownloadStatus.Error)
            // On any exception the lesson is marked Error, and the exception is reported to
            // Crashlytics.
            FirebaseCrashlytics.getInstance().recordException(e)
        } finally {
            try {
                output?.close()
                input?.close()
            } catch (ignored: IOException) {
            }

            if (connection != null)
                connection.disconnect()
        }
    }

    private fun findNextPendingLesson(): DownloadLesson? {
        val lessons = dataManager.getAllLessons()
        // firstOrNull returns null when nothing is pending. A lesson at NotStart, Downloading or
        // an intermediate percentage qualifies, including one left mid-download earlier.
        return lessons.firstOrNull { l -> l.downloadProgress != DownloadStatus.Error && l.downloadProgress != DownloadStatus.DownloadSuccess }
    }

    private fun startDownload(lesson: DownloadLesson?) {

        if(lesson!=null)
        {
            LogUtils.e(lesson.toString())
            this.downloadLesson(lesson)
        }

    }

    private fun ignoreLesson(lesson: DownloadLesson?) {

    }

    private fun logNoLessonError(e: Throwable) {
        // Receives every error from the downloadNext chain, including the null-result case, and
        // logs it at info level.
        LogUtils.i("No lesson to download!")
    }

    private fun updateProgress(lesson: DownloadLesson, progress: Int) {
        // The lesson is changed, saved, then broadcast; only the terminal statuses chain on to the
        // next download.
        lesson.downloadProgress = progress
        dataManager.saveLesson(lesson)
        org.greenrobot.eventbus.EventBus.getDefault()
            .post(DownloadProgressEvent(lesson.id, progress))
        if (progress == DownloadStatus.DownloadSuccess || progress == DownloadStatus.Error)
            downloadNext()
    }

    @Synchronized
    fun downloadNext() {
        // A call made during an active download does nothing. The pending lesson is picked up
        // later, through updateProgress, when the current one finishes.
        if (currentLesson != null) {
            return
        }
        // a null result ends up in the error callback. The lesson found is taken here, on the
        // calling thread, so a second call made before the IO thread starts it returns early.
        Single.fromCallable(Callable<DownloadLesson?> { this.findNextPendingLesson() })
            .doOnSuccess { lesson -> currentLesson = lesson }
            .observeOn(Schedulers.io())
            .doOnSuccess { lesson -> startDownload(lesson) }
            .subscribe(
                { response -> ignoreLesson(response) }) { e ->
                logNoLessonError(
                    e
                )
            }
    }


}
