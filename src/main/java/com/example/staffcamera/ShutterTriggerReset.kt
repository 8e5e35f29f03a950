/*
 * On disposal, clears the volume-key shutter action if the context is a MainActivity; otherwise it
 * does nothing.
 */
package com.example.staffcamera

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class ShutterTriggerReset(
    private val context: Context
) : DisposableEffectResult {

    override fun dispose() {
        (context as? MainActivity)?.setShutterTrigger(null)
    }

}
