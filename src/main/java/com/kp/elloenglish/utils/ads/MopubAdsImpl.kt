/*
 * MoPub implementation of AdsInterface. The companion init starts the MoPub SDK, configured with
 * the banner ad unit id string. addBanner builds a MoPubView that replaces the container's
 * children once it loads. loadInterstitial creates a MoPubInterstitial, starts its load and
 * returns it so AdsManager can wrap it in MopubFullscreenAds. Both paths hold the view or activity
 * only through weak references and report outcomes through the optional callbacks.
 */
package com.kp.elloenglish.utils.ads

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.blankj.utilcode.util.LogUtils
import com.kp.ello_english_study.R
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial
import com.mopub.mobileads.MoPubView
import java.lang.ref.WeakReference

class MopubAdsImpl : AdsInterface<MoPubInterstitial> {

    companion object {
        /**
         * The lambda passed to initializeSdk runs when MoPub reports initialization complete; it
         * logs, then calls onAdsInitSuccess if one was given.
         */
        fun init(context: Context, onAdsInitSuccess : (() -> Unit)? =null) {
            MoPub.initializeSdk(
                context,
                SdkConfiguration.Builder(context.resources.getString(R.string.mopub_banner_id))
                    .build()
            ) {
                LogUtils.i("Init mopub successfully!")
                onAdsInitSuccess?.invoke()
            }
        }
    }

    override fun addBanner(
        viewGroup: WeakReference<ViewGroup>,
        onAdsLoadedSuccess: (() -> Unit)?,
        onAdsLoadedFailed: (() -> Unit)?
    ) {
        // If the container has already been collected, no view is created, nothing loads and no
        // callback fires.
        val container = viewGroup.get() ?: return
        val context = container.context
        val mAdView = MoPubView(context)
        // Set the MoPub ad unit ID.
        mAdView.setAdUnitId(context.getString(R.string.mopub_banner_id))
        mAdView.bannerAdListener = object : MoPubView.BannerAdListener {
            override fun onBannerLoaded(banner: MoPubView) {
                // The weak reference is read again because the container may have gone between
                // loadAd() and this callback; in that case the banner is dropped and success is
                // not reported.
                val container = viewGroup.get()
                if (container != null) {
                    // Clearing first means repeated loads into the same container leave a single
                    // banner.
                    container.removeAllViews()
                    container.addView(banner)
                    onAdsLoadedSuccess?.invoke()
                }
            }

            override fun onBannerFailed(banner: MoPubView?, errorCode: MoPubErrorCode?) {
                // On failure the container keeps whatever it already showed.
                onAdsLoadedFailed?.invoke()
                LogUtils.w("Cannot load banner Mopub: $errorCode")
            }

            override fun onBannerClicked(banner: MoPubView?) {}

            override fun onBannerExpanded(banner: MoPubView?) {

            }

            override fun onBannerCollapsed(banner: MoPubView?) {

            }

        }
        mAdView.loadAd()
    }

    override fun loadInterstitial(
        activityWeakReference: WeakReference<Activity>,
        onAdsLoadedSuccess: (() -> Unit)?,
        onAdsLoadedFailed: (() -> Unit)?
    ): MoPubInterstitial {
        // The referenced activity must still be alive at this point; it supplies both the context
        // and the fullscreen ad unit id string.
        val interstitialAd = MoPubInterstitial(
            activityWeakReference.get()!!,
            activityWeakReference.get()!!.getString(R.string.mopub_fullscreen_id)
        )
        // This listener covers only the load phase; MopubFullscreenAds.show replaces it, after
        // which these load callbacks no longer fire.
        interstitialAd.interstitialAdListener = object : MoPubInterstitial.InterstitialAdListener {
            override fun onInterstitialLoaded(mp: MoPubInterstitial?) {
                onAdsLoadedSuccess?.invoke()
            }

            override fun onInterstitialShown(mp: MoPubInterstitial?) {

            }

            override fun onInterstitialClicked(interfaceAd: MoPubInterstitial?) {

            }

            override fun onInterstitialDismissed(mp: MoPubInterstitial?) {

            }

            override fun onInterstitialFailed(mp: MoPubInterstitial?, errorCode: MoPubErrorCode?) {
                onAdsLoadedFailed?.invoke()
                LogUtils.w("Cannot load interstitialAd Mopub")
            }

        }

        interstitialAd.load()
        // Returned right after load() is requested; whether the ad loaded is known only from the
        // callbacks or isReady.
        return interstitialAd
    }
}
