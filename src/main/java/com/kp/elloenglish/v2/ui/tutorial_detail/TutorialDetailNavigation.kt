/*
 * Fragment extension that starts TutorialDetailActivity with the lesson url and, only when
 * non-null, the lesson name as extras.
 */
package com.kp.elloenglish.v2.ui.tutorial_detail

import android.content.Intent
import androidx.fragment.app.Fragment

fun Fragment.openTutorialDetail(url: String, lessonName: String?) {
	startActivity(
		Intent(requireContext(), TutorialDetailActivity::class.java)
			.putExtra("lesson_url_key", url)
			.apply {
				lessonName?.let {
					putExtra("lesson_name_key", it)
				}
			}
	)
}
