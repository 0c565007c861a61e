/*
 * Opens the online lesson screen on a served page and works its player controls against a shadow
 * MediaPlayer with a 60-second track. It covers play and pause, the skip buttons at both ends,
 * repeat, speed, hiding and showing the player, and the player's release on destroy.
 */
package com.kp.elloenglish

import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.kp.ello_english_study.R
import com.kp.elloenglish.ui.lessonplayer.MyMediaPlayerView
import com.kp.elloenglish.v2.ui.lesson_detail.OnlineLessonDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class AudioPlayerTest : AppTest() {

    /**
     * Serves the lesson page; it is closed after each test.
     */
    private val pages = PageServer()

    @After
    fun stopServer() = pages.close()

    @Test
    fun playerControlsWorkWithinTheTrack() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        lateinit var player: MediaPlayer
        // Keeps the MediaPlayer that the view creates, so the test can read the player's state.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        val url = pages.url("/lesson.htm")
        pages.page(url, """<div class="main"><div class="transcript">Hi</div><div class="audio"><source src="http://www.elllo.org/a.mp3"></div></div>""")
        val controller = Robolectric.buildActivity(
            OnlineLessonDetailActivity::class.java,
            Intent(ElloApplication.INSTANCE, OnlineLessonDetailActivity::class.java).putExtra("lesson_url_key", url)
        ).setup()
        val screen = controller.get()
        // The page is parsed off the main thread; the screen has its lesson once
        // onlineLessonDetail is set.
        idleUntil { screen.onlineLessonDetail != null }
        // Lets the looper clock run for half a second, for the player's delayed work.
        idleFor(500)
        val view = screen.findViewById<MyMediaPlayerView>(R.id.myMediaPlayerView)
        val playPause = view.findViewById<ImageView>(ViewIds.btnPlayPause)
        // Reads which drawable resource the button currently shows.
        fun icon() = shadowOf(playPause.drawable).createdFromResId

        assertTrue(player.isPlaying)
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(R.drawable.ic_pause, icon())
        playPause.performClick()
        assertFalse(player.isPlaying)
        assertEquals(R.drawable.ic_play, icon())

        // Seeks complete on the player's handler.
        fun seekThenPress(position: Int, button: Int): Int {
            view.seekTo(position)
            idleMain()
            view.findViewById<View>(button).performClick()
            idleMain()
            return player.currentPosition
        }
        // Backward skips five seconds: 20_000 becomes 15_000, and 3_000 stops at 0 rather than
        // going negative.
        assertEquals(0, seekThenPress(3_000, ViewIds.btnBackward))
        assertEquals(15_000, seekThenPress(20_000, ViewIds.btnBackward))
        // Forward skips ten seconds: 20_000 becomes 30_000, and 55_000 stops at 59_000, one second
        // short of the 60_000 end.
        assertEquals(30_000, seekThenPress(20_000, ViewIds.btnForward))
        assertEquals(59_000, seekThenPress(55_000, ViewIds.btnForward))

        view.findViewById<View>(ViewIds.ivRepeat).performClick()
        assertTrue(player.isLooping)
        val speed = view.findViewById<Button>(ViewIds.tvSpeed)
        // Each press moves to the next speed; the first press gives 0.5x.
        speed.performClick()
        assertEquals("Spd: 0.5x", speed.text.toString())
        speed.performClick()
        assertEquals("Spd: 0.75x", speed.text.toString())

        // Hiding slides the player away and brings back the button that shows it.
        view.findViewById<View>(ViewIds.ivHide).performClick()
        idleFor(500)
        assertEquals(View.GONE, view.visibility)
        val showButton = screen.findViewById<View>(R.id.showMediaController)
        assertEquals(View.VISIBLE, showButton.visibility)
        showButton.performClick()
        idleFor(500)
        assertEquals(View.VISIBLE, view.visibility)

        controller.destroy()
        // Destroying the screen releases the player, which leaves it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }
}
