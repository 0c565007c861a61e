/*
 * Loads a grammar lesson page, scrapes its main block for the lesson text and an embedded video,
 * and passes the result to the inherited lesson display. loadLessonUrl runs the fetch, the
 * extraction and the video conversion on the IO scheduler. It then delivers the result to
 * onLessonLoaded or onLessonError on the main thread, showing the progress bar on subscribe and
 * hiding it when the chain ends either way. The pair passed along holds the video id first, which
 * later becomes the fetched video URL, and the lesson detail second.
 */
package com.kp.elloenglish.v2.ui.new_grammar_tutorial.detail

import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import com.blankj.utilcode.util.LogUtils
import com.kp.elloenglish.ViewIds
import com.kp.elloenglish.v2.ui.lesson_detail.OnlineLessonDetail
import com.kp.elloenglish.v2.ui.lesson_detail.OnlineLessonDetailActivity
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class NewGrammarTutorialDetailActivity : OnlineLessonDetailActivity() {

    /**
     * Hides the quiz tab, since these pages yield no quiz data.
     */
    override fun isQuizTabVisible() = false

    private fun fetchDocument(url: String) = Jsoup.connect(url).get()

    private fun extractLessonContent(document: Document): Pair<String?, OnlineLessonDetail> {
        // Indexing with [0] throws when no element has class main; inside the Single chain, that
        // exception reaches onLessonError.
        val main = document.getElementsByClass("main")[0]
        val videoWrapper = main.getElementsByClass("videoWrapper").firstOrNull()

        // Only the first iframe inside the first video wrapper is used; with no wrapper or iframe,
        // videoUrl stays null and no video is loaded.
        var videoUrl = videoWrapper?.select("iframe")?.firstOrNull()?.attr("src")
        videoUrl?.let {
            // Keep only the part after the last '/', which is the video id
            var videoId = it
            try {
                val lastSlashIndex = it.lastIndexOf("/")
                // For a src of a/b/123, the last slash is at index 3, so the substring is 123;
                // with no slash, lastIndexOf gives -1 and the whole string is kept.
                videoId = it.substring(lastSlashIndex + 1)
                LogUtils.e("Video Id: $videoId")
            } catch (e: Exception) {
                LogUtils.w(e)
            }
            videoUrl = videoId
        }

        // The spacer HTML becomes the lesson body and the wrapper HTML the video markup; the other
        // constructor arguments stay null.
        val spacerElement = main.getElementsByClass("spacer").firstOrNull()
        val spacerContent = spacerElement?.html()

        val videoElement = videoWrapper?.html()

        return Pair(
            videoUrl, OnlineLessonDetail(
                spacerContent,
                null,
                videoElement,
                null,
                null
            )
        )
    }

    /**
     * Only a non-empty id is resolved through fetchVimeoUrl, which runs on the IO thread here
     * because it is inside map; a null or empty id gives a null first value, so no player is set
     * up.
     */
    private fun convertContent(content: Pair<String?, OnlineLessonDetail>) =
        if (content.first?.isNotEmpty() == true) {
            val vimeoResponse = fetchVimeoUrl(content.first!!)
            Pair(vimeoResponse, content.second)
        } else {
            Pair(null, content.second)
        }

    private fun showProgress() {
        findViewById<ProgressBar>(ViewIds.progressBarOnlineDetailLesson).visibility = View.VISIBLE
    }

    private fun hideProgress() {
        findViewById<ProgressBar>(ViewIds.progressBarOnlineDetailLesson).visibility = View.GONE
    }

    /**
     * The detail is stored before display. The videoUrl field is only replaced when a URL arrived,
     * and download is enabled if either an audio URL or that field is non-empty; the menu is then
     * rebuilt to reflect it.
     */
    private fun onLessonLoaded(content: Pair<String?, OnlineLessonDetail>) {
        onlineLessonDetail = content.second
        val videoUrl = content.first
        videoUrl?.let {
            this.videoUrl = it
            setupExoPlayer(Uri.parse(this.videoUrl))
        }
        displayLesson(content.second)
        setCanDownload(content.second.audioUrl.isNullOrEmpty().not() || this.videoUrl.isNullOrEmpty().not())
        invalidateOptionsMenu()
    }

    private fun onLessonError(throwable: Throwable) {
        // A failed load turns off download and refreshes the menu; the error itself is only
        // printed.
        setCanDownload(false)
        invalidateOptionsMenu()
        throwable.printStackTrace()
    }

    override fun loadLessonUrl(lessonUrl: String) {
        val disposable = Single.fromCallable { fetchDocument(lessonUrl) }
            .map { extractLessonContent(it) }
            .map { convertContent(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress() }
            .doFinally { hideProgress() }
            .subscribe(
                this::onLessonLoaded, this::onLessonError)
        // Adding the subscription to the inherited disposables lets it be cleared together with
        // the activity's other subscriptions.
        disposables.add(disposable)
    }
}
