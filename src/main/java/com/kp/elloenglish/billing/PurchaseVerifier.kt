/*
 * Verifies a purchase's signed data with an RSA public key: the Base64 key is first parsed into an
 * X.509 public key, then the signature is decoded and checked with SHA1withRSA over the data's
 * bytes.
 */
package com.kp.elloenglish.billing

import android.util.Base64
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks a purchase's signed data against the app's Base64 RSA public key from the Play Console.
 */
object PurchaseVerifier {

    /**
     * True only when the signature verifies with SHA1withRSA. A key that can't be read throws
     * IOException; a signature that can't be decoded or doesn't match gives false.
     */
    @Throws(IOException::class)
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // Empty data or an empty signature returns false before the key is parsed, so here even an
        // unreadable key gives false rather than IOException.
        if (signedData.isEmpty() || signature.isEmpty()) {
            return false
        }
        // The key is parsed outside the try, so its IOException reaches the caller instead of
        // becoming false.
        val key = generatePublicKey(base64PublicKey)
        return try {
            val verifier = Signature.getInstance("SHA1withRSA")
            verifier.initVerify(key)
            verifier.update(signedData.toByteArray())
            // A signature that isn't valid Base64 makes decode throw IllegalArgumentException,
            // which is caught below as false.
            verifier.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: IllegalArgumentException) {
            false
        } catch (e: GeneralSecurityException) {
            false
        }
    }

    @Throws(IOException::class)
    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        try {
            val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            return KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: IllegalArgumentException) {
            throw IOException("Invalid key specification: $e")
        } catch (e: GeneralSecurityException) {
            throw IOException("Invalid key specification: $e")
        }
    }
}
