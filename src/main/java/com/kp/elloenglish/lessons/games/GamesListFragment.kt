/*
 * Shows one category of ELLLO picture-game lessons, scraped from that category's page, followed by
 * entries for the other two categories. The inherited loader fetches the page at lessonLink and
 * passes it to parseLessons. parseLessons builds the lesson items and appends the other categories
 * last. onItemClick depends on that order: a tap on either of the last two rows switches
 * lessonLink and selectedCategory and reloads, while any other row opens the lesson detail screen.
 * loadTitleIfMissing takes the action bar title from selectedCategory.
 */
package com.kp.elloenglish.lessons.games

import com.blankj.utilcode.util.LogUtils
import com.kp.elloenglish.actions.adapter.ActionItem
import com.kp.elloenglish.v2.ui.lesson_detail.OnlineLessonDetailActivity
import com.kp.elloenglish.v2.ui.lesson_list.LessonListActivity
import com.kp.elloenglish.v2.ui.lesson_list.LessonListFragment
import org.jsoup.nodes.Document

class GamesListFragment: LessonListFragment() {

    /**
     * Must match the category whose page lessonLink points to, since it decides which categories
     * are offered as the other two and which title is shown.
     */
    private var selectedCategory: GameCategory = GameCategory.FortySevenToSeventyFive

    /**
     * A URL that matches no category falls back to FortySevenToSeventyFive.
     */
    private fun findCategoryByUrl(url: String): GameCategory {
        return GameCategory.values().find { it.url == url } ?: GameCategory.FortySevenToSeventyFive
    }

    /**
     * Enum sort follows declaration order, so with TwentySixToFortySix selected this returns
     * OneToTwentyFive, then FortySevenToSeventyFive. Three values minus the selected one always
     * leaves two.
     */
    private fun getOtherCategories(): List<GameCategory> {
        val all = GameCategory.values().toMutableList()
        all.remove(selectedCategory)
        all.sort()
        return all
    }

    private enum class GameCategory(val title: String, val image: String, val url: String) {
        OneToTwentyFive("Six Pics 1 to 25", "http://www.elllo.org/Cover/CoverGames/25-LG-Clothes.jpg", "http://www.elllo.org/english/Games/index-games-01-25.htm"),
        TwentySixToFortySix("Six Pics 26 to 46", "http://www.elllo.org/Cover/CoverGames/46-LG-LiveHouse90.jpg", "http://www.elllo.org/english/Games/index-games-26-46.htm"),
        FortySevenToSeventyFive("Six Pics 47 to 75", "http://www.elllo.org/Cover/CoverGames/G075-090-Vietnam.jpg", "http://www.elllo.org/english/Games/index.htm")
    }


    /**
     * With four titleboxes on the page the result has six items, and positions 4 and 5 are the
     * category entries.
     */
    override fun parseLessons(document: Document): List<ActionItem> {
        val actions = arrayListOf<ActionItem>()

        val blog = document.getElementById("blogtext")
        val titles = blog.getElementsByClass("titlebox")

        for (element in titles) {
            // The image and href are read before the removal below, because the removal takes this
            // link out of the element.
            val link = element.getElementsByClass("floatleft")?.firstOrNull()?.getElementsByTag("a")?.firstOrNull()
            val image = link?.getElementsByTag("img")?.firstOrNull()?.absUrl("src") ?: ""
            val href = link?.absUrl("href") ?: ""
            // After both blocks are removed, child(0) is the first remaining child, so the link
            // and meta markup are kept out of the title and description.
            element.getElementsByClass("floatleft").firstOrNull()?.remove()
            element.getElementsByClass("floatrightmeta").firstOrNull()?.remove()
            val title = getLeadingText(element.child(0))
            val description = getTrailingText(element.child(0))

            actions.add(ActionItem(image, title, description, href))
        }

        // These must stay at the end of the list, because onItemClick treats the last two
        // positions as categories.
        getOtherCategories().forEach { actions.add(ActionItem(it.image, it.title, "", it.url)) }

        return actions
    }

    /**
     * If the tapped position is one of the last two, the fragment reloads the list for that
     * category instead of opening a lesson.
     */
    override fun onItemClick(position: Int) {
        val clickedAction = getAdapter()!!.getItem(position)!!
        val itemCount = getAdapter()?.itemCount
        // The last two items are the other game categories
        if (itemCount != null && (position == itemCount -1 || position == itemCount - 2)) {
            lessonLink = clickedAction.link ?: lessonLink
            // This must follow the lessonLink assignment because it reads the link just set. A
            // null link keeps the current one.
            selectedCategory = findCategoryByUrl(lessonLink)
            loadLessons()
        } else {
            LogUtils.e("Clicked: ${getAdapter()!!.getItem(position)}")
            OnlineLessonDetailActivity.start(requireContext(), clickedAction.link!!, clickedAction.name)
        }
    }

    /**
     * Sets the action bar title only when the host is a LessonListActivity.
     */
    override fun loadTitleIfMissing() {
        (activity as? LessonListActivity)?.supportActionBar?.title = selectedCategory.title
    }
}
