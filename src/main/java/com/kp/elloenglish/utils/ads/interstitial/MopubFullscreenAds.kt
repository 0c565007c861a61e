/*
 * Wraps a MoPub interstitial as a BaseFullscreenAds. show acts only when the ad is ready and
 * AdsManager allows interstitials. It then installs a listener that passes click and dismiss
 * events to the caller's optional callbacks, and records the show time.
 */
package com.kp.elloenglish.utils.ads.interstitial

import com.kp.elloenglish.ElloApplication
import com.kp.elloenglish.utils.ads.AdsManager
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial

class MopubFullscreenAds(private val interstitial: MoPubInterstitial): BaseFullscreenAds() {

    override fun isLoaded(): Boolean {
        return interstitial.isReady
    }

    override fun show(onAdsDismissed: (() -> Unit)?, onAdsClicked: (() -> Unit)?) {
        // If either check fails, nothing is shown and neither callback ever runs.
        if (interstitial.isReady && AdsManager.isReadyToShowInterstitialAds()) {
            // Each show replaces the listener, so only the latest callbacks fire; load, fail and
            // shown events are ignored.
            interstitial.interstitialAdListener = object : MoPubInterstitial.InterstitialAdListener {
                override fun onInterstitialLoaded(interstitial: MoPubInterstitial) {}

                override fun onInterstitialFailed(interstitial: MoPubInterstitial, errorCode: MoPubErrorCode?) {}

                override fun onInterstitialShown(interstitial: MoPubInterstitial) {}

                override fun onInterstitialClicked(interstitial: MoPubInterstitial) {
                    onAdsClicked?.invoke()
                }

                override fun onInterstitialDismissed(interstitial: MoPubInterstitial) {
                    onAdsDismissed?.invoke()
                }
            }
            // The timestamp, in epoch milliseconds, is recorded right after show is requested.
            interstitial.show()
            // Remember when an interstitial was last shown
            com.kp.elloenglish.utils.ads.manager.AdsManager.lastTimeShowInterstitial = System.currentTimeMillis()
        }
    }

    override fun destroy() {
        interstitial.destroy()
    }

}
