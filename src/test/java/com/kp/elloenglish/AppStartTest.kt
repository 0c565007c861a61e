/*
 * Checks application start against one config server shared by the whole class: one test waits for
 * the startup fetches and checks that the downloader is shared, and the other checks how the
 * remote config reports a failed fetch.
 */
package com.kp.elloenglish

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.kp.elloenglish.data.RemoteConfig
import com.kp.elloenglish.promotion.EventRemoteConfigFinished
import com.kp.elloenglish.promotion.RemoteConfigManager
import com.kp.elloenglish.ui.download.DownloadAdapter
import configserver.ConfigServer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {

    companion object {
        private lateinit var server: ConfigServer

        @BeforeClass
        @JvmStatic
        fun startConfigServer() {
            // Started once before any test, with its URL published in the property that
            // ConfigClient reads.
            server = ConfigServer(0, false).start()
            System.setProperty("ello.config.server", server.url())
        }

        @AfterClass
        @JvmStatic
        fun stopConfigServer() {
            server.stop()
            // Points the property away from the stopped server for test classes that run later.
            System.setProperty("ello.config.server", "http://127.0.0.1:9")
        }
    }

    @Test
    fun startFetchesConfigAndTokenAndSharesOneDownloader() {
        val app = ElloApplication.INSTANCE
        // The token is fetched off the test thread, so the main looper is run until the token
        // appears.
        idleUntil { app.soundCloudAccessToken != null }
        // The server was started with false, and the config read back matches RemoteConfig(false).
        assertEquals(RemoteConfig(false), app.config)
        assertTrue(app.soundCloudAccessToken!!.expiredTime > System.currentTimeMillis())
        // Every injection sees the downloader and the store that the application runs.
        val adapter = DownloadAdapter(emptyList())
        assertSame(app.downloader, adapter.lessonDownloader)
        assertSame(app.downloader.dataManager, adapter.dataManager)
    }

    @Test
    fun remoteConfigKeepsItsDefaultsAndReportsAFailedFetch() {
        val results = mutableListOf<Boolean>()
        EventBus.getDefault().register(object {
            @Subscribe
            fun onFinished(event: EventRemoteConfigFinished) {
                results.add(event.isSuccess)
            }
        })
        RemoteConfigManager.INSTANCE.init()
        idleUntil { results.isNotEmpty() }
        // The fetch reports failure, yet the default values still become readable afterwards.
        assertFalse(results[0])
        idleUntil { FirebaseRemoteConfig.getInstance().getLong(RemoteConfigManager.KEY_ELLO_VERSION_CODE) == 39L }
        // promotionManager stays null after the failed fetch.
        assertEquals(null, RemoteConfigManager.INSTANCE.promotionManager)
    }
}
