/*
 * Resolves subscription sku ids from Firebase Remote Config and falls back to built-in defaults
 * when a key returns an empty string. Every getter reads the config on each access, so results
 * follow the latest activated values.
 */
package com.kp.elloenglish.billing

import android.text.TextUtils
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.kp.elloenglish.promotion.RemoteConfigManager

class SkuConfig private constructor() {

    val monthlySku: String
        get() {
            val configValue = FirebaseRemoteConfig.getInstance().getString(RemoteConfigManager.KEY_SKU_MONTHLY)
            if (TextUtils.isEmpty(configValue)) {
                return SKU_DEFAULT_MONTHLY
            }
            return configValue
        }

    val yearlySku: String
        get() {
            val configValue = FirebaseRemoteConfig.getInstance().getString(RemoteConfigManager.KEY_SKU_YEARLY)
            if (TextUtils.isEmpty(configValue)) {
                return SKU_DEFAULT_YEARLY
            }
            return configValue
        }

    /**
     * Splits on commas without trimming. Config "a,b" with monthly "c" and yearly "b" gives [a, b,
     * c]. The default string already holds both defaults, so nothing is appended.
     */
    val allSkus: MutableList<String>
        get() {
            var configValue = FirebaseRemoteConfig.getInstance().getString(RemoteConfigManager.KEY_ALL_SKUS)
            if (TextUtils.isEmpty(configValue)) {
                configValue = "$SKU_DEFAULT_MONTHLY,$SKU_DEFAULT_YEARLY"
            }
            val skus: MutableList<String> = configValue.split(",".toRegex()).toMutableList()
            val monthlySku = monthlySku
            if (!skus.contains(monthlySku)) {
                skus.add(monthlySku)
            }
            val yearlySku = yearlySku
            if (!skus.contains(yearlySku)) {
                skus.add(yearlySku)
            }
            return skus
        }

    companion object {
        /**
         * The only instance, because the constructor is private.
         */
        val instance = SkuConfig()

        private const val SKU_DEFAULT_MONTHLY = "sub_monthly_1"
        private const val SKU_DEFAULT_YEARLY = "sub_yearly_1"
    }
}
