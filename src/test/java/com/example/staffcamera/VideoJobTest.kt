package com.example.staffcamera

import android.media.MediaActionSound
import android.os.Environment
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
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

    private fun tap(button: String, then: CameraManager.VideoRecordingState) {
        compose.onNodeWithContentDescription(button).performClick()
        compose.waitFor(20) { CameraManager.videoState == then }
    }

    @Test
    fun startPauseResumeStopFollowTheRecorderAndAFailedRecordingSaysSo() {
        ShadowMediaActionSound.reset()
        // Robolectric's storage reports no free space unless told.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000)
        launchApp().use {
            compose.waitForCamera()
            repeat(2) { round ->
                tap("Quay phim", CameraManager.VideoRecordingState.RECORDING)
                tap("Tạm dừng", CameraManager.VideoRecordingState.PAUSED)
                tap("Tiếp tục", CameraManager.VideoRecordingState.RECORDING)
                // The stand-in encoder gets no frames, so the recorder finalizes with "no valid data".
                tap("Dừng quay", CameraManager.VideoRecordingState.IDLE)
                compose.waitFor { ShadowToast.shownToastCount() == round + 1 }
                assertEquals("Lỗi quay video (mã 8)", ShadowToast.getTextOfLatestToast())
            }
            assertEquals(2, ShadowMediaActionSound.getPlayCount(MediaActionSound.START_VIDEO_RECORDING))
            assertEquals(2, ShadowMediaActionSound.getPlayCount(MediaActionSound.STOP_VIDEO_RECORDING))
        }
    }
}
