/*
 * Shows a list of audio lessons scraped from an archive page and opens a lesson list when one is
 * tapped. initViews wires the RecyclerView to the adapter and starts loadAllAudioLessons only
 * while the adapter is empty. That method runs fetchAudioLessons on the IO scheduler and hands the
 * result to the adapter on the main thread. The subscription is kept in the fragment's
 * disposables.
 */
package com.kp.elloenglish.audiolessons

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.kp.ello_english_study.R
import com.kp.elloenglish.ViewIds
import com.kp.elloenglish.base.BaseFragment
import com.kp.elloenglish.base.BaseViewHolder
import com.kp.elloenglish.v2.ui.lesson_list.ParseMode
import com.kp.elloenglish.v2.ui.lesson_list.openLessonList
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jsoup.Jsoup

class AllAudioLessonsFragment : BaseFragment(), BaseViewHolder.OnItemClickListener {

    private fun loadAllAudioLessons() {
        LogUtils.e("loadAllAudioLessons")
        val disposable = Single.fromCallable { fetchAudioLessons() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                requireView().findViewById<ProgressBar>(ViewIds.progressBarAudioLesson).visibility =
                    View.VISIBLE
            }
            .doFinally {
                requireView().findViewById<ProgressBar>(ViewIds.progressBarAudioLesson).visibility =
                    View.GONE
            }
            .subscribe({ lessons ->
                adapter.setItems(lessons)
            }, { error ->
                LogUtils.w(error)
            })
        getDisposables().add(disposable)
    }

    private fun fetchAudioLessons(): List<SimpleItem> {
        val document = Jsoup.connect("http://www.elllo.org/archive/").get()
        // Indexing [0] throws when no element has class "main". The throw happens inside
        // fromCallable, so it reaches the error callback and is only logged.
        val mainElement = document.getElementsByClass("main")[0]
        val elements: MutableList<SimpleItem> = mutableListOf()
        val lessonElements = mainElement.getElementsByClass("titlename")
        for (lessonElement in lessonElements) {
            val linkElements = lessonElement.getElementsByTag("a")
            for (linkElement in linkElements) {
                val url = linkElement.attr("href")
                // Pipe characters are stripped and the text trimmed, so the leading number parsed
                // below is the first space-separated word.
                val title = linkElement.text().replace("|", "").trim()
                val element = SimpleItem(title, url)
                elements.add(element)
            }
        }

        if (elements.size > 1) {
            // Sorts ascending by the title's leading number, and a title whose first word is not
            // an integer counts as 0. For example "12 A", "305 B" and "Intro" sort to Intro, 12,
            // 305, and the reverse below turns that into 305, 12, Intro.
            elements.sortWith(Comparator { o1, o2 ->
                val number1 = o1.name.split(" ").firstOrNull()?.toIntOrNull() ?: 0
                val number2 = o2.name.split(" ").firstOrNull()?.toIntOrNull() ?: 0
                return@Comparator compareValues(number1, number2)
            })
        }
        elements.reverse()
        for (element in elements) {
            // The prefix is added only after sorting, because with it in place the first word
            // would no longer parse as a number.
            element.name = "Audio lessons: ${element.name}"
        }
        return elements
    }

    /**
     * The adapter is a fragment field rather than part of the view, so its items outlive view
     * recreation.
     */
    private val adapter = SimpleItemAdapter(this)

    override fun getLayoutResId(): Int {
        return R.layout.fragment_all_audio_lessons
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(ViewIds.rvAllAudioLessons).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(ViewIds.rvAllAudioLessons).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(ViewIds.rvAllAudioLessons).adapter = adapter

        // Skips the network fetch when the view is rebuilt and the adapter still holds items.
        if (adapter.itemCount == 0) {
            loadAllAudioLessons()
        }
    }

    override fun onItemClick(position: Int) {
        // Does nothing when getItem yields null.
        adapter.getItem(position)?.let {
            openLessonList(it.url, it.name, ParseMode.PARSE_LIST)
        }
    }
}
