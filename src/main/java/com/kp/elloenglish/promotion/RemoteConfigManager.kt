/*
 * Holds the app's single Firebase Remote Config setup, reached through INSTANCE. Construction sets
 * in-app defaults and fetch settings. init() then fetches and activates values, builds
 * promotionManager from the promotion JSON on success and always posts EventRemoteConfigFinished,
 * so listeners continue whether or not the fetch worked.
 */
package com.kp.elloenglish.promotion

import android.text.TextUtils
import com.blankj.utilcode.util.LogUtils
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.kp.ello_english_study.R
import com.kp.elloenglish.billing.SkuConfig
import org.greenrobot.eventbus.EventBus

class RemoteConfigManager private constructor() {

    var promotionManager: PromotionManager? = null

    /**
     * Returns the active value or else the XML default; Firebase gives 0 when neither has the key.
     */
    fun getLatestVersionCode(): Long {
        return FirebaseRemoteConfig.getInstance().getLong(KEY_ELLO_VERSION_CODE)
    }

    init {
        // Fetched values are reused for at least 86400 s (24 hours) before the server is asked
        // again, and a single fetch gives up after 8 s.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(86400)
            .setFetchTimeoutInSeconds(8)
            .build()
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings)
    }

    fun init() {
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val json = FirebaseRemoteConfig.getInstance().getString(KEY_PROMOTE_APP_JSON_v2)
                    if (!TextUtils.isEmpty(json)) {
                        // A failed fetch or empty JSON leaves promotionManager as it was, which is
                        // null if no earlier fetch set it.
                        promotionManager = PromotionManager(json)
                    }
                }
                LogUtils.iTag("RemoteConfigManager", "isSuccessful: " + task.isSuccessful)
                LogUtils.iTag("RemoteConfigManager", "All Skus: " + SkuConfig.instance.allSkus)

                EventBus.getDefault().post(EventRemoteConfigFinished(task.isSuccessful))

            }
    }

    companion object {
        val KEY_PROMOTE_APP_JSON_v2 = "promote_app_v2_json"
        val KEY_SKU_MONTHLY = "sku_monthly"
        val KEY_SKU_YEARLY = "sku_yearly"
        val KEY_ALL_SKUS = "sku_all"
        val KEY_ELLO_VERSION_CODE = "ello_version_code"

        val INSTANCE: RemoteConfigManager by lazy {
            RemoteConfigManager()
        }
    }
}
