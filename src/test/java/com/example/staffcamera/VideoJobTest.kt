/*
 * Drives the launched app through a whole video recording under Robolectric and checks the
 * results. These are the CameraManager video state after each button tap, the watermark the app
 * draws on recorded frames, the MediaStore row and file left behind, the start and stop sounds,
 * and the error toast when storage has no free space. watchOverlay reaches into CameraManager's
 * overlay effect by reflection and wraps its draw listener, so each frame the app draws also lands
 * in a bitmap the test can inspect. tap and the waits keep each step from running before the
 * camera's asynchronous state change.
 */
package com.example.staffcamera

import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaActionSound
import android.os.Environment
import android.provider.MediaStore
import androidx.camera.effects.Frame
import androidx.camera.effects.OverlayEffect
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.util.Function
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowMediaActionSound
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class VideoJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = shutDownCamera()

    /**
     * Buttons are found by content description; after the click it waits, through waitFor with 20,
     * until videoState equals the expected state.
     */
    private fun tap(button: String, then: CameraManager.VideoRecordingState) {
        compose.onNodeWithContentDescription(button).performClick()
        compose.waitFor(20) { CameraManager.videoState == then }
    }

    /** Lets the app's draw listener draw each video frame's overlay into a bitmap of the test's too. */
    private fun watchOverlay(): () -> Bitmap? {
        var drawn: Bitmap? = null
        // The fields overlayEffect, processor and onDraw are read by name, so renaming any of them
        // makes getDeclaredField throw NoSuchFieldException.
        val effect = CameraManager::class.java.getDeclaredField("overlayEffect").apply { isAccessible = true }.get(CameraManager)
        val processor = OverlayEffect::class.java.getDeclaredField("processor").apply { isAccessible = true }.get(effect)
        val onDraw = processor.javaClass.getDeclaredField("onDraw").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val appListener = onDraw.get(processor) as Function<Frame, Boolean>
        onDraw.set(processor, Function<Frame, Boolean> { frame ->
            val crop = frame.cropRect
            // Each frame gets a new bitmap of crop.right by crop.bottom, so the crop fits in
            // buffer coordinates; a crop of (0, 0, 320, 240) gives 320x240. The app draws into it
            // through a Frame with the same crop, rotation and mirroring, and an overlay is kept
            // only when the app returns true.
            val overlay = Bitmap.createBitmap(crop.right, crop.bottom, Bitmap.Config.ARGB_8888)
            appListener.apply(Frame(Canvas(overlay), crop, frame.rotationDegrees, frame.isMirroring))
                .also { if (it) drawn = overlay }
        })
        return { drawn }
    }

    @Test
    fun startPauseResumeStopSaveAVideoWithTheWatermarkIntoTheGallery() {
        ShadowMediaActionSound.reset()
        // Robolectric's storage reports no free space unless told.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000)
        launchApp().use {
            compose.waitForCamera()
            val overlay = watchOverlay()
            tap("Quay phim", CameraManager.VideoRecordingState.RECORDING)
            // The device's frames reach the video effect, and the app draws the watermark on them.
            compose.waitFor(20) { overlay() != null }
            val drawn = overlay()!!
            // Every second pixel on both axes is sampled. A mostly opaque, near-white pixel (alpha
            // above 150, each channel above 200) counts, and more than 50 of them means the
            // watermark was drawn.
            val white = (0 until drawn.height step 2).sumOf { y ->
                (0 until drawn.width step 2).count { x ->
                    drawn.getPixel(x, y).let { Color.alpha(it) > 150 && Color.red(it) > 200 && Color.green(it) > 200 && Color.blue(it) > 200 }
                }
            }
            assertTrue(white > 50)
            tap("Tạm dừng", CameraManager.VideoRecordingState.PAUSED)
            tap("Tiếp tục", CameraManager.VideoRecordingState.RECORDING)
            // 500_000_000 ns is half a second of recording after the resume, before stopping.
            val recordedFor = System.nanoTime() + 500_000_000
            compose.waitFor { System.nanoTime() > recordedFor }
            tap("Dừng quay", CameraManager.VideoRecordingState.IDLE)
            // Finalized without error: no toast, and one finished video in the gallery.
            assertEquals(0, ShadowToast.shownToastCount())
            app.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING), null, null, null)!!.use { row ->
                assertEquals(1, row.count)
                row.moveToFirst()
                assertEquals("video/mp4", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)))
                assertEquals("Movies/StaffCamera", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)))
                // IS_PENDING 0 means the item was published after writing; a pending MediaStore
                // item stays hidden from other apps.
                assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)))
                // A failed write is only logged: the file must hold what was recorded.
                val video = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.getLong(0))
                assertTrue(app.contentResolver.openFileDescriptor(video, "r")!!.use { it.statSize } > 0)
            }
        }
        // Exactly one start sound despite the resume, so resuming must not play it again; the
        // reset at the start zeroed both counts.
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.START_VIDEO_RECORDING))
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.STOP_VIDEO_RECORDING))
    }

    @Test
    fun aRecordingWithoutFreeStorageEndsWithItsErrorCode() {
        // No StatFs stats are registered here, so storage reports no free space. The first record
        // tap must end in exactly one toast with this text and leave the state IDLE.
        launchApp().use {
            compose.waitForCamera()
            compose.onNodeWithContentDescription("Quay phim").performClick()
            compose.waitFor(20) { ShadowToast.shownToastCount() == 1 }
            assertEquals("Lỗi quay video (mã 3)", ShadowToast.getTextOfLatestToast())
            assertEquals(CameraManager.VideoRecordingState.IDLE, CameraManager.videoState)
        }
    }
}
