package com.kp.elloenglish.di.module

import android.app.Application
import android.content.Context
import com.kp.elloenglish.storage.DownloadLessonStore
import com.kp.elloenglish.ui.download.LessonDownloader
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class AppModule(private val application: Application) {

    /**
     * Injected Context is always the Application, never an Activity.
     */
    @Provides
    fun provideContext(): Context {
        return application
    }

    /**
     * One downloader for the app, so every screen sees the download that runs.
     */
    @Provides
    @Singleton
    fun provideLessonDownloader(dataManager: DownloadLessonStore): LessonDownloader {
        return LessonDownloader(dataManager, application)
    }
}
