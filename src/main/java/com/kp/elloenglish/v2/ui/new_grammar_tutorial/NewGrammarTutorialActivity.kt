/*
 * Shows the grammar tutorial level list in the fragment container under a titled toolbar, and
 * shows a banner ad only to users without a subscription. Once initViews has run, the activity
 * listens on the default EventBus for user-type changes and clears or re-adds the banner on the
 * main thread. It unregisters in onDestroy so the bus keeps no reference to a destroyed activity.
 */
package com.kp.elloenglish.v2.ui.new_grammar_tutorial

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import com.kp.ello_english_study.R
import com.kp.elloenglish.ViewIds
import com.kp.elloenglish.base.BaseActivity
import com.kp.elloenglish.billing.UserTypeChangedEvent
import com.kp.elloenglish.storage.AppPreferences
import com.kp.elloenglish.utils.ads.manager.AdsManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NewGrammarTutorialActivity : BaseActivity() {

    override fun getLayoutResId() = R.layout.activity_new_grammar_tutorial

    override fun initViews(savedInstanceState: Bundle?) {
        val toolbar = findViewById<Toolbar>(ViewIds.toolBar)
        setupToolbar(toolbar)
        supportActionBar?.setTitle("New Grammar Tutorials")

        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, GrammarTutorialListFragment())
            .commit()

        val appPreferences = AppPreferences.obtain(this)

        // The subscription status is read once here; later changes arrive only through
        // onUserStatusChanged.
        if (!appPreferences.isSubscriptionUser()) {
            val container = findViewById<FrameLayout>(ViewIds.adsContainer)
            AdsManager.addBanner(container)
        }

        // Registration must follow the view setup, because an event delivered earlier would look
        // up an ads container that may not yet hold a banner.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserStatusChanged(eventUserTypeChanged: UserTypeChangedEvent) {
        // Gaining a subscription empties the container; losing it adds a banner to the same
        // container again.
        if (eventUserTypeChanged.isSubscriptionUser) {
            findViewById<FrameLayout>(ViewIds.adsContainer).removeAllViews()
        } else {
            val container = findViewById<FrameLayout>(ViewIds.adsContainer)
            AdsManager.addBanner(container)
        }
    }
}
