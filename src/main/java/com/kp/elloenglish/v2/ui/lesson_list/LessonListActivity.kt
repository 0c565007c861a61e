/*
 * Hosts a lesson list. It reads the link, title and parse mode from its intent, places a
 * LessonListFragment in the container, and manages the banner ad in adsContainer. The banner is
 * added for non-subscribers at start. An EventBus subscription, registered at the end of initViews
 * and dropped in onDestroy, adds or removes the banner whenever the user's subscription status
 * changes.
 */
package com.kp.elloenglish.v2.ui.lesson_list

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import com.kp.ello_english_study.R
import com.kp.elloenglish.ViewIds
import com.kp.elloenglish.billing.UserTypeChangedEvent
import com.kp.elloenglish.storage.AppPreferences
import com.kp.elloenglish.base.BaseActivity
import com.kp.elloenglish.utils.ads.manager.AdsManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LessonListActivity : BaseActivity() {

    override fun getLayoutResId(): Int = R.layout.activity_lession_list

    override fun initViews(savedInstanceState: Bundle?) {
        val toolbar = findViewById<Toolbar>(ViewIds.toolBar)
        setupToolbar(toolbar)


        // All three extras are required; a missing one throws a NullPointerException at the !! and
        // the screen fails to open.
        val link = intent.getStringExtra("lesson_link")!!
        val parseMode = intent.getSerializableExtra("parsing_type")!! as ParseMode

        supportFragmentManager.beginTransaction().apply {

                replace(
                    R.id.fragmentContainer,
                    LessonListFragment.create(
                        link,
                        intent.getStringExtra("lesson_title")!!,
                        parseMode
                    )
                )

        }.commit()

        if (!AppPreferences.obtain(this).isSubscriptionUser()) {
            AdsManager.addBanner(findViewById<FrameLayout>(ViewIds.adsContainer))
        }
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserStatusChanged(eventUserTypeChanged: UserTypeChangedEvent) {
        // For subscribers every view in the ad container is removed; any other status gets a fresh
        // banner.
        when {
            eventUserTypeChanged.isSubscriptionUser -> {
                findViewById<FrameLayout>(ViewIds.adsContainer).removeAllViews()

            }
            else -> {
                AdsManager.addBanner(findViewById<FrameLayout>(ViewIds.adsContainer))
            }
        }
    }
}
