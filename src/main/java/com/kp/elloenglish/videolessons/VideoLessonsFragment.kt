/*
 * Shows a fixed list of video lesson index pages and, when one is tapped, opens a lesson list for
 * its URL. initViews wires the RecyclerView to lessonAdapter, which loadLessons fills. The adapter
 * reports taps back to onItemClick, with this fragment registered as its listener.
 */
package com.kp.elloenglish.videolessons

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.kp.elloenglish.base.BaseFragment
import com.kp.elloenglish.base.BaseViewHolder
import com.kp.elloenglish.audiolessons.SimpleItem
import com.kp.elloenglish.audiolessons.SimpleItemAdapter
import com.kp.elloenglish.v2.ui.lesson_list.ParseMode
import com.kp.elloenglish.v2.ui.lesson_list.openLessonList
import com.kp.ello_english_study.R
import androidx.recyclerview.widget.RecyclerView
import com.kp.elloenglish.ViewIds

class VideoLessonsFragment : BaseFragment(), BaseViewHolder.OnItemClickListener {

    override fun getLayoutResId(): Int {
        return R.layout.fragment_video_lessons
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        val rvVideoLessons = view.findViewById<RecyclerView>(ViewIds.rvVideoLessons)
        // lessonAdapter is initialised while the fragment is constructed, so it already exists
        // here even though it is declared further down.
        rvVideoLessons.adapter = lessonAdapter
        rvVideoLessons.layoutManager = LinearLayoutManager(requireContext())
        // Tells the RecyclerView that adapter changes never alter its own size, so it can skip
        // relayouts of its own bounds.
        rvVideoLessons.setHasFixedSize(true)
        loadLessons()
    }

    private val lessonAdapter = SimpleItemAdapter(this)

    private fun loadLessons() {
        // Newest page first, then descending ranges of 50 lessons each from 1001 up, and a mix of
        // 25 and 50 below that. Each URL's folder is the range's first number, zero-padded to four
        // digits below 1000, for example 976 becomes 0976.
        val list = mutableListOf<SimpleItem>()
        list.add(SimpleItem("The newest videos lesson", "http://www.elllo.org/video/index.htm"))
        list.add(SimpleItem("One minute English: 1451 - 1500", "https://elllo.org/video/1451/index.htm"))
        list.add(SimpleItem("One minute English: 1401 - 1450", "https://elllo.org/video/1401/index.htm"))
        list.add(SimpleItem("One minute English: 1351 - 1400", "https://elllo.org/video/1351/index.htm"))
        list.add(SimpleItem("One minute English: 1301 - 1350", "https://elllo.org/video/1301/index.htm"))
        list.add(SimpleItem("One minute English: 1251 - 1300", "https://elllo.org/video/1251/index.html"))
        list.add(SimpleItem("One minute English: 1201 - 1250", "https://elllo.org/video/1201/index.htm"))
        list.add(SimpleItem("One minute English: 1151 - 1200", "https://elllo.org/video/1151/index.htm"))
        list.add(SimpleItem("One minute English: 1101 - 1150", "https://elllo.org/video/1101/index.htm"))
        list.add(SimpleItem("One minute English: 1051 - 1100", "https://elllo.org/video/1051/index.htm"))
        list.add(SimpleItem("One minute English: 1001 - 1050", "https://elllo.org/video/1001/index.htm"))
        list.add(SimpleItem("One minute English: 976 - 1000", "https://elllo.org/video/0976/index.htm"))
        list.add(SimpleItem("One minute English: 951 - 975", "https://elllo.org/video/0951/index.htm"))
        list.add(SimpleItem("One minute English: 901 - 950", "https://elllo.org/video/0901/index.htm"))
        list.add(SimpleItem("One minute English: 851 - 900", "https://elllo.org/video/0851/index.htm"))
        list.add(SimpleItem("One minute English: 801 - 850", "https://elllo.org/video/0801/index.htm"))
        list.add(SimpleItem("One minute English: 776 - 800", "https://elllo.org/video/0776/index.htm"))
        list.add(SimpleItem("One minute English: 751 - 775", "https://elllo.org/video/0751/index.htm"))
        list.add(SimpleItem("One minute English: 726 - 750", "https://elllo.org/video/0726/index.htm"))
        // The whole list is handed over at once, and it is rebuilt every time initViews runs, such
        // as when the view is recreated.
        lessonAdapter.setItems(list)
    }

    override fun onItemClick(position: Int) {
        // position comes from the adapter's own click callback, so getItem is expected to return
        // an item; a null would throw here. The tapped item's name is passed along with its URL.
        val url = lessonAdapter.getItem(position)!!.url
        openLessonList(url, lessonAdapter.getItem(position)!!.name, ParseMode.PARSE_LIST)
    }
}
