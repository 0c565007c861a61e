/*
 * Shows the subscription paywall: monthly and yearly plans priced from billing SKU details, a
 * free-trial button that starts the purchase, and in onboarding mode a basic button that goes on
 * to the main screen. initViews sets visibility from the KEY_ONBOARDING extra, then injects and
 * connects billing. It fills the price labels, wires the clicks and registers on the event bus.
 * onResume refreshes purchases, and a UserTypeChangedEvent reporting a subscriber closes the
 * screen with a toast. Both buttons store user consent and grant ad consent before acting.
 */
package com.kp.elloenglish.v2.ui.subscription

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.kp.ello_english_study.R
import com.kp.elloenglish.ElloApplication
import com.kp.elloenglish.ViewIds
import com.kp.elloenglish.base.BaseActivity
import com.kp.elloenglish.billing.InAppBillingManager
import com.kp.elloenglish.billing.SkuConfig
import com.kp.elloenglish.billing.UserTypeChangedEvent
import com.kp.elloenglish.data.EventNames
import com.kp.elloenglish.storage.AppPreferences
import com.kp.elloenglish.utils.ads.manager.AdsManager
import com.kp.elloenglish.v2.ui.main.MainActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import javax.inject.Inject

class UpgradeActivity : BaseActivity() {

	@Inject
	lateinit var inAppBillingManager: InAppBillingManager
	/**
	 * Both ids are read once at construction; they key skuDetailsMap and pick the product passed
	 * to the purchase flow.
	 */
	private val monthlyProductId = SkuConfig.instance.monthlySku
	private val yearlyProductId = SkuConfig.instance.yearlySku

	override fun getLayoutResId(): Int = R.layout.activity_upgrade

	override fun initViews(savedInstanceState: Bundle?) {
		if (intent.getBooleanExtra("KEY_ONBOARDING", false)) {
			findViewById<TextView>(ViewIds.tvTermAndConditions).visibility = View.VISIBLE
			findViewById<TextView>(ViewIds.tvTermAndConditions).movementMethod = LinkMovementMethod.getInstance()
			findViewById<TextView>(ViewIds.btnStartBasic).visibility = View.VISIBLE
			findViewById<TextView>(ViewIds.tvCancelAtAnyTime).visibility = View.GONE
			// An INVISIBLE close icon keeps its layout space but takes no clicks, so an onboarding
			// user must choose a plan or the basic option.
			findViewById<ImageView>(ViewIds.ivClose).visibility = View.INVISIBLE
		} else {
			findViewById<TextView>(ViewIds.tvTermAndConditions).visibility = View.GONE
			findViewById<TextView>(ViewIds.btnStartBasic).visibility = View.GONE
			findViewById<TextView>(ViewIds.tvCancelAtAnyTime).visibility = View.VISIBLE
			findViewById<ImageView>(ViewIds.ivClose).visibility = View.VISIBLE
		}
		// Injection follows the view setup but must come before connect, updatePriceLabels and the
		// click handlers, which all use the manager.
		ElloApplication.INSTANCE.appComponent.inject(this)

        inAppBillingManager.connect()

		updatePriceLabels()
		findViewById<ImageView>(ViewIds.ivClose).setOnClickListener { handleCloseClick(it) }
		findViewById<TextView>(ViewIds.btnStartFreeTrial).setOnClickListener { handleFreeTrialClick(it) }
		findViewById<TextView>(ViewIds.btnStartBasic).setOnClickListener { handleBasicClick(it) }

		EventBus.getDefault().register(this)
		FirebaseAnalytics.getInstance(ElloApplication.INSTANCE).logEvent(EventNames.openUpgradePremiumScreen, null)
	}

	override fun onDestroy() {
        super.onDestroy()
		EventBus.getDefault().unregister(this)
    }

	override fun onResume() {
		super.onResume()
		// onResume runs after initViews, so the manager is already injected when purchases are
		// refreshed on every return to this screen.
		inAppBillingManager.refreshPurchases()
	}

	private fun handleCloseClick(v: View?) {
		finish()
	}

	private fun handleFreeTrialClick(v: View?) {
		purchaseSelectedPlan()
	}

	private fun handleBasicClick(v: View?) {
		proceedToMain()
	}

	private fun updatePriceLabels() {
		// If either plan's details have not loaded yet, both labels keep their layout text, and
		// nothing in this class fills them in later.
		val monthlySkuDetails = inAppBillingManager.skuDetailsMap[monthlyProductId]
		val yearlySkuDetails = inAppBillingManager.skuDetailsMap[yearlyProductId]
		if (monthlySkuDetails != null && yearlySkuDetails != null) {
			// Percentage saved by the yearly plan compared with twelve monthly payments
			val discount: Long = (100 * (12 * monthlySkuDetails.priceAmountMicros - yearlySkuDetails.priceAmountMicros)/(12 * monthlySkuDetails.priceAmountMicros))
			findViewById<RadioButton>(ViewIds.rbMonthly).text = getString(R.string.per_month, monthlySkuDetails.price)
			findViewById<RadioButton>(ViewIds.rbYearly).text = getString(R.string.per_year, yearlySkuDetails.price, discount.toString())
		}
	}

	private fun proceedToMain(){
		// With consent stored, SplashActivity goes straight to the main screen on later launches.
		AppPreferences.obtain(this).setUserConsent()
		AdsManager.grantUserConsent(this)
		val intent = Intent(this, MainActivity::class.java)
		startActivity(intent)
		finish()
	}

	private fun purchaseSelectedPlan() {
		// Consent is saved before the purchase flow starts, so it stays saved even if the purchase
		// is cancelled.
		AppPreferences.obtain(this).setUserConsent()
		AdsManager.grantUserConsent(this)
		FirebaseAnalytics.getInstance(ElloApplication.INSTANCE)
			.logEvent(EventNames.upgradeButtonClicked, null)
		// The yearly product is used whenever the monthly button is not checked, including when
		// neither is checked.
		inAppBillingManager.launchPurchaseFlow(if (findViewById<RadioButton>(ViewIds.rbMonthly).isChecked) monthlyProductId else yearlyProductId, this)
	}

	/**
	 * MAIN thread mode runs the toast and finish on the UI thread whatever thread posts the event.
	 * Events for non-subscribers are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onUserStatusChanged(eventUserTypeChanged: UserTypeChangedEvent) {
		if (eventUserTypeChanged.isSubscriptionUser) {
			ToastUtils.showShort(R.string.mess_purchase_succeeded)
			finish()
		}
	}
}
