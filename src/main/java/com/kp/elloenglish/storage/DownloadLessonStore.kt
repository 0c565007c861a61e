/*
 * Keeps downloaded lessons as DownloadLesson records in an ObjectBox database that each instance
 * builds when it is created. Removing a lesson deletes both its record and its media file at the
 * path given by getDownloadPath.
 */
package com.kp.elloenglish.storage

import android.content.Context
import com.kp.elloenglish.data.models.DownloadLesson
import com.kp.elloenglish.data.models.MyObjectBox
import com.kp.elloenglish.data.models.getDownloadPath
import io.objectbox.Box
import io.objectbox.BoxStore
import java.io.File

class DownloadLessonStore(private val context: Context) {
    private val boxStore: BoxStore
    private val lessonBox: Box<DownloadLesson>

    init {
        boxStore = MyObjectBox.builder()
            .androidContext(context)
            .build()

        lessonBox = boxStore.boxFor(DownloadLesson::class.java)
    }

    fun removeLesson(downloadLesson: DownloadLesson) {
        // The record is removed first; the file is deleted only if it exists, so a missing file is
        // skipped quietly.
        lessonBox.remove(downloadLesson)
        val file = File(downloadLesson.getDownloadPath(context))
        if (file.exists()) {
            file.delete()
        }
    }


    fun getAllLessons(): List<DownloadLesson> {
        return lessonBox.all
    }


    fun createLesson(
        name: String,
        webUrl: String,
        content: String,
        vocab: String,
        mediaUrl: String,
        isMp3: Boolean
    ): DownloadLesson {
        val downloadLesson = DownloadLesson(
            webUrl = webUrl,
            contentText = content,
            vocabHtml = vocab,
            name = name,
            mediaUrl = mediaUrl,
            isMp3 = isMp3
        )
        // put returns the id given to the record, which is copied onto the object so that later
        // saveLesson or removeLesson calls target the same record.
        val id = lessonBox.put(downloadLesson)
        downloadLesson.id = id
        return downloadLesson
    }

    fun saveLesson(downloadLesson: DownloadLesson) {
        // If the lesson's id is already set, the stored record is updated rather than a new one
        // being added.
        lessonBox.put(downloadLesson)
    }

}
