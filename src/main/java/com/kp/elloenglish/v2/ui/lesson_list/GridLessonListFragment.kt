/*
 * Turns a downloaded lesson page into list items by reading each "floatleftpro" block inside the
 * first "main" element, and opens the tutorial detail screen when an item is tapped.
 */
package com.kp.elloenglish.v2.ui.lesson_list

import android.text.TextUtils
import com.blankj.utilcode.util.LogUtils
import com.kp.elloenglish.actions.adapter.ActionItem
import com.kp.elloenglish.v2.ui.tutorial_detail.openTutorialDetail
import org.jsoup.nodes.Document

class GridLessonListFragment : LessonListFragment() {

    override fun parseLessons(document: Document): List<ActionItem> {
        // A page with no "main" element throws here, and loadLessons sends the failure to its
        // error handler, which shows the failure toast.
        var elements = document.getElementsByClass("main")[0].getElementsByClass("floatleftpro")
        val items = ArrayList<ActionItem>()
        elements.forEach { ele ->
            try {
                val iconUrl = ele.getElementsByClass("pro-title")[0].child(0).select("img")[0].absUrl("src")
                val title = ele.getElementsByClass("pro-image")[0].text()
                val content = ele.getElementsByClass("pro-blurb")[0].child(0).text()
                val link = ele.getElementsByClass("pro-image")[0].select("a")[0].absUrl("href")
                items.add(ActionItem(
                        iconUrl,
                        title,
                        content,
                        link
                ))
            } catch (e: Exception) {
                LogUtils.w(e)
                return@forEach
            }
        }

        return items
    }

    override fun onItemClick(position: Int) {
        val item = getAdapter()?.getItem(position)
        item?.let {
            // The screen title falls back to the item's content when its name is empty.
            openTutorialDetail(it.link ?: "", if (!TextUtils.isEmpty(it.name)) it.name else it.content)
        }
    }
}
