/*
 * Base class for the Robolectric tests: hooks reset static state before and after each test, and
 * helpers run the main looper, find the views that tests inspect, and poll for a condition.
 */
package com.kp.elloenglish

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.getkeepsafe.taptargetview.TapTargetView
import com.kp.elloenglish.storage.AppPreferences
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Robolectric gives each test a new application but keeps static state; the app's static
 * preferences cache and the EventBus subscribers and sticky events of earlier tests are cleared.
 */
abstract class AppTest {

    @Before
    fun forgetCachedPreferences() {
        // Setting a static field with a null receiver clears the cached AppPreferences, so obtain
        // builds a new one for this test's application.
        AppPreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun clearEventBus() {
        val bus = EventBus.getDefault()
        // typesBySubscriber maps each registered subscriber; its keys are copied to a list before
        // unregistering, because unregister changes the map.
        val field = EventBus::class.java.getDeclaredField("typesBySubscriber").apply { isAccessible = true }
        (field.get(bus) as Map<*, *>).keys.toList().forEach { bus.unregister(it) }
        // Without this, sticky events such as LessonDownloadedEvent would reach the next test's
        // screens.
        bus.removeAllStickyEvents()
    }

    /** WorkManager runs work at once on the calling thread; the app's reminders need it. */
    fun useTestWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
        ElloApplication.INSTANCE, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )

    fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper's clock run, for animations and delayed posts. */
    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Whether a TapTargetView hint lies over the activity. */
    fun Activity.showsTapTarget(): Boolean {
        val decor = window.decorView as ViewGroup
        // Only direct children of the decor view are checked.
        return (0 until decor.childCount).any { decor.getChildAt(it) is TapTargetView }
    }

    /** The app's toasts carry their text in a custom view. */
    fun latestToastText(): String? = ShadowToast.getLatestToast()?.view?.let { firstText(it) }

    /**
     * Searches depth first in child order: the first TextView found wins, and a view that is
     * neither a TextView nor a group gives null.
     */
    private fun firstText(view: View): String? = when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstText(view.getChildAt(it)) }
        else -> null
    }

    /** Runs the main looper until the condition holds, for work that finishes on other threads. */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idleMain()
            if (condition()) return
            // The condition is checked after at least one idle, even past the deadline, and check
            // throws IllegalStateException only once it still fails after the deadline; with the
            // default 10_000 ms and 20 ms sleeps, that is at most about 500 rounds.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
