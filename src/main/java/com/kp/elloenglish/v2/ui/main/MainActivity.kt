package com.kp.elloenglish.v2.ui.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.s
import com.blankj.utilcode.util.LogUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.kp.ello_english_study.R
import com.kp.elloenglish.ElloApplication
import com.kp.elloenglish.base.BaseActivity
import com.kp.elloenglish.billing.InAppBillingManager
import com.kp.elloenglish.billing.UserTypeChangedEvent
import com.kp.elloenglish.data.EventNames
import com.kp.elloenglish.actions.fragment.ActionsFragment
import com.kp.elloenglish.audiolessons.AllAudioLessonsFragment
import com.kp.elloenglish.lessons.levels.LevelListFragment
import com.kp.elloenglish.lessons.mixer.MixerFragment
import com.kp.elloenglish.videolessons.VideoLessonsFragment
import com.kp.elloenglish.promotion.EventRemoteConfigFinished
import com.kp.elloenglish.promotion.RemoteConfigManager
import com.kp.elloenglish.promotion.openMarket
import com.kp.elloenglish.storage.AppPreferences
import com.kp.elloenglish.ui.download.DownloadActivity
import com.kp.elloenglish.ui.notification.NotificationScheduler
import com.kp.elloenglish.utils.ads.manager.AdsManager
import com.kp.elloenglish.utils.ads.manager.FullScreenAdsHolder
import com.kp.elloenglish.v2.ui.lesson_detail.OnlineLessonDetailActivity
import com.kp.elloenglish.v2.ui.subscription.UpgradeActivity
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_main_v2.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity() {

    @Inject
    lateinit var inAppBillingManager: InAppBillingManager

    private var isPremium = false
    private var adsHolder: FullScreenAdsHolder? = null

    private fun checkForUpdate(): Boolean {
        val latestVersionCode = RemoteConfigManager.INSTANCE.latestVersionCode
        if (latestVersionCode > 39L) {
            f.a.a.d_2(this).apply {
                q(R.string.update_app_title)
                i(text = getString(R.string.update_app_message))
                k(R.string.label_cancel)
                n(R.string.label_ok) {
                    this@MainActivity.openMarket(packageName)
                }
            }.show()
            return true
        }
        return false
    }

    private fun showUpgradePrompt() {
        val preferences = AppPreferences.getInstance(this)
        // Shown only once, only to non-subscribers, and only when openAppCount is above 1.
        if (preferences.openAppCount > 1 && !preferences.isUpgradeScreenShown && !preferences.isSubscriptionUser) {
            openUpgrade()
            preferences.setUpgradeScreenShown()
        }
    }

    private fun setupAds() {
        val preferences = AppPreferences.getInstance(this)
        // Subscribers get neither interstitials nor a banner.
        if (preferences.isSubscriptionUser) return

        // An interstitial is loaded only when AdsManager reports it is ready, so adsHolder can
        // stay null.
        if (AdsManager.isReadyToShowInterstitialAds()) {
            adsHolder = AdsManager.loadFullScreenAds(this, true)
        }
        AdsManager.addBanner(adsContainer)
    }

    private fun handleIntentLink() {
        intent?.let { intent ->
            intent.data?.let { uri ->
                LogUtils.e("link: $uri")
                OnlineLessonDetailActivity.start(this, uri.toString(), position = 0)
            }
        }
    }

    private fun showRatingDialog() {
        val builder = f.c.a.g_2.c(this)
        builder.D(4f)
        builder.z().show()
    }

    private fun sendContactEmail() {
        val intent = Intent(Intent.ACTION_SENDTO,
            Uri.parse("mailto:support@mail.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "From Ello")
        startActivity(Intent.createChooser(intent, "Contact via email"))
        FirebaseAnalytics.getInstance(ElloApplication.instance)
            .a(EventNames.instance.openContactEmail, null)
    }

    private fun openUpgrade() {
        val intent = Intent(this, UpgradeActivity::class.java)
        startActivity(intent)
    }

    private fun updateUpgradeMenu() {
        val preferences = AppPreferences.getInstance(this)
        isPremium = preferences.isSubscriptionUser
        navigationView.menu.findItem(R.id.nav_upgrade).isVisible = !isPremium
        // This makes onPrepareOptionsMenu run again, so the toolbar's upgrade action follows
        // isPremium.
        invalidateOptionsMenu()
    }

    /**
     * titles and fragments must have the same length and order. The count comes from titles, so a
     * shorter fragments list throws on p().
     */
    class MainPagerAdapter(private val titles: List<String>,
                           private val fragments: List<Fragment>,
                           fm: FragmentManager)
        : s(fm, 1) {
        override fun c(): Int = titles.size

        override fun p(position: Int): Fragment = fragments[position]

        override fun e(position: Int): CharSequence = titles[position]

    }

    private fun setupToolbar() {
        setSupportActionBar(toolBar)
        supportActionBar?.apply {
            w(getString(R.string.app_name))
            r(true)
            u(true)
            t(R.drawable.ic_menu_black_24dp)
        }
        navigationView.setNavigationItemSelectedListener { item ->
            item.isChecked = false
            drawerLayout.f()

            // The download screen starts 300 ms after the drawer close call. The disposable is
            // kept in disposables with the activity.
            if (item.itemId == R.id.nav_download) {
                val disposable = h.a.d_2.s(300L, TimeUnit.MILLISECONDS)
                    .r(h.a.n.a.b())
                    .l(h.a.i.b.a.a())
                    .o({
                        startActivity(Intent(this@MainActivity, DownloadActivity::class.java))
                    }, {
                        // errors are ignored
                    })
                disposables.b(disposable)
                // Only this item returns true, so it is the only one NavigationView marks as
                // selected. The others return false and stay unchecked.
                return@setNavigationItemSelectedListener true
            }

            if (item.itemId == R.id.nav_upgrade) {
                openUpgrade()
                return@setNavigationItemSelectedListener false
            }

            if (item.itemId == R.id.nav_contact) {
                sendContactEmail()
                return@setNavigationItemSelectedListener false
            }

            if (item.itemId == R.id.nav_rate_us) {
                showRatingDialog()
                return@setNavigationItemSelectedListener false
            }

            false
        }
    }

    private fun setupViewPager() {
        // The toolbar and drawer are set up before updateUpgradeMenu, which reads navigationView's
        // menu.
        setupToolbar()
        updateUpgradeMenu()
        // The tabs_main array must list exactly the five fragments below, in the same order.
        val titles = resources.getStringArray(R.array.tabs_main).toList()
        val fragments: MutableList<Fragment> = mutableListOf<Fragment>().apply {
            add(ActionsFragment())
            add(LevelListFragment())
            add(AllAudioLessonsFragment())
            add(VideoLessonsFragment())
            add(MixerFragment())
        }
        viewPager.adapter = MainPagerAdapter(titles, fragments, supportFragmentManager)
    }

    private fun showTutorial() {
        val preferences = AppPreferences.getInstance(this)
        if (preferences.isMainTutorialShown) return
        // The flag is set before the tutorial is displayed, so it is shown at most once even if
        // the user leaves it early.
        preferences.setMainTutorialShown()
        val tutorials = f.d.a.c.j(
            toolBar, getString(R.string.tutorial_main_humberger))
        tutorials.b(false)

        f.d.a.d_2.x(this, tutorials, object : f.d.a.d_2.m_2() {
            override fun c(pTutorial: f.d.a.d_2) {
                super.c(pTutorial)
                drawerLayout.I(navigationView)
            }
        })
    }

    private fun showRatingFeedbackDialog() {
        val builder = f.c.a.g_2.c(this)
        builder.D(4f)
        builder.C(4)
        builder.B { }
        builder.z().show()
    }

    /**
     * Injection has to run first because inAppBillingManager is used on the next line.
     */
    override fun initViews(pSavedInstanceState: Bundle?) {
        ElloApplication.instance.appComponent.inject(this)

        inAppBillingManager.connect()
        handleIntentLink()
        setupAds()
        setupViewPager()
        NotificationScheduler.schedule(this)
        showRatingFeedbackDialog()
        org.greenrobot.eventbus.c.c().p(this)
        val preferences = AppPreferences.getInstance(this)
        // The count is raised before showUpgradePrompt reads it, so the current launch is already
        // included in the check.
        preferences.incrementOpenAppCount()
        showUpgradePrompt()
        // When the update dialog is shown, the tutorial is skipped for this launch. Its flag stays
        // unset, so it can still appear on a later launch.
        if (checkForUpdate()) {
            return
        }
        showTutorial()
    }

    /**
     * Back is handled in stages: close the open drawer, then return to the first tab, then leave.
     * Each stage consumes one press.
     */
    override fun onBackPressed() {
        if (drawerLayout.A(navigationView)) {
            drawerLayout.f()
            return
        }
        if (viewPager.currentItem != 0) {
            viewPager.currentItem = 0
            return
        }

        val preferences = AppPreferences.getInstance(this)
        if (preferences.isSubscriptionUser) {
            super.onBackPressed()
            return
        }

        // Non-subscribers see the promotion dialog, and the activity exits through its callback.
        // With no promotionManager the activity simply finishes.
        RemoteConfigManager.INSTANCE.promotionManager?.showDialog(this) {
            super.onBackPressed()
        } ?: finish()
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_main_v2
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.home_menu, menu)
        return true
    }

    override fun onDestroy() {
        // The EventBus registration made in initViews is released here, together with any loaded
        // full-screen ad.
        adsHolder?.fullscreenAds?.destroy()
        org.greenrobot.eventbus.c.c().s(this)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntentLink()
    }

    override fun onOptionsItemSelected(pItem: MenuItem): Boolean {
        return when (pItem.itemId) {
            android.R.id.home -> {
                drawerLayout.G(Gravity.START)
                return true
            }
            R.id.action_upgrade -> {
                openUpgrade()
                true
            }
            R.id.action_rate_us -> {
                showRatingDialog()
                true
            }
            else -> {
                super.onOptionsItemSelected(pItem)
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val itemUpgrade = menu?.findItem(R.id.action_upgrade)
        itemUpgrade?.isVisible = !isPremium

        return super.onPrepareOptionsMenu(menu)
    }

    @Subscribe
    fun onRemoteConfigLoaded(event: EventRemoteConfigFinished) {
        inAppBillingManager.ensureSkuDetails()
    }

    override fun onResume() {
        super.onResume()
        // Purchases are refreshed on every resume, so a purchase finished on another screen is
        // picked up on return.
        inAppBillingManager.refreshPurchases()
    }

    /**
     * The handler touches views, so it is delivered on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserStatusChanged(event: UserTypeChangedEvent) {
        if (event.isSubscriptionUser) {
            adsContainer.removeAllViews()
        } else {
            AdsManager.addBanner(adsContainer)
        }
        updateUpgradeMenu()
    }
}
