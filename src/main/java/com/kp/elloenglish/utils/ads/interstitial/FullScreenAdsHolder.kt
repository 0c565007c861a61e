/*
 * Holds at most one fullscreen ad; null means none is held.
 */
package com.kp.elloenglish.utils.ads.interstitial

class FullScreenAdsHolder {
    var fullscreenAds: BaseFullscreenAds? = null

}
