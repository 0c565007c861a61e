/*
 * Holds the SoundCloud access token and expiry sent by the config server, read from the JSON keys
 * access_token and expired_time. ConfigClient returns ("", 0) on failure, so an empty accessToken
 * marks that no token was obtained.
 */
package com.kp.elloenglish.data

import com.google.gson.annotations.SerializedName

class SoundCloudAccessToken(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("expired_time")
    val expiredTime: Long,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SoundCloudAccessToken) return false
        if (accessToken != other.accessToken) return false
        if (expiredTime != other.expiredTime) return false
        return true
    }

    override fun hashCode(): Int {
        var result = accessToken.hashCode()
        result = 31 * result + expiredTime.hashCode()
        return result
    }

    override fun toString(): String {
        // The string includes the raw token, so logging this object writes the token into the log.
        return "SoundCloudAccessToken(access_token=$accessToken, expired_time=$expiredTime)"
    }
}
