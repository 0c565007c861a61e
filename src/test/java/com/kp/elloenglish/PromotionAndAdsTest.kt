/*
 * Checks the promotion dialog and the ad manager inside a bare host activity. Promotions are built
 * from JSON arrays assembled with app. shownApps opens the dialog and reads back the apps it
 * lists, or returns null when the manager reports there is nothing to show. The ad tests cover a
 * failed banner, the gap between interstitials, and the way the upgrade screen changes MoPub's
 * consent status.
 */
package com.kp.elloenglish

import android.app.Activity
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.kp.ello_english_study.R
import com.kp.elloenglish.promotion.AppInfo
import com.kp.elloenglish.promotion.PromotionManager
import com.kp.elloenglish.utils.ads.manager.AdsManager
import com.kp.elloenglish.v2.ui.subscription.UpgradeActivity
import com.mopub.common.MoPub
import com.mopub.common.privacy.ConsentStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PromotionAndAdsTest : AppTest() {

    /**
     * A plain Activity with a full lifecycle, enough to host dialogs and to record started
     * intents.
     */
    private fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * countries is inserted as raw JSON, so callers pass null, an empty array or a quoted list of
     * language codes.
     */
    private fun app(pkg: String, countries: String) =
        """{"name":"$pkg","package_name":"$pkg","icon":"","text":"","image":[],"countries":$countries}"""

    private fun shownApps(promotion: PromotionManager, activity: Activity): List<AppInfo>? {
        var none = false
        // The callback marks that the manager found nothing to show, and then there is no dialog
        // to read.
        promotion.showDialog(activity) { none = true }
        if (none) return null
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerViewAppList)
        // Each row's title is matched back to the manager's parsed app by name, so the result
        // keeps the dialog's order.
        return (0 until list.adapter!!.itemCount).map { promotion.appInfos!!.first { app -> app.name == appName(list, it) } }
    }

    private fun appName(list: RecyclerView, position: Int): String {
        list.scrollToPosition(position)
        // Scrolling and idling let the list lay out that row, so a view holder exists for the
        // position.
        idleFor(100)
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<android.widget.TextView>(ViewIds.tvTitle).text.toString()
    }

    @Test
    fun promotionListsAppsNotInstalledInTheDevicesLanguage() {
        // The expected list depends on the language, so the default locale is fixed to English.
        Locale.setDefault(Locale.ENGLISH)
        val activity = host()
        // Registering the package makes the package manager report it as installed.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "app.installed" })
        val promotion = PromotionManager(
            "[" + listOf(app("app.installed", "null"), app("app.vietnam", "[\"vi\"]"), app("app.english", "[\"en\"]"), app("app.everyone", "[]")).joinToString(",") + "]"
        )
        // The installed app and the Vietnamese-only app are dropped. The English app and the app
        // with an empty country list are kept.
        assertEquals(listOf("app.english", "app.everyone"), shownApps(promotion, activity)!!.map { it.package_name })
        // When every app is filtered out, the callback runs instead of a dialog.
        assertEquals(null, shownApps(PromotionManager("[" + app("app.installed", "null") + "]"), activity))
    }

    @Test
    fun promotionButtonsInstallExitAndCancel() {
        val activity = host()
        val promotion = PromotionManager("[" + app("app.english", "null") + "]")
        promotion.showDialog(activity) {}
        idleFor(100)
        var dialog = ShadowDialog.getLatestDialog()
        // Install closes the dialog and opens the store page for that app's package.
        dialog.findViewById<View>(R.id.btnInstall).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(Uri.parse("market://details?id=app.english"), shadowOf(activity).nextStartedActivity.data)

        promotion.showDialog(activity) {}
        dialog = ShadowDialog.getLatestDialog()
        // Cancel closes the dialog and leaves the host running, while Exit finishes the host.
        dialog.findViewById<View>(R.id.btnCancel).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)

        promotion.showDialog(activity) {}
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnExit).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failedBannerLeavesTheContainerAsItIs() {
        val activity = host()
        val container = FrameLayout(activity)
        val earlier = View(activity)
        container.addView(earlier)
        activity.setContentView(container)
        AdsManager.addBanner(container)
        // Gives the banner three seconds of looper time to fail. The earlier view must still be
        // the only child, in its place.
        idleFor(3000)
        assertEquals(listOf(earlier), (0 until container.childCount).map { container.getChildAt(it) })
    }

    @Test
    fun interstitialsKeepTwentyMinutesApart() {
        val minute = 60_000L
        // Nineteen minutes since the last show is too soon and twenty-one is enough, so the limit
        // lies between the two.
        AdsManager.lastTimeShowInterstitial = System.currentTimeMillis() - 19 * minute
        assertFalse(AdsManager.isReadyToShowInterstitialAds())
        AdsManager.lastTimeShowInterstitial = System.currentTimeMillis() - 21 * minute
        assertTrue(AdsManager.isReadyToShowInterstitialAds())
        // An interstitial that has not loaded is not shown and does not restart the gap.
        val holder = AdsManager.loadFullScreenAds(host(), false)
        // The ad was never loaded, so show runs on an empty ad.
        holder.fullscreenAds!!.show()
        assertTrue(AdsManager.isReadyToShowInterstitialAds())
    }

    @Test
    fun upgradeScreenGrantsAdConsent() {
        // MoPub sets up its personal information manager asynchronously, so the test waits until
        // it exists.
        idleUntil { MoPub.getPersonalInformationManager() != null }
        // The SDK keeps its state for the whole run; start from a refusal.
        MoPub.getPersonalInformationManager()!!.revokeConsent()
        val screen = Robolectric.buildActivity(UpgradeActivity::class.java).setup().get()
        // Opening the screen alone keeps the refusal, so the later change comes from the tap.
        assertEquals(ConsentStatus.EXPLICIT_NO, MoPub.getPersonalInformationManager()!!.personalInfoConsentStatus)
        screen.findViewById<View>(ViewIds.btnStartFreeTrial).performClick()
        assertEquals(ConsentStatus.POTENTIAL_WHITELIST, MoPub.getPersonalInformationManager()!!.personalInfoConsentStatus)
    }
}
