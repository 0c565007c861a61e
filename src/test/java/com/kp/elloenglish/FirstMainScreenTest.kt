/*
 * Tests the main screen: its web tabs and drawer, lessons opened from links that add a
 * WebViewFragment with a media player, and the restoring of tabs and of the last lesson address.
 * It also covers the launch counter and the donate flag. Lessons are told apart from tabs by
 * hasMedia, and PageServer serves the lesson page with a title, an audio source and a transcript.
 * WorkManager runs synchronously, and every track lasts 60 seconds.
 */
package com.kp.elloenglish

import android.content.Context
import android.media.MediaPlayer
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.firebase.platforminfo.KotlinDetector
import com.kp.ello_english_study.R
import com.kp.elloenglish.storage.AppPreferences
import com.kp.elloenglish.ui.download.DownloadActivity
import com.kp.elloenglish.ui.lessonplayer.MyMediaPlayerView
import com.kp.elloenglish.ui.main.MainActivity
import com.kp.elloenglish.webview.WebViewFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class FirstMainScreenTest : AppTest() {

    private val pages = PageServer()
    /**
     * The raw shared preferences, read to check keys such as lastUrl directly.
     */
    private val prefs get() = ElloApplication.INSTANCE.getSharedPreferences("Prefs", Context.MODE_PRIVATE)
    private val lessonUrl = "http://www.elllo.org/english/1001/T1001-Plans.htm"

    @Before
    fun setUp() {
        useTestWorkManager()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        pages.page(lessonUrl, """<html><body><div class="lesson1title">1001 Weekend: Plans!</div>
            <div class="audio"><audio><source src="http://www.elllo.org/audio/1001.mp3"></audio></div>
            <div class="transcript"><p>Hello</p></div></body></html>""")
    }

    @After
    fun stopServer() = pages.close()

    private fun MainActivity.pager() = findViewById<ViewPager>(ViewIds.viewPager)

    private fun MainActivity.tabWebView(): WebView {
        // The first WebViewFragment without media is the tab checked here.
        val tab = supportFragmentManager.fragments.filterIsInstance<WebViewFragment>().first { !it.hasMedia }
        return tab.requireView().findViewById(ViewIds.webView)
    }

    /**
     * The lesson fragment, or null when none or more than one is open.
     */
    private fun MainActivity.lesson() = supportFragmentManager.fragments.filterIsInstance<WebViewFragment>().singleOrNull { it.hasMedia }

    @Test
    fun webTabsAndTheDrawer() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleMain()
        // The action bar shows the app name.
        assertEquals(main.getString(R.string.app_name), main.supportActionBar!!.title)
        val adapter = main.pager().adapter!!
        assertEquals(main.resources.getStringArray(R.array.tabs).toList(), (0 until adapter.count).map { adapter.getPageTitle(it).toString() })
        // The first tab loads the site root.
        assertEquals("http://www.elllo.org/", shadowOf(main.tabWebView()).lastLoadedUrl)
        assertTrue(main.tabWebView().settings.javaScriptEnabled)
        main.findViewById<NavigationView>(ViewIds.navigationView).menu.performIdentifierAction(R.id.nav_download, 0)
        // The drawer's download item opens DownloadActivity.
        assertEquals(DownloadActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // One screen creation counts as one opening.
        assertEquals(1, AppPreferences.obtain(main).getOpenAppCount())
    }

    @Test
    fun clickedLinkOpensAWebLessonWithItsPlayer() {
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleMain()
        val tabs = main.tabWebView()
        // The tab's client takes over the lesson link and returns true, so the WebView itself does
        // not navigate.
        assertTrue(shadowOf(tabs).webViewClient.shouldOverrideUrlLoading(tabs, lessonUrl))
        // The toolbar title comes from the page's title with punctuation dropped: 1001 Weekend:
        // Plans! becomes 1001 Weekend Plans.
        idleUntil { main.lesson()?.view?.findViewById<Toolbar>(ViewIds.toolBar)?.title == "1001 Weekend Plans" }

        // Opening the lesson stores its address as lastUrl.
        assertEquals(lessonUrl, prefs.getString("lastUrl", null))
        val lesson = main.lesson()!!.requireView()
        assertEquals(View.VISIBLE, lesson.findViewById<View>(ViewIds.toolBar).visibility)
        assertEquals(lessonUrl, shadowOf(lesson.findViewById<WebView>(ViewIds.webView)).lastLoadedUrl)
        // The player was given the audio source from the page.
        assertEquals(DataSource.toDataSource("http://www.elllo.org/audio/1001.mp3"), shadowOf(players.single()).dataSource)
        // The screen is kept on while a lesson is open.
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        val player = lesson.findViewById<MyMediaPlayerView>(ViewIds.myMediaPlayerView)
        val button = lesson.findViewById<View>(ViewIds.showMediaController)
        // Lets the player's slide-in finish before it is hidden and shown again.
        idleFor(500)
        assertEquals(View.VISIBLE, player.visibility)
        player.findViewById<View>(ViewIds.ivHide).performClick()
        idleFor(500)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        idleFor(500)
        assertEquals(View.VISIBLE, player.visibility)

        main.onBackPressed()
        idleMain()
        assertNull(main.lesson())
        // Back closes the lesson, forgets lastUrl and clears keep-screen-on; a second back
        // finishes the activity.
        assertNull(prefs.getString("lastUrl", null))
        assertFalse(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun lessonWhosePlayerPageNamesNoAudioStillGetsItsTitle() {
        val url = "http://www.elllo.org/english/1002/T1002-Music.htm"
        pages.page(url, """<html><body><div class="lesson1title">1002 Music</div>
            <div class="audio"><iframe src="http://player.example/embed"></iframe></div></body></html>""")
        // The audio block holds only an iframe, yet the lesson still opens and takes its title.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.openUrl(url)
        idleUntil { main.lesson()?.view?.findViewById<Toolbar>(ViewIds.toolBar)?.title == "1002 Music" }
    }

    @Test
    fun recreatedScreenKeepsItsTabAddressesAndOneLesson() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().openUrl(lessonUrl)
        idleMain()
        // After recreation, one back-stack entry remains for the lesson, and its address is
        // reloaded.
        val main = controller.recreate().get()
        idleFor(1000)
        assertEquals("http://www.elllo.org/", shadowOf(main.tabWebView()).lastLoadedUrl)
        assertEquals(1, main.supportFragmentManager.backStackEntryCount)
        assertEquals(lessonUrl, shadowOf(main.lesson()!!.requireView().findViewById<WebView>(ViewIds.webView)).lastLoadedUrl)
    }

    @Test
    fun lastTabAndAddressComeBackAndPausedClicksAreIgnored() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        first.get().pager().currentItem = 5
        first.pause()
        // While the screen is paused, openUrl opens nothing.
        first.get().openUrl(lessonUrl)
        idleMain()
        assertNull(first.get().lesson())
        first.stop().destroy()
        // Stored synchronously, as the address the next screen should bring back.
        prefs.edit().putString("lastUrl", lessonUrl).commit()

        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleMain()
        // The tab chosen on the first screen, 5, comes back on the second.
        assertEquals(5, second.pager().currentItem)
        // The lesson is not there right after start, but it appears within a second.
        assertNull(second.lesson())
        idleFor(1000)
        assertNotEquals(null, second.lesson())
    }

    @Test
    fun sixthOpenSetsTheDonateFlag() {
        repeat(6) { Robolectric.buildActivity(MainActivity::class.java).setup() }
        val preferences = AppPreferences.obtain(ElloApplication.INSTANCE)
        assertEquals(6, preferences.getOpenAppCount())
        // After six openings the raw KEY_SHOW_DONATE flag is set, while shouldShowDonate still
        // answers false.
        assertFalse(preferences.shouldShowDonate())
        assertTrue(prefs.getBoolean("KEY_SHOW_DONATE", false))
    }

    @Test
    fun kotlinVersionString() {
        assertEquals(KotlinVersion.CURRENT.toString(), KotlinDetector.detectVersion())
        // The detected version is three dot-separated numbers, the same as the running Kotlin
        // version.
        assertTrue(KotlinDetector.detectVersion()!!.matches(Regex("\\d+\\.\\d+\\.\\d+")))
    }
}
