/*
 * Runs the main screen: a drawer, a toolbar and a swipeable set of tabs, each tab a
 * WebViewFragment loading a fixed page. openUrl lays a full-screen WebViewFragment over the tabs
 * and adds it to the back stack. Two values live in the "Prefs" store: the tab index, written in
 * onDestroy and read in setupViewPager, and the last overlay URL, written by openUrl and cleared
 * when Back pops the last overlay. On a fresh start onCreate reopens that URL after a short delay.
 * Back at the root of the stack goes through the promotion dialog before leaving.
 */
package com.kp.elloenglish.ui.main

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.ToastUtils
import com.google.android.material.navigation.NavigationView
import com.kp.ello_english_study.R
import com.kp.elloenglish.ViewIds
import com.kp.elloenglish.webview.WebViewFragment
import com.kp.elloenglish.promotion.RemoteConfigManager
import com.kp.elloenglish.storage.AppPreferences
import com.kp.elloenglish.ui.download.DownloadActivity
import com.kp.elloenglish.ui.notification.NotificationScheduler
import com.kp.elloenglish.utils.ads.manager.FullScreenAdsHolder
import com.codemybrainsout.ratingdialog.RatingDialog

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before setupViewPager, which reads it with !!, so that order must hold.
     */
    private var prefs: SharedPreferences? = null

    private var adsHolder: FullScreenAdsHolder? = null
    /**
     * Assigned once in setupViewPager before the adapter is attached, because TabsAdapter reads it
     * with !! for its count and items.
     */
    var pages: List<WebViewFragment>? = null
        private set
    /**
     * True from onPause until onResume. openUrl does nothing in that window, so the delayed
     * restore in onCreate never runs a fragment transaction after the activity has stopped.
     */
    private var paused = false
    private val lastPageKey = "lastPage"
    private val lastUrlKey = "lastUrl"

    /**
     * Titles are indexed by position apart from pages, so the tabs string array needs at least as
     * many entries as pages (eight) or getPageTitle throws IndexOutOfBoundsException.
     */
    private class TabsAdapter(private val titles: List<String>,
                              private val activity: MainActivity,
                              manager: FragmentManager) : FragmentPagerAdapter(manager) {
        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }

        override fun getCount(): Int {
            return activity.pages!!.size
        }

        override fun getItem(position: Int): Fragment {
            return activity.pages!![position]
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(ViewIds.toolBar)
        setSupportActionBar(toolbar)

        supportActionBar?.let { actionBar ->
            actionBar.setTitle(this.getString(R.string.app_name))
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
            //set icon-menu
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp)
            }
        }

        findViewById<NavigationView>(ViewIds.navigationView).setNavigationItemSelectedListener { menuItem -> onNavigationItemSelected(menuItem) }
    }

    private fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Unchecked so that no drawer entry stays highlighted after the drawer closes.
        menuItem.isChecked = false
        // close drawer when item is tapped
        findViewById<DrawerLayout>(ViewIds.drawerLayout).closeDrawers()

        // Only the download entry is handled. Returning false for every other entry tells the
        // NavigationView that the selection was not consumed.
        if (menuItem.itemId == R.id.nav_download) {
            startActivity(Intent(this@MainActivity, DownloadActivity::class.java))
            return true
        }
        return false
    }

    private fun setupViewPager() {
        setupToolbar()
        val tabTitles = resources.getStringArray(R.array.tabs).toList()
        // The position in this list is the tab index saved in onDestroy, so reordering or removing
        // pages changes which page a returning user lands on.
        pages = listOf(WebViewFragment.newInstance("http://www.elllo.org/"),
                WebViewFragment.newInstance("http://www.elllo.org/english/level2-beginners-true.htm"),
                WebViewFragment.newInstance("http://www.elllo.org/english/level3-beginners-high.htm"),
                WebViewFragment.newInstance("http://www.elllo.org/english/level4-intermediate-low.htm"),
                WebViewFragment.newInstance("http://www.elllo.org/english/level5-intermediate-true.htm"),
                WebViewFragment.newInstance("http://www.elllo.org/english/level6-intermediate-high.htm"),
                WebViewFragment.newInstance("http://www.elllo.org/english/level7-advanced.htm"),
                WebViewFragment.newInstance("http://elllo.org/about/contact.htm"))

        //Enable the adapter view pager
        val viewPager = findViewById<ViewPager>(ViewIds.viewPager)
        viewPager.adapter = TabsAdapter(tabTitles, this, supportFragmentManager)
        // Restores the tab saved in onDestroy. It defaults to 0 on first launch.
        viewPager.currentItem = prefs!!.getInt(lastPageKey, 0)
    }

    private fun enableAds() {
        AppPreferences.obtain(this).setShowDonate(true)
    }

    /**
     * Counts one app open on every onCreate, then sets the donate flag if the preferences say it
     * is due.
     */
    private fun initAds() {
        AppPreferences.obtain(this).incrementOpenAppCount()

        if (AppPreferences.obtain(this).shouldShowDonate()) {
            enableAds()
        }
    }

    private fun showRatingDialog() {
        val ratingBuilder = RatingDialog.Builder(this)
        ratingBuilder.threshold(4)
        ratingBuilder.session(4)
        // The library can hand back null text, so it is turned into an empty string before
        // reaching onRatingSelected.
        ratingBuilder.onRatingBarFormSubmit { s -> onRatingSelected(s.orEmpty()) }
        ratingBuilder.build().show()
    }

    private fun onRatingSelected(s: String) {

    }

    fun getLastPageKey(): String {
        return lastPageKey
    }

    /**
     * Saves the URL with commit, which writes synchronously, so it survives even if the process
     * dies right after. The overlay replaces fragmentContainer and is pushed on the back stack, so
     * Back returns to the tabs.
     */
    fun openUrl(url: String) {
        if (paused) {
            return
        }
        if (prefs != null) {
            prefs!!.edit()?.putString(lastUrlKey, url)?.commit()
        }
        val trans = supportFragmentManager.beginTransaction()
        trans.replace(R.id.fragmentContainer, WebViewFragment.newInstance(url, true, false))
        trans.addToBackStack(null)
        trans.commit()
    }

    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount == 0) {
            // The finish branch runs when promotionManager is null, and also if showDialog itself
            // returns null. Otherwise leaving waits for the dialog's callback to call
            // super.onBackPressed.
            RemoteConfigManager.INSTANCE.promotionManager?.showDialog(this@MainActivity) {
                super@MainActivity.onBackPressed()
            } ?: kotlin.run {
                finish()
            }
        } else {
            // drop also last webview url
            if (supportFragmentManager.backStackEntryCount == 1 && prefs != null) {
                prefs!!.edit()?.remove(lastUrlKey)?.commit()
            }

            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must come before setupViewPager and the lastUrl read, both of which dereference prefs
        // with !!.
        prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE)
        initDefaults()
        setupViewPager()

        // open last url from shared prefs
        val lastUrl = prefs!!.getString(lastUrlKey, "")
        // The isEmpty check also covers null, which is what makes lastUrl!! below hold. A
        // recreated activity gets its page back with the restored back stack instead.
        if (savedInstanceState == null && !TextUtils.isEmpty(lastUrl)) {
            // Handler() binds to the main thread's looper here, so openUrl runs on the UI thread
            // about 1000 ms later. It still goes through the paused check.
            val handler = Handler()
            handler.postDelayed({ openUrl(lastUrl!!) }, 1000)
        }

        // set alert to open app if use tht app next day
        NotificationScheduler.schedule(this@MainActivity)

        showRatingDialog()
        initAds()

        ToastUtils.showLong("Due to high traffic requests, we're maintaining the audio Server for a couple of days. The audio will be not available for a few days. We will push a new update shortly.")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.home_menu, menu)
        return true
    }

    override fun onDestroy() {
        if (prefs != null) {
            // Stored with commit, which writes synchronously, and read back under the same key by
            // setupViewPager on the next creation.
            prefs!!.edit().putInt(getLastPageKey(), findViewById<ViewPager>(ViewIds.viewPager).currentItem).commit()
        }
        if (adsHolder != null) {
            adsHolder?.fullscreenAds?.destroy()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            findViewById<DrawerLayout>(ViewIds.drawerLayout).openDrawer(GravityCompat.START)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        paused = false
    }

    private fun initDefaults() {
    }

}
