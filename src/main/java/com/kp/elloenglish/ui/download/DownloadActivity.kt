/*
 * Shows the stored lessons in a vertical list and keeps each row's progress live while the screen
 * is started. The lessons are read from DownloadLessonStore on an IO thread, and a DownloadAdapter
 * is built from them on the main thread. Between onStart and onStop the activity is registered on
 * the default EventBus. A DownloadProgressEvent updates the matching row, and a
 * UserTypeChangedEvent adds or removes the banner ad. After a non-empty load it may show a
 * one-time tap-target tutorial on the first row's more button.
 */
package com.kp.elloenglish.ui.download

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.firebase.analytics.FirebaseAnalytics
import com.kp.ello_english_study.R
import com.kp.elloenglish.ElloApplication
import com.kp.elloenglish.ViewIds
import com.kp.elloenglish.billing.UserTypeChangedEvent
import com.kp.elloenglish.data.EventNames
import com.kp.elloenglish.base.BaseActivity
import com.kp.elloenglish.data.models.getDownloadFolder
import com.kp.elloenglish.storage.AppPreferences
import com.kp.elloenglish.storage.DownloadLessonStore
import com.kp.elloenglish.utils.ads.manager.AdsManager
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DownloadActivity : BaseActivity() {


    var adapter: DownloadAdapter? = null
    @Inject
    lateinit var dataManager: DownloadLessonStore


    @SuppressLint("MissingPermission")
    override fun initViews(savedInstanceState: Bundle?) {
        // Injection must come before loadLessons, because the callable reads the lateinit
        // dataManager and would throw if it were not set.
        ElloApplication.INSTANCE.appComponent.inject(this)
        setupToolbar(findViewById(ViewIds.toolBar))
        supportActionBar?.apply {
            title = getString(R.string.label_download)

        }
        findViewById<RecyclerView>(ViewIds.recyclerViewDownload).setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.recyclerViewDownload)
            .setLayoutManager(LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        loadLessons()

        findViewById<TextView>(ViewIds.tvDownloadFolder).setText(
            getString(
                R.string.download_folder,
                getDownloadFolder(
                    this
                )
            )
        )


        // The banner is added here only for non-subscribers, and onUserStatusChanged keeps it in
        // step when the user type changes later.
        if (!AppPreferences.obtain(this).isSubscriptionUser()) {
            AdsManager.addBanner(findViewById<FrameLayout>(ViewIds.adsContainer))
        }
        FirebaseAnalytics.getInstance(ElloApplication.INSTANCE)
            .logEvent(EventNames.openDownloadScreen, null)
    }

    private fun loadLessons() {
        // The subscription is kept in the activity's disposables, and its result is only handled
        // through doOnSuccess.
        disposables.add(Single.fromCallable {
            dataManager.getAllLessons()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { response ->
                adapter = DownloadAdapter(response)
                // adapter stays null until this runs, so progress events that arrive earlier are
                // dropped by the safe call in onProgressUpdated.
                findViewById<RecyclerView>(ViewIds.recyclerViewDownload).setAdapter(adapter)
                // This must come after the adapter is assigned, because showTutorialIfNeeded
                // dereferences adapter with !!.
                showTutorialIfNeeded()
            }
            .subscribe())
    }

    override fun getLayoutResId(): Int = R.layout.activity_download

    override fun onBackPressed() {
        super.onBackPressed()


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProgressUpdated(event: DownloadProgressEvent) {
        // The row is found by lesson id; an id that is not in the list changes nothing.
        adapter?.updateProgress(event.lessonId, event.progress)

    }

    override fun onStart() {
        super.onStart()
        // Events posted while the activity is stopped are not delivered here.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserStatusChanged(eventUserTypeChanged: UserTypeChangedEvent) {
        if (eventUserTypeChanged.isSubscriptionUser) {
            // Clearing every child of the container removes the banner that addBanner placed
            // there.
            findViewById<FrameLayout>(ViewIds.adsContainer).removeAllViews()
        } else {
            AdsManager.addBanner(findViewById<FrameLayout>(ViewIds.adsContainer))
        }

    }
    private fun showTutorialIfNeeded() {
        // Only reached from loadLessons after adapter is set, so the !! holds; an empty list never
        // shows the tutorial.
        if (adapter!!.getItemCount() != 0 && !AppPreferences.obtain(this)
                .isDownloadTutorialShown()
        ) {
            // The 500 ms delay gives the RecyclerView time to lay out its rows, so that position 0
            // can be found.
            disposables.add(Single.timer(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { aLong ->
                    AppPreferences.obtain(this).setDownloadTutorialShown()

                    val viewDownload = findViewById<RecyclerView>(ViewIds.recyclerViewDownload)

                    // findViewByPosition returns null when position 0 has no attached view, and
                    // then nothing is shown.
                    val view = viewDownload.layoutManager?.findViewByPosition(0)
                    view?.let {
                        val ivMore = it.findViewById<ImageView>(ViewIds.ivMore)
                        TapTargetView.showFor(this,
                            TapTarget.forView(ivMore, getString(R.string.tutorial_downoad)))
                    }
                }
                .subscribe())

        }
    }


}
