/*
 * Sets up process-wide services when the app process starts and exposes itself through INSTANCE.
 * onCreate first stores INSTANCE, then initializes Firebase, the Rx error handler, ads, remote
 * config and logging, then builds the Dagger component that injects downloader. It also registers
 * with ProcessLifecycleOwner so the foreground flag follows the app's visibility. Finally an IO
 * coroutine fetches the config, fetches a SoundCloud token only when the web player is disabled,
 * and then starts the downloader.
 */
package com.kp.elloenglish

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.google.firebase.FirebaseApp
import com.kp.elloenglish.data.ConfigClient
import com.kp.elloenglish.data.RemoteConfig
import com.kp.elloenglish.data.SoundCloudAccessToken
import com.kp.elloenglish.di.component.AppComponent
import com.kp.elloenglish.di.component.DaggerAppComponent
import com.kp.elloenglish.di.module.AppModule
import com.kp.elloenglish.di.module.DataModule
import com.kp.elloenglish.promotion.RemoteConfigManager
import com.kp.elloenglish.ui.download.LessonDownloader
import com.kp.elloenglish.utils.ads.manager.AdsManager
import io.reactivex.plugins.RxJavaPlugins
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import javax.inject.Inject

class ElloApplication : MultiDexApplication(), LifecycleObserver {

    /**
     * Assigned in initComponent during onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appComponent: AppComponent

    companion object {
        lateinit var INSTANCE: ElloApplication
    }

    @Inject
    lateinit var downloader: LessonDownloader

    /**
     * Stays null unless the startup coroutine fetched a token because soundCloudWebPlayerEnabled
     * was false.
     */
    var soundCloudAccessToken: SoundCloudAccessToken? = null

    private fun initComponent() {
        appComponent = DaggerAppComponent.builder()
            .appModule(AppModule(this))
            .dataModule(DataModule())
            .build()
        // Fills downloader, which the startup coroutine uses, so this must run before that
        // coroutine is launched.
        appComponent.inject(this)
    }

    private fun setupRxErrorHandler() {
        // Errors that reach the global Rx handler are ignored instead of crashing the app
        RxJavaPlugins.setErrorHandler { }
    }

    fun initUtils() {
        Utils.init(this)
        // With the log and console switches off, the LogUtils calls here and in the startup
        // coroutine produce no output.
        val logConfig = LogUtils.getConfig()
            .setLogSwitch(false)
            .setConsoleSwitch(false)
            .setLogHeadSwitch(true)
            .setBorderSwitch(true)
            .setStackDeep(1)
        LogUtils.d(logConfig.toString())
    }

    /**
     * Starts true and is then flipped by the process-level ON_START and ON_STOP callbacks below.
     */
    private var foreground = true

    fun isForeground() = foreground

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        foreground = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        foreground = true
    }


    /**
     * Written from the IO coroutine, so readers on other threads see null until the fetch
     * finishes.
     */
    var config: RemoteConfig? = null
    override fun onCreate() {
        super.onCreate()
        INSTANCE = this
        FirebaseApp.initializeApp(this)
        setupRxErrorHandler()
        AdsManager.initAds(this)
        RemoteConfigManager.INSTANCE.init()
        initUtils()
        initComponent()
        // Without this registration the @OnLifecycleEvent methods are never called and foreground
        // keeps its last value.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        GlobalScope.launch(Dispatchers.IO) {
            config = ConfigClient.fetchConfig()
            LogUtils.e("config = $config")
            // The token fetch happens only in this branch; otherwise soundCloudAccessToken stays
            // null.
            if (!config!!.soundCloudWebPlayerEnabled) {
                soundCloudAccessToken = ConfigClient.fetchSoundCloudToken()
                LogUtils.e("loadSoundCloudAccessToken = $soundCloudAccessToken")
                LogUtils.e("${soundCloudAccessToken!!.expiredTime} - expired_time")
                LogUtils.e(System.currentTimeMillis().toString() + " - now")
            }
            // Runs after the config step whichever branch was taken.
            downloader.downloadNext()
        }
    }
}
