/*
 * Abstract fullscreen ad contract: report loaded state, show with optional dismiss/click
 * callbacks, destroy.
 */
package com.kp.elloenglish.utils.ads.interstitial

abstract class BaseFullscreenAds {

    abstract fun isLoaded(): Boolean
    abstract fun show(onAdsDismissed: (() -> Unit)? = null, onAdsClicked: (() -> Unit)? = null)
    abstract fun destroy()

}
