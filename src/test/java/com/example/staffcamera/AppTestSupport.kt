package com.example.staffcamera

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.SemanticsNode
import androidx.datastore.preferences.core.edit
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import kotlinx.coroutines.runBlocking
import java.util.Locale
import java.util.concurrent.TimeUnit

val app: Application get() = ApplicationProvider.getApplicationContext()

val allPermissions = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.RECORD_AUDIO,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION
)

/**
 * Clears what outlives a test in this JVM: the saved settings and GpsLocationProvider's last fix
 * and address.
 */
fun resetAppState() {
    runBlocking { app.dataStore.edit { it.clear() } }
    for (name in listOf("activeListener", "activeCallback", "bestKnownLocation", "lastResolvedLocation", "cachedAddress")) {
        GpsLocationProvider::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    GpsLocationProvider::class.java.getDeclaredField("cachedCoordinates").apply { isAccessible = true }.set(null, "")
}

/** Launches the app the way the launcher does, with the given permissions already granted. */
fun launchApp(vararg granted: String = allPermissions, settings: suspend () -> Unit = {}): ActivityScenario<MainActivity> {
    resetAppState()
    runBlocking { settings() }
    shadowOf(app).grantPermissions(*granted)
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Lets the main looper and CameraX's threads run until [done] holds, for at most [seconds]. */
fun idleUntil(seconds: Long = 10, tick: () -> Unit = {}, done: () -> Boolean) {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (!done()) {
        check(System.nanoTime() < deadline) { "condition not met in ${seconds}s" }
        tick()
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }
}

/** The same, with the composition's clock moving along. */
fun ComposeTestRule.waitFor(seconds: Long = 10, done: () -> Boolean) {
    idleUntil(seconds, { mainClock.advanceTimeBy(50) }, done)
    waitForIdle()
}

/** Waits until the camera is bound and no rebind has followed for a while. */
fun ComposeTestRule.waitForCamera() {
    var last: Any? = null
    var steady = 0
    waitFor(20) {
        val now = CameraManager.imageCapture
        steady = if (now != null && now === last) steady + 1 else 0
        last = now
        steady >= 6
    }
}

/** CameraX outlives a test in this JVM: shut it down so that the next test starts it afresh. */
fun shutDownCamera() {
    val provider = ProcessCameraProvider.getInstance(app)
    idleUntil { provider.isDone }
    val shutdown = provider.get().shutdownAsync()
    idleUntil { shutdown.isDone }
}

/** The shutter: the largest round tap target on the screen. */
fun ComposeTestRule.shutterNode(): SemanticsNode =
    onAllNodes(hasClickAction()).fetchSemanticsNodes().maxBy { minOf(it.size.width, it.size.height) }

fun ComposeTestRule.clickShutter() {
    val id = shutterNode().id
    onNode(SemanticsMatcher("shutter") { it.id == id }).performClick()
}

/** What the window shows, drawn as the screen draws it. */
fun ActivityScenario<MainActivity>.screenshot(): Bitmap {
    lateinit var bitmap: Bitmap
    onActivity { activity ->
        val view = activity.window.decorView
        bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
    }
    return bitmap
}

fun Bitmap.savePng(file: File) {
    file.parentFile?.mkdirs()
    file.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
}

fun gpsFix(lat: Double, lng: Double, accuracy: Float = 5f, time: Long = System.currentTimeMillis()) =
    Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        this.accuracy = accuracy
        this.time = time
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

fun simulateFix(location: Location) =
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)

/**
 * Geocoder answers with [ShadowGeocoderAddresses.addressLine] for any place, when it is set, or
 * with the error [ShadowGeocoderAddresses.errorMessage].
 */
@Implements(Geocoder::class)
class ShadowGeocoderAddresses {
    @Implementation
    fun getFromLocation(lat: Double, lng: Double, max: Int, listener: Geocoder.GeocodeListener) {
        errorMessage?.let { return listener.onError(it) }
        listener.onGeocode(listOfNotNull(addressLine?.let { line -> Address(Locale.US).apply { setAddressLine(0, line) } }))
    }

    companion object {
        var addressLine: String? = null
        var errorMessage: String? = null

        @Implementation
        @JvmStatic
        fun isPresent() = true
    }
}
