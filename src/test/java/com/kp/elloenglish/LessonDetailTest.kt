/*
 * Robolectric tests for OnlineLessonDetailActivity and its two subclasses, which fetch a lesson
 * page, parse it into Script, Vocabulary and Quiz tabs, and wire up audio, video, sharing,
 * reporting and downloads. Each test serves a small HTML body from a local PageServer, opens the
 * screen through open() and waits for parsing to finish. The fixtures at the bottom carry exactly
 * the markup the parsers look for. ShadowMediaPlayer is primed before every test so that the audio
 * source a screen chooses can be read back. Downloaded lessons arrive instead through a sticky
 * LessonDownloadedEvent.
 */
package com.kp.elloenglish

import android.Manifest
import android.content.Intent
import android.media.MediaPlayer
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import com.kp.ello_english_study.R
import com.kp.elloenglish.data.RemoteConfig
import com.kp.elloenglish.storage.AppPreferences
import com.kp.elloenglish.ui.download_lesson_detail.LessonDownloadedEvent
import com.kp.elloenglish.data.models.DownloadLesson
import com.kp.elloenglish.data.models.getDownloadPath
import com.kp.elloenglish.v2.ui.lesson_detail.OnlineLessonDetailActivity
import com.kp.elloenglish.v2.ui.lesson_detail.tabs.QuizFragment
import com.kp.elloenglish.v2.ui.new_grammar_tutorial.detail.NewGrammarTutorialDetailActivity
import com.kp.elloenglish.v2.ui.subscription.UpgradeActivity
import com.kp.elloenglish.v2.ui.tutorial_detail.TutorialDetailActivity
import configserver.ConfigServer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class LessonDetailTest : AppTest() {

    /**
     * The host passed here is the one whose config URL is registered before each test.
     */
    private val pages = PageServer("player.vimeo.com")
    /**
     * JUnit builds a new instance per test, so this list only holds players created by the current
     * test.
     */
    private val players = mutableListOf<MediaPlayer>()
    private val app get() = ElloApplication.INSTANCE

    @Before
    fun mediaPlayersCanPlayAnything() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // The config lists a 720p and a 360p file; the lesson test expects the screen to pick the
        // 360p one.
        pages.page("https://player.vimeo.com/video/12345/config", VIMEO_CONFIG)
    }

    @After
    fun stopServer() = pages.close()

    /**
     * Every call serves its HTML at the same path, replacing the previous page, and passes that
     * page's URL as lesson_url_key. The name extra is added only when given; without it the title
     * comes from the page.
     */
    private fun <T : OnlineLessonDetailActivity> open(html: String, type: Class<T>, name: String? = null): T {
        val url = pages.url("/lesson.htm")
        pages.page(url, "<html><body>$html</body></html>")
        val intent = Intent(app, type).putExtra("lesson_url_key", url)
        name?.let { intent.putExtra("lesson_name_key", it) }
        val screen = Robolectric.buildActivity(type, intent).setup().get()
        // Waiting for the progress bar as well means the views are in their loaded state before
        // any assertion runs.
        idleUntil { screen.onlineLessonDetail != null && screen.findViewById<View>(R.id.progressBarOnlineDetailLesson).visibility == View.GONE }
        return screen
    }

    private fun OnlineLessonDetailActivity.tabTitles(): List<String> {
        val adapter = findViewById<ViewPager>(R.id.viewPagerLessonDetail).adapter!!
        return (0 until adapter.count).map { adapter.getPageTitle(it).toString() }
    }

    private fun OnlineLessonDetailActivity.menuItem(id: Int): MenuItem {
        // Idles first so that a menu update posted after loading is applied before an item's
        // visibility is read.
        idleMain()
        return findViewById<Toolbar>(R.id.toolBar).menu.findItem(id)
    }

    private fun dataSourceOf(player: MediaPlayer) = shadowOf(player).dataSource

    @Test
    fun lessonPageIsParsedIntoTabsAudioAndVideo() {
        val screen = open(LESSON, OnlineLessonDetailActivity::class.java)
        assertEquals("Weekend Plans", screen.supportActionBar!!.title)
        // The page's Notes tab is shown as Vocabulary, and the Quiz tab keeps its place.
        assertEquals(listOf("Script", "Vocabulary", "Quiz"), screen.tabTitles())
        val detail = screen.onlineLessonDetail!!
        // Images are stripped from the script while its text stays.
        assertFalse(detail.script!!.contains("<img"))
        assertTrue(detail.script!!.contains("Hello there"))
        // Newlines are removed and the contents of the items div are cut out: the word plan comes
        // back wrapped in strong, with its image dropped.
        assertEquals("<strong>plan</strong>", detail.vocabs!!.replace("\n", "").substringAfter("items\">").substringBefore("</div>").trim())
        // The quiz id is taken from the href of the Quiz tab, here view4.
        assertEquals("view4", screen.quizId)
        assertEquals("http://www.elllo.org/video/360.mp4", screen.videoUrl)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.exoPlayerView).visibility)
        // The audio source comes from the audio element.
        assertEquals(DataSource.toDataSource("http://www.elllo.org/audio/plans.mp3"), dataSourceOf(players.single()))
        assertTrue(screen.menuItem(R.id.action_download).isVisible)
        // Once the video loads, the audio waits paused behind its button, with repeat off.
        val audio = shadowOf(players.single())
        idleUntil { screen.findViewById<View>(R.id.showMediaController).visibility == View.VISIBLE && audio.state != ShadowMediaPlayer.State.PREPARING }
        assertFalse(players.single().isPlaying)
        assertFalse(players.single().isLooping)
    }

    @Test
    fun pageWithoutTabBarOrVocabularyHasOnlyTheScript() {
        // This page has no tab bar, no vocabulary box, no lesson title and no audio. The name
        // extra becomes the title, only Script remains, and the view2 quiz block alone adds no
        // Quiz tab.
        val screen = open("""<div class="main"><div class="transcript"><p>Only words</p></div><div id="view2"><div class="sidequiz">q</div></div></div>""",
            OnlineLessonDetailActivity::class.java, "Given Name")
        assertEquals("Given Name", screen.supportActionBar!!.title)
        assertEquals(listOf("Script"), screen.tabTitles())
        assertFalse(screen.menuItem(R.id.action_download).isVisible)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.myMediaPlayerView).visibility)
    }

    @Test
    fun soundCloudPlaysWithAFreshTokenUnlessTheWebPlayerIsOn() {
        val server = ConfigServer(0, false).start()
        // The system property directs the app's config requests to this local server; the finally
        // block stops it and repoints the property whatever happens.
        System.setProperty("ello.config.server", server.url())
        try {
            val screen = open(SOUND_CLOUD, OnlineLessonDetailActivity::class.java)
            val token = app.soundCloudAccessToken!!.accessToken
            // The iframe's url parameter is percent-decoded to the track address and /stream is
            // appended. The token just fetched goes into a Bearer Authorization header.
            assertEquals(
                DataSource.toDataSource(screen, android.net.Uri.parse("https://api.soundcloud.com/tracks/42/stream"),
                    mapOf("Authorization" to "Bearer $token")),
                dataSourceOf(players.single())
            )
        } finally {
            server.stop()
            System.setProperty("ello.config.server", "http://127.0.0.1:9")
        }
        // With this config the same page loads the SoundCloud widget into the WebView player
        // instead of the media player.
        app.config = RemoteConfig(true)
        val web = open(SOUND_CLOUD, OnlineLessonDetailActivity::class.java)
        val widget = web.findViewById<WebView>(ViewIds.webViewPlayer)
        assertEquals(View.VISIBLE, widget.visibility)
        // The widget URL keeps the decoded track address followed by its next parameter.
        assertTrue(shadowOf(widget).lastLoadDataWithBaseURL.data.contains("w.soundcloud.com/player/?url=https://api.soundcloud.com/tracks/42&"))
    }

    @Test
    fun shareAndReportGoThroughChoosers() {
        val screen = open(LESSON, OnlineLessonDetailActivity::class.java, "Plans")
        screen.onOptionsItemSelected(screen.menuItem(R.id.action_share))
        // Share and report each start a chooser, whose EXTRA_INTENT holds the real intent.
        val share = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share text joins a fixed app label, the lesson name and the page URL.
        assertEquals("Ello English Study - Plans: ${pages.url("/lesson.htm")}", share.getStringExtra(Intent.EXTRA_TEXT))
        screen.onOptionsItemSelected(screen.menuItem(R.id.action_report))
        val report = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("message/rfc822", report.type)
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(pages.url("/lesson.htm")))
    }

    @Test
    fun downloadQueuesTheChosenMediaThenLimitsNonSubscribers() {
        // Granting storage permission up front keeps a permission request from taking the place of
        // the choice dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val screen = open(LESSON, OnlineLessonDetailActivity::class.java, "Plans")
        screen.onOptionsItemSelected(screen.menuItem(R.id.action_download))
        val choice = ShadowDialog.getLatestDialog() as MaterialDialog
        val options = choice.getRecyclerView()
        idleFor(100)
        // There are two choices because the lesson page has both audio and video.
        assertEquals(2, options.adapter!!.itemCount)
        // The first row is the audio: the queued lesson is an mp3 pointing at the page's audio
        // file.
        options.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        choice.getActionButton(WhichButton.POSITIVE).performClick()

        val queued = screen.dataManager.getAllLessons().single()
        assertEquals("Plans", queued.name)
        assertTrue(queued.isMp3)
        assertEquals("http://www.elllo.org/audio/plans.mp3", queued.mediaUrl)
        assertFalse(screen.menuItem(R.id.action_download).isVisible)
        assertEquals(screen.getString(R.string.mess_download_started_shortly), latestToastText())

        // A second screen, with one download already queued for this non-subscriber, gets the
        // limit dialog. Its positive button leads to UpgradeActivity and queues nothing.
        val next = open(LESSON, OnlineLessonDetailActivity::class.java, "Again")
        next.onOptionsItemSelected(next.menuItem(R.id.action_download))
        val limit = ShadowDialog.getLatestDialog() as MaterialDialog
        limit.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(UpgradeActivity::class.java.name, shadowOf(next).nextStartedActivity.component!!.className)
        assertEquals(1, next.dataManager.getAllLessons().size)
    }

    @Test
    fun downloadHintShowsOnce() {
        // The hint waits half a second of real time.
        val first = open(LESSON, OnlineLessonDetailActivity::class.java)
        // Sleeping 700 ms leaves a margin past the hint's delay before idling runs what it posted.
        Thread.sleep(700)
        idleMain()
        assertTrue(first.showsTapTarget())
        // The second screen shows no hint, so the first showing is remembered beyond a single
        // screen.
        val second = open(LESSON, OnlineLessonDetailActivity::class.java)
        Thread.sleep(700)
        idleMain()
        assertFalse(second.showsTapTarget())
    }

    @Test
    fun quizTabShowsOnlyTheQuizOnceThePageLoaded() {
        val screen = open(LESSON, OnlineLessonDetailActivity::class.java)
        idleMain()
        val quiz = screen.supportFragmentManager.fragments.filterIsInstance<QuizFragment>().single()
        val web = quiz.requireView().findViewById<WebView>(ViewIds.webViewQuizz)
        // The quiz WebView loads the lesson page itself but stays invisible until the quiz script
        // has run.
        assertEquals(pages.url("/lesson.htm"), shadowOf(web).lastLoadedUrl)
        assertEquals(View.INVISIBLE, web.visibility)
        // The WebView reports the finished page; the quiz script goes in and the page shows a second later.
        shadowOf(web).webViewClient.onPageFinished(web, pages.url("/lesson.htm"))
        val script = shadowOf(web).lastLoadedUrl
        assertTrue(script.startsWith("javascript:"))
        // The script shows the quiz block found by its id, and also reaches the view1 block.
        assertTrue(script.contains("document.getElementById('view4');if(") && script.contains("style.display='block'"))
        assertTrue(script.contains("document.getElementById('view1');"))
        // Half a second of looper time is not enough, because the reveal waits on real time; the
        // test therefore sleeps a full second before idling.
        idleFor(500)
        assertEquals(View.INVISIBLE, web.visibility)
        Thread.sleep(1000)
        idleFor(100)
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals(View.GONE, quiz.requireView().findViewById<View>(ViewIds.progressBarQuizz).visibility)
    }

    @Test
    fun downloadedLessonOpensFromItsLocalFile() {
        val lesson = DownloadLesson(7, "http://www.elllo.org/english/7.htm", "Saved words", "<b>v</b>", "Saved", "http://x/7.mp3")
        EventBus.getDefault().postSticky(LessonDownloadedEvent(lesson))
        // Built without a lesson_url_key extra, the screen takes its lesson from the sticky event
        // instead of fetching a page.
        val controller = Robolectric.buildActivity(OnlineLessonDetailActivity::class.java).setup()
        val screen = controller.get()
        idleMain()
        assertEquals("Saved", screen.supportActionBar!!.title)
        // The player reads the local download path rather than the lesson's remote mp3 address.
        assertEquals(DataSource.toDataSource(lesson.getDownloadPath(screen)), dataSourceOf(players.single()))
        assertEquals(listOf("Script", "Vocabulary", "Quiz"), screen.tabTitles())
        // A lesson that is already downloaded offers no download action.
        assertFalse(screen.menuItem(R.id.action_download).isVisible)
        assertNull(EventBus.getDefault().getStickyEvent(LessonDownloadedEvent::class.java))
        assertEquals("Saved", controller.recreate().get().supportActionBar!!.title)
    }

    @Test
    fun tutorialDetailsUseTheirOwnParsers() {
        // TutorialDetailActivity parses the same markup into the same tabs and audio address.
        val tutorial = open(LESSON, TutorialDetailActivity::class.java)
        assertEquals(listOf("Script", "Vocabulary", "Quiz"), tutorial.tabTitles())
        assertEquals("http://www.elllo.org/audio/plans.mp3", tutorial.onlineLessonDetail!!.audioUrl)

        // The grammar parser reads the script from the spacer block.
        val grammar = open("""<div class="main"><div class="spacer"><p>Grammar point</p></div></div>""", NewGrammarTutorialDetailActivity::class.java, "Unit 1")
        assertEquals(listOf("Script"), grammar.tabTitles())
        assertTrue(grammar.onlineLessonDetail!!.script!!.contains("Grammar point"))
    }
}

