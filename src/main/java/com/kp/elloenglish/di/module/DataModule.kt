package com.kp.elloenglish.di.module

import android.content.Context
import com.kp.elloenglish.billing.InAppBillingManager
import com.kp.elloenglish.storage.DownloadLessonStore
import dagger.Module
import dagger.Provides

@Module
class DataModule {

    /**
     * Unscoped, so each injection builds a new store and billing manager.
     */
    @Provides
    fun provideDataManager(context: Context): DownloadLessonStore =
        DownloadLessonStore(context)

    @Provides
    fun providePrefsHelper(context: Context): InAppBillingManager =
        InAppBillingManager(context)

}
