/*
 * Turns a lesson page into ActionItems, one for each "mobilelist" block that yields a link. A tap
 * opens the online lesson detail for that item. Subclasses can override onItemClick and keep this
 * parsing.
 */
package com.kp.elloenglish.v2.ui.lesson_list

import android.text.TextUtils
import com.blankj.utilcode.util.LogUtils
import com.kp.elloenglish.actions.adapter.ActionItem
import com.kp.elloenglish.v2.ui.lesson_detail.openOnlineLessonDetail
import org.jsoup.nodes.Document

open class MobileLessonList : LessonListFragment() {

    override fun parseLessons(document: Document): List<ActionItem> {
        // If no element has class "main", this throws outside the per-item try, so the exception
        // reaches the caller.
        val body = document.getElementsByClass("main")[0]
        // Fall back to "mobilelist2" when the page has no "mobilelist" elements
        var mobileLists = body.getElementsByClass("mobilelist")
        if (mobileLists.size == 0) {
            mobileLists = body.getElementsByClass("mobilelist2")
        }
        val items = ArrayList<ActionItem>()
        for (item in mobileLists) {
            try {
                val leftel = item.getElementsByClass("floatleft")
                val imgUrl = leftel.firstOrNull()?.getElementsByTag("img")?.firstOrNull()?.absUrl("src") ?: ""
                // The first child is used whatever its class, and it may be null for an empty
                // block.
                val floatRight = item.children().firstOrNull()
                val blurbs = floatRight?.getElementsByClass("lesson2blurb")?.firstOrNull()?.text() ?: ""
                // Blurb text wins; otherwise the trailing text of that first child becomes the
                // content.
                val content = if (blurbs != null && blurbs.isNotEmpty()) blurbs else getTrailingText(floatRight)
                val childrenTags = floatRight?.children()
                var hyperlink = ""
                var title = ""
                if (childrenTags != null) {
                    // Only direct children are checked here. The first anchor among them gives
                    // both the title and the link.
                    for (element in childrenTags) {
                        if (element.tagName() == "a") {
                            if (title.isEmpty()) {
                                title = element.text()
                            }
                            if (hyperlink.isEmpty()) {
                                hyperlink = element.absUrl("href")
                            }
                        }
                    }
                }
                // The fallback search covers nested anchors as well, scanning from the last one
                // backward.
                if (hyperlink.isEmpty() && floatRight != null) {
                    val anchors = floatRight.getElementsByTag("a")
                    // The last anchor that is not a same-page "#" link gives both link and title.
                    for (a in anchors.asReversed()) {
                        val href = a.absUrl("href")
                        // This tests the raw attribute, because absUrl would already have resolved
                        // "#top" into a full address.
                        if (a.attr("href").startsWith("#")) {
                            continue
                        }
                        hyperlink = href
                        if (title.isEmpty()) {
                            title = a.text()
                        }
                        break
                    }
                }
                // For example, if the title and content are both "Shopping", the description is
                // left empty so the text is not shown twice.
                val desc = if (title == content) "" else content
                // A block without a link is dropped silently.
                if (hyperlink.isNotEmpty()) {
                    items.add(ActionItem(imgUrl, title, desc, hyperlink))
                }
            } catch (e: Exception) {
                LogUtils.w(e)
            }
        }
        return items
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