/**
 * A lesson page with a title block, a three-tab bar whose second tab is Notes, a transcript with
 * an image, a vocabulary item with an image, a video iframe and an audio element; each test above
 * asserts what these parts become.
 */
private val LESSON = """
<div class="main">
  <div class="lesson1title">Weekend Plans</div>
  <ul class="tabs"><li><a href="#view1">Script</a></li><li><a href="#view3">Notes</a></li><li><a href="#view4">Quiz</a></li></ul>
  <div id="view1"><div class="transcript"><p>Hello there</p><img src="/face.png"></div></div>
  <div class="notes_box"><div class="text_box"><div class="items">plan<img src="/plan.png"></div></div></div>
  <div class="videoWrapper"><iframe src="https://player.vimeo.com/video/12345?autoplay=1"></iframe></div>
  <div class="audio"><audio controls><source src="http://www.elllo.org/audio/plans.mp3"></audio></div>
</div>
"""

/**
 * The track address sits percent-encoded in the iframe's url parameter, and the next parameter is
 * joined by an HTML-escaped ampersand.
 */
private val SOUND_CLOUD = """
<div class="main"><div class="transcript"><p>Words</p></div>
  <div class="audio"><iframe src="https://w.soundcloud.com/player/?url=https%3A%2F%2Fapi.soundcloud.com%2Ftracks%2F42&amp;color=ff5500"></iframe></div>
</div>
"""

/**
 * Video config with two progressive files, listed highest quality first.
 */
private val VIMEO_CONFIG = """
{"request":{"files":{"progressive":[{"quality":"720p","url":"http://www.elllo.org/video/720.mp4"},{"quality":"360p","url":"http://www.elllo.org/video/360.mp4"}]}}}
"""
