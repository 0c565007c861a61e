/*
 * Integer codes for download state; the not-started, error and success codes are negative.
 */
package com.kp.elloenglish.data.models

object DownloadStatus {
    val NotStart = -1
    val Error = -2
    val DownloadSuccess = -3
    val Downloading = 0
}
