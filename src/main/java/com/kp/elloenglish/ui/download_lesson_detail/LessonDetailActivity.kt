/*
 * Shows a downloaded lesson with its text, a banner ad, an audio player and a full-screen ad on
 * leaving. The lesson arrives as a sticky LessonDownloadedEvent, which reaches onLessonOpen only
 * after onStart registers the activity on the default EventBus; onStop unregisters it.
 * onLessonOpen fills in the title and text, loads the lesson's download path into
 * MyMediaPlayerView and wires the floating button that reveals the player. When the player slides
 * away it posts MediaViewHiddenEvent, which brings the button back. onDestroy releases the player
 * and the ad, and on a configuration change it reposts the stored event for the recreated
 * activity.
 */
package com.kp.elloenglish.ui.download_lesson_detail

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.kp.ello_english_study.R
import com.kp.elloenglish.ViewIds
import com.kp.elloenglish.base.BaseActivity
import com.kp.elloenglish.data.EventNames
import com.kp.elloenglish.data.models.getDownloadPath
import com.kp.elloenglish.ui.lessonplayer.MediaViewHiddenEvent
import com.kp.elloenglish.ui.lessonplayer.MyMediaPlayerView
import com.kp.elloenglish.utils.ads.manager.AdsManager
import com.kp.elloenglish.utils.ads.manager.FullScreenAdsHolder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class LessonDetailActivity : BaseActivity() {
    /**
     * Set in initViews. The ?. calls in onBackPressed and onDestroy skip the ad while this holder
     * or its fullscreenAds is null.
     */
    private var fullScreenAdsHolder: FullScreenAdsHolder? = null
    /**
     * Null until a lesson event arrives. After that it is the only remaining copy of the lesson,
     * because onLessonOpen removes the sticky event.
     */
    private var lessonEvent: LessonDownloadedEvent? = null

    override fun getLayoutResId(): Int =
        R.layout.activity_lesson_detail

    override fun initViews(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbarDetail))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Lets the lesson text scroll inside the TextView itself.
        findViewById<TextView>(ViewIds.tvContent).setMovementMethod(ScrollingMovementMethod())
        val layoutContainer = findViewById<FrameLayout>(ViewIds.adsContainer)
        AdsManager.addBanner(layoutContainer)
        // load full-screen ad, shown when leaving the screen
        fullScreenAdsHolder = AdsManager.loadFullScreenAds(this, false)

        FirebaseAnalytics.getInstance(this).logEvent(EventNames.openDownloadedLessonDetail, null)
    }

    override fun onBackPressed() {
        // The ad is shown before super.onBackPressed finishes the activity. A null holder or ad
        // just skips it.
        fullScreenAdsHolder?.fullscreenAds?.show()
        super.onBackPressed()
    }

    /**
     * Releases the MediaPlayer and stops its progress timer so neither outlives the activity. On a
     * configuration change the lesson is posted again, for the activity that takes this one's place.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isChangingConfigurations) lessonEvent?.let { EventBus.getDefault().postSticky(it) }
        fullScreenAdsHolder?.fullscreenAds?.destroy()
        findViewById<MyMediaPlayerView>(ViewIds.myMediaPlayerViewDownloadedLesson).release()
    }

    /**
     * Sticky, so a LessonDownloadedEvent posted before onStart registered this activity is still
     * delivered right after registration.
     */
    @Subscribe(sticky = true)
    @SuppressLint("RestrictedApi")
    fun onLessonOpen(event: LessonDownloadedEvent) {
        supportActionBar?.setTitle(event.lesson.name)
        findViewById<TextView>(ViewIds.tvContent).setText(
            event.lesson.contentText + "\n\n\n\n\n"
        )
        findViewById<MyMediaPlayerView>(ViewIds.myMediaPlayerViewDownloadedLesson).loadUrl(
            event.lesson.getDownloadPath(this)
        )
        findViewById<FloatingActionButton>(ViewIds.showMediaController).setOnClickListener {
            showMediaPlayer(it)
        }

        // Removed once handled, so going through onStop and onStart again does not reload the
        // player and restart the audio. onDestroy posts it again when the activity is recreated.
        lessonEvent = event
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe
    @SuppressLint("RestrictedApi")
    fun onMediaPlayerHidden(eventMediaViewHidden: MediaViewHiddenEvent) {
        // Brings back the button that showMediaPlayer hid, so the player can be reopened.
        findViewById<FloatingActionButton>(ViewIds.showMediaController).visibility = View.VISIBLE
    }

    private fun showMediaPlayer(it: View) {
        findViewById<FloatingActionButton>(ViewIds.showMediaController).visibility = View.GONE
        findViewById<MyMediaPlayerView>(ViewIds.myMediaPlayerViewDownloadedLesson).show()
    }

    override fun onStart() {
        super.onStart()
        // Registering here triggers delivery of the sticky lesson event, so the lesson loads only
        // once the activity has started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow takes the same path as back, so it also shows the full-screen ad.
        onBackPressed()
        return true
    }
}
