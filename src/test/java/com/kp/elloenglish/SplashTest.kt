package com.kp.elloenglish

import android.os.Looper
import com.kp.elloenglish.v2.ui.splash.SplashActivity
import com.kp.elloenglish.v2.ui.subscription.UpgradeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    @Test
    fun newUserIsSentToOnboardingAfterThreeSeconds() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Thread.sleep(3500)
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(UpgradeActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("KEY_ONBOARDING", false))
        assertTrue(splash.isFinishing)
    }
}
