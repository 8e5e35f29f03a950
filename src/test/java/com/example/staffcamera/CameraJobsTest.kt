/*
 * Drives the whole app through Robolectric and CameraX to check the camera screen's jobs: shooting
 * by shutter or volume key, flash, aspect ratio, lens flip, zoom and tap-to-focus. Each test
 * launches through openCamera, which waits until the capture use case stays bound, and tearDown
 * shuts CameraX down so that the next test binds afresh. Saved photos are read back from the
 * MediaStore by row id and polled until the JPEG is complete. Pixel colours are then sampled to
 * find the watermark text, the logo and the focus marker.
 */
package com.example.staffcamera

import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.media.MediaActionSound
import android.provider.MediaStore
import android.view.KeyEvent
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.pinch
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.staffcamera.device.StandInCaptureSession
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaActionSound

@RunWith(AndroidJUnit4::class)
class CameraJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Play counts are static in the shadow, so they are cleared before each test; otherwise the
     * exact count in the shutter test would include earlier clicks.
     */
    @Before
    fun resetSounds() = ShadowMediaActionSound.reset()

    /** What the app has written so far into the gallery's [index]-th photo, by insert order. */
    private fun saved(index: Int): ByteArray = runCatching {
        // Row ids start at 1, so the index-th insert is id index + 1. A missing row or stream
        // throws, and runCatching turns that into an empty array, so photo keeps polling instead
        // of failing.
        app.contentResolver.openInputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, index + 1L))!!.use { it.readBytes() }
    }.getOrDefault(ByteArray(0))

    @After
    fun tearDown() = shutDownCamera()

    /**
     * Settings are written before the activity starts, so the first binding already uses them.
     */
    private fun openCamera(settings: suspend () -> Unit = {}) =
        launchApp(settings = settings).also { compose.waitForCamera() }

    private fun photo(index: Int): Bitmap {
        // The JPEG is written on the app's photo thread: wait for its end-of-image marker.
        var jpeg = ByteArray(0)
        compose.waitFor(20) {
            jpeg = saved(index)
            // The size check keeps the indexes valid on the empty array. The last two bytes FF D9
            // are the JPEG end-of-image marker, so a partly written file keeps the loop going.
            jpeg.size > 2 && jpeg[jpeg.size - 2] == 0xFF.toByte() && jpeg.last() == 0xD9.toByte()
        }
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    }

    /**
     * Samples every second row and column, so only about a quarter of the area is tested: a 100 by
     * 100 rect checks 2,500 pixels. The thresholds below count sampled pixels.
     */
    private fun Bitmap.count(area: Rect, test: (Int) -> Boolean): Int {
        var n = 0
        for (y in area.top until area.bottom step 2) for (x in area.left until area.right step 2) if (test(getPixel(x, y))) n++
        return n
    }

    @Test
    fun shutterSavesAnUprightWatermarkedJpegIntoTheGallery() {
        openCamera().use { scenario ->
            compose.clickShutter()
            val photo = photo(0)
            // The back camera's frames come turned by 90; the saved photo is upright 9:16.
            assertTrue(photo.height > photo.width)
            // A 1080 by 1920 photo gives 1920 / 1080 = 1.778, within 0.02 of 16 / 9.
            assertEquals(16f / 9f, photo.height.toFloat() / photo.width, 0.02f)
            // The device draws a blue-to-yellow gradient, never white: white is the watermark's text,
            // bottom left by default, and gold is the default logo, top left.
            val white = { p: Int -> Color.red(p) > 235 && Color.green(p) > 235 && Color.blue(p) > 235 }
            val w = photo.width
            val h = photo.height
            // The text must fall in the bottom-left quarter. The right half of the top quarter
            // must hold no white at all, so text drawn in the wrong corner fails.
            assertTrue(photo.count(Rect(0, h / 2, w / 2, h), white) > 50)
            assertEquals(0, photo.count(Rect(w / 2, 0, w, h / 4), white))
            assertTrue(photo.count(Rect(0, 0, w / 4, h / 8)) { Color.red(it) > 220 && Color.green(it) in 150..230 && Color.blue(it) < 110 } > 20)
            assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK))
            // The gallery button now opens that photo.
            compose.onNodeWithContentDescription("Thư viện").performClick()
            var opened: Intent? = null
            scenario.onActivity { opened = shadowOf(it).nextStartedActivity }
            // The first insert got row id 1, the same row that saved(0) read.
            assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), opened!!.data)
        }
    }

    @Test
    fun volumeKeysShootUntilTheScreenIsLeft() {
        // With the sound off, the final zero play count proves the setting is honoured. FAST gives
        // the lower JPEG quality for the first shot.
        val scenario = openCamera {
            SettingsStore.setShutterSound(app, false)
            SettingsStore.setImageSaveQuality(app, ImageSaveQuality.FAST)
        }
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        // A true result means the activity consumed the volume key.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        photo(0)
        // "Đẹp" saves the next JPEG at quality 96 instead of 85.
        compose.onNodeWithContentDescription("Cài đặt").performClick()
        compose.onNodeWithText("Đẹp").performScrollTo().performClick()
        // The new quality reaches the bound ImageCapture only after a rebind, so the second shot
        // waits for 96.
        compose.waitFor(20) { CameraManager.imageCapture?.jpegQuality == 96 }
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        photo(1)
        // At quality 96 the same scene must be over half again as large: a first photo of 200,000
        // bytes needs a second one above 300,000.
        assertTrue(saved(1).size > saved(0).size * 3 / 2)
        // Sound off: no shutter sound.
        assertEquals(0, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK))
        scenario.close()
        // Once closed, the activity is destroyed. Its private shutterTrigger, read by reflection,
        // must be cleared, yet the key is still consumed.
        val trigger = MainActivity::class.java.getDeclaredField("shutterTrigger").apply { isAccessible = true }
        assertNull(trigger.get(activity))
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
    }

    @Test
    fun flashCyclesOffAutoOnOffAndTheCaptureFollows() {
        openCamera().use {
            // The cycle starts at OFF and each tap moves one step. The waits allow the mode to
            // reach the bound use case after the click.
            assertEquals(ImageCapture.FLASH_MODE_OFF, CameraManager.imageCapture!!.flashMode)
            for (mode in listOf(ImageCapture.FLASH_MODE_AUTO, ImageCapture.FLASH_MODE_ON, ImageCapture.FLASH_MODE_OFF)) {
                compose.onNodeWithContentDescription("Flash").performClick()
                compose.waitFor(20) { CameraManager.imageCapture?.flashMode == mode }
            }
        }
    }

    @Test
    fun ratioToggleRebindsAndIsSaved() {
        openCamera().use {
            // The button shows the current ratio, so tapping 16:9 switches to 4:3. For example,
            // 4000 by 3000 passes, since 4000 × 3 = 3000 × 4.
            compose.onNodeWithText("16:9").performClick()
            compose.waitFor(20) { CameraManager.imageCapture?.resolutionInfo?.resolution?.let { it.width * 3 == it.height * 4 } == true }
            val view = CameraManager.previewView!!
            assertEquals(4f / 3f, view.height.toFloat() / view.width, 0.02f)
            compose.waitFor { runBlocking { SettingsStore.loadSettings(app) }.captureAspectRatio == CaptureAspectRatio.RATIO_4_3 }
            // And back from the settings panel.
            compose.onNodeWithContentDescription("Cài đặt").performClick()
            compose.onNodeWithText("Widescreen").performClick()
            // Back at 16:9, for example 1920 × 9 = 1080 × 16 = 17,280.
            compose.waitFor(20) { CameraManager.imageCapture?.resolutionInfo?.resolution?.let { it.width * 9 == it.height * 16 } == true }
        }
    }

    @Test
    fun flipSwitchesToTheFrontCameraAndBack() {
        openCamera().use {
            compose.onNodeWithContentDescription("Đảo camera").performClick()
            compose.waitFor(20) { CameraManager.camera?.cameraInfo?.lensFacing == CameraSelector.LENS_FACING_FRONT }
            compose.onNodeWithContentDescription("Đảo camera").performClick()
            compose.waitFor(20) { CameraManager.camera?.cameraInfo?.lensFacing == CameraSelector.LENS_FACING_BACK }
        }
    }

    @Test
    fun zoomPresetsComeFromTheRangeAndPinchOrButtonZoom() {
        openCamera().use {
            // The presets come from the maximum zoom, so the range must be read before they are
            // compared.
            compose.waitFor { CameraManager.maxZoomRatio == 10f }
            assertEquals(listOf(0.6f, 1f, 2f, 5f, 10f), CameraManager.zoomPresets())
            compose.onNodeWithText("1x").performClick()
            // Tapping the 1x preset steps to the next one, and the label follows the new ratio.
            compose.waitFor(20) { CameraManager.zoomRatio == 2f }
            compose.onNodeWithText("2x").assertExists()
            val before = CameraManager.zoomRatio
            compose.onRoot().performTouchInput {
                // Both fingers start 10 px either side of the centre and spread to 60 px, which
                // must raise the zoom.
                pinch(center - Offset(10f, 0f), center - Offset(60f, 0f), center + Offset(10f, 0f), center + Offset(60f, 0f))
            }
            compose.waitFor(20) { CameraManager.zoomRatio > before }
        }
    }

    @Test
    fun tapFocusesTheCameraThereAndMarksIt() {
        // focusRegions is static and outlives earlier tests, so it is cleared first; the wait then
        // sees only this tap's regions.
        StandInCaptureSession.focusRegions = null
        openCamera().use { scenario ->
            val view = CameraManager.previewView!!
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            val tap = Offset(at[0] + view.width * 0.25f, at[1] + view.height * 0.5f)
            compose.onRoot().performTouchInput { click(tap) }
            compose.waitFor(20) { StandInCaptureSession.focusRegions != null }
            // The back sensor is turned by 90: the left of the upright preview is the sensor's bottom,
            // its middle height the sensor's middle width.
            val region = StandInCaptureSession.focusRegions!!.first()
            // A tap left of centre lands past the middle of the sensor's 3000 height. It also
            // lands within 200 of 2000, the middle of the sensor's width.
            assertTrue(region.rect.centerY() > 3000 / 2)
            assertEquals(2000f, region.rect.centerX().toFloat(), 200f)
            val shot = scenario.screenshot()
            // An 80 by 80 box around the tap, sampled by count, must hold more than ten gold
            // samples from the focus marker.
            val gold = shot.count(Rect(tap.x.toInt() - 40, tap.y.toInt() - 40, tap.x.toInt() + 40, tap.y.toInt() + 40)) {
                Color.red(it) > 220 && Color.green(it) in 170..215 && Color.blue(it) < 90
            }
            assertTrue(gold > 10)
        }
    }
}
