/*
 * Hosts the app's main screen: a toolbar with a side drawer, a five-tab ViewPager, banner and
 * full-screen ads, and the menus and dialogs that start upgrade, download, contact and rating
 * flows. initViews runs the setup steps in a fixed order after dependency injection, and the back
 * button, options menu and drawer listener all send work to the same private helpers. Subscription
 * status comes from AppPreferences and is cached in isPremium, which both the drawer and the
 * toolbar menu read to hide their upgrade entries. EventBus events refresh billing details after
 * remote config loads, and swap ads and menus when the user type changes.
 */
package com.kp.elloenglish.v2.ui.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.codemybrainsout.ratingdialog.RatingDialog
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.android.material.navigation.NavigationView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.blankj.utilcode.util.LogUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.kp.ello_english_study.R
import com.kp.elloenglish.ElloApplication
import com.kp.elloenglish.ViewIds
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
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity() {

    /**
     * Filled by appComponent.inject in initViews; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var inAppBillingManager: InAppBillingManager

    /**
     * Cached copy of the subscription flag, set only by updateUpgradeMenu and read by
     * onPrepareOptionsMenu to hide the toolbar upgrade action.
     */
    private var isPremium = false
    /**
     * Stays null for subscribers, or when AdsManager reports interstitials not ready, so onDestroy
     * has nothing to release.
     */
    private var adsHolder: FullScreenAdsHolder? = null

    /**
     * Each getter calls findViewById on every access rather than caching the view.
     */
    private val toolBar get() = findViewById<Toolbar>(ViewIds.toolBar)
    private val drawerLayout get() = findViewById<DrawerLayout>(ViewIds.drawerLayout)
    private val navigationView get() = findViewById<NavigationView>(ViewIds.navigationView)
    private val viewPager get() = findViewById<ViewPager>(ViewIds.viewPager)
    private val adsContainer get() = findViewById<FrameLayout>(ViewIds.adsContainer)

    /**
     * Returns true only when it shows the update dialog, and initViews then skips the tutorial.
     * The threshold is fixed in code: a remote value of 40 shows the dialog, 39 does not.
     */
    private fun checkForUpdate(): Boolean {
        val latestVersionCode = RemoteConfigManager.INSTANCE.getLatestVersionCode()
        if (latestVersionCode > 39L) {
            MaterialDialog(this).apply {
                title(R.string.update_app_title)
                message(text = getString(R.string.update_app_message))
                negativeButton(R.string.label_cancel)
                positiveButton(R.string.label_ok) {
                    this@MainActivity.openMarket(packageName)
                }
            }.show()
            return true
        }
        return false
    }

    private fun showUpgradePrompt() {
        val preferences = AppPreferences.obtain(this)
        // initViews increments the open count just before this call, so the count includes the
        // current launch. The prompt appears at most once, because the flag is set after opening.
        if (preferences.getOpenAppCount() > 1 && !preferences.isUpgradeScreenShown() && !preferences.isSubscriptionUser()) {
            openUpgrade()
            preferences.setUpgradeScreenShown()
        }
    }

    private fun setupAds() {
        val preferences = AppPreferences.obtain(this)
        // Subscribers get neither interstitial nor banner. For others the banner is added even
        // when no interstitial is loaded.
        if (preferences.isSubscriptionUser()) return

        if (AdsManager.isReadyToShowInterstitialAds()) {
            adsHolder = AdsManager.loadFullScreenAds(this, true)
        }
        AdsManager.addBanner(adsContainer)
    }

    private fun handleIntentLink() {
        // Reads the activity's current intent. onNewIntent replaces it first, so a link delivered
        // to a running activity is opened too.
        intent?.let { intent ->
            intent.data?.let { uri ->
                LogUtils.e("link: $uri")
                OnlineLessonDetailActivity.start(this, uri.toString())
            }
        }
    }

    private fun showRatingDialog() {
        val builder = RatingDialog.Builder(this)
        builder.threshold(4)
        builder.build().show()
    }

    private fun sendContactEmail() {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email. The
        // analytics event is logged with no parameters once the chooser starts.
        val intent = Intent(Intent.ACTION_SENDTO,
            Uri.parse("mailto:support@mail.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "From Ello")
        startActivity(Intent.createChooser(intent, "Contact via email"))
        FirebaseAnalytics.getInstance(ElloApplication.INSTANCE)
            .logEvent(EventNames.openContactEmail, null)
    }

    private fun openUpgrade() {
        val intent = Intent(this, UpgradeActivity::class.java)
        startActivity(intent)
    }

    private fun updateUpgradeMenu() {
        val preferences = AppPreferences.obtain(this)
        // invalidateOptionsMenu makes the framework call onPrepareOptionsMenu again, so the drawer
        // item and the toolbar action both follow this one flag.
        isPremium = preferences.isSubscriptionUser()
        navigationView.menu.findItem(R.id.nav_upgrade).isVisible = !isPremium
        invalidateOptionsMenu()
    }

    /**
     * titles and fragments must have the same length and order. The count comes from titles, so a
     * shorter fragments list throws on getItem().
     */
    class MainPagerAdapter(private val titles: List<String>,
                           private val fragments: List<Fragment>,
                           fm: FragmentManager)
        : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT leaves off-screen tabs below the resumed state;
         * only the visible tab is resumed.
         */
        override fun getCount(): Int = titles.size

        override fun getItem(position: Int): Fragment = fragments[position]

        override fun getPageTitle(position: Int): CharSequence = titles[position]

    }

    private fun setupToolbar() {
        setSupportActionBar(toolBar)
        supportActionBar?.apply {
            setTitle(getString(R.string.app_name))
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp)
        }
        // Every item is unchecked and the drawer is closed before dispatch. Download returns true,
        // which lets NavigationView show it as selected, while the other handled items return
        // false.
        navigationView.setNavigationItemSelectedListener { item ->
            item.isChecked = false
            drawerLayout.closeDrawers()

            if (item.itemId == R.id.nav_download) {
                // Starts DownloadActivity 300 ms after the drawer starts closing. The subscription
                // goes into the inherited disposables collection, and any timer error is dropped.
                val disposable = Single.timer(300L, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        startActivity(Intent(this@MainActivity, DownloadActivity::class.java))
                    }, {
                        // errors are ignored
                    })
                disposables.add(disposable)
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
        // The toolbar and drawer listener must exist before updateUpgradeMenu reads
        // navigationView.menu.
        setupToolbar()
        updateUpgradeMenu()
        // The tabs_main array must list exactly five titles in this fragment order, or the adapter
        // fails as its own comment describes.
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
        val preferences = AppPreferences.obtain(this)
        // Marked as shown before display, so an interrupted tutorial is never offered again. It is
        // also not cancelable, so the user must tap the menu icon, which opens the drawer.
        if (preferences.isMainTutorialShown()) return
        preferences.setMainTutorialShown()
        val tutorials = TapTarget.forToolbarNavigationIcon(
            toolBar, getString(R.string.tutorial_main_humberger))
        tutorials.cancelable(false)

        TapTargetView.showFor(this, tutorials, object : TapTargetView.Listener() {
            override fun onTargetClick(view: TapTargetView) {
                super.onTargetClick(view)
                drawerLayout.openDrawer(navigationView)
            }
        })
    }

    /**
     * Unlike showRatingDialog, this sets session(4) and an empty submit handler, and it is built
     * on every initViews.
     */
    private fun showRatingFeedbackDialog() {
        val builder = RatingDialog.Builder(this)
        builder.threshold(4)
        builder.session(4)
        builder.onRatingBarFormSubmit { }
        builder.build().show()
    }

    override fun initViews(savedInstanceState: Bundle?) {
        // Injection must come first, because the next line uses the injected billing manager.
        ElloApplication.INSTANCE.appComponent.inject(this)

        inAppBillingManager.connect()
        handleIntentLink()
        setupAds()
        setupViewPager()
        NotificationScheduler.schedule(this)
        showRatingFeedbackDialog()
        // Registration pairs with unregister in onDestroy. Both @Subscribe methods below depend on
        // it.
        EventBus.getDefault().register(this)
        val preferences = AppPreferences.obtain(this)
        preferences.incrementOpenAppCount()
        showUpgradePrompt()
        // When the update dialog appears, the tutorial is deferred, and its shown flag stays unset
        // until a later launch.
        if (checkForUpdate()) {
            return
        }
        showTutorial()
    }

    override fun onBackPressed() {
        // Back is handled in this order: close the drawer, return to the first tab, then exit.
        // Subscribers exit directly.
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawers()
            return
        }
        if (viewPager.currentItem != 0) {
            viewPager.currentItem = 0
            return
        }

        val preferences = AppPreferences.obtain(this)
        if (preferences.isSubscriptionUser()) {
            super.onBackPressed()
            return
        }

        // For non-subscribers the promotion dialog decides when the default back action runs.
        // finish() runs instead when promotionManager is null, or when showDialog returns null.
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
        // Releases the full-screen ad, if one was loaded, before unregistering from EventBus and
        // the base teardown.
        adsHolder?.fullscreenAds?.destroy()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent comes before handleIntentLink, so the helper reads the new link and not the
        // launch intent.
        setIntent(intent)
        handleIntentLink()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // android.R.id.home is the hamburger icon set in setupToolbar.
                drawerLayout.openDrawer(Gravity.START)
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
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val itemUpgrade = menu?.findItem(R.id.action_upgrade)
        // Runs after each invalidateOptionsMenu. A null menu is skipped by the safe calls.
        itemUpgrade?.isVisible = !isPremium

        return super.onPrepareOptionsMenu(menu)
    }

    @Subscribe
    fun onRemoteConfigLoaded(event: EventRemoteConfigFinished) {
        inAppBillingManager.ensureSkuDetails()
    }

    override fun onResume() {
        super.onResume()
        // Purchases are refreshed on every resume, including the first one after initViews
        // connects billing.
        inAppBillingManager.refreshPurchases()
    }

    /**
     * ThreadMode.MAIN is needed because the handler changes the ad container views and the menus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserStatusChanged(event: UserTypeChangedEvent) {
        // Subscribers lose all views in the ad container. Others get a banner added through
        // AdsManager, then both menus are updated.
        if (event.isSubscriptionUser) {
            adsContainer.removeAllViews()
        } else {
            AdsManager.addBanner(adsContainer)
        }
        updateUpgradeMenu()
    }
}
