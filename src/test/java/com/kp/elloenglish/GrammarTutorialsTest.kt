/*
 * Checks that the new grammar tutorial screen offers five levels, and that tapping one starts
 * LessonListActivity with the three extras that screen reads: the item's link, its title, and
 * PARSE_NEW_GRAMMAR_TUTORIAL as the parse mode.
 */
package com.kp.elloenglish

import androidx.recyclerview.widget.RecyclerView
import com.kp.elloenglish.actions.adapter.ActionAdapter
import com.kp.elloenglish.v2.ui.lesson_list.LessonListActivity
import com.kp.elloenglish.v2.ui.lesson_list.ParseMode
import com.kp.elloenglish.v2.ui.new_grammar_tutorial.NewGrammarTutorialActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GrammarTutorialsTest : AppTest() {

    @Test
    fun fiveLevelsOpenGrammarLessonLists() {
        val screen = Robolectric.buildActivity(NewGrammarTutorialActivity::class.java).setup().get()
        idleMain()
        assertEquals("New Grammar Tutorials", screen.supportActionBar!!.title)
        val list = screen.findViewById<RecyclerView>(ViewIds.recyclerView)
        val adapter = list.adapter as ActionAdapter
        assertEquals(5, adapter.itemCount)
        // Adapter position 2 is the third level, whose title is expected to read Level 3.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(LessonListActivity::class.java.name, next.component!!.className)
        // Compared against the adapter's own item, so the test does not depend on the stored link.
        assertEquals(adapter.getItem(2)!!.link, next.getStringExtra("lesson_link"))
        assertEquals("CEFR A2 - Level 3 - High Beginner", next.getStringExtra("lesson_title"))
        assertEquals(ParseMode.PARSE_NEW_GRAMMAR_TUTORIAL, next.getSerializableExtra("parsing_type"))
    }
}
