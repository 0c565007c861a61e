/*
 * Builds items from every table row inside the element with id "content". The first cell gives the
 * image, and the first anchor in the second cell gives the name and link. A tap opens the online
 * lesson detail.
 */
package com.kp.elloenglish.v2.ui.lesson_list

import android.text.TextUtils
import com.kp.elloenglish.actions.adapter.ActionItem
import com.kp.elloenglish.v2.ui.lesson_detail.openOnlineLessonDetail
import org.jsoup.nodes.Document

class TableLessonList : LessonListFragment() {

    override fun parseLessons(document: Document): List<ActionItem> {
        val result = ArrayList<ActionItem>()
        // If no element has id "content", the call on the missing element throws.
        val rows = document.getElementById("content").getElementsByTag("tr")
        for (row in rows) {
            val td = row.getElementsByTag("td")
            val imgUrl = td.firstOrNull()?.getElementsByTag("img")?.firstOrNull()?.absUrl("src") ?: ""
            var name = ""
            var link = ""
            val content = td.getOrNull(1)?.getElementsByTag("a")?.firstOrNull()
            if (content != null) {
                link = content.absUrl("href") ?: ""
                name = content.text()
            }
            // Rows whose second cell has no anchor text are skipped. Rows with fewer than two
            // cells are skipped too.
            if (name.isNotEmpty()) {
                // The description is always empty here, so a tap on an item with an empty name
                // sends empty content as the title.
                result.add(ActionItem(imgUrl, name, "", link))
            }
        }
        return result
    }

    override fun onItemClick(position: Int) {
        val adapter = getAdapter() ?: return
        val item = adapter.getItem(position) ?: return
        openOnlineLessonDetail(
            item.link.orEmpty(),
            if (!TextUtils.isEmpty(item.name)) item.name else item.content
        )
    }
}
