/*
 * Gates the lesson download on write-storage permission. The download starts at once if the
 * permission is already held. Otherwise a request is made, and its result must come back through
 * handlePermissionResult under the same request code 0.
 */
package com.kp.elloenglish.v2.ui.lesson_detail

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private val STORAGE_PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
fun OnlineLessonDetailActivity.requestStoragePermission() {
    if (PermissionUtils.hasSelfPermissions( this, *STORAGE_PERMISSIONS)) {
       startDownload()
    } else {
        ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, 0)
    }
}

fun OnlineLessonDetailActivity.handlePermissionResult(requestCode: Int, grantResults: IntArray) {
    // Results for any other request code are ignored, and a denial leaves the download unstarted.
    when (requestCode) {
        0 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                startDownload()
            }
        }
    }
}
