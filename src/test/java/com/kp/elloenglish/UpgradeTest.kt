/*
 * Checks the upgrade screen: the views shown by the onboarding and normal layouts, and price
 * labels built from SKU details left on the splash's billing manager. It also checks what the
 * free-trial and basic buttons store and start, and that a purchase event closes the screen. open
 * builds the screen from an explicit intent and adds the onboarding extra only when asked.
 */
package com.kp.elloenglish

import android.content.Intent
import android.view.View
import android.widget.RadioButton
import com.android.billingclient.api.SkuDetails
import com.kp.ello_english_study.R
import com.kp.elloenglish.billing.UserTypeChangedEvent
import com.kp.elloenglish.storage.AppPreferences
import com.kp.elloenglish.v2.ui.main.MainActivity
import com.kp.elloenglish.v2.ui.splash.SplashActivity
import com.kp.elloenglish.v2.ui.subscription.UpgradeActivity
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpgradeTest : AppTest() {

    private fun open(onboarding: Boolean): UpgradeActivity {
        val intent = Intent(ElloApplication.INSTANCE, UpgradeActivity::class.java)
        if (onboarding) intent.putExtra("KEY_ONBOARDING", true)
        return Robolectric.buildActivity(UpgradeActivity::class.java, intent).setup().get()
    }

    private fun UpgradeActivity.visibility(id: Int) = findViewById<View>(id).visibility

    @Test
    fun onboardingAndNormalLayouts() {
        val onboarding = open(true)
        assertEquals(View.VISIBLE, onboarding.visibility(ViewIds.tvTermAndConditions))
        assertEquals(View.VISIBLE, onboarding.visibility(ViewIds.btnStartBasic))
        assertEquals(View.GONE, onboarding.visibility(ViewIds.tvCancelAtAnyTime))
        // INVISIBLE rather than GONE keeps the close button's space in the layout while it is
        // hidden.
        assertEquals(View.INVISIBLE, onboarding.visibility(ViewIds.ivClose))
        val normal = open(false)
        assertEquals(View.GONE, normal.visibility(ViewIds.tvTermAndConditions))
        assertEquals(View.GONE, normal.visibility(ViewIds.btnStartBasic))
        assertEquals(View.VISIBLE, normal.visibility(ViewIds.tvCancelAtAnyTime))
        assertEquals(View.VISIBLE, normal.visibility(ViewIds.ivClose))
        normal.findViewById<View>(ViewIds.ivClose).performClick()
        assertTrue(normal.isFinishing)
    }

    @Test
    fun priceLabelsComeFromTheSkuDetailsThatTheSplashFetched() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The store answers the query of the manager that the splash connected.
        splash.inAppBillingManager.skuDetailsMap["sub_monthly_1"] = sku("sub_monthly_1", "$2.99", 2_990_000)
        splash.inAppBillingManager.skuDetailsMap["sub_yearly_1"] = sku("sub_yearly_1", "$23.99", 23_990_000)
        // Waits past the splash delay and idles. With no consent stored, the splash then starts
        // the upgrade screen, which is built from that intent.
        Thread.sleep(3500)
        idleMain()
        val next = shadowOf(splash).nextStartedActivity
        val screen = Robolectric.buildActivity(UpgradeActivity::class.java, next).setup().get()
        assertEquals("$2.99 per month", screen.findViewById<RadioButton>(ViewIds.rbMonthly).text.toString())
        // 33% compares the yearly price with twelve monthly ones: 12 × 2.99 = 35.88, and 23.99 /
        // 35.88 ≈ 0.669, so about 33% is saved.
        assertEquals("$23.99 per year (save 33%)", screen.findViewById<RadioButton>(ViewIds.rbYearly).text.toString())
    }

    /**
     * The billing library parses this JSON. Micros are the price times one million, so $2.99 is
     * 2,990,000.
     */
    private fun sku(id: String, price: String, micros: Long) = SkuDetails(
        """{"productId":"$id","type":"subs","price":"$price","price_amount_micros":$micros,"price_currency_code":"USD"}"""
    )

    @Test
    fun freeTrialStartsThePurchaseFlowWhichStaysUnpaid() {
        val screen = open(true)
        screen.findViewById<View>(ViewIds.btnStartFreeTrial).performClick()
        idleMain()
        val preferences = AppPreferences.obtain(screen)
        // The purchase flow fails here. Consent is still stored, but the user stays unpaid, the
        // purchase error toast is shown and the screen stays open.
        assertTrue(preferences.hasUserConsent())
        assertFalse(preferences.isSubscriptionUser())
        assertEquals(screen.getString(R.string.mess_purchase_error), latestToastText())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun basicPlanStoresConsentAndOpensTheMainScreen() {
        val screen = open(true)
        screen.findViewById<View>(ViewIds.btnStartBasic).performClick()
        // The basic plan stores consent without any purchase, then starts the main screen and
        // finishes.
        assertTrue(AppPreferences.obtain(screen).hasUserConsent())
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun purchaseEventClosesTheScreen() {
        val screen = open(false)
        // Posting the event is enough. After an idle, the screen shows the success toast and
        // finishes.
        EventBus.getDefault().post(UserTypeChangedEvent(true))
        idleMain()
        assertEquals(screen.getString(R.string.mess_purchase_succeeded), latestToastText())
        assertTrue(screen.isFinishing)
    }
}
