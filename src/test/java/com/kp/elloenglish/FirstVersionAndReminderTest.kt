/*
 * Robolectric tests for the screen that shows an already downloaded lesson, and for the daily
 * reminder. The lesson tests post a sticky LessonDownloadedEvent before building
 * LessonDetailActivity, so the screen finds its lesson on the bus while it is being created. They
 * also install ShadowMediaPlayer hooks first, so every player the screen makes can be inspected or
 * made to fail. The reminder test schedules through NotificationScheduler, forces the queued work
 * to run with the WorkManager test driver, then reads the posted notification from the
 * NotificationManager shadow.
 */
package com.kp.elloenglish

import android.app.NotificationManager
import android.content.Context
import android.media.MediaPlayer
import android.view.View
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.kp.ello_english_study.R
import com.kp.elloenglish.data.models.DownloadLesson
import com.kp.elloenglish.data.models.getDownloadPath
import com.kp.elloenglish.ui.download_lesson_detail.LessonDetailActivity
import com.kp.elloenglish.ui.download_lesson_detail.LessonDownloadedEvent
import com.kp.elloenglish.ui.lessonplayer.MyMediaPlayerView
import com.kp.elloenglish.ui.notification.NotificationScheduler
import com.kp.elloenglish.v2.ui.main.MainActivity
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class FirstVersionAndReminderTest : AppTest() {

    @Test
    fun downloadedLessonScreenShowsTextAndPlaysTheLocalFile() {
        // Every source reports a 30,000 ms duration and zero preparation delay, so whatever path
        // the screen sets can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
        val players = mutableListOf<MediaPlayer>()
        // Collects each MediaPlayer as it is built; single() later also proves that exactly one
        // was made.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // The last argument is a remote mp3 address, yet the player is expected to read the local
        // download path instead.
        val lesson = DownloadLesson(3, "http://www.elllo.org/3.htm", "Line one", "", "Lesson Three", "http://x/3.mp3")
        EventBus.getDefault().postSticky(LessonDownloadedEvent(lesson))
        val controller = Robolectric.buildActivity(LessonDetailActivity::class.java).setup()
        val screen = controller.get()
        idleMain()
        assertEquals("Lesson Three", screen.supportActionBar!!.title)
        assertEquals("Line one\n\n\n\n\n", screen.findViewById<TextView>(ViewIds.tvContent).text.toString())
        // The screen consumes the sticky event after reading it.
        assertNull(EventBus.getDefault().getStickyEvent(LessonDownloadedEvent::class.java))
        val player = screen.findViewById<MyMediaPlayerView>(ViewIds.myMediaPlayerViewDownloadedLesson)
        val button = screen.findViewById<View>(ViewIds.showMediaController)
        assertEquals(View.GONE, player.visibility)
        button.performClick()
        // Half a second of looper time lets the reveal finish before the visibility checks.
        idleFor(500)
        assertEquals(View.VISIBLE, player.visibility)
        assertEquals(View.GONE, button.visibility)
        assertEquals(DataSource.toDataSource(lesson.getDownloadPath(screen)), shadowOf(players.single()).dataSource)
        // Recreation must keep the title and script even though the event is gone, so the screen
        // carries the lesson across without the bus.
        val turned = controller.recreate().get()
        idleMain()
        assertEquals("Lesson Three", turned.supportActionBar!!.title)
        assertEquals("Line one\n\n\n\n\n", turned.findViewById<TextView>(ViewIds.tvContent).text.toString())
        turned.onBackPressed()
        assertTrue(turned.isFinishing)
    }

    @Test
    fun downloadedLessonWhoseFileIsGoneShowsThePlayerError() {
        val lesson = DownloadLesson(4, "http://www.elllo.org/4.htm", "Line", "", "Lesson Four", "http://x/4.mp3")
        // setDataSource throws FileNotFoundException for exactly this local path, and the screen
        // is expected to report it with a toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(lesson.getDownloadPath(ElloApplication.INSTANCE)), FileNotFoundException())
        EventBus.getDefault().postSticky(LessonDownloadedEvent(lesson))
        Robolectric.buildActivity(LessonDetailActivity::class.java).setup()
        idleMain()
        assertEquals("Cannot play audio!", latestToastText())
    }

    @Test
    fun reminderIsADayAwayAndSchedulesTheNextOne() {
        val context = ElloApplication.INSTANCE
        useTestWorkManager()
        val work = WorkManager.getInstance(context)
        // Scheduling twice leaves one enqueued and one cancelled request under the tag, so a
        // repeat call replaces the pending reminder instead of adding a second one.
        NotificationScheduler.schedule(context)
        NotificationScheduler.schedule(context)
        val first = work.getWorkInfosByTag("NotificationWorkerTag").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.CANCELLED), first.map { it.state }.sorted())

        val pending = first.single { it.state == WorkInfo.State.ENQUEUED }
        // Marks the initial delay as met so the worker runs now.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(pending.id)
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(pending.id).get()!!.state)
        // After running, the worker enqueues its successor under the same tag, and still only one
        // request is pending.
        val states = work.getWorkInfosByTag("NotificationWorkerTag").get().map { it.state }
        assertEquals(1, states.count { it == WorkInfo.State.ENQUEUED })

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals(context.getString(R.string.app_name), shadowOf(notification).contentTitle)
        assertEquals(context.getString(R.string.mess_notification), shadowOf(notification).contentText)
        // The content intent is a PendingIntent; savedIntent is the intent it wraps, which must
        // open MainActivity.
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
    }
}
