/*
 * Renders a circular capture button whose size tier comes from the screen configuration and the
 * compact flag, with a glow that breathes from one shared infinite transition. The glow's diameter
 * and opacity come from two floats on that transition, both on the same 1200 ms reversing tween,
 * so they rise and fall in step.
 */
package com.example.staffcamera

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

// Draws the pulsing outer glow, the double-bordered ring and the inner dot.
@Composable
fun ShutterButton(onClick: () -> Unit, modifier: Modifier = Modifier, compact: Boolean = false) {
    val config = LocalConfiguration.current
    // Small screens and compact mode use the smaller sizes
    val large = !compact && config.screenHeightDp >= 660 && config.screenWidthDp >= 360
    // The outer Box fixes the layout footprint, and size() stays within the parent's constraints,
    // so the scaled glow is capped here: 74dp × 1.08 ≈ 79.9dp stops at 76dp.
    val outer = if (large) 76.dp else 62.dp
    val ring = if (large) 74.dp else 58.dp
    val core = if (large) 20.dp else 16.dp

    val pulse = rememberInfiniteTransition(label = "ShutterPulse")
    val scale by pulse.animateFloat(
        initialValue = 1f, targetValue = 1.08f,
        animationSpec = infiniteRepeatable(tween(1200, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "PulseScale"
    )
    val glow by pulse.animateFloat(
        initialValue = 0.4f, targetValue = 0.95f,
        animationSpec = infiniteRepeatable(tween(1200, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "PulseGlow"
    )

    Box(modifier = modifier.size(outer), contentAlignment = Alignment.Center) {
        // Peak centre alpha ranges from 0.4 × 0.35 = 0.14 to 0.95 × 0.35 ≈ 0.33 and fades to zero
        // at the edge.
        Box(Modifier.size(ring * scale).clip(CircleShape).background(Brush.radialGradient(listOf(CyberCyan.copy(alpha = glow * 0.35f), CyberCyan.copy(alpha = 0f)))))
        // Modifier order sets the nesting: cyan border, 3dp inset, gold border, 2.5dp inset, then
        // the gradient and clickable, so only the inner disk (74 − 11 = 63dp when large) takes
        // taps.
        Box(Modifier.size(ring).clip(CircleShape).background(Color(0xFF070E18)).border(2.dp, CyberCyan.copy(alpha = 0.85f), CircleShape).padding(3.dp).clip(CircleShape).border(1.2.dp, CyberGold.copy(alpha = 0.75f), CircleShape).padding(2.5.dp).clip(CircleShape).background(Brush.radialGradient(listOf(Color.White, Color(0xFF80DEEA), CyberCyan, Color(0xFF006064)))).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
            // The dot has no click handler, so taps on it reach the disk's clickable.
            Box(Modifier.size(core).clip(CircleShape).background(Color.White.copy(alpha = 0.8f)))
        }
    }
}
