/*
 * Offers a fixed menu of seven ELLLO listening levels, from Low Beginner to Advanced, with no
 * network request needed to build it. getActions supplies the rows in display order. Each row
 * carries its image, title, description and the level's page URL. A tap hands that URL and title
 * to openLessonList with ParseMode.PARSE_LIST, so the lesson list for that level is fetched and
 * parsed there.
 */
package com.kp.elloenglish.lessons.levels

import com.kp.elloenglish.actions.adapter.ActionItem
import com.kp.elloenglish.actions.adapter.BaseActionListFragment
import com.kp.elloenglish.v2.ui.lesson_list.ParseMode
import com.kp.elloenglish.v2.ui.lesson_list.openLessonList

class LevelListFragment: BaseActionListFragment() {


    /**
     * The arguments follow the order image, title, description, page link, which is the order
     * onItemClick relies on when it reads link and name. The list order is the order shown on
     * screen.
     */
    override fun getActions() = arrayListOf<ActionItem>(
        ActionItem("https://elllo.org/Assets/level-thumbs/Level-1.jpg", "Low Beginner - Level 1 Listening", "Lessons for Low Beginners", "https://elllo.org/english/levels/level1-beginners-low.htm"),
        ActionItem("https://elllo.org/Assets/level-thumbs/Level-2.jpg", "Mid Beginner - Level 2 Listening", "Lessons for Mid Beginners", "https://elllo.org/english/levels/level2-beginners-mid.htm"),
        ActionItem("https://elllo.org/Assets/level-thumbs/Level-3.jpg", "High Beginner- Level 3 Listening", "Lessons for High Beginners", "https://elllo.org/english/levels/level3-beginners-high.htm"),
        ActionItem("https://elllo.org/Assets/level-thumbs/Level-4.jpg", "Low Intermediate - Level 4 Listening", "Lessons for Low Intermediate", "https://elllo.org/english/levels/level4-intermediate-low-New.htm"),
        ActionItem("https://elllo.org/Assets/level-thumbs/Level-5.jpg", "Mid Intermediate - Level 5 Listening", "Lessons for Mid Intermediate", "https://elllo.org/english/levels/level5-intermediate-true-new.htm"),
        ActionItem("https://elllo.org/Assets/level-thumbs/Level-6.jpg", "High Intermediate - Level 6 Listening", "Lessons for High Intermediate", "https://elllo.org/english/levels/level6-intermediate-high-new.htm"),
        ActionItem("https://elllo.org/Assets/level-thumbs/Level-7.jpg", "Advanced English - Level 7 Listening", "25 Lessons for Advanced", "https://elllo.org/english/levels/level7-advanced.htm")
    )


    /**
     * If the adapter or item is null, an empty link and an empty title are still passed to
     * openLessonList.
     */
    override fun onItemClick(position: Int) {
        val item = getAdapter()?.getItem(position)
        openLessonList(item?.link ?: "", item?.name ?: "", ParseMode.PARSE_LIST
        )
    }
}
