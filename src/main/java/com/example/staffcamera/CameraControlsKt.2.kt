package com.example.staffcamera

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Empty body, so the flag is discarded and nothing changes.
 */
private fun settingsPanelIgnoreFlag(enabled: Boolean) {}

private fun settingsPanelIgnorePosition(it: WatermarkPosition) {}

private fun settingsPanelIgnoreTemplate(it: WatermarkTemplate) {}

/**
 * Always passes false, whatever the caller's state.
 */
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
    // Compact layouts get a 16dp icon and others get 18dp. The description is what accessibility
    // services announce.
    Icon(
        Icons.Default.Close,
        contentDescription = "Đóng",
        modifier = Modifier.size((if (compact) 16 else 18).dp),
        tint = Color.White
    )
}

private fun settingsPanelInvoke(action: () -> Unit) {
    action()
}

private fun settingsPanelInvokeAlt(action: () -> Unit) {
    action()
}

/**
 * Reading value inside a composition registers a snapshot read, so the calling composable
 * recomposes whenever the float changes.
 */
private fun shutterButtonStateValue(state: State<Float>): Float {
    return state.value
}

private fun shutterButtonStateValueAlt(state: State<Float>): Float {
    return state.value
}
