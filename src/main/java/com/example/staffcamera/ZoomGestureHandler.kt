/*
 * Passes each pinch step's zoom factor, relative to the previous event (1.05 means 5% larger), to
 * a callback, skipping steps where the factor is exactly 1.
 */
package com.example.staffcamera

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class ZoomGestureHandler(
    private val onZoomDelta: (Float) -> Unit
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures(panZoomLock = false) { _, _, zoom, _ ->
            if (zoom != 1f) onZoomDelta(zoom)
        }
    }

}
