/*
 * Contract for an ad provider: put a banner into a container held weakly, and start loading an
 * interstitial of provider type T, reporting the load outcome through optional callbacks.
 */
package com.kp.elloenglish.utils.ads

import android.app.Activity
import android.view.ViewGroup
import java.lang.ref.WeakReference

@Suppress("PropertyName")
interface AdsInterface<T> {

    fun addBanner(
        viewGroup: WeakReference<ViewGroup>,
        onAdsLoadedSuccess: (() -> Unit)? = null,
        onAdsLoadedFailed: (() -> Unit)? = null
    )

    fun loadInterstitial(
        activityWeakReference: WeakReference<Activity>,
        onAdsLoadedSuccess: (() -> Unit)? = null,
        onAdsLoadedFailed: (() -> Unit)? = null
    ): T?
}
