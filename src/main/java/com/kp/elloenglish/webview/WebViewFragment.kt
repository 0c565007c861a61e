/*
 * Shows a web lesson in a WebView with a progress bar and, for pages with media, a media player, a
 * banner and a toolbar title filled from the page's link info. The arguments written by
 * newInstance are read in onCreate, the views are set up in onViewCreated, and links clicked on
 * the page are forwarded to MainActivity. EventBus registration spans onCreate to onDestroy, while
 * the keep-screen-on flag and the player span the view's lifetime. The download menu item goes
 * through the storage permission extensions, which end in onPermissionGranted.
 */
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
 * Create through newInstance, which sets url, hasMedia and showToolbar and keeps them in the
 * arguments, so a fragment that the system recreates reads them back in onCreate.
 */
class WebViewFragment : Fragment() {

	lateinit var appRepository: DownloadLessonStore

	lateinit var downloadHelper: LessonDownloader
	/**
	 * Empty until onCreate or newInstance sets it; onCreate uses an empty string when the
	 * arguments hold no url.
	 */
	private var url: String = ""

	var hasMedia: Boolean = false
	var showToolbar: Boolean = true


	private fun loadMedia() {
		LogUtils.e("Load Media")
		// Fetches link info for the same url the WebView shows and passes it to onMediaLoaded on
		// success.
		LessonPageParser.loadLinkInfo(url)
				.doOnSuccess { this.onMediaLoaded(it) }
				.subscribe()
	}


	private fun onMediaLoaded(linkInfo: LinkInfo) {
		LogUtils.e("Url: ${linkInfo.url}")

		// An empty media url leaves the player hidden, but the toolbar title and onLessonLoaded
		// are still applied.
		if (!TextUtils.isEmpty(linkInfo.url)) {
			requireView().findViewById<MyMediaPlayerView>(ViewIds.myMediaPlayerView)
					.loadUrl(linkInfo.url)
			requireView().findViewById<MyMediaPlayerView>(ViewIds.myMediaPlayerView)
					.show()
		}

		val toolbar = requireView().findViewById<Toolbar>(ViewIds.toolBar)
		toolbar.title = linkInfo.title

		onLessonLoaded(linkInfo)
	}

	fun onLessonLoaded(linkInfo: LinkInfo) {

	}

	/**
	 * Click handler of the floating button: it reopens the player and hides the button until the
	 * player is hidden again, see onMediaPlayerViewHidden.
	 */
	private fun onShowMediaControllerClick(v: View?) {
		requireView().findViewById<MyMediaPlayerView>(ViewIds.myMediaPlayerView)
				.show()
		requireView().findViewById<FloatingActionButton>(ViewIds.showMediaController)
				.hide()
	}


	private fun setupToolbar() {
		// When showToolbar is true the toolbar is hidden; otherwise it gets a back arrow, the web
		// lesson menu and click handlers.
		if (showToolbar) {

			val toolbar = requireView().findViewById<Toolbar>(ViewIds.toolBar)
			toolbar.visibility = View.GONE

		} else {
			val toolbar = requireView().findViewById<Toolbar>(ViewIds.toolBar)
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
			toolbar.inflateMenu(R.menu.web_lesson)
			toolbar.setNavigationOnClickListener { v -> onNavigationClick(v) }
			toolbar.setOnMenuItemClickListener { menuItem -> onMenuItemClick(menuItem) }
		}
	}


	private fun onNavigationClick(view: View?) {
		(activity as? ComponentActivity)?.onBackPressed()
	}


