/*
 * Checks screen jobs that take no photo: settings kept across recreation, picking a logo file, the
 * about sheet, the gallery button with no photos, and the HUD's three states. Each test opens the
 * app through openScreen. Outcomes are read from saved settings, CameraManager.videoOverlayData,
 * started intents or screenshot pixels.
 */
package com.example.staffcamera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(AndroidJUnit4::class)
class ScreenJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = shutDownCamera()

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * onActivity runs the block on the main thread before it returns, so the intent is set when
     * read; null means nothing was started.
     */
    private fun ActivityScenario<MainActivity>.nextStarted(): Intent? {
        var intent: Intent? = null
        onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent
    }

    /**
     * The ratio label appearing shows that the camera screen is composed.
     */
    private fun openScreen() = launchApp().also { compose.waitFor { shows("16:9") } }

    @Test
    fun settingsAreSavedAndBackAfterRestart() {
        openScreen().use { scenario ->
            compose.onNodeWithContentDescription("Cài đặt").performClick()
            compose.onNodeWithText("Công trường").performScrollTo().performClick()
            compose.onNodeWithText("Aspect Ratio").performScrollTo().performClick()
            compose.onNodeWithText("Đẹp").performScrollTo().performClick()
            // Toggles are found by position. Both start on, so the two clicks must leave
            // shutterSound and useLogo off.
            compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
            compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("Ca sáng")
            // The slider is picked by its current value, 0.18, in the range 0.05 to 0.40.
            // SetProgress moves it to 0.3, which logoSize must then hold.
            compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.18f, 0.05f..0.40f)))[0]
                .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
            compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
            // DataStore writes land asynchronously. The wait ends once the logo switch and the
            // text are stored; the other values are checked after the restart.
            compose.waitFor { runBlocking { SettingsStore.loadSettings(app) }.run { !useLogo && extraLine == "Ca sáng" } }

            // recreate rebuilds the activity as a configuration change does, and the checks below
            // read what survives it.
            scenario.recreate()
            compose.waitFor { shows("4:3") }
            val saved = runBlocking { SettingsStore.loadSettings(app) }
            assertEquals(WatermarkTemplate.CONSTRUCTION, saved.watermarkTemplate)
            assertEquals(CaptureAspectRatio.RATIO_4_3, saved.captureAspectRatio)
            assertEquals(ImageSaveQuality.HIGH, saved.imageSaveQuality)
            assertFalse(saved.shutterSound)
            assertEquals(0.3f, saved.logoSize, 0.001f)
            // The panel stays open across the restart and shows what was saved.
            compose.onAllNodes(isToggleable())[0].assertIsOff()
            compose.onAllNodes(isToggleable())[1].assertIsOff()
            val overlay = CameraManager.videoOverlayData!!
            assertEquals(WatermarkTemplate.CONSTRUCTION, overlay.template)
            assertEquals("Ca sáng", overlay.extraLine)
            assertFalse(overlay.useLogo)
            // Its X closes it.
            compose.onNode(hasClickAction() and hasAnySibling(hasText("CÀI ĐẶT"))).performClick()
            compose.waitFor { !shows("CÀI ĐẶT") }
        }
    }

    @Test
    fun pickedLogoIsSavedAndUsedByTheWatermark() {
        val logoUri = Uri.parse("content://com.example.pictures/logo.png")
        val png = ByteArrayOutputStream().also {
            // A 40 by 20 green PNG is served for the picked URI, so its width tells the picked
            // logo from the default.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        shadowOf(app.contentResolver).registerInputStreamSupplier(logoUri) { ByteArrayInputStream(png) }
        openScreen().use { scenario ->
            compose.waitFor { CameraManager.videoOverlayData?.logoBitmap != null }
            // Before any pick, the overlay holds the default logo, 128 wide.
            assertEquals(128, CameraManager.videoOverlayData!!.logoBitmap!!.width)
            compose.onNodeWithContentDescription("Cài đặt").performClick()
            compose.onNodeWithText("Chọn logo từ máy").performScrollTo().performClick()
            scenario.onActivity {
                val request = shadowOf(it).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
                // The document picker is answered with RESULT_OK and the logo URI, as if the user
                // had chosen the file.
                shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(logoUri))
            }
            compose.waitFor { shows("Đã chọn logo - Nhấn để đổi") }
            // Width 40 shows that the picked file is used at its own size. The setting stores the
            // URI as a string.
            compose.waitFor { CameraManager.videoOverlayData?.logoBitmap?.width == 40 }
            compose.waitFor { runBlocking { SettingsStore.loadSettings(app) }.customLogoUriString == logoUri.toString() }
        }
    }

    @Test
    fun aboutSheetOpensFromTopBarAndSettingsAndLinksToTheVendor() {
        openScreen().use { scenario ->
            compose.onNodeWithContentDescription("Thông tin").performClick()
            compose.waitFor { shows("Staff Camera v2.3.0") }
            compose.onNodeWithContentDescription("VENDOR.EXAMPLE").assertExists()
            // The vendor entry starts a VIEW intent, and Back then closes the sheet.
            compose.onNodeWithText("VENDOR.EXAMPLE").performScrollTo().performClick()
            val link = scenario.nextStarted()!!
            assertEquals(Intent.ACTION_VIEW, link.action)
            assertEquals("https://vendor.example", link.dataString)
            Espresso.pressBack()
            compose.waitFor { !shows("Staff Camera v2.3.0") }

            compose.onNodeWithContentDescription("Cài đặt").performClick()
            // The same sheet also opens from the settings panel.
            compose.onNodeWithText("Giới thiệu & Hướng dẫn sử dụng").performScrollTo().performClick()
            compose.waitFor { shows("Staff Camera v2.3.0") }
        }
    }

    @Test
    fun galleryWithoutPhotosOpensTheGallery() {
        openScreen().use { scenario ->
            compose.onNodeWithContentDescription("Thư viện").performClick()
            val intent = scenario.nextStarted()!!
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // With no saved photo, the button opens the images collection itself rather than one
            // row.
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, intent.data)
        }
    }

    @Test
    fun hudButtonCyclesFullMinimalOff() {
        openScreen().use { scenario ->
            fun reticlePixels(): Int {
                var count = 0
                val shot = scenario.screenshot()
                val cx = shot.width / 2
                for (y in shot.height * 3 / 10 until shot.height * 6 / 10) for (x in cx - 30..cx + 30) {
                    val p = shot.getPixel(x, y)
                    if (Color.green(p) > 120 && Color.blue(p) > 120 && Color.red(p) < 100) count++
                }
                return count
            }
            assertTrue(shows("SYS: OPTICAL // ON"))
            assertTrue(reticlePixels() > 0)
            compose.onNodeWithText("HUD").performClick()
            // In the second state the status text goes, but the reticle stays.
            compose.waitFor { !shows("SYS: OPTICAL // ON") }
            assertTrue(reticlePixels() > 0)
            compose.onNodeWithText("HUD").performClick()
            // No text changes here to wait on, so only idling is awaited before the screenshot,
            // which must hold no reticle pixel.
            compose.waitForIdle()
            assertEquals(0, reticlePixels())
            compose.onNodeWithText("HUD").performClick()
            // A fourth press wraps back to the full HUD.
            compose.waitFor { shows("SYS: OPTICAL // ON") }
        }
    }
}
