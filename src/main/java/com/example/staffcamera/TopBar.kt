/*
 * Draws the camera screen's top bar as a row with three groups: the flash button on the left, an
 * aspect-ratio chip in the middle, and the about and settings buttons on the right. It keeps no
 * state of its own. Each click goes out through a callback, and the bar changes only when the
 * caller passes back new flashMode, captureAspectRatio or isSettingsOpen values. Sizes shrink in
 * two steps based on the current screen width.
 */
package com.example.staffcamera

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Top bar that lays out the flash, aspect ratio, about and settings controls
// in a status-bar-aware row, scaled down on narrow screens.
@Composable
internal fun TopBar(
    flashMode: FlashMode,
    captureAspectRatio: CaptureAspectRatio,
    onAspectRatioSelect: (CaptureAspectRatio) -> Unit,
    onFlashToggle: () -> Unit,
    onSettingsClick: () -> Unit,
    onAboutClick: (() -> Unit)? = null,
    isSettingsOpen: Boolean = false
) {
    val configuration = LocalConfiguration.current
    val screenWidthDp = configuration.screenWidthDp
    // Width tiers: below 330dp is tiny, below 360dp is compact. For example, a 340dp screen gives
    // 32dp buttons, 17dp icons and 12dp side padding, and a 330dp screen is compact but not tiny.
    val isCompact = screenWidthDp < 360
    val isTinyScreen = screenWidthDp < 330
    val actionButtonSize = if (isTinyScreen) 30.dp else if (isCompact) 32.dp else 36.dp
    val actionIconSize = if (isTinyScreen) 15.dp else if (isCompact) 17.dp else 19.dp
    val horizontalPadding = if (isTinyScreen) 8.dp else if (isCompact) 12.dp else 16.dp

    // SpaceBetween pushes the flash button and the right-hand group to the edges, which leaves the
    // ratio chip centred between them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = horizontalPadding, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 1. Flash Toggle using CyberIconButton
        CyberIconButton(
            onClick = onFlashToggle,
            size = actionButtonSize
        ) {
            topBarFlashIcon(flashMode, actionIconSize)
        }

        // 2. Ratio toggle: a click switches to the other ratio
        val layoutChangedRatio = when (captureAspectRatio) {
            // This when has no else branch, so it compiles only while these two ratios cover every
            // value, and each click always selects the opposite ratio.
            CaptureAspectRatio.RATIO_4_3 -> CaptureAspectRatio.RATIO_16_9
            CaptureAspectRatio.RATIO_16_9 -> CaptureAspectRatio.RATIO_4_3
        }
        // The chip shows the current ratio but reports the other one on click. Because clip comes
        // before background, the fill follows the rounded corners. Because padding comes after
        // clickable, the padded area is also tappable.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xCC091018))
                .border(0.8.dp, CyberCyan.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                .clickable { onAspectRatioSelect(layoutChangedRatio) }
                .padding(horizontal = 12.dp, vertical = 5.dp),
            contentAlignment = Alignment.Center
        ) {
            // The label font only reacts to the compact tier, so tiny screens also get 11sp.
            Text(
                text = captureAspectRatio.label,
                color = Color.White,
                fontSize = if (isCompact) 11.sp else 12.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // 3. Controls: about + settings
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Passing no about callback removes that button entirely, leaving only settings in the
            // right-hand group.
            if (onAboutClick != null) {
                CyberIconButton(
                    onClick = onAboutClick,
                    size = actionButtonSize
                ) {
                    topBarAboutIcon(actionIconSize)
                }
            }

            // Settings using CyberIconButton, tinted by whether settings are open.
            CyberIconButton(
                onClick = onSettingsClick,
                size = actionButtonSize,
                accentColor = if (isSettingsOpen) CyberCyan else Color.White.copy(alpha = 0.25f)
            ) {
                // The open state drives both this icon and the button's accent, which is cyan when
                // open and faint white when closed.
                topBarSettingsIcon(isSettingsOpen, actionIconSize)
            }
        }
    }
}
