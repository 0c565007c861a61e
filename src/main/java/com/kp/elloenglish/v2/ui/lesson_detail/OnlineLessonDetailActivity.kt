/*
 * Shows one online lesson: it fetches the lesson web page with Jsoup, pulls out transcript,
 * vocabulary, video and audio pieces, and presents them as audio and video players above a tabbed
 * pager. Loading is one RxJava chain that parses the page on an IO thread, resolves a Vimeo video
 * id into a direct stream address, and hands both to onLessonLoaded on the main thread. The
 * canDownload flag set after loading decides whether the toolbar download action appears, and
 * startDownload turns the chosen audio or video address into a stored lesson queued with
 * LessonDownloader. A sticky LessonDownloadedEvent can instead fill the screen from a lesson
 * already on disk, and onDestroy posts it again across configuration changes.
 */
package com.kp.elloenglish.v2.ui.lesson_detail

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.kp.ello_english_study.R
import com.kp.elloenglish.ElloApplication
import com.kp.elloenglish.data.ConfigClient
import com.kp.elloenglish.data.EventNames
import com.kp.elloenglish.base.BaseActivity
import com.kp.elloenglish.data.models.getDownloadPath
import com.kp.elloenglish.billing.UserTypeChangedEvent
import com.kp.elloenglish.storage.AppPreferences
import com.kp.elloenglish.storage.DownloadLessonStore
import com.kp.elloenglish.download.VideoSourceParser
import com.kp.elloenglish.ui.download.LessonDownloader
import com.kp.elloenglish.ui.download_lesson_detail.LessonDownloadedEvent
import com.kp.elloenglish.ui.lessonplayer.MediaViewHiddenEvent
import com.kp.elloenglish.ui.lessonplayer.MyMediaPlayerView
import com.kp.elloenglish.utils.ads.manager.AdsManager
import com.kp.elloenglish.utils.ads.manager.FullScreenAdsHolder
import com.kp.elloenglish.v2.ui.lesson_detail.tabs.ScriptFragment
import com.kp.elloenglish.v2.ui.lesson_detail.tabs.QuizFragment
import com.kp.elloenglish.v2.ui.subscription.UpgradeActivity
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.net.URLDecoder
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/**
 * Subclasses can override loadLessonUrl, parseTabs and isQuizTabVisible to change how the page is
 * fetched and which tabs appear.
 */
open class OnlineLessonDetailActivity : BaseActivity() {
    @Inject
    lateinit var dataManager: DownloadLessonStore

    @Inject
    lateinit var lessonDownloader: LessonDownloader

    /**
     * Read by onPrepareOptionsMenu to show or hide the download action; each change here is
     * followed by invalidateOptionsMenu so the toolbar updates.
     */
    private var canDownload = false
    private var exoPlayer: SimpleExoPlayer? = null
    /**
     * Stays null until a page load succeeds or a downloaded lesson arrives; startDownload does
     * nothing while it is null, and setupExoPlayer reads it to decide autoplay.
     */
    var onlineLessonDetail: OnlineLessonDetail? = null

    /**
     * Filled from the intent, or from the page heading by parseLessonPage when the intent gave
     * none.
     */
    var lessonName: String = ""
    var lessonUrl = ""
    /**
     * The event that filled this screen from a stored lesson, kept so onDestroy can post it again
     * when the activity is recreated.
     */
    private var lessonEvent: LessonDownloadedEvent? = null
    /**
     * Direct video stream address resolved through Vimeo; it stays empty when the page has no
     * video, which keeps the MP4 choice out of the download dialog.
     */
    var videoUrl = ""
    /**
     * Page element id handed to QuizFragment; parseTabs replaces it with the target of the tab
     * link whose text contains Quiz.
     */
    var quizId = "view3"
    private var fullScreenAdsHolder: FullScreenAdsHolder? = null
    /**
     * Cleared when the page has no tab bar or tab parsing throws; setupTabs reads it through
     * isQuizTabVisible.
     */
    private var quizTabVisible = true

