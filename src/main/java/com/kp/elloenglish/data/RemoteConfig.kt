/*
 * Holds the remote switch for the SoundCloud web player, which Gson reads from the key
 * is_sound_cloud_web_player_enabled. ConfigClient returns RemoteConfig(false) whenever fetching
 * fails.
 */
package com.kp.elloenglish.data

import com.google.gson.annotations.SerializedName

class RemoteConfig(
    @SerializedName("is_sound_cloud_web_player_enabled")
    val soundCloudWebPlayerEnabled: Boolean,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteConfig) return false
        return soundCloudWebPlayerEnabled == other.soundCloudWebPlayerEnabled
    }

    override fun hashCode(): Int {
        // Maps true to 1 and false to 0, which keeps the hash consistent with equals.
        return if (soundCloudWebPlayerEnabled) 1 else 0
    }

    override fun toString(): String {
        return "Config(isWebPlayerEnabled=$soundCloudWebPlayerEnabled)"
    }
}
