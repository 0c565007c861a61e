/*
 * Implements AdsInterface on the MoPub SDK and reads the ad unit ids from string resources.
 * Interstitials are built on the referenced activity, and banners on the container's context. Each
 * listener maps load success and failure to the optional lambdas and ignores every other event.
 * The companion's init starts the SDK and reports when it finishes.
 */
package com.kp.elloenglish.utils.ads.banner

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.blankj.utilcode.util.LogUtils
import com.kp.ello_english_study.R
import com.kp.elloenglish.utils.ads.AdsInterface
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial
import com.mopub.mobileads.MoPubView
import java.lang.ref.WeakReference

class MopubAdsImpl : AdsInterface<MoPubInterstitial> {
    override fun loadInterstitial(activityWeakReference: WeakReference<Activity>,
                                  onAdsLoadedSuccess: (() -> Unit)?,
                                  onAdsLoadedFailed: (() -> Unit)?): MoPubInterstitial {
        // Both !! throw NullPointerException if the activity has already been collected, so
        // callers need a live activity.
        val interstitial = MoPubInterstitial(activityWeakReference.get()!!, activityWeakReference.get()!!.getString(R.string.mopub_fullscreen_id))
        interstitial.interstitialAdListener = object : MoPubInterstitial.InterstitialAdListener {
            override fun onInterstitialLoaded(interstitial: MoPubInterstitial) {
                onAdsLoadedSuccess?.invoke()
            }

            override fun onInterstitialClicked(interstitial: MoPubInterstitial) {

            }

            override fun onInterstitialShown(interstitial: MoPubInterstitial) {

            }

            override fun onInterstitialDismissed(interstitial: MoPubInterstitial) {
                // Do nothing
            }

            override fun onInterstitialFailed(interstitial: MoPubInterstitial, errorCode: MoPubErrorCode) {
                onAdsLoadedFailed?.invoke()
            }
        }
        // Loading starts only after the listener is attached. The interstitial is returned
        // unshown, so the caller decides when to show it.
        interstitial.load()

        return interstitial
    }

    override fun addBanner(viewGroup: WeakReference<ViewGroup>,
                           onAdsLoadedSuccess: (() -> Unit)?,
                           onAdsLoadedFailed: (() -> Unit)?) {
        // If the container has been collected, the call ends with no view created and neither
        // callback invoked.
        if (viewGroup.get() == null) {
            return
        }
        val context = viewGroup.get()!!.context
        val mopubView = MoPubView(context)
        mopubView.setAdUnitId(context.getString(R.string.mopub_banner_id))

        mopubView.bannerAdListener = object : MoPubView.BannerAdListener {
            override fun onBannerLoaded(moPubView: MoPubView) {
                // Replace the container content with the loaded banner
                val container = viewGroup.get()
                // The container may be collected before loading finishes; then the banner is
                // dropped and success is not reported.
                if (container != null) {
                    // Clearing first keeps a single banner in the container even when addBanner
                    // runs again on the same container.
                    container.removeAllViews()
                    container.addView(moPubView)
                    onAdsLoadedSuccess?.invoke()
                }
            }

            // A failed load leaves the container's current content untouched.
            override fun onBannerFailed(moPubView: MoPubView, errorCode: MoPubErrorCode) {
                onAdsLoadedFailed?.invoke()
            }

            override fun onBannerClicked(moPubView: MoPubView) {

            }

            override fun onBannerExpanded(moPubView: MoPubView) {

            }

            override fun onBannerCollapsed(moPubView: MoPubView) {

            }
        }
        mopubView.loadAd()
    }

    companion object {
        fun init(context: Context, onMopubInitSuccess: (() -> Unit)? = null) {
            // The SDK configuration is built with the banner ad unit id. Only completion is
            // reported; there is no failure path.
            MoPub.initializeSdk(context, SdkConfiguration.Builder(context.resources.getString(R.string.mopub_banner_id)).build(), object : SdkInitializationListener {
                override fun onInitializationFinished() {
                    LogUtils.e("Init mopub successfully!")
                    onMopubInitSuccess?.invoke()
                }
            })
        }
    }
}
