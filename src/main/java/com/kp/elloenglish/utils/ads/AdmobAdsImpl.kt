/*
 * Loads AdMob banner and interstitial ads using app and ad unit ids read from string resources,
 * and reports each load's result through optional success and failure callbacks. init starts the
 * Mobile Ads SDK with the app id. addBanner builds a banner and puts it in the container only
 * after it loads. loadInterstitial starts a load and returns the ad at once, so the caller holds
 * it and shows it later.
 */
package com.kp.elloenglish.utils.ads

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.blankj.utilcode.util.LogUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.kp.ello_english_study.R
import java.lang.ref.WeakReference

class AdmobAdsImpl : AdsInterface<InterstitialAd> {

    companion object {
        fun init(context: Context) {
            MobileAds.initialize(context, context.resources.getString(R.string.admob_app_id))
        }
    }

    override fun addBanner(
        viewGroup: WeakReference<ViewGroup>,
        onAdsLoadedSuccess: (() -> Unit)?,
        onAdsLoadedFailed: (() -> Unit)?
    ) {
        // If the container has already been collected, nothing is requested and neither callback
        // fires.
        if (viewGroup.get() == null) return
        viewGroup.get()!!.context.let { context ->
            val adView = AdView(context).apply {
                adSize = AdSize.BANNER
                adUnitId = context.resources.getString(R.string.admob_banner_id)
            }
            val adRequest = AdRequest.Builder().build()
            adView.adListener = object : AdListener() {
                // A failed banner leaves the container as it was, and the failure callback runs
                // before the error code is logged.
                override fun onAdFailedToLoad(errorCode: Int) {
                    onAdsLoadedFailed?.invoke()
                    LogUtils.w("Cannot load banner Admob: $errorCode")
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    // The container is read again because it may have been collected while the ad
                    // loaded; in that case the ad is dropped and the success callback does not
                    // run.
                    viewGroup.get()?.run {
                        // Clearing first means a repeated call leaves one banner in the container,
                        // not a stack of them.
                        removeAllViews()
                        addView(adView)
                        onAdsLoadedSuccess?.invoke()
                    }
                }
            }
            adView.loadAd(adRequest)
        }
    }

    override fun loadInterstitial(
        context: WeakReference<Activity>,
        onAdsLoadedSuccess: (() -> Unit)?,
        onAdsLoadedFailed: (() -> Unit)?
    ): InterstitialAd? {
        val mInterstitialAd = InterstitialAd(context.get())
        mInterstitialAd.adUnitId = context.get()!!.resources.getString(R.string.admob_instertitial_id)
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                onAdsLoadedFailed?.invoke()
                LogUtils.w("Cannot load interstitialAd Admob")
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                onAdsLoadedSuccess?.invoke()
            }
        }
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        // The ad is returned before loading finishes, so isLoaded may still be false when the
        // caller gets it.
        return mInterstitialAd
    }

}