    override fun getLayoutResId() = R.layout.activity_online_lesson_detail

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.online_lesson_item, menu)
        return true
    }

    @SuppressLint("MissingPermission")
    override fun initViews(savedInstanceState: Bundle?) {
        // Injection has to run first so dataManager and lessonDownloader are set before any
        // download or event handler uses them.
        ElloApplication.INSTANCE.appComponent.inject(this)

        val toolbar = findViewById<Toolbar>(R.id.toolBar)
        setupToolbar(toolbar)

        lessonName = intent.getStringExtra("lesson_name_key") ?: ""
        supportActionBar?.title = lessonName

        lessonUrl = intent.getStringExtra("lesson_url_key") ?: ""
        // With no url nothing is fetched, so the screen stays empty unless a sticky
        // LessonDownloadedEvent arrives on registration below.
        if (lessonUrl.isNotEmpty()) {
            loadLessonUrl(lessonUrl)
        }
        LogUtils.e("LessionUrl = $lessonUrl")
        addAdsBanner()
        FirebaseAnalytics.getInstance(ElloApplication.INSTANCE)
            .logEvent(EventNames.openLessonDetailScreen, null)

        // Registering also delivers any pending sticky LessonDownloadedEvent to onLessonOpen
        // straight away.
        EventBus.getDefault().register(this)

    }


    /**
     * Subscribers get neither the banner nor an interstitial; others get a banner, plus a
     * full-screen ad kept in fullScreenAdsHolder so onDestroy can destroy it.
     */
    private fun addAdsBanner() {
        if (AppPreferences.obtain(this).isSubscriptionUser())
            return
        AdsManager.addBanner(findViewById<FrameLayout>(R.id.adsContainer))

        if (AdsManager.isReadyToShowInterstitialAds()) {
            fullScreenAdsHolder = AdsManager.loadFullScreenAds(this, showAds = true)
        }
    }

    protected open fun loadLessonUrl(lessonUrl: String) {
        // Captured before the load so the title is replaced by the parsed heading only when the
        // intent supplied no name.
        val isNameEmpty = lessonName.isEmpty()
        // Fetch and parse run on the IO thread chosen by subscribeOn; the first doOnSuccess sets
        // the title on the main thread as soon as parsing ends, then the chain returns to IO for
        // the blocking Vimeo request, and the pair of stream address and detail reaches
        // onLessonLoaded on the main thread. Progress shows on subscription and doFinally hides it
        // after success or error.
        val load = Single.fromCallable { fetchDocument(lessonUrl) }
            .map { parseLessonPage(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                if (isNameEmpty && lessonName.isNotEmpty())
                    supportActionBar?.title = lessonName
            }
            .observeOn(Schedulers.io())
            .map { (videoId, detail) ->
                val videoUrl = if (!videoId.isNullOrEmpty()) fetchVimeoUrl(videoId) else null
                // A missing or failed Vimeo lookup gives a null first element, which
                // onLessonLoaded treats as no video.
                Pair(videoUrl, detail)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                if (isNameEmpty && lessonName.isNotEmpty())
                    supportActionBar?.title = lessonName
            }
            .doOnSubscribe { showProgress() }
            .doFinally { hideProgress() }
            .subscribe(::onLessonLoaded, ::onLessonLoadError)
        disposables.add(load)
    }

    /**
     * Blocking Jsoup fetch; it is only called inside the Rx chain, so it runs off the main thread
     * and its network or HTTP errors go to onLessonLoadError.
     */
    private fun fetchDocument(lessonUrl: String): Document {
        return Jsoup.connect(lessonUrl).get()
    }

    /**
     * Runs on the IO thread and returns the Vimeo video id, or null, with the lesson detail; as
     * side effects it writes lessonName and quizId and may refresh the SoundCloud token.
     */
    private fun parseLessonPage(doc: Document): Pair<String?, OnlineLessonDetail> {
        // Prefers the first element with class main and falls back to the element with id content.
        val mainElement = doc.getElementsByClass("main")?.firstOrNull() ?: doc.getElementById("content")
        parseTabs(mainElement)

        if (lessonName.isEmpty())
            // The heading text is trimmed, and a page without a lesson1title element leaves the
            // name empty.
            lessonName = mainElement.getElementsByClass("lesson1title")?.firstOrNull()?.text()?.trim() ?: ""

        var videoId: String? = null
        var audioUrl: String?
        var transcript: Element? = null
        try {
            // A page without a view1 element makes getElementById return null; the resulting
            // exception is swallowed and the search falls back to a transcript anywhere in the
            // main element.
            transcript = doc.getElementById("view1").getElementsByClass("transcript").firstOrNull()
        } catch (e: Exception) {
        }

        if (transcript == null) {
            transcript = mainElement.getElementsByClass("transcript").firstOrNull()
        }
        // Images are stripped so the transcript tab shows text only.
        transcript?.select("img")?.forEach {
            it.remove()
        }


        // The view2 block serves as the vocabulary fallback when the page has no notes box.
        var sideQuiz: Element? = mainElement.getElementById("view2")
        val vocabNotes = mainElement.getElementsByClass("notes_box").firstOrNull()
            ?.getElementsByClass("text_box")?.firstOrNull()

        vocabNotes?.select("img")?.forEach {
            it.remove()
        }


        // Each items element has its text moved into a new strong child, so the definition renders
        // bold while any markup inside it is flattened to plain text.
        vocabNotes?.getElementsByClass("items")?.forEach {
            val defText = it.text()
            it.text("")
            it.appendElement("strong").text(defText)
        }

        // A view2 block holding a sidequiz element is dropped, so such a quiz never shows up as
        // vocabulary.
        if (sideQuiz?.getElementsByClass("sidequiz")?.firstOrNull() != null) {
            sideQuiz = null
        }

        val videoWrapper = mainElement.getElementsByClass("videoWrapper").firstOrNull()
        val videoIframe = videoWrapper?.select("iframe")?.firstOrNull()

        val videoUrlAttr = videoIframe?.attr("src")

        // The id is the last path segment of the iframe src without its query, e.g. a src ending
        // in /video/123?autoplay=1 gives 123.
        if (videoUrlAttr != null) {
            try {
                val lastSegment = videoUrlAttr.substring(videoUrlAttr.lastIndexOf("/") + 1)
                val queryIndex = lastSegment.indexOf("?")
                videoId = if (queryIndex >= 0) lastSegment.substring(0, queryIndex) else lastSegment
                LogUtils.e("Video Id: $videoId")
            } catch (e: Exception) {
                LogUtils.w(e)
            }
        }

        // Get audio url
        audioUrl = mainElement.getElementsByClass("audio").firstOrNull()?.select("source")?.firstOrNull()
            ?.attr("src")

        try {
            // Only when there is no direct source tag is the SoundCloud iframe used: its url query
            // parameter is URL-decoded and /stream appended, giving an address that
            // canPlayDirectly later judges.
            if (TextUtils.isEmpty(audioUrl)) {
                val soundCloudUrl = mainElement.getElementsByClass("audio").firstOrNull()?.select("iframe")
                    ?.firstOrNull()?.attr("src")
                audioUrl = soundCloudUrl?.let {
                    val param = Uri.parse(it).getQueryParameter("url")
                    URLDecoder.decode(param, "utf-8") + "/stream"
                }

                // Refresh a missing or expired SoundCloud token unless the web player is enabled
                if (ElloApplication.INSTANCE.soundCloudAccessToken == null ||
                    ElloApplication.INSTANCE.soundCloudAccessToken!!.expiredTime < System.currentTimeMillis()
                ) {
                    // ConfigClient.fetchSoundCloudToken is a blocking call made here on the IO
                    // thread; a null config counts as the web player being off, and the stored
                    // token is what canPlayDirectly checks.
                    if (ElloApplication.INSTANCE.config == null || !ElloApplication.INSTANCE.config!!.soundCloudWebPlayerEnabled) {
                        ElloApplication.INSTANCE.soundCloudAccessToken =
                            ConfigClient.fetchSoundCloudToken()
                    }
                }
            }
        } catch (e: Exception) {
            // A failure while decoding leaves audioUrl unset, while a failure in the token request
            // keeps the decoded address.
            LogUtils.w(e)
        }

        LogUtils.e("audioUrl: $audioUrl")

        val transcriptContent = transcript?.html()
        // Vocabulary falls back to the view2 block only when no notes box was found.
        val vocabContent = vocabNotes?.html() ?: sideQuiz?.html()
        val videoContent = videoWrapper?.html()
        val audioContent =
            mainElement.getElementsByClass("audio").firstOrNull()?.html()

        // Arguments go in the order transcript, vocabulary, video, audio address, audio HTML, the
        // same order onLessonOpen uses for a stored lesson.
        val detail = OnlineLessonDetail(
            transcriptContent,
            vocabContent,
            videoContent,
            audioUrl,
            audioContent
        )
        return Pair(videoId, detail)
    }

    private fun showProgress() {
        findViewById<ProgressBar>(R.id.progressBarOnlineDetailLesson).visibility = View.VISIBLE
    }

    private fun hideProgress() {
        findViewById<ProgressBar>(R.id.progressBarOnlineDetailLesson).visibility = View.GONE
    }

    private fun onLessonLoaded(lessonDetailVideoUrlPair: Pair<String?, OnlineLessonDetail>) {
        // The detail is stored before setupExoPlayer because that method reads onlineLessonDetail
        // to decide autoplay.
        onlineLessonDetail = lessonDetailVideoUrlPair.second
        lessonDetailVideoUrlPair.first?.let {
            videoUrl = it
            setupExoPlayer(Uri.parse(videoUrl))
        }
        displayLesson(lessonDetailVideoUrlPair.second)
        // Downloading is offered when either an audio or a video address was found; the menu is
        // then rebuilt and the one-time tutorial may point at the action.
        canDownload = !TextUtils.isEmpty(lessonDetailVideoUrlPair.second.audioUrl)
                || !TextUtils.isEmpty(videoUrl)
        invalidateOptionsMenu()
        showDownloadTutorial()
    }

    /**
     * Leaves the screen empty and hides the download action; no message is shown to the user.
     */
    private fun onLessonLoadError(e: Throwable) {
        e.printStackTrace()
        canDownload = false
        invalidateOptionsMenu()
    }

    /**
     * Blocking HTTP request to Vimeo's player config for the id, sent with a desktop browser user
     * agent; VideoSourceParser extracts the sources, the 360p one is preferred, else the first,
     * and any exception gives null.
     */
    protected fun fetchVimeoUrl(id: String): String? {
        return try {
            var sourceUrl: String?
            val client = OkHttpClient()
            val request = Request.Builder()
                .url(String.format("https://player.vimeo.com/video/%s/config", id))
                .header("User-Agent", USER_AGENT)
                .build()
            val videoUrls = VideoSourceParser.parse(client.newCall(request).execute().body?.string())
            sourceUrl = videoUrls.firstOrNull { it.quality == "360p" }?.url
            if (sourceUrl == null)
                sourceUrl = videoUrls.firstOrNull()?.url
            sourceUrl
        } catch (e: Exception) {
            LogUtils.w(e)
            null
        }
    }

    fun startDownload() {
        // The download limit for non-subscribers is checked before anything else, so the upgrade
        // dialog can appear even before the lesson has loaded.
        if (!AppPreferences.obtain(this).isSubscriptionUser() && AppPreferences.obtain(this).isDownloadedRecently()) {
            showDownloadLimitDialog()
            return
        }
        if (onlineLessonDetail == null)
            return

        if (!canDownload)
            return

        val items = ArrayList<String>()
        if (!TextUtils.isEmpty(onlineLessonDetail!!.audioUrl)) {
            // The MP3 choice is offered only for audio that canPlayDirectly accepts, so SoundCloud
            // audio needs a valid token with the web player switched off.
            if (canPlayDirectly(onlineLessonDetail!!.audioUrl!!))
                items.add(getString(R.string.label_download_mp3))
        }
        if (!TextUtils.isEmpty(videoUrl))
            items.add(getString(R.string.label_download_mp4))

        // With waitForPositiveButton true the callback runs only after Download is pressed, with
        // the first item preselected; the pick is identified by comparing its label text.
        val materialDialog = MaterialDialog(this).title(R.string.mess_download)
            .listItemsSingleChoice(null, items, null, 0, true) { dialog, index, text ->
                var url: String?
                val isMp3: Boolean
                if (text == getString(R.string.label_download_mp3)) {
                    isMp3 = true
                    url = onlineLessonDetail!!.audioUrl!!
                } else {
                    isMp3 = false
                    url = videoUrl
                }
                // The record holds script and vocabulary HTML, as empty strings when absent, with
                // the chosen address and type; downloadNext then starts the queue.
                dataManager.createLesson(
                    lessonName, lessonUrl,
                    onlineLessonDetail!!.script ?: "",
                    onlineLessonDetail!!.vocabs ?: "", url, isMp3
                )
                lessonDownloader.downloadNext()
                // The saved time is what isDownloadedRecently checks on the next attempt, and
                // clearing canDownload hides the download action.
                AppPreferences.obtain(this).setLastDownloadTime()
                setCanDownload(false)
                invalidateOptionsMenu()
                ToastUtils.showShort(getString(R.string.mess_download_started_shortly))
            }
            .positiveButton(R.string.label_download)
            .negativeButton(R.string.label_cancel)
        materialDialog.show()
    }

    /**
     * Shown in place of the chooser; its call to action opens UpgradeActivity.
     */
    private fun showDownloadLimitDialog() {
        MaterialDialog(this).title(R.string.dialog_download_limited_title)
            .message(R.string.dialog_download_limited_mess)
            .negativeButton(R.string.label_cancel)
            .positiveButton(R.string.dialog_download_cta) {
                startActivity(Intent(this, UpgradeActivity::class.java))
            }
            .show()
    }

    private fun showDownloadTutorial() {
        // Only shown when the download action is visible and the tutorial has not been shown
        // before.
        if (!canDownload) return

        if (AppPreferences.obtain(this).isDetailTutorialShown()) return

        // The shown flag is saved before the target is drawn, so the tutorial is not offered again
        // even if drawing fails.
        AppPreferences.obtain(this).setDetailTutorialShown()

        // The 500 ms delay gives the toolbar time to rebuild after invalidateOptionsMenu, so the
        // download item exists when the target is placed.
        val disposable = Single.timer(500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                TapTargetView.showFor(
                    this,
                    TapTarget.forToolbarMenuItem(
                        findViewById<Toolbar>(R.id.toolBar), R.id.action_download,
                        getString(R.string.tutorial_detail_download_icon)
                    )
                )
            }.subscribe()

        disposables.add(disposable)

    }

    @SuppressLint("MissingPermission")
    private fun reportIssue() {
        try {
            val email = "support@app.example"
            val subject = "Report an issue from Ello"
            val text = "I have an issue with this lesson: $lessonUrl"
            val intentBuilder = ShareCompat.IntentBuilder.from(this)
            intentBuilder.setType("message/rfc822")
            intentBuilder.addEmailTo(email)
            intentBuilder.setSubject(subject)
            intentBuilder.setText(text)
            intentBuilder.setChooserTitle(getString(R.string.label_report))
            intentBuilder.startChooser()

            FirebaseAnalytics.getInstance(ElloApplication.INSTANCE)
                .logEvent(EventNames.reportAnIssue, null)
        } catch (ignored: Exception) {
        }

    }

    @SuppressLint("MissingPermission")
    private fun shareLesson() {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(
            Intent.EXTRA_TEXT,
            "${getString(R.string.app_name)} - $lessonName: $lessonUrl"
        )
        startActivity(
            Intent.createChooser(
                sharingIntent,
                resources.getString(R.string.label_share)
            )
        )
        FirebaseAnalytics.getInstance(ElloApplication.INSTANCE)
            .logEvent(EventNames.shareALesson, null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_share -> {
                shareLesson()
                true
            }
            R.id.action_download -> {
                // Download goes through requestStoragePermission from the base class; the outcome
                // comes back through onRequestPermissionsResult.
                requestStoragePermission()
                true
            }
            R.id.action_report -> {
                reportIssue()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The item stays hidden until loading finds something to download, and again after a
        // download is queued or a stored lesson is opened.
        menu?.findItem(R.id.action_download)?.isVisible = canDownload
        return true
    }

    fun setCanDownload(canDownload: Boolean) {
        this.canDownload = canDownload
    }

    /**
     * A non-empty audioUrl uses the native player; otherwise the page's audio HTML, if any, is
     * loaded into the WebView with JavaScript on, and the native player and its button are hidden.
     * Tabs are built in both cases.
     */
    protected fun displayLesson(onlineLessonDetail: OnlineLessonDetail) {
        if (!TextUtils.isEmpty(onlineLessonDetail.audioUrl)) {
            findViewById<WebView>(R.id.webViewAudioPlayer).visibility = View.GONE
            findViewById<MyMediaPlayerView>(R.id.myMediaPlayerView).show()
            setupMediaPlayer(onlineLessonDetail.audioUrl!!)
        } else {
            if (!TextUtils.isEmpty(onlineLessonDetail.audioHtml)) {
                findViewById<WebView>(R.id.webViewAudioPlayer).visibility = View.VISIBLE
                findViewById<WebView>(R.id.webViewAudioPlayer).settings.javaScriptEnabled = true
                findViewById<WebView>(R.id.webViewAudioPlayer)
                    .loadData(onlineLessonDetail.audioHtml!!, "text/html; charset=utf-8", "UTF-8")
            }
            findViewById<MyMediaPlayerView>(R.id.myMediaPlayerView).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.showMediaController).hide()
        }
        setupTabs(onlineLessonDetail)
    }

    /**
     * Tabs are added only for content that exists, with titles appended alongside so both lists
     * stay aligned; e.g. a page with a script, no vocabulary and a quiz gets titles 0 and 2 at
     * positions 0 and 1.
     */
    private fun setupTabs(detail: OnlineLessonDetail) {
        val tabTitles = resources.getStringArray(R.array.tabs_lesson_detail)
        val fragmentList = ArrayList<Fragment>()
        val tabNames = ArrayList<String>()
        if (!TextUtils.isEmpty(detail.script)) {
            fragmentList.add(ScriptFragment.newInstance(detail.script))
            tabNames.add(tabTitles[0])
        }
        if (!TextUtils.isEmpty(detail.vocabs)) {
            fragmentList.add(ScriptFragment.newInstance(detail.vocabs))
            tabNames.add(tabTitles[1])
        }
        if (isQuizTabVisible()) {
            fragmentList.add(QuizFragment.newInstance(lessonUrl, quizId))
            tabNames.add(tabTitles[2])
        }

        val viewPager = findViewById<ViewPager>(R.id.viewPagerLessonDetail)
        // Keeps up to two pages on each side alive, enough to hold all three tabs at once.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = LessonPagerAdapter(fragmentList, tabNames, supportFragmentManager)

    }

    fun setQuizTabVisible(visible: Boolean) {
        quizTabVisible = visible
    }

    protected open fun isQuizTabVisible(): Boolean {
        return quizTabVisible
    }

    /**
     * Looks in the first tabs element for a child whose text contains Quiz and takes its link
     * target minus the first character, e.g. #view4 gives view4; the return leaves the whole
     * method. A tabs element without such a child keeps the quiz tab with the default id, since
     * the let block then yields Unit, not null; only a missing tabs element hides it.
     */
    protected open fun parseTabs(mainDoc: Element) {
        try {
            val tabsParsed = mainDoc.getElementsByClass("tabs")?.firstOrNull()?.let {
                for (tabItem in it.children()) {
                    if (tabItem.text().contains("Quiz")) {
                        val tabQuizId = tabItem.select("a")?.firstOrNull()?.attr("href")
                            ?.trim()?.substring(1) ?: ""
                        if (tabQuizId.isNotEmpty()) {
                            quizId = tabQuizId
                            LogUtils.e("Quiz id: $quizId")
                            return
                        }
                    }
                }
            }
            // Hide the quiz tab when the page has no tab bar
            if (tabsParsed == null) {
                setQuizTabVisible(false)
            }
        } catch (e: Exception) {
            // An empty href makes substring(1) throw, which lands here and hides the quiz tab.
            e.printStackTrace()
            quizTabVisible = false
        }
    }

    /**
     * The floating button reopens the collapsed player; addresses that canPlayDirectly rejects go
     * to the SoundCloud widget instead.
     */
    private fun setupMediaPlayer(mediaUrl: String) {
        findViewById<FloatingActionButton>(R.id.showMediaController).setOnClickListener {
            findViewById<FloatingActionButton>(R.id.showMediaController).hide()
            findViewById<MyMediaPlayerView>(R.id.myMediaPlayerView).show()
        }
        if (canPlayDirectly(mediaUrl)) {
            findViewById<MyMediaPlayerView>(R.id.myMediaPlayerView).loadUrl(mediaUrl)
        } else {
            findViewById<MyMediaPlayerView>(R.id.myMediaPlayerView).loadSoundCloudWidget(mediaUrl)
        }
    }

    /**
     * E.g. a soundcloud address with the web player off and a token expiring later than now gives
     * true; the same address with no token, or with the web player on, gives false.
     */
    private fun canPlayDirectly(mediaUrl: String): Boolean {
        if (!mediaUrl.contains("soundcloud"))
            return true
        if (ElloApplication.INSTANCE.config != null && ElloApplication.INSTANCE.config!!.soundCloudWebPlayerEnabled)
            return false
        if (ElloApplication.INSTANCE.soundCloudAccessToken != null &&
            ElloApplication.INSTANCE.soundCloudAccessToken!!.expiredTime >= System.currentTimeMillis()
        )
            return true
        return false
    }

    /**
     * Builds a new player on each call and keeps it in exoPlayer, which onDestroy releases.
     */
    protected fun setupExoPlayer(mediaUri: Uri) {
        findViewById<PlayerView>(R.id.exoPlayerView).visibility = View.VISIBLE
        exoPlayer = SimpleExoPlayer.Builder(this).build()
        findViewById<PlayerView>(R.id.exoPlayerView).player = exoPlayer
        val dataSourceFactory = DefaultDataSourceFactory(
            this,
            Util.getUserAgent(this, "Elllo Player")
        )
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaUri)
        exoPlayer?.prepare(mediaSource)
        // Video starts by itself only when the lesson has no audio address, so video and audio do
        // not start together.
        exoPlayer?.setPlayWhenReady(onlineLessonDetail == null || onlineLessonDetail?.audioUrl.isNullOrEmpty())
        exoPlayer?.addListener(object : Player.EventListener {
            override fun onLoadingChanged(isLoading: Boolean) {
                // When the lesson also has audio, and isLoading is true, the audio is paused and
                // its view is collapsed behind its floating button.
                if (isLoading && onlineLessonDetail != null && onlineLessonDetail!!.audioUrl != null) {
                    findViewById<MyMediaPlayerView>(R.id.myMediaPlayerView).disableAutoPlay()
                    findViewById<MyMediaPlayerView>(R.id.myMediaPlayerView).hide()
                    findViewById<FloatingActionButton>(R.id.showMediaController).show()
                }
            }
        })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the request code and results to handlePermissionResult from the base class.
        handlePermissionResult(requestCode, grantResults)
    }


    override fun onDestroy() {
        // Releases the audio player, the audio WebView, the video player and the full-screen ad
        // before unregistering from EventBus.
        findViewById<MyMediaPlayerView>(R.id.myMediaPlayerView)?.release()
        findViewById<WebView>(R.id.webViewAudioPlayer)?.destroy()
        exoPlayer?.release()
        fullScreenAdsHolder?.fullscreenAds?.destroy()
        EventBus.getDefault().unregister(this)
        // A downloaded lesson is posted again for the activity that a configuration change makes.
        if (isChangingConfigurations) lessonEvent?.let { EventBus.getDefault().postSticky(it) }
        super.onDestroy()
    }

    /**
     * Sticky, so an event posted before this activity registered is delivered on registration. The
     * detail is rebuilt from the stored lesson: a video file path fills the third slot and the
     * player, an MP3 path becomes audioUrl for the native player. The event is removed so later
     * screens do not receive it, and kept in lessonEvent for a recreate.
     */
    @Subscribe(sticky = true)
    fun onLessonOpen(event: LessonDownloadedEvent) {
        val lesson = event.lesson
        lessonName = lesson.name
        lessonUrl = lesson.webUrl
        supportActionBar?.title = lessonName
        onlineLessonDetail = OnlineLessonDetail(lesson.contentText, lesson.vocabHtml,
            if (!lesson.isMp3) lesson.getDownloadPath(this) else null,
            if (lesson.isMp3) lesson.getDownloadPath(this) else null,
            null)
        displayLesson(onlineLessonDetail!!)
        if (!lesson.isMp3) {
            setupExoPlayer(Uri.fromFile(File(lesson.getDownloadPath(this))))
        }
        // A stored lesson has nothing left to download, so the action is hidden.
        canDownload = false
        invalidateOptionsMenu()
        lessonEvent = event
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe
    @SuppressLint("RestrictedApi")
    fun onMediaPlayerHidden(eventMediaViewHidden: MediaViewHiddenEvent) {
        findViewById<FloatingActionButton>(R.id.showMediaController).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserStatusChanged(eventUserTypeChanged: UserTypeChangedEvent) {
        if (eventUserTypeChanged.isSubscriptionUser) {
            findViewById<FrameLayout>(R.id.adsContainer).removeAllViews()
        } else {
            AdsManager.addBanner(findViewById<FrameLayout>(R.id.adsContainer))
        }
    }


    /**
     * Holds ready-made fragments rather than creating them in getItem; with
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches the resumed state.
     */
    private class LessonPagerAdapter(
        val fragments: List<Fragment>,
        val titles: List<String>,
        fm: FragmentManager
    ) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }
    }


    companion object {

        private const val USER_AGENT =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/535.21 (KHTML, like Gecko) Chrome/19.0.1042.0 Safari/535.21"

        /**
         * The url is required; name and flags are added only when given, and without a name the
         * title comes from the page heading once it is parsed.
         */
        fun start(context: Context, url: String, name: String? = null, flags: Int? = null) {
            val starter = Intent(context, OnlineLessonDetailActivity::class.java)
            starter.putExtra("lesson_url_key", url)
            name?.let {
                starter.putExtra("lesson_name_key", name)
            }
            flags?.let {
                starter.addFlags(flags)
            }
            context.startActivity(starter)
        }
    }
}
