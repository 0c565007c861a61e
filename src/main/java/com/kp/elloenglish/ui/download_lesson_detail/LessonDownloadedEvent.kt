package com.kp.elloenglish.ui.download_lesson_detail

import com.kp.elloenglish.data.models.DownloadLesson

/**
 * Posted sticky when a downloaded lesson is opened; the detail screen reads the lesson from it.
 */
class LessonDownloadedEvent(val lesson: DownloadLesson)
