/*
 * Fronts the MoPub implementation: initAds starts the SDK, addBanner fills a container, and
 * loadFullScreenAds returns a FullScreenAdsHolder at once. The holder's load callbacks act later:
 * success shows whatever the holder holds at that moment, and failure swaps in one retry that has
 * no listeners. isReadyToShowInterstitialAds gates display on a timestamp kept by the AdsManager
 * in the manager package.
 */
package com.kp.elloenglish.utils.ads

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.blankj.utilcode.util.LogUtils
import com.kp.elloenglish.ElloApplication
import com.kp.elloenglish.utils.ads.banner.MopubAdsImpl
import com.kp.elloenglish.utils.ads.interstitial.FullScreenAdsHolder
import com.kp.elloenglish.utils.ads.interstitial.MopubFullscreenAds
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

object AdsManager {

    /**
     * Minimum gap, in minutes, since the last interstitial was shown.
     */
    const val TIME_IN_MINUTE_FOR_INTERSTITIAL_READY = 5L

    /**
     * Init the Mopub ads sdk
     */
    fun initAds(context: Context, onAdsInitSuccess: (() -> Unit)? = null) {
        MopubAdsImpl.init(context) {
            onAdsInitSuccess?.invoke()
        }
    }

    fun addBanner(viewGroup: ViewGroup) {
        MopubAdsImpl().addBanner(WeakReference(viewGroup), onAdsLoadedFailed = {
            LogUtils.e("Mopub banner ads failed to load!")
        })
    }

    /**
     * This function loads a Mopub interstitial
     * If the ads is failed, another Mopub interstitial is loaded without listeners
     */
    fun loadFullScreenAds(activity: Activity, showAds: Boolean = true): FullScreenAdsHolder {
        val activityWeakReference = WeakReference(activity)
        val fullscreenHolder = FullScreenAdsHolder()

        val mopubInterstitial = MopubAdsImpl()
                .loadInterstitial(activityWeakReference, onAdsLoadedSuccess = {
                    LogUtils.e("Mopub fullscreen ads loaded successfully!")
                    if (showAds) {
                        // Reads the holder when the callback runs, because the first interstitial
                        // is stored in it only after loadInterstitial returns.
                        fullscreenHolder.fullscreenAds?.show()
                    }
                }, onAdsLoadedFailed = {
                    LogUtils.e("Mopub fullscreen ads failed to load!")
                    // Retry once with a new Mopub interstitial while the activity is still alive
                    if (activityWeakReference.get() != null) {
                        // The retry has no listeners, so it is never shown automatically and a
                        // second failure starts no further retry.
                        fullscreenHolder.fullscreenAds =
                                MopubFullscreenAds(MopubAdsImpl().loadInterstitial(activityWeakReference))
                    }
                })

        fullscreenHolder.fullscreenAds = MopubFullscreenAds(mopubInterstitial)
        return fullscreenHolder
    }

    fun isReadyToShowInterstitialAds(): Boolean {
        // The comparison is strictly greater: 5 minutes is 300000 ms, so exactly 300000 ms since
        // the last show gives false and 300001 gives true.
        return System.currentTimeMillis() - com.kp.elloenglish.utils.ads.manager.AdsManager.lastTimeShowInterstitial > TimeUnit.MINUTES.toMillis(TIME_IN_MINUTE_FOR_INTERSTITIAL_READY)
    }
}
