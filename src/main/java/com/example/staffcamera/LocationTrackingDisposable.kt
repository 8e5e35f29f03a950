/*
 * Stops location tracking through LocationHelper, using the stored context, when a Compose effect
 * is disposed.
 */
package com.example.staffcamera

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class LocationTrackingDisposable(
    private val context: Context
) : DisposableEffectResult {

    override fun dispose() {
        LocationHelper.stopTracking(context)
    }

}
