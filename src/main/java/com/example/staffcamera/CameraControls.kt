/*
 * Builds the Compose pieces for the camera screen's controls: a square, rounded button frame with
 * a dark translucent fill and a thin accent border, a wrapper that uses the default accent, and
 * lambda values that draw the top-bar icons for flash, info and settings. Each icon lambda takes
 * its size from the caller. The flash and settings icons also change tint with the current mode or
 * highlight state. Most private helpers hold no state and only pass their argument to the callback
 * they receive, or read a State value.
 */
package com.example.staffcamera

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashAuto
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ═══════════════════════════════════════════════════════
//  CYBER ICON BUTTON (generic)
// ═══════════════════════════════════════════════════════

@Composable
fun CyberIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 34.dp,
    accentColor: Color = CyberCyan.copy(alpha = 0.4f),
    content: @Composable () -> Unit
) {
    // Corner radius depends on button size: a 28dp button gets 6dp corners, while the default 34dp
    // button gets 8dp.
    val shape = RoundedCornerShape(if (size < 32.dp) 6.dp else 8.dp)
    // Clipping before the background makes the fill follow the rounded shape, and the border
    // reuses that shape so the outline matches the fill. The clickable area is the whole sized
    // box.
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(Color(0xCC091018))
            .border(0.8.dp, accentColor, shape)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) { content() }
}

/** CyberIconButton with the default accent color. */
@Composable
fun CircleIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 34.dp,
    content: @Composable () -> Unit
) {
    // Content is passed by name because accentColor comes between size and content in the
    // parameter list, so the default accent is applied.
    CyberIconButton(onClick, modifier, size, content = content)
}

// ═══════════════════════════════════════════════════════
//  TOP BAR
// ═══════════════════════════════════════════════════════

val topBarFlashIcon = @Composable { mode: FlashMode, iconSize: Dp ->
            val icon = when (mode) {
                // Each flash mode maps to its own glyph, and the tint below follows the same
                // modes: muted when off, cyan for auto and gold when on.
                FlashMode.OFF -> Icons.Default.FlashOff
                FlashMode.AUTO -> Icons.Default.FlashAuto
                FlashMode.ON -> Icons.Default.FlashOn
            }
            Icon(
                icon,

                contentDescription = "Flash",
                modifier = Modifier.size(iconSize),
                tint = when (mode) {
                    FlashMode.OFF -> IconMuted
                    FlashMode.AUTO -> CyberCyan
                    FlashMode.ON -> CyberGold
                }
            )
        }

/**
 * This lambda is not composable; it only passes the chosen ratio to the given callback.
 */
val topBarRatioSelect = { onClick: (CaptureAspectRatio) -> Unit, ratio: CaptureAspectRatio ->
            onClick(ratio)
        }

val topBarAboutIcon = @Composable { iconSize: Dp ->
            Icon(
                Icons.Default.Info,

                contentDescription = "Thông tin",
                modifier = Modifier.size(iconSize),
                tint = IconMuted
            )
        }

/**
 * Highlighting changes the settings icon from the muted tint to cyan.
 */
val topBarSettingsIcon = @Composable { highlighted: Boolean, iconSize: Dp ->
            Icon(
                Icons.Default.Settings,

                contentDescription = "Cài đặt",
                modifier = Modifier.size(iconSize),
                tint = if (highlighted) CyberCyan else IconMuted
            )
        }

private fun settingsPanelIgnoreFlag(enabled: Boolean) {}

private fun settingsPanelIgnorePosition(it: WatermarkPosition) {}

private fun settingsPanelIgnoreTemplate(it: WatermarkTemplate) {}

private fun settingsPanelSelectFalse(onSelect: (Boolean) -> Unit) {
    onSelect(false)
}

private fun settingsPanelSelectTrue(onSelect: (Boolean) -> Unit) {
    onSelect(true)
}

// A switched-on toggle selects 16:9, otherwise 4:3.
private fun settingsPanelRatioToggle(
    onRatioSelect: (CaptureAspectRatio) -> Unit,
    isWide: Boolean
) {
    onRatioSelect(if (isWide) CaptureAspectRatio.RATIO_16_9 else CaptureAspectRatio.RATIO_4_3)
}

private fun settingsPanelQualitySelect(
    onQualitySelect: (ImageSaveQuality) -> Unit,
    quality: ImageSaveQuality
) {
    onQualitySelect(quality)
}

private fun settingsPanelTemplateSelect(
    onTemplateSelect: (WatermarkTemplate) -> Unit,
    template: WatermarkTemplate
) {
    onTemplateSelect(template)
}

@Composable
private fun settingsPanelCloseIcon(compact: Boolean) {
    // The close glyph is 16dp in compact layouts and 18dp otherwise, and it is always tinted
    // white.
    Icon(
        Icons.Default.Close,
        contentDescription = "Đóng",
        modifier = Modifier.size((if (compact) 16 else 18).dp),
        tint = Color.White
    )
}

/**
 * Runs the action at once, on the calling thread.
 */
private fun settingsPanelInvoke(action: () -> Unit) {
    action()
}

private fun settingsPanelInvokeAlt(action: () -> Unit) {
    action()
}

/**
 * Returns the current float held by the State; when this is called during composition, the caller
 * recomposes whenever that value changes.
 */
private fun shutterButtonStateValue(state: State<Float>): Float {
    return state.value
}

private fun shutterButtonStateValueAlt(state: State<Float>): Float {
    return state.value
}
