/*
 * Shows a lesson quiz in a WebView and strips the surrounding page down to the quiz itself. The
 * page URL and the quiz element id arrive as fragment arguments. initViews enables JavaScript,
 * installs a client and loads the URL. After each page finishes loading, hideNonQuizElements
 * injects one javascript: URL that hides layout blocks by class and by id and reveals the chosen
 * quiz element. A one-second timer then swaps the progress bar for the WebView.
 */
package com.kp.elloenglish.v2.ui.lesson_detail.tabs

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.blankj.utilcode.util.LogUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.kp.ello_english_study.R
import com.kp.elloenglish.ElloApplication
import com.kp.elloenglish.ViewIds
import com.kp.elloenglish.data.EventNames
import com.kp.elloenglish.base.BaseFragment
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class QuizFragment : BaseFragment() {

    /**
     * Returns a JavaScript snippet that sets the element with this id to display none or block,
     * and does nothing when no such element exists. The time-based variable name can repeat within
     * one millisecond, but each snippet declares and uses its variable at once, so a repeated var
     * only rebinds it.
     */
    private fun buildHideByIdScript(id:String,shouldHide:Boolean): String {
        val varName = "element_${System.currentTimeMillis()}s"
        val display = if (shouldHide) "none" else "block"

        return "var $varName = document.getElementById('$id');" +
                "if($varName != null){$varName.style.display='$display';}; "


    }
    /**
     * Hides only the first element carrying the class, because only index 0 is touched; any later
     * matches stay visible.
     */
    private fun buildHideByClassScript(className:String): String {
        val varName = "element_${System.currentTimeMillis()}s"

        return "var $varName = document.getElementsByClassName('$className');" +
                "if($varName.length > 0){$varName[0].style.display='none';}; "
    }

    private fun hideNonQuizElements(view: WebView) {


        // All snippets run inside one anonymous function, so their variables stay local to it.
        // view1 and view2 are hidden, and the quiz element is shown with display block; it
        // defaults to view3 when no id argument was given.
        val scriptHideUnwantedElements = "javascript:(function() { " +
                buildHideByClassScript("header") +
                buildHideByClassScript("nav-bar") +
                buildHideByClassScript("adspacer")  +
                buildHideByClassScript("footer") +
                buildHideByClassScript("topset") +
                buildHideByClassScript("spacerlinks") +
                buildHideByClassScript("aside") +
                buildHideByClassScript("tabs") +
                buildHideByClassScript("lessoninfo") +
                buildHideByClassScript("adspacerbob") +
                buildHideByClassScript("videoWrapper") +
                buildHideByClassScript("audio") +
                buildHideByClassScript("lessonlist") +
                buildHideByClassScript("spacertop") +
                buildHideByClassScript("block5") +
                buildHideByIdScript("view1",true)+
                buildHideByIdScript("view2",true)+
                buildHideByIdScript(getArgument(quizIdKey, "view3"),false)+
                "})()"

             view.loadUrl(scriptHideUnwantedElements)

         // Show the page one second later, once the hiding script has run
         getDisposables().add(Single.timer(1L, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
             .subscribe({
                 requireView().findViewById<WebView>(ViewIds.webViewQuizz).visibility = View.VISIBLE
                 requireView().findViewById<ProgressBar>(ViewIds.progressBarQuizz).visibility = View.GONE
             },::ignoreError)
        )

    }

    /**
     * Passed as the timer's error handler so that an error does not fall through to RxJava's
     * default handling.
     */
    private fun ignoreError(e:Throwable){

    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initViews(v: View, savedInstanceState: Bundle?) {
        requireView().findViewById<WebView>(ViewIds.webViewQuizz)
            .webViewClient = object : WebViewClient(){
            override fun onPageFinished(view: WebView?, url: String?) {
                view?.let { hideNonQuizElements(it) }

            }
        }
        requireView().findViewById<WebView>(ViewIds.webViewQuizz)
            .settings.javaScriptEnabled = true
        // An empty or missing URL leaves the WebView without a page, so onPageFinished and the
        // reveal never run.
        val url = getArgument(URL_KEY, "")
        if (url.isNotEmpty()) {
            LogUtils.e("URL $url")
            requireView().findViewById<WebView>(ViewIds.webViewQuizz)
                .loadUrl(url)
        }
        FirebaseAnalytics.getInstance(ElloApplication.INSTANCE)
            .logEvent(EventNames.openQuizDetailScreen, null)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_quizz
    }

    companion object {

        val quizIdKey = QUIZ_ID_KEY
        val urlKey = URL_KEY
        fun newInstance(url: String,quizId:String): QuizFragment {
            val fragment = QuizFragment()
            fragment.putArgument(urlKey, url)
            fragment.putArgument(quizIdKey, quizId)
            return fragment
        }
    }
}

private const val URL_KEY = "url"
private const val QUIZ_ID_KEY = "quiz_id"
