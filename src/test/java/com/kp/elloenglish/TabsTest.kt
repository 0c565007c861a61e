/*
 * Opens the main activity with the tutorial marked shown and checks each of its five tabs: the
 * rows of each list, and the lesson list screen a row starts with its link, title and parse mode.
 * The audio and mixer tabs load the archive page, which a PageServer answers with ARCHIVE through
 * the http proxy. tab selects a pager page, idles, and returns the single fragment of the
 * requested type.
 */
package com.kp.elloenglish

import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.kp.elloenglish.actions.adapter.ActionItem
import com.kp.elloenglish.actions.fragment.ActionsFragment
import com.kp.elloenglish.audiolessons.AllAudioLessonsFragment
import com.kp.elloenglish.audiolessons.SimpleItem
import com.kp.elloenglish.base.BaseAdapter
import com.kp.elloenglish.lessons.levels.LevelListFragment
import com.kp.elloenglish.lessons.mixer.MixerFragment
import com.kp.elloenglish.storage.AppPreferences
import com.kp.elloenglish.storage.NewFeatures
import com.kp.elloenglish.v2.ui.lesson_list.LessonListActivity
import com.kp.elloenglish.v2.ui.lesson_list.ParseMode
import com.kp.elloenglish.v2.ui.main.MainActivity
import com.kp.elloenglish.v2.ui.new_grammar_tutorial.NewGrammarTutorialActivity
import com.kp.elloenglish.videolessons.VideoLessonsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TabsTest : AppTest() {

    /**
     * Created with each test instance, so its proxy properties are set before setUp builds the
     * activity. stopServer clears them afterwards.
     */
    private val pages = PageServer()
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        useTestWorkManager()
        // Marked shown so that opening the activity does not show the first-run tutorial.
        AppPreferences.obtain(ElloApplication.INSTANCE).setMainTutorialShown()
        // Registered before the activity exists, so any archive load the tabs start finds the
        // page.
        pages.page("http://www.elllo.org/archive/", ARCHIVE)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stopServer() = pages.close()

    private inline fun <reified T : Fragment> tab(index: Int): T {
        main.findViewById<ViewPager>(ViewIds.viewPager).currentItem = index
        idleFor(100)
        // single() fails if the pager has created no fragment of that type or more than one.
        return main.supportFragmentManager.fragments.filterIsInstance<T>().single()
    }

    private fun Fragment.list(id: Int) = requireView().findViewById<RecyclerView>(id)

    @Suppress("UNCHECKED_CAST")
    private fun <T> RecyclerView.items() = (0 until adapter!!.itemCount).map { (adapter as BaseAdapter<T>).getItem(it)!! }

    /** Clicks a row the way a finger would, and returns the screen it started. */
    private fun RecyclerView.click(position: Int): Intent {
        scrollToPosition(position)
        idleFor(100)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Fragments start screens through their activity, so the intent is read from main.
        return shadowOf(main).nextStartedActivity
    }

    private fun Intent.assertLessonList(link: String, title: String, mode: ParseMode) {
        assertEquals(LessonListActivity::class.java.name, component!!.className)
        assertEquals(link, getStringExtra("lesson_link"))
        assertEquals(title, getStringExtra("lesson_title"))
        assertEquals(mode, getSerializableExtra("parsing_type"))
    }

    @Test
    fun actionsTabHasNineRowsWithNewBadgesUntilOpened() {
        val list = tab<ActionsFragment>(0).list(ViewIds.recyclerView)
        val rows = list.items<ActionItem>()
        assertEquals(9, rows.size)
        // On a first run the first three rows carry the new badge and the rest do not.
        assertEquals(listOf(true, true, true, false, false, false, false, false, false), rows.map { it.isNew })
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(ViewIds.ivNewBadge).visibility)
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<View>(ViewIds.ivNewBadge).visibility)

        // Row 0 opens the grammar tutorial. The other rows open a lesson list with the row's own
        // link and name, and a parse mode that depends on the row.
        assertEquals(NewGrammarTutorialActivity::class.java.name, list.click(0).component!!.className)
        list.click(1).assertLessonList(rows[1].link!!, rows[1].name, ParseMode.PARSE_NEWS_ACADEMY)
        list.click(2).assertLessonList(rows[2].link!!, rows[2].name, ParseMode.PARSE_SIX_PICS_GAME)
        list.click(3).assertLessonList(rows[3].link!!, rows[3].name, ParseMode.PARSE_LIST)
        list.click(8).assertLessonList(rows[8].link!!, rows[8].name, ParseMode.PARSE_GRID)

        val preferences = AppPreferences.obtain(main)
        // Clicking rows 0 and 1 recorded their features as opened, so a freshly added fragment
        // reports no new rows at all.
        assertTrue(preferences.isFeatureOpened(NewFeatures.grammarTutorialFeature))
        assertTrue(preferences.isFeatureOpened(NewFeatures.newsAcademicFeature))
        val reopened = ActionsFragment()
        main.supportFragmentManager.beginTransaction().add(reopened, "again").commitNow()
        assertEquals(List(9) { false }, reopened.getActions().map { it.isNew })
    }

    @Test
    fun levelsTabOpensSevenLessonLists() {
        val list = tab<LevelListFragment>(1).list(ViewIds.recyclerView)
        val rows = list.items<ActionItem>()
        assertEquals(7, rows.size)
        list.click(6).assertLessonList(rows[6].link!!, rows[6].name, ParseMode.PARSE_LIST)
    }

    @Test
    fun audioTabListsTheArchiveNewestFirst() {
        val list = tab<AllAudioLessonsFragment>(2).list(ViewIds.rvAllAudioLessons)
        // The archive loads asynchronously, so the test idles until rows arrive.
        idleUntil { list.adapter!!.itemCount > 0 }
        // ARCHIVE lists 1, 10, 2 and Bonus. The tab shows 10, 2, 1 and then Bonus, with the bar
        // turned into two spaces after the prefix.
        assertEquals(
            listOf("Audio lessons: 10  Travel", "Audio lessons: 2  Food", "Audio lessons: 1  Greetings", "Audio lessons: Bonus  Interview"),
            list.items<SimpleItem>().map { it.name }
        )
        list.click(1).assertLessonList("http://www.elllo.org/english/0002.htm", "Audio lessons: 2  Food", ParseMode.PARSE_LIST)
    }

    @Test
    fun audioTabLoadsAgainWhenTheUserComesBackAfterAFailedLoad() {
        pages.fail("http://www.elllo.org/archive/")
        val audio = tab<AllAudioLessonsFragment>(2)
        // The hidden progress bar shows that the failed load has finished, and the list is then
        // expected to be empty.
        idleUntil { audio.requireView().findViewById<View>(ViewIds.progressBarAudioLesson).visibility == View.GONE }
        assertEquals(0, audio.list(ViewIds.rvAllAudioLessons).adapter!!.itemCount)
        pages.page("http://www.elllo.org/archive/", ARCHIVE)
        // Leaving for tab 0 and coming back makes the audio tab load again. This time it gets the
        // page and its four rows.
        tab<ActionsFragment>(0)
        val list = tab<AllAudioLessonsFragment>(2).list(ViewIds.rvAllAudioLessons)
        idleUntil { list.adapter!!.itemCount == 4 }
    }

    @Test
    fun videoTabOpensItsFixedLists() {
        val list = tab<VideoLessonsFragment>(3).list(ViewIds.rvVideoLessons)
        val rows = list.items<SimpleItem>()
        // The rows are fixed in the app, not loaded from the server.
        assertEquals(19, rows.size)
        assertEquals("http://www.elllo.org/video/index.htm", rows[0].url)
        list.click(1).assertLessonList("https://elllo.org/video/1451/index.htm", rows[1].name, ParseMode.PARSE_LIST)
    }

    @Test
    fun mixerTabListsTheArchiveMixers() {
        val list = tab<MixerFragment>(4).list(ViewIds.rvMixer)
        idleUntil { list.adapter!!.itemCount > 0 }
        // The page lists 12, 9, Special and an anchor with no text. The tab shows Special, 9 and
        // 12 and drops the empty anchor.
        assertEquals(
            listOf("Mixer lessons: Mixer Special", "Mixer lessons: 9  Mixer Hobbies", "Mixer lessons: 12  Mixer Music"),
            list.items<SimpleItem>().map { it.name }
        )
        // The relative href from the page comes back as a full http link.
        list.click(2).assertLessonList("http://www.elllo.org/english/Mixer/M012.htm", "Mixer lessons: 12  Mixer Music", ParseMode.PARSE_MIXER_LIST)
    }
}

/**
 * Four audio entries in titlename divs, and mixer links with relative hrefs in the paragraph, one
 * of them without text.
 */
private val ARCHIVE = """
<html><body><div class="main">
  <div class="titlename"><a href="http://www.elllo.org/english/0001.htm">1 | Greetings</a></div>
  <div class="titlename"><a href="http://www.elllo.org/english/0010.htm">10 | Travel</a></div>
  <div class="titlename"><a href="http://www.elllo.org/english/0002.htm">2 | Food</a></div>
  <div class="titlename"><a href="http://www.elllo.org/english/bonus.htm">Bonus | Interview</a></div>
  <p><a href="/english/Mixer/M012.htm">12 | Mixer Music</a> <a href="/english/Mixer/M009.htm">9 | Mixer Hobbies</a>
  <a href="/english/Mixer/special.htm">Mixer Special</a>
  <a href="/english/Mixer/index.htm"></a></p>
</div></body></html>
"""
