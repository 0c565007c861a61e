/*
 * Mutable slot that lets a load callback reach the fullscreen ad wrapped after loading begins.
 */
package com.kp.elloenglish.utils.ads.manager

import com.kp.elloenglish.utils.ads.BaseFullscreenAds

class FullScreenAdsHolder {
    var fullscreenAds: BaseFullscreenAds? = null
}
