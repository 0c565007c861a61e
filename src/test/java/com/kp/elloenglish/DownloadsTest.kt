/*
 * Tests the downloads feature end to end on Robolectric: the lesson store, the downloader, and the
 * downloads screen. The downloader fetches pending lessons from a PageServer one at a time and
 * posts DownloadProgressEvents, and the screen's rows, menus and clicks are driven through the
 * RecyclerView. Every test first lets the application's own start finish, then registers one
 * subscriber that collects progress events. Store and downloader are read from the current
 * application each time, because each test gets a new application.
 */
package com.kp.elloenglish

import android.graphics.Color
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.kp.ello_english_study.R
import com.kp.elloenglish.data.SoundCloudAccessToken
import com.kp.elloenglish.data.models.DownloadLesson
import com.kp.elloenglish.data.models.DownloadStatus
import com.kp.elloenglish.data.models.getDownloadFolder
import com.kp.elloenglish.data.models.getDownloadPath
import com.kp.elloenglish.storage.AppPreferences
import com.kp.elloenglish.ui.download.DownloadActivity
import com.kp.elloenglish.ui.download.DownloadProgressEvent
import com.kp.elloenglish.ui.download.LessonDownloader
import com.kp.elloenglish.ui.download_lesson_detail.LessonDownloadedEvent
import com.kp.elloenglish.v2.ui.lesson_detail.OnlineLessonDetailActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadsTest : AppTest() {

    private val pages = PageServer()
    private val app get() = ElloApplication.INSTANCE
    private val downloader: LessonDownloader get() = app.downloader
    private val store get() = downloader.dataManager
    private val progress = mutableListOf<DownloadProgressEvent>()
    /**
     * 10_000 bytes cycling through 0 to 250, so a file that is cut short or reordered fails the
     * content check.
     */
    private val audio = ByteArray(10_000) { (it % 251).toByte() }

    @Before
    fun waitForTheStartupDownloadCheck() {
        // The application's own start ends with downloadNext on an empty store.
        idleUntil { app.soundCloudAccessToken != null }
        // Gives the startup downloadNext time to end before a test adds lessons, so that run does
        // not take them.
        Thread.sleep(300)
        EventBus.getDefault().register(object {
            @Subscribe
            fun on(event: DownloadProgressEvent) {
                // Events may arrive on the downloader's thread, so the list is locked on every add
                // and read.
                synchronized(progress) { progress.add(event) }
            }
        })
    }

    @After
    fun stopServer() = pages.close()

    private fun lesson(name: String, url: String) = store.createLesson(name, "http://www.elllo.org/$name.htm", "Text of $name", "", url, true)

    /**
     * Reads the saved progress back by id; single fails if the lesson is gone.
     */
    private fun status(lesson: DownloadLesson) = store.getAllLessons().single { it.id == lesson.id }.downloadProgress

    @Test
    fun storeKeepsLessonsAndRemovesTheirFiles() {
        val saved = lesson("Saved", "http://www.elllo.org/saved.mp3")
        assertEquals(listOf("Saved"), store.getAllLessons().map { it.name })
        assertEquals("Text of Saved", store.getAllLessons().single().contentText)
        saved.downloadProgress = 42
        store.saveLesson(saved)
        assertEquals(42, status(saved))
        // Writes a file at the lesson's download path, to show that removeLesson deletes it.
        val file = File(saved.getDownloadPath(app)).apply { writeText("sound") }
        store.removeLesson(saved)
        assertTrue(store.getAllLessons().isEmpty())
        assertFalse(file.exists())
    }

    @Test
    fun downloaderTakesPendingLessonsOneByOneAndMarksErrors() {
        pages.file("http://www.elllo.org/one.mp3", audio)
        pages.fail("http://www.elllo.org/two.mp3", 404)
        pages.file("http://www.elllo.org/three.mp3", audio)
        val one = lesson("One", "http://www.elllo.org/one.mp3")
        val two = lesson("Two", "http://www.elllo.org/two.mp3")
        val three = lesson("Three", "http://www.elllo.org/three.mp3")
        downloader.downloadNext()
        // A second call while one.mp3 is downloading must not start it again; only one request for
        // it is counted below.
        downloader.downloadNext()
        idleUntil { status(three) == DownloadStatus.DownloadSuccess }
        assertEquals(1, synchronized(pages.requests) { pages.requests.count { it == "http://www.elllo.org/one.mp3" } })

        assertEquals(DownloadStatus.DownloadSuccess, status(one))
        assertEquals(DownloadStatus.Error, status(two))
        assertTrue(audio.contentEquals(File(one.getDownloadPath(app)).readBytes()))
        val events = synchronized(progress) { progress.toList() }
        // Progress events first name one, then two, then three, so lessons are started in creation
        // order.
        assertEquals(listOf(one.id, two.id, three.id), events.map { it.lessonId }.distinct())
        assertEquals(DownloadStatus.Downloading, events.first().progress)
        assertTrue(events.any { it.lessonId == one.id && it.progress in 1..100 })
        // Among two's negative values other than Downloading there is exactly one, and it is
        // Error.
        assertEquals(DownloadStatus.Error, events.single { it.lessonId == two.id && it.progress < 0 && it.progress != DownloadStatus.Downloading }.progress)
        // No lesson is current once the queue is drained.
        assertEquals(null, downloader.currentLesson)
    }

    @Test
    fun soundCloudDownloadsSendTheBearerToken() {
        // Set directly, with a minute left before it expires.
        app.soundCloudAccessToken = SoundCloudAccessToken("secret-token", System.currentTimeMillis() + 60_000)
        val url = "http://api.soundcloud.com/tracks/9/stream"
        pages.file(url, audio)
        val track = lesson("Track", url)
        downloader.downloadNext()
        idleUntil { status(track) == DownloadStatus.DownloadSuccess }
        // The server recorded the Authorization header that was sent with the SoundCloud stream
        // request.
        assertEquals("Bearer secret-token", pages.authorizations[url])
    }

    private fun openDownloads(): Pair<DownloadActivity, RecyclerView> {
        val screen = Robolectric.buildActivity(DownloadActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(ViewIds.recyclerViewDownload)
        // The adapter is set after the screen starts, so the looper runs until it is there.
        idleUntil { list.adapter != null }
        // Progress events rebind rows; without change animations a row keeps its holder.
        list.itemAnimator = null
        idleFor(100)
        return Pair(screen, list)
    }

    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    private fun View.progressText() = findViewById<TextView>(ViewIds.tvDownloadProgress)

    /** Opens the row's menu; the items it lists are the visible ones. */
    private fun View.menu(): ListView {
        findViewById<View>(ViewIds.ivMore).performClick()
        idleMain()
        // The row menu appears as the application's latest popup, whose content is a ListView.
        return shadowOf(app).latestPopupWindow.contentView as ListView
    }

    private fun ListView.ids() = (0 until adapter.count).map { (adapter.getItem(it) as MenuItem).itemId }

    private fun View.pick(id: Int) {
        val menu = menu()
        // The position passed is the id's index among the visible items; an id that isn't shown
        // gives -1.
        menu.performItemClick(null, menu.ids().indexOf(id), 0)
        idleMain()
    }

    @Test
    fun downloadScreenListsStatesAndFollowsProgress() {
        // One row per state; 42 is a progress percentage, shown as 42%.
        val states = listOf(DownloadStatus.NotStart, DownloadStatus.Error, DownloadStatus.DownloadSuccess, 42)
        states.forEachIndexed { i, state ->
            lesson("L$i", "http://nowhere.example/$i.mp3").apply { downloadProgress = state; store.saveLesson(this) }
        }
        val (screen, list) = openDownloads()
        assertEquals(screen.getString(R.string.download_folder, getDownloadFolder(screen)),
            screen.findViewById<TextView>(ViewIds.tvDownloadFolder).text.toString())
        // Rows keep the store's order, so L0 to L3 are rows 0 to 3.
        assertEquals(listOf("Waiting", "Error", "Downloaded", "42%"), (0..3).map { list.row(it).progressText().text.toString() })
        assertEquals(listOf(Color.BLACK, Color.RED, Color.GREEN, Color.BLACK), (0..3).map { list.row(it).progressText().currentTextColor })
        // A finished row hides its progress bar, while the 42% row shows the bar filled to 42.
        assertEquals(View.GONE, list.row(2).findViewById<ProgressBar>(ViewIds.progressBarDownload).visibility)
        assertEquals(42, list.row(3).findViewById<ProgressBar>(ViewIds.progressBarDownload).progress)

        // An event for the first lesson changes its row to 57% without reopening the screen.
        EventBus.getDefault().post(DownloadProgressEvent(store.getAllLessons()[0].id, 57))
        idleFor(100)
        assertEquals("57%", list.row(0).progressText().text.toString())

        // A downloaded row offers only delete; a failed row offers delete and redownload.
        assertEquals(listOf(R.id.action_delete), list.row(2).menu().ids())
        assertEquals(listOf(R.id.action_delete, R.id.action_redownload), list.row(1).menu().ids())
    }

    @Test
    fun rowMenuDeletesAndRedownloadsButSparesTheRunningDownload() {
        // At 1_000 bytes a second, the 10_000-byte file takes about ten seconds, so the download
        // is still running while the menu is used.
        pages.file("http://www.elllo.org/slow.mp3", audio, bytesPerSecond = 1_000)
        val running = lesson("Slow", "http://www.elllo.org/slow.mp3")
        val failed = lesson("Failed", "http://www.elllo.org/failed.mp3").apply { downloadProgress = DownloadStatus.Error; store.saveLesson(this) }
        downloader.downloadNext()
        idleUntil { downloader.currentLesson?.id == running.id }
        val (screen, list) = openDownloads()

        list.row(0).pick(R.id.action_delete)
        // The running row can be neither deleted nor redownloaded; each attempt shows its error
        // toast, and both rows remain.
        assertEquals(screen.getString(R.string.mess_delete_error), latestToastText())
        list.row(0).pick(R.id.action_redownload)
        assertEquals(screen.getString(R.string.mess_download_error), latestToastText())
        assertEquals(2, list.adapter!!.itemCount)

        list.row(1).pick(R.id.action_redownload)
        // Redownload puts a failed lesson back to waiting.
        assertEquals(DownloadStatus.NotStart, status(failed))

        list.row(1).pick(R.id.action_delete)
        idleFor(100)
        assertEquals(1, list.adapter!!.itemCount)
        // The row leaves the list within 100 ms; the store entry is polled for, since it may be
        // removed later.
        idleUntil { store.getAllLessons().none { it.id == failed.id } }
    }

    @Test
    fun finishedRowsOpenOfflineAndOthersOnline() {
        val done = lesson("Done", "http://x/done.mp3").apply { downloadProgress = DownloadStatus.DownloadSuccess; store.saveLesson(this) }
        lesson("Waiting", "http://x/waiting.mp3")
        val (screen, list) = openDownloads()
        list.row(0).performClick()
        // A finished lesson is handed over as a sticky event and opens the detail screen with no
        // URL extra.
        assertEquals(done.id, EventBus.getDefault().getStickyEvent(LessonDownloadedEvent::class.java).lesson.id)
        val offline = shadowOf(screen).nextStartedActivity
        assertEquals(OnlineLessonDetailActivity::class.java.name, offline.component!!.className)
        assertFalse(offline.hasExtra("lesson_url_key"))
        list.row(1).performClick()
        val online = shadowOf(screen).nextStartedActivity
        // Other rows open the lesson online by its page URL, which the lesson helper builds from
        // the name, and pass its name.
        assertEquals("http://www.elllo.org/Waiting.htm", online.getStringExtra("lesson_url_key"))
        assertEquals("Waiting", online.getStringExtra("lesson_name_key"))
    }

    @Test
    fun downloadHintShowsOnceThereIsARow() {
        lesson("Any", "http://x/any.mp3")
        val (first, _) = openDownloads()
        // The hint appears after a real-time delay, so the test sleeps before running the looper.
        Thread.sleep(700)
        idleMain()
        assertTrue(first.showsTapTarget())
        // Showing the hint records it in preferences, so the second screen shows no hint.
        assertTrue(AppPreferences.obtain(first).isDownloadTutorialShown())
        val (second, _) = openDownloads()
        Thread.sleep(700)
        idleMain()
        assertFalse(second.showsTapTarget())
    }
}
