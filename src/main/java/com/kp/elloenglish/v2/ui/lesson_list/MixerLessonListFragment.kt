/*
 * Builds lesson items from the first "main" element, taking its "mobilelist" blocks or, when there
 * are none, its "mobilelist2" blocks. Each block needs an image anchor under "floatleft". The
 * title, link and summary come from the "titlebox" anchor and its trailing text. The image href
 * and the block's last <div> child serve as fallbacks, and tapping an item opens the online lesson
 * detail screen.
 */
package com.kp.elloenglish.v2.ui.lesson_list

import android.text.TextUtils
import com.kp.elloenglish.actions.adapter.ActionItem
import com.kp.elloenglish.v2.ui.lesson_detail.openOnlineLessonDetail
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

class MixerLessonListFragment : LessonListFragment() {

    override fun parseLessons(document: Document): List<ActionItem> {
        // With no "main" element this is null, the loop is skipped and an empty list is returned.
        val elements = document.getElementsByClass("main").firstOrNull()
                ?.let {
                    var items = it.getElementsByClass("mobilelist")
                    if (items.isNullOrEmpty()) {
                        items = it.getElementsByClass("mobilelist2")
                    }
                    return@let items
                }

        val items = ArrayList<ActionItem>()
        elements?.forEach { ele ->
            try {
                val floatLeft = ele.getElementsByClass("floatleft")
                // A missing floatleft, anchor or image throws, and the block is skipped after its
                // stack trace is printed.
                val mediaEle = floatLeft[0].select("a")[0]
                val iconUrl = mediaEle.select("img")[0].absUrl("src")
                var title = ""
                var content = ""
                var link = ""
                ele.getElementsByClass("titlebox").firstOrNull()
                        ?.let { titleEle ->
                            titleEle.select("a")?.firstOrNull()?.let {
                                title = it.text() ?: ""
                                link = it.absUrl("href")
                            }
                            content = getTrailingTextNodes(titleEle)
                        }
                if (link.isEmpty()) {
                    // When titlebox has no anchor, the image anchor's href is used.
                    link = mediaEle.absUrl("href")
                }

                // Fall back to the last <div> child for missing title or content
                if (content.isEmpty() || title.isEmpty()) {
                    // Only direct children are searched, and the last one named div is taken.
                    ele.childNodes().lastOrNull { it.nodeName() == "div" }
                            ?.let {
                                if (content.isEmpty()) {
                                    content = getTrailingTextNodes(it as Element)
                                }

                                if (title.isEmpty()) {
                                    // Each <a> child overwrites title, so the last one wins; for
                                    // example, <a>One</a><a>Two</a> gives "Two".
                                    it.childNodes()?.forEach { n ->
                                        if (n.nodeName() == "a") {
                                            title = (n as Element).text()
                                        }
                                    }
                                }
                            }
                }

                // A block whose link is still empty after both sources is dropped.
                if (link.isEmpty()) {
                    return@forEach
                } else {
                    items.add(ActionItem(
                            iconUrl,
                            title,
                            content,
                            link
                    ))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return items
    }

    override fun onItemClick(position: Int) {
        val item = getAdapter()?.getItem(position)
        item?.let {
            // The screen title falls back to the item's content when its name is empty.
            openOnlineLessonDetail(it.link ?: "", if (!TextUtils.isEmpty(it.name)) it.name else it.content)
        }
    }
}
