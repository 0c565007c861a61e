/*
 * Starts LessonListActivity with the link, title and parse mode as extras; by default the title is
 * empty and grid parsing is used.
 */
package com.kp.elloenglish.v2.ui.lesson_list

import android.content.Intent
import androidx.fragment.app.Fragment

fun Fragment.openLessonList(
    lessonLink: String,
    title: String = "",
    parsingType: ParseMode = ParseMode.PARSE_GRID) {
    val intent = Intent(requireActivity(), LessonListActivity::class.java)
    intent.putExtra("lesson_link", lessonLink)
    intent.putExtra("parsing_type", parsingType)
    intent.putExtra("lesson_title", title)
    startActivity(intent)
}
