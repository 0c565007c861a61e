/*
 * Starts the grammar tutorial detail screen with the lesson URL as an intent extra, plus the
 * lesson name when one is given.
 */
package com.kp.elloenglish.v2.ui.new_grammar_tutorial.detail

import android.app.Activity
import android.content.Intent

object DetailLauncher {

    fun start(sourceActivity: Activity, url: String, lessonName: String?) {
        val launchIntent = Intent(sourceActivity, NewGrammarTutorialDetailActivity::class.java).also {
            it.putExtra("lesson_url_key", url)
            // A null name puts no extra, so the key is absent rather than holding null.
            if (lessonName != null)
                it.putExtra("lesson_name_key", lessonName)
        }
        sourceActivity.startActivity(launchIntent)
    }
}
