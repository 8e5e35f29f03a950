/*
 * Waits briefly inside a coroutine, then forwards every argument unchanged to
 * CameraManager.bindCamera, including the caller's onImageCaptureReady callback.
 */
package com.example.staffcamera

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.delay

/**
 * Binds the camera after a short delay.
 */
suspend fun delayedBindCamera(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    previewW: Int,
    previewH: Int,
    flashMode: FlashMode,
    imageSaveQuality: ImageSaveQuality,
    captureAspectRatio: CaptureAspectRatio,
    isFrontCamera: Boolean,
    onImageCaptureReady: (ImageCapture?) -> Unit
) {
    // Suspends for 80 ms without blocking a thread; if the calling coroutine is cancelled during
    // this wait, bindCamera is never reached.
    delay(80)
    CameraManager.bindCamera(
        context = context,
        lifecycleOwner = lifecycleOwner,
        previewW = previewW,
        previewH = previewH,
        flashMode = flashMode,
        imageSaveQuality = imageSaveQuality,
        captureAspectRatio = captureAspectRatio,
        isFrontCamera = isFrontCamera,
        onImageCaptureReady = onImageCaptureReady
    )
}
