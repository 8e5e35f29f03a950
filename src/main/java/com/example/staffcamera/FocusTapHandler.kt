/*
 * Turns each tap into a camera focus request at the tap's offset and stores that offset in shared
 * Compose state.
 */
package com.example.staffcamera

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class FocusTapHandler(
    private val focusPoint: MutableState<Offset?>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { offset ->
            CameraManager.focusAt(offset.x, offset.y)
            // Set only after focusAt has been called; the state holds just the latest tap, and
            // each new tap overwrites it.
            focusPoint.value = offset
        }
    }

}
