/*
 * Lists ELLLO Mixer lessons scraped from the site's archive page; a tap opens that lesson's list
 * parsed with PARSE_MIXER_LIST. initViews attaches the adapter and starts a load only while the
 * adapter is empty. loadMixerLessons runs the blocking fetch on an IO thread and delivers the
 * result on the main thread. A progress bar is shown for the length of the request. On success the
 * items go into the adapter. On failure the error is only logged and the list stays empty.
 */
package com.kp.elloenglish.lessons.mixer

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.kp.ello_english_study.R
import com.kp.elloenglish.ViewIds
import com.kp.elloenglish.audiolessons.SimpleItem
import com.kp.elloenglish.audiolessons.SimpleItemAdapter
import com.kp.elloenglish.base.BaseFragment
import com.kp.elloenglish.base.BaseViewHolder
import com.kp.elloenglish.v2.ui.lesson_list.ParseMode
import com.kp.elloenglish.v2.ui.lesson_list.openLessonList
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jsoup.Jsoup

class MixerFragment : BaseFragment(), BaseViewHolder.OnItemClickListener {

    /**
     * Created with the fragment rather than the view, so loaded items remain when the view is
     * rebuilt.
     */
    private val mixerAdapter = SimpleItemAdapter(this)

    override fun getLayoutResId(): Int = R.layout.fragment_mixer

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(ViewIds.rvMixer).layoutManager = LinearLayoutManager(requireContext())
        view.findViewById<RecyclerView>(ViewIds.rvMixer).setHasFixedSize(true)
        view.findViewById<RecyclerView>(ViewIds.rvMixer).adapter = mixerAdapter

        // Prevents a second fetch when the view is recreated after a successful load. After a
        // failed load the adapter is still empty, so the next initViews tries again.
        if (mixerAdapter.itemCount == 0) {
            loadMixerLessons()
        }
    }

    override fun onItemClick(position: Int) {
        val item = mixerAdapter.getItem(position) ?: return
        openLessonList(
            lessonLink = item.url,
            title = item.name,
            parsingType = ParseMode.PARSE_MIXER_LIST
        )
    }



    /**
     * doFinally hides the progress bar after success, after an error, and on disposal. Any
     * exception thrown by fetchMixerLessons, including a network failure or a missing "main"
     * element, reaches onLoadError.
     */
    private fun loadMixerLessons() {
        val disposable = Single
            .fromCallable { fetchMixerLessons() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress() }
            .doFinally { hideProgress() }
            .subscribe(
                { list -> onLessonsLoaded(list) },
                { throwable -> onLoadError(throwable) }
            )
        getDisposables().add(disposable)
    }

    /**
     * Blocks on network I/O, so it must run off the main thread, as loadMixerLessons arranges.
     * Only anchors inside the first "main" element are kept, and only when their absolute href
     * contains "Mixer" and their text is non-empty.
     */
    private fun fetchMixerLessons(): List<SimpleItem> {
        val document = Jsoup.connect("http://www.elllo.org/archive/").get()
        val lessons = arrayListOf<SimpleItem>()

        val links = document
            .getElementsByClass("main")[0]
            .getElementsByTag("a")
            .filter { it.absUrl("href").contains("Mixer") && !TextUtils.isEmpty(it.text()) }

        for (anchor in links) {
            val link = anchor.absUrl("href")
            // "12 | Topic" becomes "12  Topic". The leading number survives as the first
            // space-separated word, which the sort reads.
            val title = anchor.text().trim().replace("|", "")
            lessons.add(SimpleItem(title, link))
        }

        // The sort is numeric, so "9 ..." comes before "10 ...". A title whose first word is not
        // a number sorts as 0.
        if (lessons.size > 1) {
            // Sort by the number at the start of each title
            lessons.sortWith(compareBy { it.name.split(" ").firstOrNull()?.toIntOrNull() ?: 0 })
        }

        // The prefix is added after sorting. If it came first, every title would start with
        // "Mixer" and every sort key would be 0.
        for (item in lessons) {
            item.name = "Mixer lessons: ${item.name}"
        }

        return lessons
    }

    private fun showProgress() {
        requireView().findViewById<ProgressBar>(ViewIds.progressBarMixer).visibility = View.VISIBLE
    }

    private fun hideProgress() {
        requireView().findViewById<ProgressBar>(ViewIds.progressBarMixer).visibility = View.GONE
    }

    /**
     * Replaces the adapter contents with the sorted list. This runs on the main thread because of
     * observeOn.
     */
    private fun onLessonsLoaded(list: List<SimpleItem>) {
        mixerAdapter.setItems(list)
    }

    private fun onLoadError(throwable: Throwable) {
        LogUtils.w(throwable)
    }
}
