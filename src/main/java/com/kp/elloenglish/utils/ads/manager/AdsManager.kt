/*
 * Single entry point for ads: starts the SDK, places banners, and loads interstitials wrapped in a
 * FullScreenAdsHolder. It also keeps the time of the last interstitial show, which
 * isReadyToShowInterstitialAds compares against a 20-minute window.
 */
package com.kp.elloenglish.utils.ads.manager

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.blankj.utilcode.util.LogUtils
import com.kp.elloenglish.ElloApplication
import com.kp.elloenglish.utils.ads.MopubAdsImpl
import com.kp.elloenglish.utils.ads.MopubFullscreenAds
import com.mopub.common.MoPub
import com.mopub.common.privacy.PersonalInfoManager
import java.lang.ref.WeakReference

object AdsManager {

    private const val TIME_IN_MINUTE_FOR_INTERSTITIAL_READY = 20L

    var lastTimeShowInterstitial = 0L

    fun initAds(context: Context, onAdsInitSuccess: (() -> Unit)? = null) {
        MopubAdsImpl.init(context) {
            onAdsInitSuccess?.invoke()
        }
        // Reset to 0 so the first interstitial after init passes the cooldown check.
        lastTimeShowInterstitial = 0L
    }

    fun addBanner(
        viewGroup: ViewGroup
    ) {
        // The trailing empty lambda binds to the last parameter, onAdsLoadedFailed;
        // onAdsLoadedSuccess stays null.
        MopubAdsImpl().addBanner(WeakReference(viewGroup)) {

        }
    }

    /**
     * Returns the holder at once; when showAds is true, the ad shows itself on load if the app is
     * in the foreground.
     */
    fun loadFullScreenAds(activity: Activity, showAds: Boolean = true): FullScreenAdsHolder {
        val activityWeakReference = WeakReference<Activity>(activity)
        val fullScreenAdsHolder = FullScreenAdsHolder()
        val mopubFullscreenAds = MopubAdsImpl().loadInterstitial(activityWeakReference, {
            LogUtils.i("Mopub fullscreen ads loaded successfully!")
            if (showAds && ElloApplication.INSTANCE.isForeground()) {
                // The wrapper is put into the holder only after loadInterstitial returns, so the
                // callback reads it through the holder; if it is still null, show is skipped.
                fullScreenAdsHolder.fullscreenAds?.show()
            }
        }, {})
        fullScreenAdsHolder.fullscreenAds = MopubFullscreenAds(mopubFullscreenAds)
        return fullScreenAdsHolder
    }

    fun isReadyToShowInterstitialAds(): Boolean {
        // 20 * 60 * 1000 = 1,200,000 ms; for a show at time t this is false until t + 1,200,001.
        // With lastTimeShowInterstitial at 0 it is true.
        return (System.currentTimeMillis() - lastTimeShowInterstitial) > (TIME_IN_MINUTE_FOR_INTERSTITIAL_READY * 60 * 1000L)
    }

    fun grantUserConsent(activity: Activity) {
        val manager: PersonalInfoManager? = MoPub.getPersonalInformationManager()
        manager?.grantConsent()
    }
}
