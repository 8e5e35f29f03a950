/*
 * Frees the shutter sound player, then the camera, when a Compose effect is disposed.
 */
package com.example.staffcamera

import androidx.compose.runtime.DisposableEffectResult

class CameraReleaseDisposable : DisposableEffectResult {

    override fun dispose() {
        CameraSoundPlayer.release()
        CameraManager.release()
    }

}
