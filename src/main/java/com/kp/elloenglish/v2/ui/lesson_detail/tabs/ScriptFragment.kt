/*
 * Shows a lesson script as HTML in a WebView and forwards the fragment's pause and resume to the
 * WebView.
 */
package com.kp.elloenglish.v2.ui.lesson_detail.tabs

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.kp.ello_english_study.R
import com.kp.elloenglish.ViewIds
import com.kp.elloenglish.base.BaseFragment

class ScriptFragment : BaseFragment() {

    /**
     * The view may already be gone here, hence the safe calls. Pausing the WebView stops work such
     * as animations while the fragment is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        view?.findViewById<WebView>(ViewIds.webViewLessonDetail)?.onPause()
    }

    override fun onResume() {
        super.onResume()
        view?.findViewById<WebView>(ViewIds.webViewLessonDetail)?.onResume()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initViews(v: View, savedInstanceState: Bundle?) {
        // newInstance never stores a null script, so in that case the default empty string is
        // loaded as an empty page.
        val data = arguments?.getString(SCRIPT_KEY, "") ?: ""
        requireView().findViewById<WebView>(ViewIds.webViewLessonDetail).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(ViewIds.webViewLessonDetail).loadData(
                data,
                "text/html; charset=utf-8",
                "UTF-8"
            )
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_script
    }

    companion object {


        fun newInstance(script: String?): ScriptFragment {
            val args = Bundle()

            script?.let {
                args.putString(SCRIPT_KEY, script)
            }
            val fragment = ScriptFragment()
            fragment.arguments = args
            return fragment
        }

    }
}

private const val SCRIPT_KEY = "SCRIPT_KEY"
