/*
 * Custom view that plays one audio source with a MediaPlayer and its own controls: play/pause, 5 s
 * back, 10 s forward, a seek bar, repeat, speed and hide. loadUrl creates the player and prepares
 * it asynchronously. onPrepared records the duration, sets the seek bar range in milliseconds and
 * may start playback. The state field gates most controls: while it is Error (at first, during
 * preparation, after release and after a playback error) they do nothing. While playing, an Rx
 * interval ticks every second on the main thread to refresh the time label and seek bar, and
 * pause, errors and release dispose it. loadSoundCloudWidget instead shows an embedded web player
 * and hides the native controls.
 */
package com.kp.elloenglish.ui.lessonplayer

import android.animation.Animator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import app.minimize.com.seek_bar_compat.SeekBarCompat
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.kp.ello_english_study.R
import com.kp.elloenglish.ElloApplication
import com.kp.elloenglish.ViewIds
import com.kp.elloenglish.base.BaseRelativeLayout
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import java.io.IOException
import java.text.MessageFormat
import java.util.concurrent.TimeUnit

class MyMediaPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : BaseRelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Null before the first loadUrl and after release. Each loadUrl replaces it with a new
     * instance.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Total length in milliseconds, set in onPrepared.
     */
    private var duration = 0
    /**
     * The running one-second progress ticker, if any. stopProgressUpdates disposes it.
     */
    private var progressDisposable: Disposable? = null

    /**
     * Kept across loads. loadUrl applies it to every new player, and toggleRepeat applies it at
     * once when a player is usable.
     */
    private var looping = false
    /**
     * Starts as Error so no control acts before a player is prepared. release resets it to Error,
     * and only onPrepared moves it out.
     */
    private var state = PlayerState.Error
    private var playbackSpeed = PlaybackSpeed.Normal
    /**
     * Once disableAutoPlay clears it, it stays cleared. onPrepared checks it to decide whether to
     * start playback.
     */
    private var autoPlay = true

    override fun getLayoutId(): Int = R.layout.view_media_player

    /**
     * Wires each control to its action. While the user drags, the seek bar only updates the time
     * label; it seeks once on release, so each drag issues a single seek.
     */
    override fun initAttributes(attrs: AttributeSet?) {
        findViewById<ImageView>(ViewIds.btnBackward).setOnClickListener { rewind() }
        findViewById<ImageView>(ViewIds.btnForward).setOnClickListener { fastForward() }
        findViewById<ImageView>(ViewIds.btnPlayPause).setOnClickListener { togglePlayPause() }
        findViewById<Button>(ViewIds.tvSpeed).setOnClickListener { cycleSpeed() }

        findViewById<SeekBarCompat>(ViewIds.materialSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Ignores programmatic updates from updateProgress, which already set the label
                // themselves.
                if (!fromUser) return
                val formatted = formatTime(progress)
                findViewById<TextView>(ViewIds.tvCurrentTime).text = formatted
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Progress is in milliseconds because the seek bar's max is the player's duration,
                // so it is passed straight to seekTo.
                seekBar?.let { seekTo(it.progress) }
            }
        })

        findViewById<ImageView>(ViewIds.ivHide).setOnClickListener { hide() }
        findViewById<ImageView>(ViewIds.ivRepeat).setOnClickListener { toggleRepeat() }
    }

    /**
     * Releases any previous player first. The new one prepares asynchronously, and onPrepared
     * starts playback if autoPlay is set. A file that can't be opened goes to onPlaybackError.
     */
    fun loadUrl(url: String) {
        release()
        mediaPlayer = MediaPlayer()
        findViewById<ProgressBar>(ViewIds.progressBarMedia).isVisible = true
        mediaPlayer?.apply {
            setLooping(looping)
            setAudioStreamType(AudioManager.STREAM_MUSIC)

            try {
                // The bearer header is sent only for URLs containing "soundcloud", and only when a
                // token exists. Everything else, such as the download path the lesson screen
                // passes, uses the plain path overload.
                if (url.contains("soundcloud")
                    && ElloApplication.INSTANCE.soundCloudAccessToken != null
                ) {
                    LogUtils.i("Accesstoken: [hidden]")
                    val headers = HashMap<String, String>()
                    headers.put("Authorization", "Bearer ${ElloApplication.INSTANCE.soundCloudAccessToken!!.accessToken}")
                    setDataSource(context, Uri.parse(url), headers)
                } else {
                    setDataSource(url)
                }
            } catch (e: IOException) {
                // Reports an IO error through the same handler the player uses, then returns
                // before prepareAsync, leaving state at Error.
                onPlaybackError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
                return
            }

            // Preparation finishes later on a callback. Until onPrepared runs, state stays Error
            // and the controls are ignored.
            prepareAsync()

            setOnErrorListener { mp, what, extra -> onPlaybackError(mp, what, extra) }

            setOnPreparedListener { mp -> onPrepared(mp) }

            setOnBufferingUpdateListener { mp, percent -> onBufferingUpdate(mp, percent) }

            setOnSeekCompleteListener { mp -> onSeekComplete(mp) }
        }
    }

    fun loadSoundCloudWidget(url: String) {
        // MessageFormat puts the URL, with "/stream" removed, in place of {0}. For example,
        // .../tracks/42/stream becomes .../tracks/42 inside the widget query.
        val soundCloudWidgetUrl = MessageFormat.format(
            "https://w.soundcloud.com/player/?url={0}&color=%23ff5500&inverse=false&auto_play=true&show_teaser=false",
            url.replace("/stream", "")
        )
        LogUtils.d("video url = $soundCloudWidgetUrl")
        val html = "<!DOCTYPE html>" +
                "<html> " +
                "<head> " +
                "<meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"target-densitydpi=high-dpi\" />" +
                " <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"> " +
                "<link rel=\"stylesheet\" media=\"screen and (-webkit-device-pixel-ratio:1.5)\" href=\"hdpi.css\" />" +
                "</head> " +
                "<body style=\"background:black;margin:0 0 0 0; padding:0 0 0 0;\"> " +
                "<iframe id=\"sc-widget \"" +
                " width=\"100%\" " +
                "height=\"50%\" " +
                "src=\"$soundCloudWidgetUrl\" " +
                "frameborder=\"no\" " +
                "scrolling=\"no\"" +
                " allow=\"autoplay\"></iframe>" +
                "<script src=\"https://w.soundcloud.com/player/api.js\"" +
                " type=\"text/javascript\"></script> " +
                "</body> " +
                "</html> "

        findViewById<WebView>(ViewIds.webViewPlayer).visibility = VISIBLE
        findViewById<WebView>(ViewIds.webViewPlayer).settings?.javaScriptEnabled = true
        findViewById<WebView>(ViewIds.webViewPlayer).settings?.loadWithOverviewMode=true
        findViewById<WebView>(ViewIds.webViewPlayer).settings?.useWideViewPort =true
        findViewById<WebView>(ViewIds.webViewPlayer).loadDataWithBaseURL("", html, "text/html", "UTF-8", "")

        // Hides the native controls so only the web player and the hide icon remain. The icon is
        // tinted black.
        findViewById<ConstraintLayout>(ViewIds.vNativePlayer).visibility = GONE
        findViewById<ImageView>(ViewIds.ivHide).setColorFilter(Color.BLACK)

    }

    /**
     * Handles both MediaPlayer errors and data-source failures. It hides the spinner, sets state
     * to Error so controls stop acting, stops the ticker and slides the view away, which then
     * posts MediaViewHiddenEvent. Returning true tells MediaPlayer the error is handled, so no
     * completion callback follows.
     */
    private fun onPlaybackError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        ToastUtils.showShort("Cannot play audio!")
        findViewById<ProgressBar>(ViewIds.progressBarMedia).isVisible = false
        state = PlayerState.Error
        stopProgressUpdates()
        hide()
        return true
    }

    /**
     * Uses player.duration for both the seek bar max and the total-time label, so seek positions
     * and labels share milliseconds. state must leave Error first, or updateTotalTime would return
     * early and togglePlayPause would do nothing.
     */
    private fun onPrepared(player: MediaPlayer) {
        state = PlayerState.Prepared
        duration = player.duration
        findViewById<ProgressBar>(ViewIds.progressBarMedia).isVisible = false
        findViewById<SeekBarCompat>(ViewIds.materialSeekBar).max = player.duration
        updateTotalTime(player.duration)
        if (autoPlay) togglePlayPause()
    }

    private fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {

    }

    /**
     * Hides the spinner that seekTo showed while the seek was pending.
     */
    private fun onSeekComplete(player: MediaPlayer) {
        findViewById<ProgressBar>(ViewIds.progressBarMedia).isVisible = false
    }

    /**
     * Any state other than Error means a prepared player exists.
     */
    private fun isPlayerReady(): Boolean = state != PlayerState.Error

    /**
     * With a usable player, pauses if it is playing and starts it otherwise. Prepared counts as
     * not playing, so the call from onPrepared starts playback.
     */
    fun togglePlayPause() {
        if (!isPlayerReady()) return

        mediaPlayer?.let {
            if (it.isPlaying) pause(it) else play(it)
        }
    }

    private fun play(player: MediaPlayer) {
        player.start()
        state = PlayerState.Played
        findViewById<ImageView>(ViewIds.btnPlayPause).setImageResource(R.drawable.ic_pause)
        startProgressUpdates()
    }

    private fun pause(player: MediaPlayer) {
        player.pause()
        state = PlayerState.Paused
        findViewById<ImageView>(ViewIds.btnPlayPause).setImageResource(R.drawable.ic_play)
        stopProgressUpdates()
    }

    /**
     * Disposes any existing ticker first so at most one runs. interval(0, 1 s) fires at once and
     * then every second, and observeOn moves each tick to the main thread for the view updates.
     */
    private fun startProgressUpdates() {
        stopProgressUpdates()
        progressDisposable = Observable
            .interval(0, 1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { updateProgress(it) }
            .subscribe()
    }

    private fun stopProgressUpdates() {
        progressDisposable?.takeIf { !it.isDisposed }?.dispose()
    }

    /**
     * Ignores the tick count and reads the position from the player each time, so a seek shows up
     * on the next tick.
     */
    private fun updateProgress(tick: Long) {
        mediaPlayer?.let { player ->
            findViewById<TextView>(ViewIds.tvCurrentTime).text = formatTime(player.currentPosition)
            findViewById<SeekBarCompat>(ViewIds.materialSeekBar).progress = player.currentPosition
        }
    }

    /**
     * Resets the current time to 00:00 and the seek bar to zero along with setting the total.
     */
    private fun updateTotalTime(totalTime: Int) {
        if (!isPlayerReady()) return

        findViewById<TextView>(ViewIds.tvCurrentTime).text = "00:00"
        findViewById<TextView>(ViewIds.tvTotalTime).text = formatTime(totalTime)
        findViewById<SeekBarCompat>(ViewIds.materialSeekBar).progress = 0
    }


    /**
     * Converts milliseconds to zero-padded minutes:seconds. For example, 125_500 gives 2 min 5 s,
     * shown as "02:05". Minutes are not capped at 59, so 3_900_000 shows as "65:00".
     */
    private fun formatTime(timeMs: Int): String {
        val minutes = timeMs / 60_000
        val seconds = (timeMs % 60_000) / 1_000
        return String.format("%02d:%02d", minutes, seconds)
    }

    /**
     * The flag flips even in Error, so the next loadUrl picks it up. A red tint marks repeat as on
     * and white marks it as off.
     */
    private fun toggleRepeat() {
        looping = !looping
        if (state != PlayerState.Error) {
            mediaPlayer?.isLooping = looping
        }
        findViewById<ImageView>(ViewIds.ivRepeat).setColorFilter(if (looping) Color.RED else Color.WHITE, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Playback params need API 23 (M), so older devices get a message instead. The speed advances
     * only with a usable player, and any exception is recorded to Crashlytics rather than thrown.
     */
    private fun cycleSpeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (state != PlayerState.Error&&mediaPlayer!=null) {

                playbackSpeed = getNextSpeed()
                updateSpeedLabel()
                val playbackParams = mediaPlayer!!.playbackParams
                playbackParams.setSpeed(playbackSpeed.speed)
                mediaPlayer?.playbackParams = playbackParams
                }
            } catch (e:Exception){
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }else{
            Toast.makeText(context,R.string.mess_spd_not_support,Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Cycles Normal → Half → ThreeQuaters → Normal.
     */
    private fun getNextSpeed(): PlaybackSpeed = when (playbackSpeed) {
        PlaybackSpeed.Normal -> PlaybackSpeed.Half
        PlaybackSpeed.Half -> PlaybackSpeed.ThreeQuaters
        PlaybackSpeed.ThreeQuaters -> PlaybackSpeed.Normal
    }

    private fun updateSpeedLabel() {
        // For example "Spd: 0.75x". Normal shows "Spd: 1.0x" because a Float prints with at least
        // one decimal.
        findViewById<Button>(ViewIds.tvSpeed).text = "Spd: ${playbackSpeed.speed}x"
    }

    /**
     * Shows the spinner until onSeekComplete. The time label jumps to the target at once instead
     * of waiting for the next tick.
     */
    fun seekTo(position: Int) {
        if (!isPlayerReady()) return

        mediaPlayer?.let {
            findViewById<ProgressBar>(ViewIds.progressBarMedia).isVisible = true
            it.seekTo(position)
            findViewById<TextView>(ViewIds.tvCurrentTime).text = formatTime(position)
        }
    }

    /**
     * Steps back 5000 ms, clamped at 0. At 3200 ms it seeks to 0.
     */
    fun rewind() {
        if (!isPlayerReady()) return
        mediaPlayer?.let {
            val newPos = it.currentPosition - 5000
            seekTo(if (newPos < 0) 0 else newPos)
        }
    }

    /**
     * Steps forward 10_000 ms, but if that reaches or passes the end it seeks to 1000 ms before
     * the end. At 55_000 of 60_000 it seeks to 59_000.
     */
    fun fastForward() {
        if (!isPlayerReady()) return
        mediaPlayer?.let {
            val newPos = it.currentPosition + 10_000
            seekTo(if (newPos >= it.duration) it.duration - 1000 else newPos)
        }
    }

    private fun onShowAnimationStart(animator: Animator) {
        // Becomes visible as the slide-in starts, so the animation is seen.
        isVisible = true
    }

    /**
     * Hides the view only after the slide-out ends, then tells subscribers such as the lesson
     * screen to show their button again.
     */
    private fun onHideAnimationEnd(animator: Animator) {
        isVisible = false
        EventBus.getDefault().post(MediaViewHiddenEvent())
    }

    fun show() {
        YoYo.with(Techniques.SlideInUp)
            .duration(300)
            .onStart { animator -> onShowAnimationStart(animator) }
            .playOn(this)
    }

    fun hide() {
        YoYo.with(Techniques.SlideOutDown)
            .duration(300)
            .onEnd { animator -> onHideAnimationEnd(animator) }
            .playOn(this)
    }

    /**
     * Also turns off auto-start for later preparations, and pauses a player that is already
     * playing.
     */
    fun disableAutoPlay() {
        autoPlay = false
        if (!isPlayerReady()) return
        mediaPlayer?.let {
            if (it.isPlaying) pause(it)
        }
    }

    /**
     * Returns the view to its unloaded state, with state Error and no ticker, so controls are
     * ignored until another loadUrl prepares. Calling it repeatedly is harmless because a null
     * player is skipped.
     */
    fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
        state = PlayerState.Error
        stopProgressUpdates()
    }
}
