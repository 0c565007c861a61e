/*
 * Wraps a private SharedPreferences file named "Prefs" that holds one-time flags, purchase data,
 * an app-open counter and timestamps. One shared instance comes from obtain. Each setter writes
 * with apply(), which updates memory at once and writes to disk in the background. A few checks
 * are worked out from stored values: a 24-hour download window, a donate prompt based on the open
 * count, and an age limit for each feature measured from the time initFeatureTime first recorded.
 */
package com.kp.elloenglish.storage

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

class AppPreferences private constructor(private val context: Context) {

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: AppPreferences? = null
        /**
         * The first call creates the instance from the application context, so no Activity is
         * held; later calls return that same instance and ignore their argument.
         */
        fun obtain(context: Context): AppPreferences {
            return instance ?: AppPreferences(context.applicationContext).also {
                instance = it
            }
        }
    }

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("Prefs", Context.MODE_PRIVATE)

    private val userConsentKey = "KEY_USER_CONSENT"
    private val lastDownloadTimeKey = "KEY_LAST_DOWNLOAD_TIME"
    private val subscriptionUserKey = "KEY_IS_SUBSCRIPTION_USER"
    private val openAppCountKey = "KEY_OPEN_APP"
    private val showDonateKey = "KEY_SHOW_DONATE"
    /**
     * The open count must be greater than this, so the donate prompt becomes possible from the
     * sixth counted open.
     */
    private val donateThreshold = 5

    private val purchaseSkuKey = "KEY_PURCHASE_SKU"
    private val purchaseTokenKey = "KEY_PURCHASE_TOKEN"

    private val upgradeScreenShownKey = "KEY_UPGRADE_SCREEN_SHOWN"

    private val mainTutorialShownKey = "KEY_MAIN_TUTORIAL_SHOWN"
    private val detailTutorialShownKey = "KEY_DETAIL_TUTORIAL_SHOWN"
    private val downloadTutorialShownKey = "KEY_DOWNLOAD_TUTORIAL_SHOWN"

    fun setSubscriptionUser(subscriptionUser: Boolean) {
        sharedPreferences.edit().putBoolean(subscriptionUserKey, subscriptionUser).apply()
    }

    fun setUpgradeScreenShown() {
        sharedPreferences.edit().putBoolean(upgradeScreenShownKey, true).apply()
    }

    fun setUserConsent() {
        sharedPreferences.edit().putBoolean(userConsentKey, true).apply()
    }

    fun hasUserConsent(): Boolean {
        return sharedPreferences.getBoolean(userConsentKey, false)
    }

    fun getOpenAppCount(): Int {
        return sharedPreferences.getInt(openAppCountKey, 0)
    }

    /**
     * The default of "" means a missing SKU comes back as an empty string rather than null.
     */
    fun getPurchaseSku(): String = sharedPreferences.getString(purchaseSkuKey, "")!!

    fun isDetailTutorialShown(): Boolean {
        return sharedPreferences.getBoolean(detailTutorialShownKey, false)
    }

    fun isDownloadedRecently(): Boolean {
        // The window is 24*60*60*1000 = 86,400,000 ms; if no time was ever saved, lastDownloadTime
        // is 0 and the result is false.
        return System.currentTimeMillis() - lastDownloadTime < 24 * 60 * 60 * 1000L
    }

    fun isDownloadTutorialShown(): Boolean {
        return sharedPreferences.getBoolean(downloadTutorialShownKey, false)
    }

    fun isMainTutorialShown(): Boolean {
        return sharedPreferences.getBoolean(mainTutorialShownKey, false)
    }

    private val lastDownloadTime: Long
        get() = sharedPreferences.getLong(lastDownloadTimeKey, 0L)
    private val isShowDonate: Boolean
        get() = sharedPreferences.getBoolean(showDonateKey, false)

    fun isFeatureExpired(newFeature: NewFeature): Boolean {
        // If initFeatureTime was never called, the default is the current time, so the difference
        // is about zero and the feature does not count as expired.
        val firstSeenTime = sharedPreferences.getLong(newFeature.name, System.currentTimeMillis())
        // For a 14-day limit the threshold is 14 * 86,400,000 = 1,209,600,000 ms; the L suffix
        // keeps the product in Long.
        return System.currentTimeMillis() - firstSeenTime > (newFeature.limitInDays * (24 * 60 * 60 * 1000L))
    }

    fun isFeatureOpened(newFeature: NewFeature): Boolean {
        // The "_opened" suffix keeps this flag apart from the first-seen timestamp stored under
        // the plain feature name.
        return sharedPreferences.getBoolean(newFeature.name + "_opened", false)
    }

    fun isSubscriptionUser(): Boolean {
        return sharedPreferences.getBoolean(subscriptionUserKey, false)
    }

    fun isUpgradeScreenShown(): Boolean {
        return sharedPreferences.getBoolean(upgradeScreenShownKey, false)
    }

    fun shouldShowDonate(): Boolean {
        // Example: with count 6 and the flag unset the result is true; with count 5 it is false;
        // once the flag is set it is always false.
        return !isShowDonate && sharedPreferences.getInt(openAppCountKey, 0) > donateThreshold
    }

    fun incrementOpenAppCount() {
        val count = sharedPreferences.getInt(openAppCountKey, 0)
        sharedPreferences.edit().putInt(openAppCountKey, count + 1).apply()
    }

    fun setDetailTutorialShown() {
        sharedPreferences.edit().putBoolean(detailTutorialShownKey, true).apply()
    }

    fun setShowDonate(showDonate: Boolean) {
        sharedPreferences.edit().putBoolean(showDonateKey, showDonate).apply()
    }

    fun setDownloadTutorialShown() {
        sharedPreferences.edit().putBoolean(downloadTutorialShownKey, true).apply()
    }

    fun setLastDownloadTime() {
        sharedPreferences.edit().putLong(lastDownloadTimeKey, System.currentTimeMillis()).apply()
    }

    fun setMainTutorialShown() {
        sharedPreferences.edit().putBoolean(mainTutorialShownKey, true).apply()
    }

    fun setFeatureOpened(newFeature: NewFeature) {
        sharedPreferences.edit().putBoolean(newFeature.name + "_opened", true).apply()
    }

    fun initFeatureTime(newFeature: NewFeature) {
        // Keeps the time from the first call, so later calls do not restart the feature's
        // countdown.
        if (sharedPreferences.contains(newFeature.name)) {
            return
        }
        sharedPreferences.edit().putLong(newFeature.name, System.currentTimeMillis()).apply()
    }

    fun setPurchaseSku(sku: String) {
        sharedPreferences.edit().putString(purchaseSkuKey, sku).apply()
    }

    fun setPurchaseToken(token: String) {
        sharedPreferences.edit().putString(purchaseTokenKey, token).apply()
    }
}
