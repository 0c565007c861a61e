/*
 * Drives a full app launch from a plain main by running one Robolectric test through JUnitCore,
 * then exits with status 0 when it passed and 1 otherwise. Launcher shows the splash, lets its
 * delay pass, and builds whatever activity the splash started, saving a screenshot of each screen.
 */
package com.kp.elloenglish.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.startup.InitializationProvider
import com.kp.elloenglish.v2.ui.splash.SplashActivity
import configserver.ConfigServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app the way a phone would, with Robolectric as the Android host: the config server
 * stand-in runs on this machine and the app is pointed at it, Robolectric creates
 * ElloApplication, the manifest's content provider is installed, and the launcher activity is
 * started. Each screen that opens is printed and saved as a PNG under target/screens.
 */
fun main() {
    val server = ConfigServer(0, false).start()
    // The property is set before the test runs, so the application created inside the test reads
    // this server's URL.
    System.setProperty("ello.config.server", server.url())
    val result = JUnitCore().run(Launcher::class.java)
    // Failures are only printed; the exit status carries the result.
    result.failures.forEach { println(it.trace) }
    server.stop()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {

    @Test
    fun launch() {
        Robolectric.setupContentProvider(
            InitializationProvider::class.java, "com.kp.ello_english_study.androidx-startup"
        )
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // setup drives the activity through create, start and resume.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcherIntent).setup().get()
        show(splash, 1)
        // The splash waits three seconds before it opens the next screen.
        Thread.sleep(3500)
        // Runs what the splash has posted to the main looper, so that any start of the next
        // activity is recorded on the splash's shadow.
        shadowOf(Looper.getMainLooper()).idle()
        // If the splash started nothing, the run ends with only the first screenshot.
        val next = shadowOf(splash).nextStartedActivity ?: return
        @Suppress("UNCHECKED_CAST")
        val nextClass = Class.forName(next.component!!.className) as Class<Activity>
        show(Robolectric.buildActivity(nextClass, next).setup().get(), 2)
    }

    private fun show(activity: Activity, number: Int) {
        // Pending main-looper work runs first, so the view is drawn in its settled state.
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen $number: ${activity.javaClass.name}, title \"${activity.title}\"")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // For example, the splash is saved as target/screens/1-SplashActivity.png.
        val file = File("target/screens/$number-${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: ${file.path}")
    }
}
