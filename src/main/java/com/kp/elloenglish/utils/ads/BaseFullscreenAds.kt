/*
 * Wrapper over a loaded fullscreen ad: show it with dismiss and click callbacks, check readiness,
 * release it.
 */
package com.kp.elloenglish.utils.ads

abstract class BaseFullscreenAds {

    abstract fun show(
        onAdsDismissed: (() -> Unit)? = null,
        onAdsClicked: (() -> Unit)? = null
    )

    abstract fun isLoaded(): Boolean

    abstract fun destroy()
}
