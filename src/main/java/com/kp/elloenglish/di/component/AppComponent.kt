/*
 * Dagger component built from AppModule and DataModule. Each inject overload fills the @Inject
 * fields of one activity, fragment, adapter or the application, so that class must call its
 * overload before it reads those fields.
 */
package com.kp.elloenglish.di.component

import com.kp.elloenglish.ElloApplication
import com.kp.elloenglish.ui.download.DownloadActivity
import com.kp.elloenglish.ui.download.DownloadAdapter
import com.kp.elloenglish.v2.ui.lesson_detail.OnlineLessonDetailActivity
import com.kp.elloenglish.v2.ui.main.MainActivity
import com.kp.elloenglish.v2.ui.splash.SplashActivity
import com.kp.elloenglish.v2.ui.subscription.UpgradeActivity
import com.kp.elloenglish.webview.WebViewFragment
import com.kp.elloenglish.di.module.AppModule
import com.kp.elloenglish.di.module.DataModule
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [AppModule::class, DataModule::class])
interface AppComponent {
    fun inject(activity: MainActivity)
    fun inject(fragment: WebViewFragment)
    fun inject(activity: SplashActivity)
    fun inject(application: ElloApplication)
    fun inject(activity: OnlineLessonDetailActivity)
    fun inject(adapter: DownloadAdapter)
    fun inject(activity: DownloadActivity)
    fun inject(activity: UpgradeActivity)
}
