/*
 * Draws one round zoom chip that shows the current zoom and, when tapped, asks for the next
 * preset. SingleZoomButton works out both the next preset and the label from currentZoom and
 * presets. QuickZoomBar passes its arguments through unchanged.
 */
package com.example.staffcamera

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.abs

@Composable
fun SingleZoomButton(
    currentZoom: Float,
    presets: List<Float>,
    onZoomSelect: (Float) -> Unit,
    modifier: Modifier = Modifier
) {
    // An empty list draws nothing; it also guards sorted.first() and the modulo by presets.size
    // below.
    if (presets.isEmpty()) return
    // Screens narrower than 360dp get smaller padding and font.
    val compact = LocalConfiguration.current.screenWidthDp < 360

    // Step to the preset after the matching one, or to the next larger preset when none matches.
    val nextZoom = remember(currentZoom, presets) {
        // A 0.15 tolerance lets 1.05 match preset 1 in [0.6, 1, 2], so the next zoom is 2.
        val matchIndex = presets.indexOfFirst { abs(it - currentZoom) < 0.15f }
        if (matchIndex == -1) {
            val sorted = presets.sorted()
            // With no match, 1.5 in [0.6, 1, 2] steps to 2; above every preset, such as 3.0, it
            // falls back to the smallest, 0.6.
            sorted.find { it > currentZoom + 0.1f } ?: sorted.first()
        } else {
            // The last preset wraps to the first, following list order rather than sorted order.
            presets[(matchIndex + 1) % presets.size]
        }
    }

    val labelText = when {
        currentZoom < 0.9f -> "0.6x"
        // Whole values drop the decimal (2.0 gives "2x"); Locale.US below keeps a dot separator
        // (1.5 gives "1.5x").
        currentZoom % 1f == 0f -> "${currentZoom.toInt()}x"
        else -> "${String.format(Locale.US, "%.1f", currentZoom)}x"
    }

    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(Color(0xDD070D16))
            .border(1.2.dp, CyberCyan.copy(alpha = 0.85f), CircleShape)
            .clickable { onZoomSelect(nextZoom) }
            .padding(horizontal = if (compact) 10.dp else 13.dp, vertical = if (compact) 6.dp else 7.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = labelText,
            color = CyberCyan,
            fontSize = if (compact) 11.5.sp else 13.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.3.sp
        )
    }
}

@Composable
fun QuickZoomBar(
    currentZoom: Float,
    presets: List<Float>,
    onZoomSelect: (Float) -> Unit,
    modifier: Modifier = Modifier
) {
    SingleZoomButton(currentZoom, presets, onZoomSelect, modifier)
}
