/*
 * Shows the video recording buttons that match the given CameraManager.VideoRecordingState: one
 * start button when idle, or a pause or resume button plus a stop button while recording or
 * paused. The caller owns the state and the three callbacks, so the buttons change only after the
 * state is updated elsewhere.
 */
package com.example.staffcamera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * buttonSize sizes each CyberIconButton and iconSize each Icon inside it; with the defaults, a 19
 * dp icon sits in a 34 dp button.
 */
@Composable
fun VideoRecordingControls(
    state: CameraManager.VideoRecordingState,
    onStart: () -> Unit,
    onPauseResume: () -> Unit,
    onStop: () -> Unit,
    vertical: Boolean = false,
    buttonSize: Dp = 34.dp,
    iconSize: Dp = 19.dp,
) {
    // The buttons are held in a lambda so that the same when branch can be placed into either the
    // Column or the Row below.
    val content: @Composable () -> Unit = {
        when (state) {
            CameraManager.VideoRecordingState.IDLE -> {
                CyberIconButton(onClick = onStart, size = buttonSize, accentColor = Color.White.copy(0.3f)) {
                    Icon(Icons.Default.Videocam, "Quay phim", Modifier.size(iconSize), Color.White)
                }
            }
            // RECORDING and PAUSED both send the first button to onPauseResume, so that callback
            // must decide whether to pause or resume.
            CameraManager.VideoRecordingState.RECORDING -> {
                // Tạm dừng
                CyberIconButton(onClick = onPauseResume, size = buttonSize, accentColor = Color(0xFFFF8F00)) {
                    Icon(Icons.Default.Pause, "Tạm dừng", Modifier.size(iconSize), Color(0xFFFF8F00))
                }
                // Dừng quay
                CyberIconButton(onClick = onStop, size = buttonSize, accentColor = Color(0xFFD32F2F)) {
                    Icon(Icons.Default.Stop, "Dừng quay", Modifier.size(iconSize), Color(0xFFD32F2F))
                }
            }
            CameraManager.VideoRecordingState.PAUSED -> {
                // Tiếp tục
                CyberIconButton(onClick = onPauseResume, size = buttonSize, accentColor = Color(0xFF00E676)) {
                    Icon(Icons.Default.PlayArrow, "Tiếp tục", Modifier.size(iconSize), Color(0xFF00E676))
                }
                // Dừng quay
                CyberIconButton(onClick = onStop, size = buttonSize, accentColor = Color(0xFFD32F2F)) {
                    Icon(Icons.Default.Stop, "Dừng quay", Modifier.size(iconSize), Color(0xFFD32F2F))
                }
            }
        }
    }

    // Buttons are 6 dp apart along the main axis and centred on the cross axis; IDLE has only one
    // button, so the spacing has no effect there.
    if (vertical) Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) { content() }
    else Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) { content() }
}