	private fun onMenuItemClick(menuItem: MenuItem?): Boolean {
		// Only the download item triggers an action, yet every item is reported as handled.
		if (menuItem?.itemId == R.id.action_download) {
			requestStoragePermission()
		}
		return true
	}


	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// Passes the result on to the extension in WebViewPermission, which checks the request
		// code and the grants.
		onRequestPermissionsResult(requestCode, grantResults)
	}


	/**
	 * Empty hook, reached when storage permission is already held or has just been granted.
	 */
	fun onPermissionGranted() {

	}


	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		setupToolbar()


		val webView = requireView().findViewById<WebView>(ViewIds.webView)
		webView.settings.javaScriptEnabled = true

		val progressBar = requireView().findViewById<ProgressBar>(ViewIds.progressBar)
		webView.webChromeClient = ProgressWebChromeClient(progressBar)

		// Links clicked inside the page are opened by the main activity instead of this web view
		webView.webViewClient = object : WebViewClient() {
			override fun shouldOverrideUrlLoading(view: WebView?, clickedUrl: String): Boolean {
				(activity as? MainActivity)?.openUrl(clickedUrl)
				return true
			}
		}

		webView.loadUrl(url)

		// Only media lessons fetch link info, log the open event, wire the player button and add a
		// banner to the frame layout.
		if (hasMedia) {
			loadMedia()

			FirebaseAnalytics.getInstance(ElloApplication.INSTANCE).logEvent(EventNames.openWebLesson, null)


			requireView().findViewById<FloatingActionButton>(ViewIds.showMediaController)
					.setOnClickListener { v -> onShowMediaControllerClick(v) }

			AdsManager.addBanner(
					requireView().findViewById(ViewIds.frameLayout)
			)

		}
	}


	/**
	 * Delivered through EventBus for as long as this fragment is registered, between onCreate and onDestroy.
	 */
	@Subscribe
	fun onMediaPlayerViewHidden(eventMediaViewHidden: MediaViewHiddenEvent) {
		// The view is gone while this fragment waits on the back stack.
		view?.findViewById<FloatingActionButton>(ViewIds.showMediaController)
				?.show()
	}


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		arguments?.let {
			url = it.getString("url") ?: ""
			hasMedia = it.getBoolean("hasMedia")
			// Missing keys fall back to the same defaults as newInstance: hasMedia false,
			// showToolbar true.
			showToolbar = it.getBoolean("showToolbar", true)
		}
		// Paired with unregister in onDestroy; registering the same object twice makes EventBus
		// throw, so the pair must stay in these two callbacks.
		EventBus.getDefault().register(this)
	}


	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		ElloApplication.INSTANCE.appComponent.inject(this)


		// The screen stays on while the lesson is shown; the flag is cleared again in onDestroyView.
		activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		return inflater.inflate(R.layout.fragment_webview, container, false)
	}


	override fun onDestroy() {
		super.onDestroy()

		EventBus.getDefault().unregister(this)
	}


	/**
	 * The flag is cleared and the player handled before super.onDestroyView() runs.
	 */
	override fun onDestroyView() {

		activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

		// The player is released once per destroyed view, since a new one is inflated with each
		// view.
		requireView().findViewById<MyMediaPlayerView>(ViewIds.myMediaPlayerView)
				.release()

		super.onDestroyView()
	}

	/**
	 * Mirrors page load progress: the bar stays visible below 100 and is hidden at 100, e.g. 45
	 * shows the bar at 45.
	 */
	class ProgressWebChromeClient(private val progressBar: ProgressBar) : WebChromeClient() {

		override fun onProgressChanged(view: WebView?, newProgress: Int) {
			super.onProgressChanged(view, newProgress)
			progressBar.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
			progressBar.progress = newProgress

		}
	}

	companion object {


		fun newInstance(url: String, hasMedia: Boolean = false, showToolbar: Boolean = true): WebViewFragment {
			val webViewFragment = WebViewFragment()
			webViewFragment.url = url
			webViewFragment.hasMedia = hasMedia
			webViewFragment.showToolbar = showToolbar
			val args = Bundle()
			args.putString("url", url)
			args.putBoolean("hasMedia", hasMedia)
			args.putBoolean("showToolbar", showToolbar)
			webViewFragment.arguments = args
			return webViewFragment
		}
	}

}
