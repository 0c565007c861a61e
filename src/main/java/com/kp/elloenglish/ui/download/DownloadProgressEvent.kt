/*
 * Event that carries a lesson id and its new downloadProgress value or status.
 */
package com.kp.elloenglish.ui.download

data class DownloadProgressEvent(val lessonId: Long, val progress: Int)
