/*
 * Checks SingleZoomButton's click rule on presets 0.6, 1, 2 and 5. Each click sets zoom to the
 * next preset above the current value, wrapping past the largest, and a value close to a preset
 * counts as that preset. zoom is Compose state, so setting it from the test recomposes the button,
 * whose label is the zoom followed by "x", as in "3x".
 */
package com.example.staffcamera

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ZoomButtonTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun presetStepsToTheNextAndWraps() {
        var zoom by mutableFloatStateOf(1f)
        val presets = listOf(0.6f, 1f, 2f, 5f)
        compose.setContent { SingleZoomButton(zoom, presets, { zoom = it }) }
        val steps = mutableListOf<Float>()
        // 1 -> 2 -> 5 -> 0.6 (wraps in list order) -> 1.
        repeat(4) {
            compose.onRoot().performClick()
            steps += zoom
        }
        assertEquals(listOf(2f, 5f, 0.6f, 1f), steps)
        // Off-preset zooms go to the next larger preset, or wrap to the smallest.
        zoom = 3f
        compose.onNodeWithText("3x").performClick()
        assertEquals(5f, zoom)
        zoom = 6f
        compose.onNodeWithText("6x").performClick()
        assertEquals(0.6f, zoom)
        // Near a preset counts as on it.
        zoom = 1.9f
        compose.onNodeWithText("1.9x").performClick()
        // 1.9 counts as 2, so the next preset is 5, not 2.
        assertEquals(5f, zoom)
    }
}
