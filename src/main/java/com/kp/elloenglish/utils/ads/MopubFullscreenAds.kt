/*
 * Adapts a MoPubInterstitial to BaseFullscreenAds and, when showing, applies the shared cooldown
 * kept in AdsManager.
 */
package com.kp.elloenglish.utils.ads

import com.kp.elloenglish.utils.ads.manager.AdsManager
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial

class MopubFullscreenAds(private val interstitial: MoPubInterstitial) : BaseFullscreenAds() {

    override fun show(
        onAdsDismissed: (() -> Unit)?,
        onAdsClicked: (() -> Unit)?
    ) {
        // Nothing happens, and neither callback fires, unless the ad is ready and the cooldown
        // since the last shown interstitial has passed.
        if (interstitial.isReady && AdsManager.isReadyToShowInterstitialAds()) {
            // Replaces the load listener set in MopubAdsImpl, so from here on only click and
            // dismiss are forwarded to the caller.
            interstitial.interstitialAdListener = object : MoPubInterstitial.InterstitialAdListener {
                override fun onInterstitialLoaded(interstitial: MoPubInterstitial?) { }

                override fun onInterstitialFailed(
                    interstitial: MoPubInterstitial?,
                    errorCode: MoPubErrorCode?
                ) {}

                override fun onInterstitialShown(interstitial: MoPubInterstitial?) {}

                override fun onInterstitialClicked(interstitial: MoPubInterstitial?) {
                    onAdsClicked?.invoke()
                }

                override fun onInterstitialDismissed(interstitial: MoPubInterstitial?) {
                    onAdsDismissed?.invoke()
                }
            }
            interstitial.show()
            // Stamped when show() is requested, which starts the next cooldown window for every
            // interstitial.
            AdsManager.lastTimeShowInterstitial = System.currentTimeMillis()
        }
    }

    override fun isLoaded(): Boolean {
        return interstitial.isReady
    }

    override fun destroy() {
        interstitial.destroy()
    }

}
