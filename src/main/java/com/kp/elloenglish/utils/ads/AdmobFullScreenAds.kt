/*
 * Wraps an AdMob interstitial in the shared full-screen ad type, so callers can check whether it
 * is loaded and show it. show does nothing, and fires neither callback, unless the ad has loaded
 * and AdsManager allows an interstitial.
 */
package com.kp.elloenglish.utils.ads

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.kp.elloenglish.utils.ads.manager.AdsManager

class AdmobFullScreenAds(val interstitialAd: InterstitialAd) : BaseFullscreenAds() {
    override fun isLoaded(): Boolean = interstitialAd.isLoaded

    override fun show(onAdsDismissed: (() -> Unit)?, onAdsClicked: (() -> Unit)?) {
        if (interstitialAd.isLoaded) {
            if (AdsManager.isReadyToShowInterstitialAds()) {
                // Setting this listener replaces the one set while loading, so the load callbacks
                // no longer fire.
                interstitialAd.adListener = object : AdListener() {
                    override fun onAdClicked() {
                        super.onAdClicked()
                        onAdsClicked?.invoke()
                    }

                    override fun onAdClosed() {
                        super.onAdClosed()
                        onAdsDismissed?.invoke()
                    }
                }

                interstitialAd.show()
                // Records on AdsManager when this interstitial was shown.
                AdsManager.lastTimeShowInterstitial = System.currentTimeMillis()
            }
        }
    }

    override fun destroy() {
    }
}
