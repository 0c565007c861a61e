/*
 * Covers purchase signatures, the handling of a purchase whose signature fails, and the default
 * product ids. The signature test signs the purchase JSON with a freshly generated RSA key pair
 * and hands PurchaseVerifier the Base64 public key, so both the good and the bad cases come from
 * one key.
 */
package com.kp.elloenglish

import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.kp.elloenglish.billing.InAppBillingManager
import com.kp.elloenglish.billing.PurchaseVerifier
import com.kp.elloenglish.billing.SkuConfig
import com.kp.elloenglish.billing.UserTypeChangedEvent
import com.kp.elloenglish.storage.AppPreferences
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class BillingTest : AppTest() {

    /**
     * A monthly subscription purchase, not yet acknowledged; its token is changed below to break
     * the signature.
     */
    private val purchaseJson =
        """{"orderId":"GPA.1","packageName":"com.kp.ello_english_study","productId":"sub_monthly_1","purchaseState":0,"purchaseToken":"token-1","acknowledged":false}"""

    @Test
    fun signatureCheckAcceptsOnlyTheKeysOwnSignature() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val signer = Signature.getInstance("SHA1withRSA").apply { initSign(keys.private) }
        signer.update(purchaseJson.toByteArray())
        val signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT)
        val publicKey = Base64.encodeToString(keys.public.encoded, Base64.DEFAULT)

        assertTrue(PurchaseVerifier.verifyPurchase(publicKey, purchaseJson, signature))
        // The same signature over data with a different token fails.
        assertFalse(PurchaseVerifier.verifyPurchase(publicKey, purchaseJson.replace("token-1", "token-2"), signature))
        // An empty signature gives false before the key is read.
        assertFalse(PurchaseVerifier.verifyPurchase(publicKey, purchaseJson, ""))
        try {
            PurchaseVerifier.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", purchaseJson, signature)
            // Reached only if no IOException was thrown, which fails the test.
            throw AssertionError("the placeholder key must not be read")
        } catch (expected: IOException) {
        }
    }

    @Test
    fun purchaseThatFailsTheSignatureCheckLeavesTheUserUnpaid() {
        val events = mutableListOf<UserTypeChangedEvent>()
        EventBus.getDefault().register(object {
            @Subscribe
            fun on(event: UserTypeChangedEvent) {
                events.add(event)
            }
        })
        val manager = InAppBillingManager(ElloApplication.INSTANCE)
        manager.connect()
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // The signature here is not one that the app's key verifies, so the purchase must not
        // grant a subscription.
        manager.onPurchasesUpdated(ok, listOf(Purchase(purchaseJson, "c2lnbmF0dXJl")))
        // Lets the work that the manager posted to the main looper run.
        idleMain()

        val preferences = AppPreferences.obtain(ElloApplication.INSTANCE)
        assertFalse(preferences.isSubscriptionUser())
        assertEquals("", preferences.getPurchaseSku())
        assertTrue(events.isEmpty())
        // The purchase is still recorded by product id, even though it grants nothing.
        assertEquals(setOf("sub_monthly_1"), manager.purchasesMap.keys)
    }

    @Test
    fun skusFallBackToTheBuiltInDefaults() {
        // With no remote values, SkuConfig answers with its built-in product ids.
        assertEquals("sub_monthly_1", SkuConfig.instance.monthlySku)
        assertEquals("sub_yearly_1", SkuConfig.instance.yearlySku)
        assertEquals(listOf("sub_monthly_1", "sub_yearly_1"), SkuConfig.instance.allSkus)
    }
}
