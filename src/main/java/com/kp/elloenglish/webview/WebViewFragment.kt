package com.kp.elloenglish.webview

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.LogUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.kp.ello_english_study.R
import com.kp.elloenglish.ElloApplication
import com.kp.elloenglish.ViewIds
import com.kp.elloenglish.data.EventNames
import com.kp.elloenglish.data.LessonPageParser
import com.kp.elloenglish.data.LinkInfo
import com.kp.elloenglish.storage.DownloadLessonStore
import com.kp.elloenglish.ui.download.LessonDownloader
import com.kp.elloenglish.ui.lessonplayer.MediaViewHiddenEvent
import com.kp.elloenglish.ui.lessonplayer.MyMediaPlayerView
import com.kp.elloenglish.ui.main.MainActivity
import com.kp.elloenglish.utils.ads.manager.AdsManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Create through newInstance, which sets url, hasMedia and showToolbar as plain fields.
 */
class WebViewFragment : Fragment() {

	lateinit var appRepository: DownloadLessonStore

	lateinit var downloadHelper: LessonDownloader
	private var url: String = ""

	var hasMedia: Boolean = false
	var showToolbar: Boolean = true


	private fun loadMedia() {
		LogUtils.e("Load Media")
		LessonPageParser.instance.loadLinkInfo(url)
				.f { this.onMediaLoaded(it) }
				.n()
	}


	/**
	 * An empty media url leaves the player untouched, but the toolbar title is still set and
	 * onLessonLoaded still runs.
	 */
	private fun onMediaLoaded(linkInfo: LinkInfo) {
		LogUtils.e("Url: ${linkInfo.url}")

		if (!TextUtils.isEmpty(linkInfo.url)) {
			S()!!.findViewById<MyMediaPlayerView>(ViewIds.myMediaPlayerView)
					.F(linkInfo.url)
			// The player is given the link first and only then told to show.
			S()!!.findViewById<MyMediaPlayerView>(ViewIds.myMediaPlayerView)
					.N()
		}

		val toolbar = S()!!.findViewById<Toolbar>(ViewIds.toolBar)
		toolbar.title = linkInfo.title

		onLessonLoaded(linkInfo)
	}

	fun onLessonLoaded(linkInfo: LinkInfo) {

	}

	private fun onShowMediaControllerClick(v: View?) {
		S()!!.findViewById<MyMediaPlayerView>(ViewIds.myMediaPlayerView)
				.N()
		S()!!.findViewById<FloatingActionButton>(ViewIds.showMediaController)
				.l()
	}


	private fun setupToolbar() {
		if (showToolbar) {

			val toolbar = S()!!.findViewById<Toolbar>(ViewIds.toolBar)
			toolbar.visibility = View.GONE

		} else {
			val toolbar = S()!!.findViewById<Toolbar>(ViewIds.toolBar)
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
			toolbar.x(R.menu.web_lesson)
			toolbar.setNavigationOnClickListener { v -> onNavigationClick(v) }
			toolbar.setOnMenuItemClickListener { menuItem -> onMenuItemClick(menuItem) }
		}
	}


	private fun onNavigationClick(view: View?) {
		(g() as? ComponentActivity)?.onBackPressed()
	}


	private fun onMenuItemClick(menuItem: MenuItem?): Boolean {
		if (menuItem?.itemId == R.id.action_download) {
			requestStoragePermission()
		}
		return true
	}


	/**
	 * The result goes to the extension in WebViewPermission, which checks request code 1.
	 */
	override fun J0(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.J0(requestCode, permissions, grantResults)
		onRequestPermissionsResult(requestCode, grantResults)
	}


	fun onPermissionGranted() {

	}


	/**
	 * The toolbar is set up before the page loads, and the media player, analytics event and
	 * banner are added only when hasMedia is true.
	 */
	override fun O0(view: View, savedInstanceState: Bundle?) {
		super.O0(view, savedInstanceState)
		setupToolbar()


		val webView = S()!!.findViewById<WebView>(ViewIds.webView)
		// Lesson pages need JavaScript to render.
		webView.settings.javaScriptEnabled = true

		val progressBar = S()!!.findViewById<ProgressBar>(ViewIds.progressBar)
		webView.webChromeClient = ProgressWebChromeClient(progressBar)

		// Links clicked inside the page are opened by the main activity instead of this web view
		webView.webViewClient = object : WebViewClient() {
			// Returning true stops the web view from navigating; if the host is not MainActivity,
			// the click is dropped.
			override fun shouldOverrideUrlLoading(view: WebView?, clickedUrl: String): Boolean {
				(n() as? MainActivity)?.openUrl(clickedUrl)
				return true
			}
		}

		webView.loadUrl(url)

		if (hasMedia) {
			loadMedia()

			// Logged each time the view is created for a media lesson.
			FirebaseAnalytics.getInstance(ElloApplication.getInstance()).logEvent(EventNames.instance.openWebLesson, null)


			S()!!.findViewById<FloatingActionButton>(ViewIds.showMediaController)
					.setOnClickListener { v -> onShowMediaControllerClick(v) }

			AdsManager.addBanner(
					S()!!.findViewById(ViewIds.frameLayout)
			)

		}
	}


	/**
	 * Delivered through EventBus for as long as this fragment is registered, between p0 and u0.
	 */
	@Subscribe
	fun onMediaPlayerViewHidden(eventMediaViewHidden: MediaViewHiddenEvent) {
		S()!!.findViewById<FloatingActionButton>(ViewIds.showMediaController)
				.l()
	}


	override fun p0(savedInstanceState: Bundle?) {
		super.p0(savedInstanceState)
		EventBus.c().p(this)
	}


	override fun t0(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// Runs on every view creation, before the layout is inflated.
		ElloApplication.getInstance().getAppComponent().inject(this)


		// The screen stays on while the lesson is shown; the flag is cleared again in w0.
		g()?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		return inflater.inflate(R.layout.fragment_webview, container, false)
	}


	override fun u0() {
		super.u0()

		EventBus.c().s(this)
	}


	/**
	 * The flag is cleared and the player handled before super.w0() runs.
	 */
	override fun w0() {

		g()?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

		S()!!.findViewById<MyMediaPlayerView>(ViewIds.myMediaPlayerView)
				.K()

		super.w0()
	}

	class ProgressWebChromeClient(private val progressBar: ProgressBar) : WebChromeClient() {

		override fun onProgressChanged(view: WebView?, newProgress: Int) {
			super.onProgressChanged(view, newProgress)
			// The bar hides once loading reaches 100; for example, 40 keeps it visible at 40%.
			progressBar.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
			progressBar.progress = newProgress

		}
	}

	companion object {


		/**
		 * hasMedia defaults to false and showToolbar to true.
		 */
		fun newInstance(url: String, hasMedia: Boolean = false, showToolbar: Boolean = true): WebViewFragment {
			val webViewFragment = WebViewFragment()
			webViewFragment.url = url
			webViewFragment.hasMedia = hasMedia
			webViewFragment.showToolbar = showToolbar
			return webViewFragment
		}
	}

}
