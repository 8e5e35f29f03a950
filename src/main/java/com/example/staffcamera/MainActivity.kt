/*
 * Hosts the Compose camera app with sensor-driven rotation and turns volume key presses into the
 * shutter action that the UI registers through setShutterTrigger.
 */
package com.example.staffcamera

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {

    /**
     * Set by the UI and reset to null on disposal; while it is null, volume presses are still
     * consumed but do nothing.
     */
    private var shutterTrigger: (() -> Unit)? = null
    fun setShutterTrigger(action: (() -> Unit)?) { shutterTrigger = action }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            shutterTrigger?.invoke()
            return true  // consume so the system volume UI doesn't also show
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Volume key-up is consumed as well, so the system never sees either half of the press.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) return true
        return super.onKeyUp(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        setContent { StaffCameraApp() }
    }
}
