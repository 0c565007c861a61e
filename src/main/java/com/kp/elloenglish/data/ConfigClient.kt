/*
 * Fetches a remote config and a SoundCloud access token from a config server, using OkHttp and
 * parsing the JSON with Gson. Both calls use the synchronous execute(), so they block and must run
 * off the main thread. Any exception, or an empty or missing body, yields a fallback:
 * RemoteConfig(false), or a token of "" with expiry 0.
 */
package com.kp.elloenglish.data

import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

object ConfigClient {
    /**
     * Connect, read and write each time out after 20 seconds, so a dead server fails a call within
     * that bound.
     */
    private val httpClient: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    private val gson = Gson()

    /**
     * The config server's address; the system property ello.config.server points it elsewhere.
     */
    private val serverUrl: String
        get() = System.getProperty("ello.config.server", "http://203.0.113.10:1235")

    fun fetchConfig(): RemoteConfig {
        try {
            val request = Request.Builder()
                .url("$serverUrl/api/v1/config")
                .build()
            val response = httpClient.newCall(request).execute()
            // The body is read whole without checking the status code, and any non-empty text goes
            // to Gson.
            val text = response.body?.string()
            if (text.isNullOrEmpty()) {
                return RemoteConfig(false)
            }
            return gson.fromJson(text, RemoteConfig::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return RemoteConfig(false)
    }

    fun fetchSoundCloudToken(): SoundCloudAccessToken {
        try {
            val request = Request.Builder()
                .url("$serverUrl/api/v1/sound_cloud/token")
                .build()
            val response = httpClient.newCall(request).execute()
            val text = response.body?.string()
            if (text.isNullOrEmpty()) {
                return SoundCloudAccessToken("", 0)
            }
            return gson.fromJson(text, SoundCloudAccessToken::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return SoundCloudAccessToken("", 0)
    }
}
