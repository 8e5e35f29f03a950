package com.example.staffcamera

import android.media.MediaActionSound

/**
 * The platform's own camera sounds; loaded on first use and freed by [release].
 */
object CameraSoundPlayer {
    private var sound: MediaActionSound? = null

    private fun player(): MediaActionSound =
        sound ?: MediaActionSound().also {
            it.load(MediaActionSound.SHUTTER_CLICK)
            sound = it
        }

    fun playShutter() = player().play(MediaActionSound.SHUTTER_CLICK)

    fun playStartRecording() = player().play(MediaActionSound.START_VIDEO_RECORDING)

    fun playStopRecording() = player().play(MediaActionSound.STOP_VIDEO_RECORDING)

    fun release() {
        sound?.release()
        sound = null
    }
}
