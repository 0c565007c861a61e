/*
 * Drives the main activity under Robolectric and checks what it shows and starts: the title, the
 * tab names and the reminder work, the drawer actions, the upgrade offer and update dialog, the
 * one-time tutorial, deep links, back handling, the exit promotion and subscription changes. Each
 * test builds a fresh activity through open, which runs the whole lifecycle and then drains the
 * main looper, so work posted during start-up has run before any assertion. Started screens are
 * read from the shadow's queue of started intents one at a time. setUp calls useTestWorkManager
 * before any activity is built, and the After hook clears the promotion a test may have put on the
 * shared RemoteConfigManager singleton.
 */
package com.kp.elloenglish

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.codemybrainsout.ratingdialog.RatingDialog
import com.google.android.material.navigation.NavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.kp.ello_english_study.R
import com.kp.elloenglish.billing.UserTypeChangedEvent
import com.kp.elloenglish.promotion.PromotionManager
import com.kp.elloenglish.promotion.RemoteConfigManager
import com.kp.elloenglish.storage.AppPreferences
import com.kp.elloenglish.ui.download.DownloadActivity
import com.kp.elloenglish.v2.ui.lesson_detail.OnlineLessonDetailActivity
import com.kp.elloenglish.v2.ui.main.MainActivity
import com.kp.elloenglish.v2.ui.subscription.UpgradeActivity
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {

    /**
     * A getter rather than a stored value, so each access obtains the preferences again from the
     * current application instance.
     */
    private val preferences get() = AppPreferences.obtain(ElloApplication.INSTANCE)

    @Before
    fun setUp() {
        useTestWorkManager()
    }

    @After
    fun forgetPromotion() {
        // The promotion manager lives on a process-wide singleton, so without this reset one
        // test's promotion would appear on another test's back press.
        RemoteConfigManager.INSTANCE.promotionManager = null
    }

    private fun open(intent: Intent? = null): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Drains work the activity posted to the main looper while it was being set up, so callers
        // see its effects at once.
        idleMain()
        return main
    }

    /**
     * nextStartedActivity removes the intent it returns. Two calls in a row therefore see two
     * different starts, and a call returns null once nothing more was started.
     */
    private fun MainActivity.startedNext() = shadowOf(this).nextStartedActivity

    private val MainActivity.navigation get() = findViewById<NavigationView>(ViewIds.navigationView)

    @Test
    fun mainScreenHasItsTitleFiveTabsAndTheDailyReminder() {
        val main = open()
        assertEquals(main.getString(R.string.app_name), main.supportActionBar!!.title)
        val adapter = main.findViewById<ViewPager>(ViewIds.viewPager).adapter!!
        // Reads every page title from the adapter, so the comparison checks both the count and the
        // order against the string array.
        val titles = (0 until adapter.count).map { adapter.getPageTitle(it).toString() }
        assertEquals(main.resources.getStringArray(R.array.tabs_main).toList(), titles)
        assertTrue(main.navigation.menu.findItem(R.id.nav_upgrade).isVisible)
        // The tag must match the one the app enqueues the reminder under. A single ENQUEUED entry
        // means it was scheduled once and not duplicated.
        val reminders = WorkManager.getInstance(main).getWorkInfosByTag("NotificationWorkerTag").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), reminders.map { it.state })
    }

    @Test
    fun drawerItemsOpenTheirScreens() {
        val main = open()
        main.navigation.menu.performIdentifierAction(R.id.nav_download, 0)
        idleMain()
        // The download screen is not started at once: nothing is queued right after the click and
        // an idle. After the test waits 400 ms of real time and idles again, it has been started.
        assertNull(main.startedNext())
        Thread.sleep(400)
        idleMain()
        assertEquals(DownloadActivity::class.java.name, main.startedNext().component!!.className)

        main.navigation.menu.performIdentifierAction(R.id.nav_upgrade, 0)
        assertEquals(UpgradeActivity::class.java.name, main.startedNext().component!!.className)

        main.navigation.menu.performIdentifierAction(R.id.nav_contact, 0)
        val chooser = main.startedNext()
        // Contact opens a chooser that wraps a SENDTO intent with a mailto address, so only mail
        // apps are offered.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)

        main.navigation.menu.performIdentifierAction(R.id.nav_rate_us, 0)
        // Rate us shows a dialog instead of starting an activity, so the test checks the latest
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() is RatingDialog)
    }

    @Test
    fun upgradeScreenIsOfferedOnceFromTheSecondOpen() {
        // Every open() builds a new activity, but the open count is kept in preferences that the
        // three share. The first open starts nothing, the second starts the upgrade screen, and
        // the third starts nothing again.
        assertNull(open().startedNext())
        assertEquals(UpgradeActivity::class.java.name, open().startedNext()!!.component!!.className)
        assertNull(open().startedNext())
    }

    @Test
    fun subscribersAreNotOfferedTheUpgrade() {
        preferences.setSubscriptionUser(true)
        // The count is raised so that this open is the second one, which would normally offer the
        // upgrade. A subscriber must still see no start and no upgrade item.
        preferences.incrementOpenAppCount()
        val main = open()
        assertNull(main.startedNext())
        assertFalse(main.navigation.menu.findItem(R.id.nav_upgrade).isVisible)
    }

    @Test
    fun newerVersionShowsTheUpdateDialogWhoseOkOpensTheStore() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(RemoteConfigManager.KEY_ELLO_VERSION_CODE to 40L))
        // Remote config defaults are applied asynchronously, so the test waits until the manager
        // reports the new code before opening the screen.
        idleUntil { RemoteConfigManager.INSTANCE.getLatestVersionCode() == 40L }
        val main = open()
        // The tutorial tap target is not shown while the update dialog is up.
        assertFalse(main.showsTapTarget())
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(Uri.parse("market://details?id=com.kp.ello_english_study"), main.startedNext().data)
        // Puts back the defaults from the app's XML and waits until the manager reports their code
        // again, because the remote config instance outlives this test.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
        idleUntil { RemoteConfigManager.INSTANCE.getLatestVersionCode() == 39L }
    }

    @Test
    fun tutorialIsShownOnce() {
        assertTrue(open().showsTapTarget())
        // The tutorial flag is kept in preferences, so a second activity in the same test no
        // longer shows the tutorial.
        assertFalse(open().showsTapTarget())
    }

    @Test
    fun deepLinkOpensTheLessonDetail() {
        val link = "http://www.elllo.org/english/1001/1001-Lesson.htm"
        // The controller is kept so that a second link can be delivered to the same running
        // activity through newIntent.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        idleMain()
        val main = controller.get()
        val detail = main.startedNext()
        assertEquals(OnlineLessonDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(link, detail.getStringExtra("lesson_url_key"))
        val next = "http://www.elllo.org/english/1002/1002-Lesson.htm"
        // The running activity must also start the detail screen for a link that arrives after
        // creation.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(next)))
        assertEquals(next, main.startedNext().getStringExtra("lesson_url_key"))
    }

    @Test
    fun backClosesTheDrawerThenReturnsToTheFirstTabThenLeaves() {
        val main = open()
        val drawer = main.findViewById<DrawerLayout>(ViewIds.drawerLayout)
        // Opened without animation, so the drawer is fully open at once.
        drawer.openDrawer(Gravity.START, false)
        val pager = main.findViewById<ViewPager>(ViewIds.viewPager)
        // A tab other than 0 lets the test tell a back press that only closes the drawer from one
        // that also resets the tab.
        pager.currentItem = 3
        main.onBackPressed()
        // The drawer slides shut as frames are drawn.
        val frame = Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888))
        // Forty steps of 16 ms give about 640 ms of looper time. The 400 by 800 bitmap only serves
        // as a target for the window draws.
        repeat(40) {
            idleFor(16)
            main.window.decorView.draw(frame)
        }
        assertFalse(drawer.isDrawerOpen(main.navigation))
        assertEquals(3, pager.currentItem)
        // The first back press closed the drawer and kept tab 3. The second returns to tab 0
        // without finishing, and only the third finishes the activity.
        main.onBackPressed()
        assertEquals(0, pager.currentItem)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun backShowsThePromotionToNonSubscribers() {
        // A single app that is not installed. With a promotion present, the first back press shows
        // its dialog and leaves the activity running.
        RemoteConfigManager.INSTANCE.promotionManager = PromotionManager(
            """[{"name":"Other","package_name":"com.example.other","icon":"","text":"Try it","image":[],"countries":null}]"""
        )
        val main = open()
        main.onBackPressed()
        assertFalse(main.isFinishing)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun subscriptionChangeUpdatesTheMenuAndTheBanner() {
        val main = open()
        val ads = main.findViewById<FrameLayout>(ViewIds.adsContainer)
        // A child view is added so that the emptying of the container can be observed.
        ads.addView(FrameLayout(main))
        preferences.setSubscriptionUser(true)
        // No idle follows the post: the activity reacts during the post itself, emptying the
        // banner container and hiding the upgrade item.
        EventBus.getDefault().post(UserTypeChangedEvent(true))
        assertEquals(0, ads.childCount)
        assertFalse(main.navigation.menu.findItem(R.id.nav_upgrade).isVisible)
    }
}
