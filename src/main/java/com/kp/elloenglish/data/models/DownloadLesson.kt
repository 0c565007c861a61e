/*
 * Describes a lesson saved for offline use and works out where its media file goes on disk.
 * getDownloadFolder picks a folder named ElloLesson by API level, creating it when missing.
 * getDownloadPath appends a file name built from the lesson name or, when the name is empty, from
 * the hash code of webUrl.
 */
package com.kp.elloenglish.data.models

import android.content.Context
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import com.blankj.utilcode.util.LogUtils
import io.objectbox.annotation.Entity
import java.io.File

@Entity
data class DownloadLesson(
    var id: Long = 0,
    var webUrl: String, //full web
    var contentText: String, //off line text
    var vocabHtml: String,
    var name: String,
    var mediaUrl:String,
    var isMp3: Boolean = true,
    var downloadProgress: Int = DownloadStatus.NotStart
)

fun getDownloadFolder(context: Context): String {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // API 30+
        // Use app-specific Downloads dir
        val downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // getExternalFilesDir returns null when external storage is not available, so the internal
        // files folder is used instead.
        if (downloadsDir != null) {
            val folder = File(downloadsDir, "ElloLesson")
            if (!folder.exists()) folder.mkdirs()
            LogUtils.d("getDownloadFolder: ${folder.absolutePath}")
            return folder.absolutePath
        }
        // Fallback to internal app files
        val internalFolder = File(context.filesDir, "ElloLesson")
        if (!internalFolder.exists()) internalFolder.mkdirs()
        LogUtils.d("getDownloadFolder: ${internalFolder.absolutePath}")
        return internalFolder.absolutePath
    } else {
        // API < 30: prefer a folder in the shared external storage root
        val publicDownloadDir = File(Environment.getExternalStorageDirectory(), "ElloLesson")
        // created is true if the folder was already there or mkdirs succeeded; if mkdirs fails,
        // the app-specific folder is used instead.
        val created = if (!publicDownloadDir.exists()) publicDownloadDir.mkdirs() else true
        if (created && publicDownloadDir.exists()) {
            LogUtils.d( "getDownloadFolder: folder.exists() ${publicDownloadDir.absolutePath}")
            return publicDownloadDir.absolutePath
        } else {
            // couldn't create public folder; fallback to app-specific external dir, else internal app files
            val downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            val fallbackFolder = if (downloadsDir != null) {
                File(downloadsDir, "ElloLesson")
            } else {
                File(context.filesDir, "ElloLesson")
            }
            if (!fallbackFolder.exists()) fallbackFolder.mkdirs()
            LogUtils.d( "getDownloadFolder: ${fallbackFolder.absolutePath}")
            return fallbackFolder.absolutePath
        }
    }
}

fun DownloadLesson.getDownloadPath(context: Context): String {
    val pathString = getDownloadFolder(context) + File.separator
    val extension = if (isMp3) ".mp3" else ".mp4"
    // Example: an mp4 lesson with an empty name whose webUrl hash code is 12345 gets
    // <folder>/Ello_12345.mp4. A negative hash code puts a minus sign in the file name.
    return if (TextUtils.isEmpty(name)) {
        pathString + "Ello_" + webUrl.hashCode() + extension
    } else {
        pathString + "Ello_" + name + extension
    }
}
