/*
 * Checks the camera screen right after launch, in portrait and in a small landscape window,
 * finding controls by content description.
 */
package com.example.staffcamera

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.io.File

/** The app's start; also writes what the screen shows to target/start.png. */
@RunWith(AndroidJUnit4::class)
class MainActivityStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = shutDownCamera()

    @Test
    fun startShowsTheCameraScreen() {
        // Checks run only once the camera binding has settled.
        launchApp().use { scenario ->
            compose.waitForCamera()
            compose.onNodeWithContentDescription("Flash").assertExists()
            compose.onNodeWithContentDescription("Cài đặt").assertExists()
            compose.onNodeWithContentDescription("Làm mới GPS").assertExists()
            compose.onNodeWithContentDescription("Quay phim").assertExists()
            // The shutter is the click target with the largest shorter side, so a zero width means
            // it was not laid out.
            assertTrue(compose.shutterNode().size.width > 0)
            scenario.screenshot().savePng(File("target/start.png"))
        }
    }

    /**
     * The qualifiers give a 470 by 320 dp landscape window.
     */
    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    fun landscapeHasTheSideStripAndSettingsOverThePreview() {
        launchApp().use {
            compose.waitForCamera()
            val strip = compose.onNodeWithContentDescription("Quay phim").fetchSemanticsNode().boundsInRoot
            val flash = compose.onNodeWithContentDescription("Flash").fetchSemanticsNode().boundsInRoot
            // The controls stand in a strip on the right, beside the top bar.
            assertTrue(strip.left > flash.right)
            compose.onNodeWithContentDescription("Cài đặt").performClick()
            // The settings title must appear, even though in landscape the panel opens over the
            // preview.
            compose.onNodeWithText("CÀI ĐẶT").assertExists()
        }
    }
}
