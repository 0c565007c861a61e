/*
 * Shows the splash screen and connects billing, then after three seconds sends the user to the
 * main screen or to the upgrade screen in onboarding mode. initViews injects dependencies,
 * connects billing, starts the timer (kept in disposables) and registers on the event bus. A
 * finished remote-config load then triggers a SKU details fetch. onDestroy unregisters from the
 * bus.
 */
package com.kp.elloenglish.v2.ui.splash

import android.content.Intent
import android.os.Bundle
import com.kp.ello_english_study.R
import com.kp.elloenglish.ElloApplication
import com.kp.elloenglish.base.BaseActivity
import com.kp.elloenglish.billing.InAppBillingManager
import com.kp.elloenglish.promotion.EventRemoteConfigFinished
import com.kp.elloenglish.storage.AppPreferences
import com.kp.elloenglish.v2.ui.main.MainActivity
import com.kp.elloenglish.v2.ui.subscription.UpgradeActivity
import io.reactivex.Flowable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class SplashActivity : BaseActivity() {

	@Inject
	lateinit var inAppBillingManager: InAppBillingManager

	override fun beforeSetContentView(savedInstanceState: Bundle?) {
		super.beforeSetContentView(savedInstanceState)
	}

	override fun getLayoutResId(): Int = R.layout.activity_splash

	override fun initViews(savedInstanceState: Bundle?) {
		// Injection must come before any use of the lateinit inAppBillingManager, or the next line
		// would throw.
		ElloApplication.INSTANCE.appComponent.inject(this)
		inAppBillingManager.connect()

		// Show the splash for three seconds, then route by the stored consent
		val timer = Flowable.timer(3L, TimeUnit.SECONDS)
			.map { checkUserConsent(it) }
			.doOnNext { hasUserConsent -> navigateAfterSplash(hasUserConsent) }
			.subscribe()
		disposables.add(timer)

		EventBus.getDefault().register(this)
	}

	override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

	@Subscribe
	fun onRemoteConfigLoaded(eventRemoteConfigFinished: EventRemoteConfigFinished) {
		inAppBillingManager.ensureSkuDetails()
	}

	/**
	 * The timer's tick value is ignored; only the stored consent flag decides the route.
	 */
	private fun checkUserConsent(it: Long?): Boolean {
		val appPreferences = AppPreferences.obtain(this)
		return appPreferences.hasUserConsent()
	}

	private fun navigateAfterSplash(hasUserConsent: Boolean) {
		// Subscribers skip the onboarding paywall even when no consent was ever stored.
		if (hasUserConsent || AppPreferences.obtain(this).isSubscriptionUser()) {
			val intent = Intent(this, MainActivity::class.java)
			startActivity(intent)
		} else {
			val intent = Intent(this, UpgradeActivity::class.java).apply {
				// UpgradeActivity reads this flag to show the terms text and the basic button and
				// to hide the close icon.
				putExtra("KEY_ONBOARDING", true)
			}
			startActivity(intent)
		}
		// Finishing keeps Back from returning to the splash.
		finish()
	}
}
