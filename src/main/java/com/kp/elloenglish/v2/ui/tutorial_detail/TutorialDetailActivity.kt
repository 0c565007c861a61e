/*
 * Loads a tutorial lesson web page, scrapes its transcript, vocabulary, video and audio with
 * Jsoup, and passes them to the inherited lesson screen. loadLessonUrl runs the fetch, the parse
 * and the video-url lookup on the io scheduler and shows a progress bar meanwhile. Back on the
 * main thread it applies the result, or on error disables downloading. Data moves as a pair of
 * video id (later video url) and OnlineLessonDetail.
 */
package com.kp.elloenglish.v2.ui.tutorial_detail

import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import com.blankj.utilcode.util.LogUtils
import com.kp.elloenglish.ViewIds
import com.kp.elloenglish.v2.ui.lesson_detail.OnlineLessonDetail
import com.kp.elloenglish.v2.ui.lesson_detail.OnlineLessonDetailActivity
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.net.URLDecoder

class TutorialDetailActivity : OnlineLessonDetailActivity() {

    /**
     * Blocking network call; loadLessonUrl keeps it off the main thread through subscribeOn(io).
     */
    private fun fetchLessonDocument(lessonUrl: String): Document =
        Jsoup.connect(lessonUrl).get()

    private fun parseLessonPage(document: Document): Pair<String?, OnlineLessonDetail> {
        // A page with no "main" element throws here, and the error reaches onLoadError through the
        // Flowable.
        val mainElement = document.getElementsByClass("main")[0]
        val transcriptElement = mainElement.getElementsByClass("transcript").firstOrNull()
        // Images are stripped before the transcript html is taken.
        transcriptElement?.getElementsByTag("img")?.forEach { it.remove() }

        val viewElement = mainElement.getElementById("view2")
        val vocabElement = mainElement.getElementsByClass("notes_box").firstOrNull()
        val textBoxElement = vocabElement?.getElementsByClass("text_box")?.firstOrNull()
        textBoxElement?.getElementsByTag("img")?.forEach { it.remove() }

        // Each item's own text replaces its children as a bold element, e.g. an item holding "word
        // <span>x</span>" becomes "<strong>word</strong>".
        textBoxElement?.getElementsByClass("items")?.apply {
            forEach {
                val itemText = it.ownText()
                it.text("")
                it.appendElement("strong").text(itemText)
            }
        }

        val videoWrapperElement = mainElement.getElementsByClass("videoWrapper").firstOrNull()
        var videoId = videoWrapperElement?.getElementsByTag("iframe")?.firstOrNull()
            ?.attr("src")
        // The video id is the last path segment of the embedded player's url
        videoId?.let {
            try {
                // A src ending in "/video/12345" yields "12345"; a src with no slash gives
                // lastIndexOf −1, so the whole string is kept.
                videoId = it.substring(it.lastIndexOf("/") + 1)
                LogUtils.e("Video Id: $videoId")
            } catch (e: Exception) {
                LogUtils.w(e)
            }
        }

        val audioElement = mainElement.getElementsByClass("audio").firstOrNull()
        var audioUrl: String? = audioElement?.getElementsByTag("source")?.firstOrNull()?.attr("src")
        try {
            // Without a direct source, take the stream behind the embedded player's "url" parameter
            if (TextUtils.isEmpty(audioUrl)) {
                audioUrl = audioElement?.getElementsByTag("iframe")?.firstOrNull()?.attr("src")
                audioUrl?.let {
                    val url = Uri.parse(it).getQueryParameter("url")
                    audioUrl = if (url != null) "${URLDecoder.decode(url, "utf-8")}/stream" else null
                }
            }
        } catch (e: Exception) {
            LogUtils.w(e)
        }
        LogUtils.e("audioUrl: $audioUrl")

        // Vocabulary falls back from the text box to the whole notes box, then to the view2
        // element.
        val onlineLessonDetail = OnlineLessonDetail(
            script = transcriptElement?.html(),
            vocabs = textBoxElement?.html()
                ?: vocabElement?.html()
                ?: viewElement?.html(),
            video = videoWrapperElement?.html(),
            audioUrl = audioUrl,
            audioHtml = audioElement?.html()
        )
        return Pair(videoId, onlineLessonDetail)
    }

    /**
     * Still on the io thread, the inherited fetchVimeoUrl turns a non-empty id into a playable
     * url; a null or empty id gives a null url.
     */
    private fun resolveVideoUrl(pair: Pair<String?, OnlineLessonDetail>): Pair<String?, OnlineLessonDetail> {
        val videoId = pair.first
        return if (!videoId.isNullOrEmpty()) {
            Pair(fetchVimeoUrl(videoId), pair.second)
        } else {
            Pair(null, pair.second)
        }
    }

    private fun hideProgress() {
        findViewById<ProgressBar>(ViewIds.progressBarOnlineDetailLesson).visibility = View.GONE
    }

    private fun showProgress() {
        findViewById<ProgressBar>(ViewIds.progressBarOnlineDetailLesson).visibility = View.VISIBLE
    }

    /**
     * Any fetch or parse failure lands here: downloading is turned off and the options menu is
     * redrawn to match.
     */
    private fun onLoadError(e: Throwable) {
        setCanDownload(false)
        invalidateOptionsMenu()
        e.printStackTrace()
    }

    private fun applyLessonResult(pair: Pair<String?, OnlineLessonDetail>) {
        // The detail and videoUrl are stored before display and before setCanDownload reads
        // videoUrl.
        onlineLessonDetail = pair.second
        pair.first?.let {
            videoUrl = it
            Uri.parse(videoUrl).apply { setupExoPlayer(this) }
        }
        displayLesson(pair.second)
        // Downloading is offered when either an audio url or a video url is present.
        setCanDownload(!TextUtils.isEmpty(pair.second.audioUrl) || !TextUtils.isEmpty(videoUrl))
        invalidateOptionsMenu()
    }

    override fun loadLessonUrl(lessonUrl: String) {
        val subs = Flowable.fromCallable { fetchLessonDocument(lessonUrl) }
            .map(::parseLessonPage)
            .map(::resolveVideoUrl)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress() }
            .doFinally(::hideProgress)
            .subscribe(::applyLessonResult, ::onLoadError)
        // Kept in disposables so the request is disposed together with the screen's other
        // subscriptions.
        disposables.add(subs)
    }
}
