/*
 * Runs Google Play Billing for subscriptions and keeps the subscriber flag in AppPreferences in
 * step with it. connect() builds the client, and a successful setup queries SKU details and then
 * purchases. A successful purchase query restores owned subscriptions and recomputes the flag on
 * the io scheduler. New purchases arrive through onPurchasesUpdated; each one is verified by
 * PurchaseVerifier, acknowledged, saved to preferences and announced with a UserTypeChangedEvent
 * on EventBus. skuDetailsMap and purchasesMap are keyed by sku and shared between billing
 * callbacks and that background work.
 */
package com.kp.elloenglish.billing

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.kp.ello_english_study.R
import com.kp.elloenglish.ElloApplication
import com.kp.elloenglish.data.EventNames
import com.kp.elloenglish.storage.AppPreferences
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import java.io.IOException
import java.text.MessageFormat
import java.util.ArrayList
import java.util.HashMap

class InAppBillingManager(context: Context)
    : PurchasesUpdatedListener {
    private val appContext = context
    private val logTag = "InAppBillingManager"
    private val publicKey =
        "YOUR_BASE64_ENCODED_PUBLIC_KEY"
    /**
     * Filled by queryAllSkuDetails and onSkuDetailsForPurchase. launchPurchaseFlow and
     * ensureSkuDetails check it to decide whether a details query is still needed.
     */
    val skuDetailsMap: HashMap<String, SkuDetails> =
        HashMap() // sku => skuDetails
    /**
     * Written by onPurchasesUpdated and, on the io thread, by restorePurchases. Once a sku has an
     * entry, onPurchasesUpdated ignores later purchases of that sku.
     */
    val purchasesMap: HashMap<String, Purchase> =
        HashMap() // sku => purchase
    private var billingClient: BillingClient? = null
    /**
     * Set to true when startConnection begins, before setup reports a result, so connect() does
     * nothing until onBillingServiceDisconnected clears it.
     */
    private var isConnected: Boolean = false
    /**
     * True from startConnection until setup finishes or the service disconnects. While it is set,
     * ensureSkuDetails returns early.
     */
    private var isConnecting: Boolean = false
    private val disposables: CompositeDisposable = CompositeDisposable()
    private val preferences: AppPreferences = AppPreferences.obtain(context)

    private fun logInfo(log: String?) {
        LogUtils.dTag(logTag, log)
    }

    private fun logError(log: String?) {
        LogUtils.eTag(logTag, log)
    }

    /**
     * Starts two async queries: SKU details first, then subscription purchases. A failed details
     * query still goes on to the purchases query. Only a successful purchases query starts the
     * background restore.
     */
    private fun queryAllSkuDetails() {
        val allSkus = SkuConfig.instance.allSkus
        val builder = SkuDetailsParams.newBuilder()
        builder.setSkusList(allSkus)
        builder.setType("subs")
        logInfo("queryAllSkuDetails: $allSkus")
        // Code 0 is the library's OK response. On any other code the details map keeps whatever it
        // already held.
        billingClient?.querySkuDetailsAsync(builder.build()) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == 0 && skuDetailsList != null) {
                logInfo("Got all SkuDetails: $skuDetailsList")
                for (skuDetails in skuDetailsList) {
                    skuDetailsMap[skuDetails.sku] =
                        skuDetails
                }
            }

            // All Skus have been fetched, checking subscriptions.
            billingClient?.queryPurchasesAsync("subs") { purchasesResult, purchasesList ->
                if (purchasesResult.responseCode == 0 && purchasesList != null) {
                    queryPurchasesAsync()
                }
            }
        }
    }

    /**
     * Recomputes the subscriber flag from purchasesMap; restorePurchases must fill the map first.
     */
    private fun updateSubscriptionState() {
        val allSkus = SkuConfig.instance.allSkus
        var isNewSubscription = false
        val preSubscribed = preferences.isSubscriptionUser()
        // The flag ends as the validity of the last sku, in allSkus order, that has a stored
        // purchase. For example, with [monthly, yearly] and only monthly stored, it equals
        // monthly's validity. With nothing stored it stays false.
        for (sku in allSkus) {
            val purchase: Purchase = purchasesMap[sku] ?: continue
            isNewSubscription = isPurchaseValid(purchase)
            updateSavedSku(sku)
        }
        // Preferences and the event change only when the result differs from the saved flag, so
        // repeated syncs with the same outcome post nothing.
        if (preSubscribed != isNewSubscription) {
            preferences.setSubscriptionUser(isNewSubscription)

            EventBus.getDefault().post(UserTypeChangedEvent(isNewSubscription))
        }
    }

    /**
     * The token is rewritten only when the saved sku changes, and only if purchasesMap holds a
     * purchase for it with a non-null token.
     */
    private fun updateSavedSku(sku: String) {
        val savedSku = preferences.getPurchaseSku()
        if (!TextUtils.equals(savedSku, sku)) {
            logInfo("Updating saved sku from [$savedSku] to [$sku] ..")
            preferences.setPurchaseSku(sku)
            purchasesMap[sku]?.let {
                it.purchaseToken?.apply {
                    preferences.setPurchaseToken(this)
                }
            }
        }
    }

    /**
     * An IOException counts as invalid, so callers treat an unverifiable signature the same as a
     * bad one.
     */
    private fun isPurchaseValid(purchase: Purchase): Boolean {
        return try {
            PurchaseVerifier.verifyPurchase(
                    publicKey,
                    purchase.originalJson,
                    purchase.signature
            )
        } catch (e: IOException) {
            logError(e.localizedMessage)
            false
        }
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        // Returning early here lets restorePurchases call this on every sync without acknowledging
        // the same purchase twice.
        if (purchase.isAcknowledged) {
            return
        }
        val params =
                AcknowledgePurchaseParams.newBuilder()
        params.setPurchaseToken(purchase.purchaseToken)
        val acknowledgeParams = params.build()
        // The outcome is only logged; a failure is not retried here.
        billingClient?.acknowledgePurchase(acknowledgeParams) { billingResult ->
            if (billingResult.responseCode != 0) {
                logError("acknowledgePurchase failed for purchase: " + billingResult.responseCode + ", " + billingResult.debugMessage + ": " + purchase.originalJson)
            } else {
                // skus[0] is used as the purchase's sku throughout this class.
                logInfo(purchase.skus[0] + " was acknowledged successfully!")
            }
        }
    }

    private fun areSubscriptionsSupported(): Boolean {
        val billingResult = billingClient?.isFeatureSupported("subscriptions")
        if (null == billingResult || billingResult.responseCode != 0) {
            logError(
                    "areSubscriptionsSupported() got an error response: " + billingResult?.responseCode + ", " + billingResult?.debugMessage
            )
            return false
        }
        return true
    }

    /**
     * Each call builds a new client. connect() guards it with isConnected.
     */
    private fun startConnection() {
        isConnected = true
        isConnecting = true
        val builder = BillingClient.newBuilder(appContext)
        builder.setListener(this)
        builder.enablePendingPurchases()
        billingClient = builder.build()

        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                logInfo(("connected"))
                // A failed setup skips the queries but leaves isConnected true; only a disconnect
                // resets it.
                if (billingResult.responseCode == 0) {
                    queryAllSkuDetails()
                }
                // Cleared only after queryAllSkuDetails has been issued, so ensureSkuDetails
                // cannot start a duplicate query during setup.
                isConnecting = false
            }

            override fun onBillingServiceDisconnected() {
                isConnected = false
                isConnecting = false
                logInfo("disconnected")
            }
        })
        logInfo("connect billingClient")
    }

    /**
     * 回调
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == 0 && purchases != null) {
            for (purchase in purchases) {
                // Only the first purchase seen for a sku is handled. State 1 is the library's
                // purchased state, so pending purchases are neither stored nor handled.
                if (!purchasesMap.containsKey(purchase.skus[0])) {
                    if (purchase.purchaseState == 1)  {
                        purchasesMap[purchase.skus[0]] = purchase
                        handleNewPurchase(purchase)
                    }
                }
            }
        }
    }

    /**
     * Uses the blocking queryPurchases call and runs on the io scheduler through restorePurchases.
     * It returns an empty list if subscriptions are unsupported or the query fails. For example, a
     * 1250 ms query logs "1.25s".
     */
    private fun fetchSubscriptionPurchases(): List<Purchase> {
        val purchases = mutableListOf<Purchase>()

        if (areSubscriptionsSupported()) {
            val startMills = System.currentTimeMillis()
            val purchaseResult = billingClient?.queryPurchases("subs")

            val elapsedSecond =
                (System.currentTimeMillis() - startMills).toFloat() / 1000
            val formattedMessage = MessageFormat.format(
                "Querying subscription purchases elapsed time: {0}s", elapsedSecond
            )
            logInfo(formattedMessage)

            val resultList = purchaseResult?.purchasesList
            if (purchaseResult != null && purchaseResult.responseCode == 0 && resultList != null) {
                purchases.addAll(resultList)
                logInfo("all subscription purchases: $resultList")
            }
            else {
                logInfo(("Got an error response trying to query subscription purchases"))
            }
        }
        return purchases
    }

    private fun handleNewPurchase(purchase: Purchase) {
        // If the signature is invalid, nothing is acknowledged, stored or posted.
        if (!isPurchaseValid(purchase)) {
            return
        }
        logInfo( "handleNewPurchase: $purchase")

        // Acknowledgement is asynchronous; the preferences below are written without waiting for
        // its result.
        acknowledgePurchase(purchase)

        preferences.apply {
            setPurchaseSku(purchase.skus[0])
            setPurchaseToken(purchase.purchaseToken)
            setSubscriptionUser(true)
        }

        // Always posts true here, unlike updateSubscriptionState, which posts only on a change.
        EventBus.getDefault().post(UserTypeChangedEvent(true))

        val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(ElloApplication.INSTANCE)
        firebaseAnalytics.logEvent(EventNames.purchasedSuccessfully, null)
    }

    /**
     * 找回有效订阅。
     */
    private fun restorePurchases() {
        // Purchased entries overwrite any existing map entry for their sku. Other states are only
        // logged.
        for (purchase in fetchSubscriptionPurchases()) {
            if (purchase.purchaseState == 1) {
                acknowledgePurchase(purchase)
                purchasesMap[purchase.skus[0]] = purchase
            } else {
                logError("Pending purchase: " + purchase.originalJson)
            }
        }
    }

    /**
     * Callback for the single-sku query started by launchPurchaseFlow when no cached details
     * exist.
     */
    private fun onSkuDetailsForPurchase(
        sku: String,
        context: Activity,
        billingResult: BillingResult,
        skuDetailsList: List<SkuDetails>?
    ) {
        val responseCode = billingResult.responseCode
        if (responseCode == 0) {
            if (skuDetailsList != null) {
                for (skuDetails in skuDetailsList) {
                    skuDetailsMap[skuDetails.sku] = skuDetails
                }
            }
            val builder = BillingFlowParams.newBuilder()
            // Requires the query to have returned details for this sku; the lookup is otherwise
            // null.
            builder.setSkuDetails(skuDetailsMap[sku]!!)
            val purchaseParams = builder.build()
            billingClient?.launchBillingFlow(context, purchaseParams)
        } else {
            // Any non-OK response shows a toast and launches no flow.
            ToastUtils.showShort(R.string.mess_purchase_error)
        }
    }

    // Restores purchases and updates the subscription state off the main thread.
    private fun queryPurchasesAsync() {
        // Work runs on Schedulers.io(), and the disposable is collected in disposables.
        val disposable =
            Single.fromCallable {
                runPurchaseSync()
            }
                .subscribeOn(Schedulers.io())
                .subscribe()
        disposables.add(disposable)
    }

    /**
     * The order matters: updateSubscriptionState reads purchasesMap, which restorePurchases has
     * just filled.
     */
    private fun runPurchaseSync() {
        restorePurchases()
        updateSubscriptionState()
    }

    fun refreshPurchases() {
        if (billingClient != null) {
            fetchSubscriptionPurchases()
        }
    }

    /**
     * Re-queries every sku when the monthly or yearly details are missing. This is skipped during
     * setup, which runs the same query itself.
     */
    fun ensureSkuDetails() {
        if (isConnecting) {
            return
        }
        val skuMonthly = SkuConfig.instance.monthlySku
        val skuYearly = SkuConfig.instance.yearlySku
        if (!skuDetailsMap.containsKey(skuMonthly) || !skuDetailsMap.containsKey(skuYearly)) {
            queryAllSkuDetails()
        }
    }

    fun connect() {
        if (isConnected) {
            return
        }
        startConnection()
    }

    /**
     * Cached details launch the flow at once. Otherwise a one-sku query runs first and
     * onSkuDetailsForPurchase launches the flow. With no client, nothing happens.
     */
    fun launchPurchaseFlow(sku: String, context: Activity) {
        logError("try to purchase $sku")
        if (skuDetailsMap[sku] != null) {
            val builder = BillingFlowParams.newBuilder()
            builder.setSkuDetails(skuDetailsMap[sku]!!)
            val purchaseParams = builder.build()
            billingClient?.launchBillingFlow(context, purchaseParams)
        }
        else {
            val skus = ArrayList<String>()
            skus.add(sku)
            val builder = SkuDetailsParams.newBuilder()
            builder.setSkusList(skus)
            builder.setType("subs")
            billingClient?.querySkuDetailsAsync(builder.build()) { billingResult, skuDetailsList ->
                onSkuDetailsForPurchase(sku, context, billingResult, skuDetailsList)
            }
        }
    }
}
