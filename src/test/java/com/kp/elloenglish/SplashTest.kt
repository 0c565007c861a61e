/*
 * Runs the splash screen and checks where it sends the user after its delay. A user without stored
 * consent goes to the upgrade screen in onboarding mode, a user with consent goes to the main
 * screen, and either way the splash finishes. screenAfterSplash first checks that nothing was
 * started at once, then waits and drains the main looper before it takes the started intent.
 */
package com.kp.elloenglish

import android.app.Activity
import android.content.Intent
import com.kp.elloenglish.storage.AppPreferences
import com.kp.elloenglish.v2.ui.main.MainActivity
import com.kp.elloenglish.v2.ui.splash.SplashActivity
import com.kp.elloenglish.v2.ui.subscription.UpgradeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashTest : AppTest() {

    private fun screenAfterSplash(): Pair<Activity, Intent> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(null, shadowOf(splash).peekNextStartedActivity())
        // Half a second past the three-second delay, followed by an idle so that the delayed start
        // has run.
        Thread.sleep(3500)
        idleMain()
        return Pair(splash, shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun newUserIsSentToOnboardingAfterThreeSeconds() {
        val (splash, next) = screenAfterSplash()
        assertEquals(UpgradeActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("KEY_ONBOARDING", false))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun userWhoConsentedGoesToTheMainScreen() {
        // Stored consent is the only difference from the new-user case.
        AppPreferences.obtain(ElloApplication.INSTANCE).setUserConsent()
        val (splash, next) = screenAfterSplash()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertFalse(next.hasExtra("KEY_ONBOARDING"))
        assertTrue(splash.isFinishing)
    }
}
