/*
 * Checks the watermark drawing by rendering onto blank or pre-filled ARGB bitmaps and counting
 * non-transparent pixels in regions. WatermarkDrawer.draw must put each template in the quadrant
 * its position names, keep right-side text off the right edge, and leave a caller's logo
 * unrecycled after clearLogoCache. VideoWatermarkOverlay.draw must clear the whole canvas, draw
 * only inside the frame's crop, and turn and mirror the block into display coordinates. Every case
 * copies the shared data fixture and changes only the fields under test.
 */
package com.example.staffcamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import androidx.camera.effects.Frame
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WatermarkRulesTest {
    private val data = WatermarkDrawer.OverlayData(
        timeText = "09:05",
        dateText = "07/03/2024",
        address = "12 Lê Lợi, Quận 1",
        extraLine = "Ca sáng",
        coordinates = "10.776000° N, 106.700000° E"
    )

    /** Drawn pixels in the given part of the image. */
    private fun Bitmap.drawnIn(area: Rect): Int {
        // Every second row and column is sampled, so counts are only compared with each other or
        // with zero, never with a true pixel total.
        var n = 0
        for (y in area.top until area.bottom step 2) for (x in area.left until area.right step 2) {
            if (Color.alpha(getPixel(x, y)) > 0) n++
        }
        return n
    }

    /**
     * The order is top left, top right, bottom left, bottom right, so indices 0 to 3 match the
     * positions paired in the loop below; on 800x600 each quadrant is 400x300.
     */
    private fun Bitmap.quadrants(): List<Int> {
        val w = width / 2
        val h = height / 2
        return listOf(Rect(0, 0, w, h), Rect(w, 0, width, h), Rect(0, h, w, height), Rect(w, h, width, height)).map { drawnIn(it) }
    }

    @Test
    fun eachTemplateLandsWhereItsPositionSays() {
        for (template in WatermarkTemplate.entries) {
            for ((position, quadrant) in listOf(WatermarkPosition.TOP_LEFT to 0, WatermarkPosition.TOP_RIGHT to 1, WatermarkPosition.BOTTOM_LEFT to 2, WatermarkPosition.BOTTOM_RIGHT to 3)) {
                val bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
                WatermarkDrawer.draw(Canvas(bitmap), 800, 600, data.copy(template = template, position = position))
                val counts = bitmap.quadrants()
                // The busiest quadrant must be the expected one; the message names the failing
                // template and position.
                assertEquals("$template at $position", quadrant, counts.indices.maxBy { counts[it] })
            }
        }
    }

    @Test
    fun rightSideAddressStopsAtTheMargin() {
        val bitmap = Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888)
        val longAddress = "Số 123 Đường Nguyễn Văn Linh, Phường Tân Phong, Quận 7, Thành phố Hồ Chí Minh, Việt Nam"
        WatermarkDrawer.draw(Canvas(bitmap), 1600, 900, data.copy(address = longAddress, extraLine = "", position = WatermarkPosition.BOTTOM_RIGHT))
        // The last 15 columns, x 1585 to 1599, must stay empty, so at this size the long address
        // must end at least 15 px from the right edge.
        assertEquals(0, bitmap.drawnIn(Rect(1585, 0, 1600, 900)))
    }

    @Test
    fun aLogoAlreadyAtItsDrawnWidthOutlivesTheCache() {
        // 18% of the shorter side of 800x600 is 108 px; a decoded logo is immutable.
        val logo = Bitmap.createBitmap(108, 54, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.copy(Bitmap.Config.ARGB_8888, false)
        WatermarkDrawer.draw(Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)), 800, 600, data.copy(useLogo = true, logoBitmap = logo))
        WatermarkDrawer.clearLogoCache()
        assertFalse(logo.isRecycled)
        val bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        WatermarkDrawer.draw(Canvas(bitmap), 800, 600, data.copy(useLogo = true, logoBitmap = logo))
        assertTrue(bitmap.drawnIn(Rect(0, 0, 150, 100)) > 0)
    }

    @Test
    fun videoOverlayClearsThePreviousFrameAndStaysInsideTheCrop() {
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val crop = Rect(100, 50, 300, 250)
        VideoWatermarkOverlay.draw(Frame(Canvas(bitmap), crop, 0, false), 0, data)
        // The four bands above, below, left and right of the crop (100, 50)-(300, 250) must be
        // fully transparent, so the red fill is cleared outside the crop too.
        assertEquals(0, bitmap.drawnIn(Rect(0, 0, 400, 50)) + bitmap.drawnIn(Rect(0, 250, 400, 300)) + bitmap.drawnIn(Rect(0, 0, 100, 300)) + bitmap.drawnIn(Rect(300, 0, 400, 300)))
        assertTrue(bitmap.drawnIn(crop) > 0)
        // An empty crop still clears what was drawn before.
        VideoWatermarkOverlay.draw(Frame(Canvas(bitmap), Rect(0, 0, 0, 0), 0, false), 0, data)
        assertEquals(0, bitmap.drawnIn(Rect(0, 0, 400, 300)))
    }

    @Test
    fun videoOverlayTurnsAndMirrorsIntoDisplayCoordinates() {
        // The position is fixed at TOP_LEFT, so where the block lands shows only the effect of
        // rotation and mirroring; the default 800x600 is landscape.
        fun drawnQuadrants(rotation: Int, displayRotation: Int, mirroring: Boolean, w: Int = 800, h: Int = 600): List<Int> {
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            VideoWatermarkOverlay.draw(Frame(Canvas(bitmap), Rect(0, 0, w, h), rotation, mirroring), displayRotation, data.copy(position = WatermarkPosition.TOP_LEFT))
            return bitmap.quadrants()
        }
        fun busiest(q: List<Int>) = q.indices.maxBy { q[it] }
        // Upright: the text block stays top left.
        assertEquals(0, busiest(drawnQuadrants(0, 0, false, 600, 800)))
        // Turned by 90: display top left is the buffer's bottom left.
        assertEquals(2, busiest(drawnQuadrants(90, 0, false)))
        // A rotation of 180 moves display top left to the buffer's bottom right, and 270 moves it
        // to the top right.
        assertEquals(3, busiest(drawnQuadrants(180, 0, false)))
        assertEquals(1, busiest(drawnQuadrants(270, 0, false)))
        // A landscape crop on an upright display reported as 0 is taken as turned by 90.
        assertEquals(2, busiest(drawnQuadrants(0, android.view.Surface.ROTATION_0, false)))
        // Mirroring flips the block to the other side.
        assertEquals(1, busiest(drawnQuadrants(0, 0, true, 600, 800)))
    }
}
