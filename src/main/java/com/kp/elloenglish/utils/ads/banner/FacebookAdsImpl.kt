/*
 * Satisfies AdsInterface without contacting any ad network: loadInterstitial returns a fresh
 * FacebookAdsImpl and invokes neither callback, and addBanner leaves the container unchanged.
 */
package com.kp.elloenglish.utils.ads.banner

import android.app.Activity
import android.view.ViewGroup
import com.kp.elloenglish.utils.ads.AdsInterface
import java.lang.ref.WeakReference

class FacebookAdsImpl : AdsInterface<FacebookAdsImpl> {
    override fun loadInterstitial(context: WeakReference<Activity>, onAdsLoadedSuccess: (() -> Unit)?, onAdsLoadedFailed: (() -> Unit)?): FacebookAdsImpl {
        return FacebookAdsImpl()
    }

    override fun addBanner(viewGroup: WeakReference<ViewGroup>, onAdsLoadedSuccess: (() -> Unit)?, onAdsLoadedFailed: (() -> Unit)?) {
    }
}
