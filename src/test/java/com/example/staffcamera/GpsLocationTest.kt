/*
 * Checks how GPS fixes and geocoded addresses reach the status pill, the HUD and the watermark. It
 * also checks rules inside GpsLocationProvider: coordinate text, which fix counts as better, and
 * when an address is looked up again. The Geocoder answers through ShadowGeocoderAddresses, whose
 * static reply or error each test sets and tearDown clears. Fixes are fed through the shadow
 * LocationManager. Tests that call the provider without an activity reset state and grant
 * permissions themselves.
 */
package com.example.staffcamera

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowGeocoderAddresses::class])
class GpsLocationTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The shadow's reply lives in a companion object and would otherwise carry into the next test.
     */
    @After
    fun tearDown() {
        ShadowGeocoderAddresses.addressLine = null
        ShadowGeocoderAddresses.errorMessage = null
        shutDownCamera()
    }

    private fun hasText(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun liveFixFillsPillHudAndWatermark() {
        ShadowGeocoderAddresses.addressLine = "12 Lê Lợi, Quận 1, TP.HCM"
        launchApp().use {
            // Scanning shows before any fix, so the simulated fix arrives after tracking has
            // started.
            compose.waitFor { hasText("GPS: SCANNING...") }
            simulateFix(gpsFix(10.776, 106.700))
            compose.waitFor { hasText("GPS LOCKED (±3m)") }
            compose.onNodeWithText("12 Lê Lợi, Quận 1, TP.HCM").assertExists()
            compose.onNodeWithText("GPS LOCK: ±3m").assertExists()
            val overlay = CameraManager.videoOverlayData!!
            assertEquals("12 Lê Lợi, Quận 1, TP.HCM", overlay.address)
            assertEquals("10.776000° N, 106.700000° E (±5m)", overlay.coordinates)
        }
    }

    @Test
    fun pillTapWithoutFixShowsRefreshAnswer() {
        launchApp().use {
            compose.waitFor { hasText("GPS: SCANNING...") }
            compose.onNodeWithContentDescription("Làm mới GPS").performClick()
            // No fix is ever simulated, so the refresh can only fail; the wait allows 20 s for
            // that answer.
            compose.waitFor(20) { hasText("Không thể lấy vị trí GPS chính xác") }
        }
    }

    @Test
    fun geocoderErrorStillShowsTheCoordinates() {
        ShadowGeocoderAddresses.errorMessage = "no network"
        launchApp().use {
            compose.waitFor { hasText("GPS: SCANNING...") }
            simulateFix(gpsFix(10.776, 106.700))
            // A geocoder error leaves the address line as plain coordinates with an error note,
            // while the watermark keeps the full coordinate text.
            compose.waitFor { hasText("Tọa độ: 10.776000, 106.700000 (Lỗi dịch địa chỉ)") }
            assertEquals("10.776000° N, 106.700000° E (±5m)", CameraManager.videoOverlayData!!.coordinates)
        }
    }

    @Test
    fun forceRefreshAnswersItsOwnCallerWithoutTracking() {
        // No activity is launched here, so state and permissions are set up by hand.
        resetAppState()
        shadowOf(app).grantPermissions(*allPermissions)
        ShadowGeocoderAddresses.addressLine = "Địa chỉ A"
        val answers = mutableListOf<Pair<String, String>>()
        GpsLocationProvider.forceRefresh(app) { address, coordinates -> answers += address to coordinates }
        simulateFix(gpsFix(10.0, 106.0))
        compose.waitFor { answers.isNotEmpty() }
        // single() also proves the caller was answered exactly once.
        assertEquals("Địa chỉ A" to "10.000000° N, 106.000000° E (±5m)", answers.single())
    }

    @Test
    fun withoutPermissionThePillAndWatermarkSaySo() {
        // Only the camera is granted, so the request must list the other three in allPermissions
        // order.
        launchApp(Manifest.permission.CAMERA).use { scenario ->
            compose.waitFor { hasText("Chưa cấp quyền GPS") }
            // The missing permissions are asked for.
            scenario.onActivity {
                assertEquals(
                    listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    shadowOf(it).lastRequestedPermission.requestedPermissions.toList()
                )
            }
            assertEquals("Chưa cấp quyền GPS", CameraManager.videoOverlayData!!.address)
            assertFalse(hasText("GPS LOCKED (±3m)"))
        }
    }

    @Test
    fun coordinatesShowHemispheresAltitudeAndAccuracy() {
        assertEquals("33.868800° S, 151.209300° E", GpsLocationProvider.formatCoordinates(-33.8688, 151.2093))
        // A negative latitude gives S and a negative longitude gives W, each to six decimals.
        // Altitude and accuracy follow when they are given.
        assertEquals("40.712800° N, 74.006000° W • Cao độ: 12.5m (±4m)", GpsLocationProvider.formatCoordinates(40.7128, -74.006, 12.5, 4f))
        // Zero altitude and accuracy count as missing.
        assertEquals("1.000000° N, 2.000000° E", GpsLocationProvider.formatCoordinates(1.0, 2.0, 0.0, 0f))
    }

    @Test
    fun betterFixIsNewerOrSharper() {
        // isBetterThan is private, so it is found by name and invoked on the GpsLocationProvider
        // object.
        val isBetter = GpsLocationProvider::class.java.declaredMethods.first { it.name == "isBetterThan" }.apply { isAccessible = true }
        fun better(a: android.location.Location, b: android.location.Location) = isBetter.invoke(GpsLocationProvider, a, b) as Boolean
        val now = System.currentTimeMillis()
        // Each call asks whether a beats b. Being 31 s newer wins even at 500 m against 5 m, and
        // being 31 s older loses even at 1 m. Within 5 s, the sharper fix wins. A fix 5 s newer
        // still wins at 200 m against 40 m, but not at 250 m.
        assertTrue(better(gpsFix(0.0, 0.0, 500f, now), gpsFix(0.0, 0.0, 5f, now - 31_000)))
        assertFalse(better(gpsFix(0.0, 0.0, 1f, now - 31_000), gpsFix(0.0, 0.0, 50f, now)))
        assertTrue(better(gpsFix(0.0, 0.0, 10f, now - 5_000), gpsFix(0.0, 0.0, 20f, now)))
        assertFalse(better(gpsFix(0.0, 0.0, 250f, now + 5_000), gpsFix(0.0, 0.0, 40f, now)))
        assertTrue(better(gpsFix(0.0, 0.0, 200f, now + 5_000), gpsFix(0.0, 0.0, 40f, now)))
    }

    @Test
    fun addressIsLookedUpAgainOnlyAfterMoving15Metres() {
        resetAppState()
        shadowOf(app).grantPermissions(*allPermissions)
        val answers = mutableListOf<String>()
        ShadowGeocoderAddresses.addressLine = "Địa chỉ A"
        GpsLocationProvider.startTracking(app) { address, _ -> answers += address }
        simulateFix(gpsFix(10.0, 106.0))
        compose.waitFor { answers.lastOrNull() == "Địa chỉ A" }
        ShadowGeocoderAddresses.addressLine = "Địa chỉ B"
        val before = answers.size
        // Updates come at most once a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // 0.0001° of latitude is about 11 m, since one degree is about 111 km. That is under 15 m,
        // so the cached address A repeats although the geocoder now says B.
        simulateFix(gpsFix(10.0001, 106.0)) // about 11 m away
        compose.waitFor { answers.size > before }
        assertEquals("Địa chỉ A", answers.last())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // 0.0003° is about 33 m from where A was looked up, so a new lookup returns B.
        simulateFix(gpsFix(10.0003, 106.0)) // about 33 m from the looked-up place
        compose.waitFor { answers.last() == "Địa chỉ B" }
        // Tracking registered a listener, so it is stopped before the test ends.
        GpsLocationProvider.stopTracking(app)
    }
}
