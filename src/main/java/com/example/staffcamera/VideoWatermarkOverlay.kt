/*
 * Draws the watermark onto each camera effect frame's overlay canvas. draw clears the old overlay
 * and clips and translates to the crop rect. It then rotates, and mirrors if needed, so
 * WatermarkDrawer can lay out in upright coordinates of the returned width and height. save and
 * restore bracket the transforms so they do not build up from one frame to the next.
 */
package com.example.staffcamera

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.Surface
import androidx.camera.effects.Frame

object VideoWatermarkOverlay {
    const val OVERLAY_ALPHA = 0.8f

    fun draw(frame: Frame, displayRotation: Int, data: WatermarkDrawer.OverlayData) {
        val canvas = frame.overlayCanvas
        // CLEAR mode sets pixels to fully transparent instead of blending over them, so nothing
        // drawn earlier shows through.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        val crop = frame.cropRect
        val cropW = crop.width().toFloat()
        val cropH = crop.height().toFloat()
        // A zero-size crop leaves the overlay cleared and draws nothing.
        if (crop.width() <= 0 || crop.height() <= 0) return

        val rotation = frame.effectiveRotation(displayRotation)
        canvas.save()
        canvas.clipRect(crop)
        canvas.translate(crop.left.toFloat(), crop.top.toFloat())

        // For rotation 90 with a 1920x1080 crop, the canvas moves down 1080 and turns -90 degrees,
        // which gives a drawing space 1080 wide and 1920 tall.
        val (canvasW, canvasH) = rotateIntoDisplayCoordinates(canvas, rotation, cropW, cropH)
        // The flip happens around the rotated width, so content drawn at x=0 lands at canvasW.
        if (frame.isMirroring) {
            canvas.translate(canvasW, 0f)
            canvas.scale(-1f, 1f)
        }
        WatermarkDrawer.draw(canvas, canvasW, canvasH, data, OVERLAY_ALPHA)
        canvas.restore()
    }

    private fun rotateIntoDisplayCoordinates(
        canvas: Canvas,
        rotation: Int,
        cropW: Float,
        cropH: Float
    ): Pair<Float, Float> = when (rotation) {
        90 -> {
            canvas.translate(0f, cropH)
            canvas.rotate(-90f)
            cropH to cropW
        }
        180 -> {
            canvas.translate(cropW, cropH)
            canvas.rotate(180f)
            cropW to cropH
        }
        270 -> {
            canvas.translate(cropW, 0f)
            canvas.rotate(90f)
            cropH to cropW
        }
        else -> cropW to cropH
    }

    // When the frame reports no rotation, infer it from the crop shape versus the display orientation.
    private fun Frame.effectiveRotation(displayRotation: Int): Int {
        val reportedRotation = rotationDegrees.normalizeRotation()
        if (reportedRotation != 0) return reportedRotation

        val cropWidth = cropRect.width()
        val cropHeight = cropRect.height()
        // Square crops count as upright.
        val surfaceIsUpright = cropWidth <= cropHeight
        val displayIsUpright = displayRotation == Surface.ROTATION_0 ||
            displayRotation == Surface.ROTATION_180
        val displayIsSideways = displayRotation == Surface.ROTATION_90 ||
            displayRotation == Surface.ROTATION_270

        // A 1920x1080 crop with ROTATION_0 gives 90, and a 1080x1920 crop with ROTATION_90 also
        // gives 90. Matching shapes give 0. 270 is never inferred.
        return when {
            !surfaceIsUpright && displayIsUpright -> 90
            surfaceIsUpright && displayIsSideways -> 90
            else -> 0
        }
    }

    /**
     * The double modulo maps negative angles into 0..359, so -90 becomes 270. Angles that are not
     * multiples of 90 fall back to 0.
     */
    private fun Int.normalizeRotation(): Int =
        when (((this % 360) + 360) % 360) {
            90 -> 90
            180 -> 180
            270 -> 270
            else -> 0
        }

    /**
     * Only forwards to WatermarkDrawer.clearLogoCache; draw does not call it.
     */
    fun clearCache() = WatermarkDrawer.clearLogoCache()
}
