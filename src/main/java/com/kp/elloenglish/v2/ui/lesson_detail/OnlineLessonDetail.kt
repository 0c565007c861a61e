/*
 * Holds one online lesson's content; every field is nullable, and only video is mutable.
 */
package com.kp.elloenglish.v2.ui.lesson_detail

data class OnlineLessonDetail(

    val script: String?,
    val vocabs: String?,
    var video: String?,
    val audioUrl: String?,
    val audioHtml: String?
)
