/*
 * Robolectric tests for LessonListActivity, which downloads a listing page, parses it with the
 * ParseMode passed in its intent and shows the rows through LessonListFragment. open() serves the
 * fixture HTML from a local PageServer, starts the screen with the same extras the app uses and
 * waits until rows appear. click() then taps a row and returns the activity it started, or null
 * when the row opens a dialog or reloads the list instead. The markup builders mirror the elements
 * each parse mode reads, including malformed entries that must be skipped.
 */
package com.kp.elloenglish

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.kp.ello_english_study.R
import com.kp.elloenglish.actions.adapter.ActionItem
import com.kp.elloenglish.billing.UserTypeChangedEvent
import com.kp.elloenglish.storage.AppPreferences
import com.kp.elloenglish.storage.NewFeatures
import com.kp.elloenglish.v2.ui.lesson_detail.OnlineLessonDetailActivity
import com.kp.elloenglish.v2.ui.lesson_list.LessonListActivity
import com.kp.elloenglish.v2.ui.lesson_list.LessonListFragment
import com.kp.elloenglish.v2.ui.lesson_list.ParseMode
import com.kp.elloenglish.v2.ui.new_grammar_tutorial.detail.NewGrammarTutorialDetailActivity
import com.kp.elloenglish.v2.ui.subscription.UpgradeActivity
import com.kp.elloenglish.v2.ui.tutorial_detail.TutorialDetailActivity
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LessonListsTest : AppTest() {

    private val pages = PageServer()
    /**
     * Set by every open and by the failure test, and read by all the helpers.
     */
    private lateinit var screen: LessonListActivity

    @After
    fun stopServer() = pages.close()

    /** Opens the list as openLessonList does and waits for its rows. */
    private fun open(html: String, mode: ParseMode, title: String = "Lessons"): List<ActionItem> {
        val link = pages.url("/list.htm")
        pages.page(link, "<html><body>$html</body></html>")
        val intent = Intent(ElloApplication.INSTANCE, LessonListActivity::class.java)
            .putExtra("lesson_link", link).putExtra("lesson_title", title).putExtra("parsing_type", mode)
        screen = Robolectric.buildActivity(LessonListActivity::class.java, intent).setup().get()
        // Returns only once at least one row exists, so open cannot be used for a page expected to
        // give none.
        idleUntil { list().adapter!!.itemCount > 0 }
        return rows()
    }

    private fun list() = screen.findViewById<RecyclerView>(ViewIds.recyclerView)

    /**
     * Rows are read from the fragment's adapter by position, and a null item fails the test at
     * once.
     */
    private fun rows() = (0 until list().adapter!!.itemCount).map { (fragment().getAdapter()!!.getItem(it))!! }

    private fun fragment() = screen.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as LessonListFragment

    private fun click(position: Int): Intent? {
        // Scrolling and idling first gets the view holder bound, since
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list().scrollToPosition(position)
        idleFor(100)
        list().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return shadowOf(screen).nextStartedActivity
    }

    private fun Intent.assertOpens(screenClass: Class<*>, url: String, name: String) {
        assertEquals(screenClass.name, component!!.className)
        assertEquals(url, getStringExtra("lesson_url_key"))
        assertEquals(name, getStringExtra("lesson_name_key"))
    }

    private fun mobileItem(n: Int, name: String = "Lesson $n") =
        """<div class="mobilelist"><div><a href="/lesson$n.htm">$name</a><div class="lesson2blurb">Blurb $n</div><div class="floatleft"><img src="/$n.jpg"></div></div></div>"""

    /**
     * Each page starts with a Printable Lesson entry numbered 0, which the list must drop, so
     * mobilePage(2) gives two rows.
     */
    private fun mobilePage(count: Int) = """<div class="main">${mobileItem(0, "Printable Lesson")}${(1..count).joinToString("") { mobileItem(it) }}</div>"""

    @Test
    fun mobileListDropsThePrintableRowAndOpensLessons() {
        val rows = open(mobilePage(2), ParseMode.PARSE_LIST)
        assertEquals(listOf("Lesson 1", "Lesson 2"), rows.map { it.name })
        assertEquals(listOf("Blurb 1", "Blurb 2"), rows.map { it.content })
        // The relative image path is resolved against the page URL.
        assertEquals(pages.url("/2.jpg"), rows[1].iconUrl)
        assertEquals("Lessons", screen.supportActionBar!!.title)
        click(1)!!.assertOpens(OnlineLessonDetailActivity::class.java, pages.url("/lesson2.htm"), "Lesson 2")
        val ads = screen.findViewById<FrameLayout>(ViewIds.adsContainer)
        // A dummy child makes the empty container after the event prove that subscribers have
        // their ads removed.
        ads.addView(View(screen))
        EventBus.getDefault().post(UserTypeChangedEvent(true))
        assertEquals(0, ads.childCount)
    }

    @Test
    fun nestedAnchorsGiveOneLessonItsTitleAndLinkAndSkipPlaceholders() {
        val rows = open("""<div class="main"><div class="mobilelist"><div><span><a href="/a.htm">Lesson A</a>
            <a href="/b.htm">Lesson B</a> <a href="#">Top</a></span></div></div></div>""", ParseMode.PARSE_LIST)
        // Of the two anchors in one entry only the last real one counts, and the # link is
        // skipped.
        assertEquals(listOf("Lesson B" to pages.url("/b.htm")), rows.map { it.name to it.link })
    }

    @Test
    fun missingTitleIsReadFromThePage() {
        // With an empty title extra, the screen reads the title from the page's lesson1title
        // block.
        open("""<div class="main"><div class="lesson1title">Holiday Lessons</div>${mobileItem(1)}</div>""", ParseMode.PARSE_LIST, "")
        assertEquals("Holiday Lessons", screen.supportActionBar!!.title)
    }

    @Test
    fun failedPageShowsTheErrorToast() {
        // Built by hand because open waits for rows, which a missing page never gives.
        val intent = Intent(ElloApplication.INSTANCE, LessonListActivity::class.java)
            .putExtra("lesson_link", pages.url("/missing.htm")).putExtra("lesson_title", "Lessons")
            .putExtra("parsing_type", ParseMode.PARSE_LIST)
        screen = Robolectric.buildActivity(LessonListActivity::class.java, intent).setup().get()
        idleUntil { latestToastText() != null }
        assertEquals("Loading lessons failed! Please try it again.", latestToastText())
        assertEquals(0, list().adapter!!.itemCount)
    }

    @Test
    fun gridOpensTutorialDetails() {
        val tile = { n: Int ->
            """<div class="floatleftpro"><div class="pro-title"><a><img src="/t$n.png"></a></div><div class="pro-image"><a href="/tutorial$n.htm">Tutorial $n</a></div><div class="pro-blurb"><p>About $n</p></div></div>"""
        }
        // The middle tile has no anchor and is skipped, so row 1 is Tutorial 2.
        val rows = open("""<div class="main">${tile(1)}<div class="floatleftpro">broken</div>${tile(2)}</div>""", ParseMode.PARSE_GRID)
        assertEquals(listOf("Tutorial 1", "Tutorial 2"), rows.map { it.name })
        assertEquals(listOf("About 1", "About 2"), rows.map { it.content })
        click(1)!!.assertOpens(TutorialDetailActivity::class.java, pages.url("/tutorial2.htm"), "Tutorial 2")
    }

    /**
     * In a game tile the name joins the leading text and the bold word with a space, and the
     * content is the text after the last line break.
     */
    private fun game(n: Int) =
        """<div class="titlebox"><div class="floatleft"><a href="/game$n.htm"><img src="/g$n.jpg"></a></div><div>Game $n<b>Pics</b><br>Choose the <i>picture</i><br>now $n</div><div class="floatrightmeta">meta</div></div>"""

    @Test
    fun gamesSwitchCategoryFromTheLastRows() {
        val rows = open("""<div id="blogtext">${game(1)}${game(2)}</div>""", ParseMode.PARSE_SIX_PICS_GAME)
        // Two game rows are followed by rows for the other two ranges; the current range, 47 to
        // 75, is the title.
        assertEquals(listOf("Game 1 Pics", "Game 2 Pics", "Six Pics 1 to 25", "Six Pics 26 to 46"), rows.map { it.name })
        assertEquals("now 1", rows[0].content)
        assertEquals("Six Pics 47 to 75", screen.supportActionBar!!.title)
        click(1)!!.assertOpens(OnlineLessonDetailActivity::class.java, pages.url("/game2.htm"), "Game 2 Pics")

        // Serves the listing for the 26 to 46 range at the URL that category row points to.
        pages.page("http://www.elllo.org/english/Games/index-games-26-46.htm", """<div id="blogtext">${game(30)}</div>""")
        // A category row reloads the list instead of starting a screen. The rows become that
        // page's game plus the other two ranges, and the title switches.
        assertNull(click(3))
        idleUntil { rows().size == 3 }
        assertEquals(listOf("Game 30 Pics", "Six Pics 1 to 25", "Six Pics 47 to 75"), rows().map { it.name })
        assertEquals("Six Pics 26 to 46", screen.supportActionBar!!.title)
    }

    /**
     * Each unit has an absolute link; the closing tile without an anchor must be skipped.
     */
    private fun tutorials(count: Int) = """<div class="main">${(1..count).joinToString("") {
        """<div class="floatleftpro"><div class="pro-title"><img src="/i$it.png"></div><div class="pro-image"><a href="http://www.elllo.org/grammar/$it.htm">Unit $it</a></div><div class="pro-blurb">Unit blurb</div></div>"""
    }}<div class="floatleftpro"><div class="pro-image">No link</div></div></div>"""

    @Test
    fun grammarTutorialsLockLaterUnitsForNonSubscribers() {
        val rows = open(tutorials(3), ParseMode.PARSE_NEW_GRAMMAR_TUTORIAL)
        // For a non-subscriber the third unit is marked Premium, while the first two open freely.
        assertEquals(listOf("Unit 1", "Unit 2", "Unit 3 (Premium)"), rows.map { it.name })
        click(1)!!.assertOpens(NewGrammarTutorialDetailActivity::class.java, "http://www.elllo.org/grammar/2.htm", "Unit 2")

        // The locked unit opens the limited-feature dialog, whose message is formatted with 14;
        // its positive button leads to UpgradeActivity.
        assertNull(click(2))
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(screen.getString(R.string.dialog_new_feature_limited_mess, 14), messageOf(dialog))
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(UpgradeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun grammarTutorialsOpenFreelyWhenTheFeatureExpired() {
        // Stores the feature's timestamp 15 days in the past (15 × 86,400,000 ms). The third unit
        // then carries no marker and opens.
        ElloApplication.INSTANCE.getSharedPreferences("Prefs", 0).edit()
            .putLong(NewFeatures.grammarTutorialFeature.name, System.currentTimeMillis() - 15 * 86_400_000L).commit()
        val rows = open(tutorials(3), ParseMode.PARSE_NEW_GRAMMAR_TUTORIAL)
        assertEquals("Unit 3", rows[2].name)
        click(2)!!.assertOpens(NewGrammarTutorialDetailActivity::class.java, "http://www.elllo.org/grammar/3.htm", "Unit 3")
    }

    @Test
    fun gatedNewsOpenThreeFreelyThenAskNonSubscribers() {
        // Row 2 opens a lesson screen, while row 3 is refused with the same dialog for a
        // non-subscriber.
        open(mobilePage(5), ParseMode.PARSE_NEWS_ACADEMY)
        click(2)!!.assertOpens(OnlineLessonDetailActivity::class.java, pages.url("/lesson3.htm"), "Lesson 3")
        assertNull(click(3))
        assertEquals(screen.getString(R.string.dialog_new_feature_limited_mess, 14), messageOf(ShadowDialog.getLatestDialog() as MaterialDialog))

        // Once the subscription flag is set, row 4 opens, and it goes to
        // NewGrammarTutorialDetailActivity.
        AppPreferences.obtain(screen).setSubscriptionUser(true)
        click(4)!!.assertOpens(NewGrammarTutorialDetailActivity::class.java, pages.url("/lesson5.htm"), "Lesson 5")
    }

    /**
     * Reads the dialog's message from the library's message TextView.
     */
    private fun messageOf(dialog: MaterialDialog) =
        dialog.view.findViewById<android.widget.TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString()

    @Test
    fun mixerRowsTakeTheTitleBoxLink() {
        val mixer = { n: Int ->
            """<div class="mobilelist"><div class="floatleft"><a href="/m$n-image.htm"><img src="/m$n.jpg"></a></div><div class="titlebox"><a href="/m$n.htm">Mixer $n</a> What is your <b>hobby</b>? answers $n</div></div>"""
        }
        // Mixer rows take their name and link from the title box anchor rather than the image
        // link, and the block without media is skipped.
        val rows = open("""<div class="main">${mixer(1)}${mixer(2)}<div class="mobilelist">no media</div></div>""", ParseMode.PARSE_MIXER_LIST)
        assertEquals(listOf("Mixer 1", "Mixer 2"), rows.map { it.name })
        // The content is the title box text after the bold word.
        assertEquals("? answers 2", rows[1].content)
        click(0)!!.assertOpens(OnlineLessonDetailActivity::class.java, pages.url("/m1.htm"), "Mixer 1")
    }

    @Test
    fun tableRowsWithAnAnchorBecomeLessons() {
        // Only rows with an anchor become lessons: the header row is dropped, and a row with an
        // empty image cell still counts.
        val rows = open(
            """<div id="content"><table><tr><th>Lesson</th></tr><tr><td><img src="/v1.jpg"></td><td><a href="/v1.htm">Video 1</a></td></tr><tr><td></td><td><a href="/v2.htm">Video 2</a></td></tr></table></div>""",
            ParseMode.PARSE_VIDEO_TABLE_LIST
        )
        assertEquals(listOf("Video 1", "Video 2"), rows.map { it.name })
        // The icon comes from the first cell's image, resolved against the page.
        assertEquals(pages.url("/v1.jpg"), rows[0].iconUrl)
        click(1)!!.assertOpens(OnlineLessonDetailActivity::class.java, pages.url("/v2.htm"), "Video 2")
    }
}
