/*
 * Tests ConfigClient over HTTP without Robolectric, in three cases: against a running config
 * server, against a MockWebServer that answers with empty bodies, and with nothing reachable. In
 * the last two cases both fetches fall back to RemoteConfig(false) and an empty token with zero
 * expiry.
 */
package com.kp.elloenglish

import com.kp.elloenglish.data.ConfigClient
import com.kp.elloenglish.data.RemoteConfig
import com.kp.elloenglish.data.SoundCloudAccessToken
import configserver.ConfigServer
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigClientTest {

    @After
    fun pointAwayFromTestServers() {
        // Each test leaves the property off the servers it started, so no test fetches from a
        // stopped server that another test left behind.
        System.setProperty("ello.config.server", "http://127.0.0.1:9")
    }

    @Test
    fun readsConfigAndFreshTokensFromTheConfigServer() {
        val server = ConfigServer(0, true).start()
        try {
            System.setProperty("ello.config.server", server.url())
            assertEquals(RemoteConfig(true), ConfigClient.fetchConfig())
            val before = System.currentTimeMillis()
            val token = ConfigClient.fetchSoundCloudToken()
            assertTrue(token.accessToken.isNotEmpty())
            // The expiry is about an hour ahead, 3_600_000 ms after the fetch, with ten seconds of
            // slack below.
            assertTrue(token.expiredTime in before + 3_590_000..System.currentTimeMillis() + 3_600_000)
            // A second fetch gives a new token.
            assertNotEquals(token.accessToken, ConfigClient.fetchSoundCloudToken().accessToken)
        } finally {
            server.stop()
        }
    }

    @Test
    fun emptyAnswersGiveTheDefaults() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(""))
            server.enqueue(MockResponse().setBody(""))
            // The URL ends in a slash, which is trimmed so that the request path is exactly
            // /api/v1/config.
            System.setProperty("ello.config.server", server.url("/").toString().trimEnd('/'))
            assertEquals(RemoteConfig(false), ConfigClient.fetchConfig())
            assertEquals(SoundCloudAccessToken("", 0), ConfigClient.fetchSoundCloudToken())
            assertEquals("/api/v1/config", server.takeRequest().path)
        }
    }

    @Test
    fun unreachableServerGivesTheDefaults() {
        assertEquals(RemoteConfig(false), ConfigClient.fetchConfig())
        assertEquals(SoundCloudAccessToken("", 0), ConfigClient.fetchSoundCloudToken())
    }
}
