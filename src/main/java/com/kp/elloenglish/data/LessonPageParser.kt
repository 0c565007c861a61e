/*
 * Downloads a lesson page with Jsoup and extracts its audio URL, title and transcript into a
 * LinkInfo. loadLinkInfo is the only public entry point: it fetches and parses on the IO scheduler
 * and delivers on the main thread. A network IOException arrives as the Single's error. A missing
 * element makes its parser return an empty string instead of throwing.
 */
package com.kp.elloenglish.data

import android.net.Uri
import android.text.TextUtils
import com.blankj.utilcode.util.LogUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.io.IOException

object LessonPageParser {

    @Throws(IOException::class)
    private fun fetchDocument(url: String): Document {
        return Jsoup.connect(url)
            .get()
    }

    private fun parseLinkInfo(doc: Document): LinkInfo {
        var audioUrl = parseAudioUrl(doc)
        // SoundCloud URLs get "/stream" appended, so ".../tracks/1" becomes ".../tracks/1/stream".
        // The match is case-sensitive, and an empty URL stays empty.
        if (!TextUtils.isEmpty(audioUrl) && audioUrl.contains("soundcloud")) {
            audioUrl = "$audioUrl/stream"
        }
        val title = parseTitle(doc)
        val transcript = parseTranscript(doc)
        return LinkInfo(audioUrl, title, transcript)
    }

    private fun parseTranscript(doc: Document): String {
        var transcript = ""
        val transcriptElements = doc.getElementsByClass("transcript")
        val transcriptElement = transcriptElements.firstOrNull()
        transcriptElement?.let {
            for (childElement in it.children()) {
                val text = childElement.text()
                if (!TextUtils.isEmpty(text)) {
                    // Each non-empty child adds its text plus a blank line, so children "A" and
                    // "B" give "A\n\nB\n\n", trailing separator included.
                    transcript += text + "\n\n"
                }
            }
        }
        return transcript
    }

    private fun parseAudioUrl(doc: Document): String {
        val audioElements = doc.getElementsByClass("audio")
        if (!audioElements.isEmpty()) {
            val audioBlock = audioElements[0]

            // case 1: the audio block embeds an iframe player
            val iframeElements = audioBlock.select("iframe")
            // An embedded player carries the audio address in its "url" query parameter, which Uri
            // decodes. If the iframe's src is empty, the <audio> branch is not tried and the
            // result is "".
            if (!iframeElements.isEmpty()) {
                val iframeSrc = iframeElements[0].attr("src")
                if (!TextUtils.isEmpty(iframeSrc)) {
                    val uri = Uri.parse(iframeSrc)
                    return uri.getQueryParameter("url") ?: ""
                }
            } else {
                // With no iframe, the first <source> of the first <audio> element supplies the
                // URL.
                val audioElements = audioBlock.select("audio")
                val audioElement = audioElements.firstOrNull()
                audioElement?.let {
                    LogUtils.e("Audio: $it")
                    val sourceElements = it.select("source")
                    val sourceElement = sourceElements.firstOrNull()
                    sourceElement?.let {
                        val audioSrc = it.attr("src")
                        if (!TextUtils.isEmpty(audioSrc)) {
                            LogUtils.e("Src: $audioSrc")
                            return audioSrc
                        }
                    }
                }
            }
        }
        return ""
    }

    private fun parseTitle(doc: Document): String {
        val titleElements = doc.getElementsByClass("lesson1title")
        val titleElement = titleElements.firstOrNull() ?: return ""
        var title = titleElement.text()
        // Removes everything except ASCII letters, digits and spaces, so "Lesson #12: Café"
        // becomes "Lesson 12 Caf".
        title = title.replace(Regex("[^A-Za-z0-9 ]"), "")
        return title
    }

    fun loadLinkInfo(url: String): Single<LinkInfo> {
        // The Single is cold, so nothing is fetched until a subscriber arrives, and each
        // subscription fetches again.
        return Single.fromCallable { fetchDocument(url) }
            .map { parseLinkInfo(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
