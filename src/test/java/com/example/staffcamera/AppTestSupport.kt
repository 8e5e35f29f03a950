package com.example.staffcamera

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

val app: Application get() = ApplicationProvider.getApplicationContext()

val allPermissions = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.RECORD_AUDIO,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION
)

/** Launches the app the way the launcher does, with the given permissions already granted. */
fun launchApp(vararg granted: String = allPermissions): ActivityScenario<MainActivity> {
    shadowOf(app).grantPermissions(*granted)
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Lets the main looper and CameraX's threads run until [done] holds, for at most [seconds]. */
fun ComposeTestRule.waitFor(seconds: Long = 10, done: () -> Boolean) {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (!done()) {
        check(System.nanoTime() < deadline) { "condition not met in ${seconds}s" }
        mainClock.advanceTimeBy(50)
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }
    waitForIdle()
}

/** The shutter: the largest round tap target on the screen. */
fun ComposeTestRule.shutterNode(): SemanticsNode =
    onAllNodes(hasClickAction()).fetchSemanticsNodes().maxBy { minOf(it.size.width, it.size.height) }

fun ActivityScenario<MainActivity>.screenshot(file: File) {
    onActivity { activity ->
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
