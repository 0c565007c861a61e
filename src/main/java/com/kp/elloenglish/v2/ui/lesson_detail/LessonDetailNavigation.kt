/*
 * Opens the online lesson detail screen from a fragment, using its host activity.
 */
package com.kp.elloenglish.v2.ui.lesson_detail

import androidx.fragment.app.Fragment

fun Fragment.openOnlineLessonDetail(url: String, lessonName: String?) {
    OnlineLessonDetailActivity.start(requireActivity(), url, lessonName)
}
