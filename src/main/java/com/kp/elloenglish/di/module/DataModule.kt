package com.kp.elloenglish.di.module

import android.content.Context
import com.kp.elloenglish.billing.InAppBillingManager
import com.kp.elloenglish.storage.DownloadLessonStore
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class DataModule {

    /**
     * One store for the app, since a second BoxStore on the same folder throws. One billing
     * manager for the app, so the SKU details that the splash fetched are there on later screens.
     */
    @Provides
    @Singleton
    fun provideDataManager(context: Context): DownloadLessonStore =
        DownloadLessonStore(context)

    @Provides
    @Singleton
    fun provideBillingManager(context: Context): InAppBillingManager =
        InAppBillingManager(context)

}
