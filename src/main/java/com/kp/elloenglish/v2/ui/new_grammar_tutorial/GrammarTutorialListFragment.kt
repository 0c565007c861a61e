/*
 * Supplies a fixed list of five course levels to the inherited action list and, on a tap, opens
 * the lesson list for that level's link in the new-grammar-tutorial parse mode. getActions builds
 * the items in display order, and onItemClick reads the tapped item back from the adapter by its
 * position, so each position maps to that order.
 */
package com.kp.elloenglish.v2.ui.new_grammar_tutorial

import com.kp.elloenglish.actions.adapter.ActionItem
import com.kp.elloenglish.actions.adapter.BaseActionListFragment
import com.kp.elloenglish.v2.ui.lesson_list.ParseMode
import com.kp.elloenglish.v2.ui.lesson_list.openLessonList

class GrammarTutorialListFragment : BaseActionListFragment() {

    /**
     * Every item has an empty content and a link to a course index page; the order of the add
     * calls is the order shown and the position that onItemClick receives.
     */
    override fun getActions() = mutableListOf<ActionItem>().apply {
        add(
            ActionItem(
                iconUrl = "http://www.elllo.org/Assets/grammar-thumbs/L1-01-be-verb.png",
                name = "CEFR A1 - Level 1 - Low Beginner",
                content = "",
                link = "http://www.elllo.org/english/course/index.htm"
            )
        )
        add(
            ActionItem(
                iconUrl = "http://www.elllo.org/Assets/grammar-thumbs/L2-01-PresentSimple.jpg",
                name = "CEFR A1 - Level 2 - Mid Beginner",
                content = "",
                link = "http://www.elllo.org/english/course/index-level2.htm"
            )
        )
        add(
            ActionItem(
                iconUrl = "http://www.elllo.org/Assets/grammar-thumbs/L3-01-PresentSimple.jpg",
                name = "CEFR A2 - Level 3 - High Beginner",
                content = "",
                link = "http://www.elllo.org/english/course/index-level3.htm"
            )
        )
        add(
            ActionItem(
                iconUrl = "http://www.elllo.org/Assets/grammar-thumbs/L4-01-Do-Emphasis.jpg",
                name = "CEFR B1 - Level 4 - Low Intermediate",
                content = "",
                link = "http://www.elllo.org/english/course/index-level4.htm"
            )
        )
        add(
            ActionItem(
                iconUrl = "http://www.elllo.org/Assets/grammar-thumbs/L5-01-FanBoys.jpg",
                name = "CEFR B2 - Level 5 - Mid Intermediate",
                content = "",
                link = "http://www.elllo.org/english/course/index-level5.htm"
            )
        )
    }

    override fun onItemClick(i: Int) {
        // If there is no adapter or no item at that position, the tap does nothing; the forced
        // link unwrap holds for the items built above, since each one sets a link.
        getAdapter()?.getItem(i)?.let { item ->
            openLessonList(item.link!!, item.name, ParseMode.PARSE_NEW_GRAMMAR_TUTORIAL)
        }
    }
}
