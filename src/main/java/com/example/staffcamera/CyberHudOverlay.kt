/*
 * Draws a camera viewfinder HUD in Compose: a full-screen Canvas draws corner brackets and a
 * center mark, and in FULL_HUD mode two translucent text panels sit on top. The composable reads
 * the screen size in dp from LocalConfiguration to choose compact paddings, fonts and strings. One
 * infinite transition drives a pulsing alpha and a rotating angle, which are passed into the
 * animated reticle on every frame. Three private DrawScope extensions do the drawing, and each
 * scales its geometry from the shorter canvas side in pixels. A package-level color palette is
 * declared here for use by the drawing code.
 */
package com.example.staffcamera

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Colors are written as 0xAARRGGBB, so the leading byte is alpha; entries whose leading byte is
 * below FF, such as CyberPanelBorder and AccentDim, are translucent.
 */
val CyberCyan = Color(0xFF00F0FF)
val CyberGold = Color(0xFFFFC338)
val CyberOrange = Color(0xFFFF6D00)
val CyberDarkBg = Color(0x990A111A) // Glassmorphism Dark background
val CyberPanelBorder = Color(0x6600F0FF)
val CyberTextDim = Color(0xFF78909C)
val CyberMagenta = Color(0xFFFF2BD6)
val CyberYellow = Color(0xFFFFEA00)
val CyberPanelGlass = Color(0xCC0D1622)
val CyberPanel = Color(0xFF0B111A)
val IconMuted = Color(0xFFB0BEC5)
val Accent = Color(0xFF00E5FF)
val AccentDim = Color(0x7300E5FF)
val TextMuted = Color(0xFF8A94A6)

/**
 * Draws the tactical HUD overlay.
 */
@Composable
fun CyberHudOverlay(
    isLandscape: Boolean,
    hasLocation: Boolean,
    coordinates: String,
    currentZoom: Float,
    timeText: String,
    hudMode: HudDisplayMode = HudDisplayMode.FULL_HUD,
    onToggleHudMode: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // OFF returns before the transition or any layout is created, so the overlay emits nothing in
    // that mode.
    if (hudMode == HudDisplayMode.OFF) return

    val config = LocalConfiguration.current
    val screenWidthDp = config.screenWidthDp
    val screenHeightDp = config.screenHeightDp
    
    // Either dimension under its threshold selects the compact layout; for example, a 360 x 640 dp
    // screen is compact because its height is below 660. isExtremelyNarrow is a stricter test that
    // only affects side padding.
    val isShortOrNarrow = screenWidthDp < 360 || screenHeightDp < 660
    val isExtremelyNarrow = screenWidthDp < 330

    // Animation fields for scanning tracks
    val infiniteTransition = rememberInfiniteTransition(label = "CyberPulse")
    // Alpha eases from 0.45 to 0.95 over 1400 ms and then back, so one full pulse takes 2800 ms.
    // It sets the alpha of the reticle ticks and dot, and, scaled by 0.8, of the gold arcs (0.36
    // to 0.76).
    val alphaPulse by infiniteTransition.animateFloat(
        initialValue = 0.45f,
        targetValue = 0.95f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "PulseAlpha"
    )
    
    // The angle runs from 0 to 360 over 4000 ms and then restarts at 0. Because 360 and 0 point
    // the same way, the arcs do not visibly jump, although the easing slows them near each end of
    // the turn.
    val sweepAngle by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(4000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "RadarAngle"
    )

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // 1. Corner brackets and crosshair graphic frame
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Canvas sizes are in pixels, not dp. refSize is the shorter side, so the same
            // proportions fit portrait and landscape; on a 1080 x 2340 px canvas, refSize is 1080
            // and bracketPadding is 54, clamped down to 28 px.
            val width = size.width
            val height = size.height
            val refSize = width.coerceAtMost(height)

            // Dynamic Tactical Corner Brackets (adaptive size/padding)
            val bracketPadding = (refSize * 0.05f).coerceIn(12f, 28f)
            drawCyberCornerBrackets(
                w = width,
                h = height,
                margin = bracketPadding,
                color = CyberCyan.copy(alpha = 0.85f)
            )

            // Because OFF has already returned, the else branch covers every other non-full mode
            // with the static crosshair.
            if (hudMode == HudDisplayMode.FULL_HUD) {
                // Center Focus Tactical Reticle (adaptive scaling)
                drawCenterTacticalReticle(
                    cx = width * 0.5f,
                    cy = height * 0.5f,
                    refSize = refSize,
                    pulseAlpha = alphaPulse,
                    radarAngle = sweepAngle
                )
            } else {
                // Minimalistic clean focus crosshair
                drawMinimalCrosshair(
                    cx = width * 0.5f,
                    cy = height * 0.5f,
                    refSize = refSize
                )
            }
        }

        // The text panels exist only in FULL_HUD; other non-OFF modes show just the canvas
        // graphics.
        if (hudMode == HudDisplayMode.FULL_HUD) {
            // 2. Top Dashboard HUD panels (adaptive paddings)
            val topPadding = if (isLandscape) {
                // The compact screens get a smaller top inset, and portrait uses a larger inset
                // than landscape in both cases.
                if (isShortOrNarrow) 36.dp else 44.dp
            } else {
                if (isShortOrNarrow) 42.dp else 52.dp
            }
            
            // The checks run from narrowest first, so a screen under 330 dp takes 8 dp even though
            // it also counts as short or narrow.
            val sideHorizontalPadding = if (isExtremelyNarrow) 8.dp else if (isShortOrNarrow) 12.dp else 18.dp

            // SpaceBetween pushes the two panels to opposite edges. The vertical padding is
            // applied above and below the row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = sideHorizontalPadding, vertical = topPadding),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // LEFT HUD: SYSTEM STATS (adaptive font / padding)
                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(CyberDarkBg)
                        .border(0.6.dp, CyberCyan.copy(alpha = 0.4f), RoundedCornerShape(4.dp))
                        .padding(horizontal = if (isShortOrNarrow) 4.dp else 6.dp, vertical = 2.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Compact screens get a shorter label as well as a smaller font, so both
                    // panels fit on one row.
                    Text(
                        text = if (isShortOrNarrow) "SYS: OPTICAL // ON" else "SYS: OPTICAL_PRO // ONLINE",
                        color = CyberCyan,
                        fontSize = if (isShortOrNarrow) 7.5.sp else 8.5.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.3.sp
                    )
                    // Locale.US keeps a dot as the decimal separator on every device locale; a
                    // zoom of 2.0 shows as "FOV: 84° • 2.0x".
                    Text(
                        text = "FOV: 84° • ${String.format(Locale.US, "%.1fx", currentZoom)}",
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = if (isShortOrNarrow) 7.sp else 8.sp,
                        fontWeight = FontWeight.Medium
                    )
                }

                // RIGHT HUD: LOCATION STATS (adaptive font / padding)
                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(CyberDarkBg)
                        .border(0.6.dp, CyberGold.copy(alpha = 0.4f), RoundedCornerShape(4.dp))
                        .padding(horizontal = if (isShortOrNarrow) 4.dp else 6.dp, vertical = 2.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End
                ) {
                    // Compact screens drop the "BEARING:" prefix to shorten the line.
                    Text(
                        text = if (isShortOrNarrow) "183° N [COMPASS]" else "BEARING: 183° N [COMPASS]",
                        color = CyberGold,
                        fontSize = if (isShortOrNarrow) 7.5.sp else 8.5.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.3.sp
                    )
                    // hasLocation selects both the text and its color: green when a location is
                    // present, amber while scanning.
                    Text(
                        text = if (hasLocation) "GPS LOCK: ±3m" else "GPS: SCANNING...",
                        color = if (hasLocation) Color(0xFF69F0AE) else Color(0xFFFFD54F),
                        fontSize = if (isShortOrNarrow) 7.sp else 8.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

/**
 * Draws cool tactical brackets on corners of the viewfinder.
 */
private fun DrawScope.drawCyberCornerBrackets(
    w: Float,
    h: Float,
    margin: Float,
    color: Color
) {
    // Each arm is 8% of the shorter side, clamped to 24 to 48 px; at 1080 px, 86.4 is clamped to
    // 48. The stroke width is also in pixels.
    val armLength = (w.coerceAtMost(h) * 0.08f).coerceIn(24f, 48f)
    val strokeW = 2.5f

    // Top-Left Bracket
    drawLine(color, Offset(margin, margin), Offset(margin + armLength, margin), strokeW, StrokeCap.Round)
    // Each bracket is two lines that share the corner point, one running along the edge and one
    // running inward from it.
    drawLine(color, Offset(margin, margin), Offset(margin, margin + armLength), strokeW, StrokeCap.Round)

    // Top-Right Bracket
    val rightX = w - margin
    // rightX mirrors the margin from the right edge, so these arms run leftward and downward.
    drawLine(color, Offset(rightX, margin), Offset(rightX - armLength, margin), strokeW, StrokeCap.Round)
    drawLine(color, Offset(rightX, margin), Offset(rightX, margin + armLength), strokeW, StrokeCap.Round)

    // Bottom-Left Bracket
    val bottomY = h - margin
    // bottomY mirrors the margin from the bottom edge, so the bottom arms run upward.
    drawLine(color, Offset(margin, bottomY), Offset(margin + armLength, bottomY), strokeW, StrokeCap.Round)
    drawLine(color, Offset(margin, bottomY), Offset(margin, bottomY - armLength), strokeW, StrokeCap.Round)

    // Bottom-Right Bracket
    drawLine(color, Offset(rightX, bottomY), Offset(rightX - armLength, bottomY), strokeW, StrokeCap.Round)
    drawLine(color, Offset(rightX, bottomY), Offset(rightX, bottomY - armLength), strokeW, StrokeCap.Round)
}

/**
 * Draws an elegant tactical dot-focus sniper reticle in the center of the camera frame.
 */
private fun DrawScope.drawCenterTacticalReticle(
    cx: Float,
    cy: Float,
    refSize: Float,
    pulseAlpha: Float,
    radarAngle: Float
) {
    // 1. Adaptive thin crosshair ring frame
    val outerRadius = refSize * 0.17f
    // At refSize 1080, the outer ring radius is 183.6 px and the arc radius is 129.6 px, so the
    // arcs sit inside the faint ring.
    val innerRadius = refSize * 0.12f
    
    // This ring has a fixed alpha and does not pulse.
    drawCircle(
        color = CyberCyan.copy(alpha = 0.35f),
        radius = outerRadius,
        center = Offset(cx, cy),
        style = Stroke(width = 1.2f)
    )

    // 2. Rotating segment panning around target circle (radar scanning beams) scaled adaptively
    drawArc(
        color = CyberGold.copy(alpha = pulseAlpha * 0.8f),
        startAngle = radarAngle,
        sweepAngle = 70f,
        useCenter = false,
        topLeft = Offset(cx - innerRadius, cy - innerRadius),
        size = Size(innerRadius * 2f, innerRadius * 2f),
        style = Stroke(width = 2.2f, cap = StrokeCap.Round)
    )
    // This arc starts 180 degrees after the first, so the two 70-degree arcs always stay opposite
    // each other as they rotate.
    drawArc(
        color = CyberGold.copy(alpha = pulseAlpha * 0.8f),
        startAngle = radarAngle + 180f,
        sweepAngle = 70f,
        useCenter = false,
        topLeft = Offset(cx - innerRadius, cy - innerRadius),
        size = Size(innerRadius * 2f, innerRadius * 2f),
        style = Stroke(width = 2.2f, cap = StrokeCap.Round)
    )

    // 3. Precise focus tracks scaled adaptively
    val focusTickLen = refSize * 0.035f
    // At refSize 1080, the gap is 16.2 px and each tick is 37.8 px long, so each tick spans from
    // 16.2 to 54 px out from the center.
    val gapDistance = refSize * 0.015f

    // Horizontal lines
    drawLine(
        color = CyberCyan.copy(alpha = pulseAlpha),
        start = Offset(cx - gapDistance - focusTickLen, cy),
        end = Offset(cx - gapDistance, cy),
        strokeWidth = 2f,
        cap = StrokeCap.Square
    )
    // The four ticks are mirrored pairs around the center, and each stops short by gapDistance so
    // the center dot stands alone.
    drawLine(
        color = CyberCyan.copy(alpha = pulseAlpha),
        start = Offset(cx + gapDistance, cy),
        end = Offset(cx + gapDistance + focusTickLen, cy),
        strokeWidth = 2f,
        cap = StrokeCap.Square
    )

    // Vertical lines
    drawLine(
        color = CyberCyan.copy(alpha = pulseAlpha),
        start = Offset(cx, cy - gapDistance - focusTickLen),
        end = Offset(cx, cy - gapDistance),
        strokeWidth = 2f,
        cap = StrokeCap.Square
    )
    drawLine(
        color = CyberCyan.copy(alpha = pulseAlpha),
        start = Offset(cx, cy + gapDistance),
        end = Offset(cx, cy + gapDistance + focusTickLen),
        strokeWidth = 2f,
        cap = StrokeCap.Square
    )

    // Bright center dot
    drawCircle(
        color = CyberCyan.copy(alpha = pulseAlpha),
        radius = 3.5f,
        center = Offset(cx, cy)
    )

    // 4. Adaptive bearing alignment tape snippet
    val tapeY = cy + outerRadius + 14f
    val tapeHalfWidth = refSize * 0.1f
    drawLine(
        color = Color.White.copy(alpha = 0.4f),
        start = Offset(cx - tapeHalfWidth, tapeY),
        end = Offset(cx + tapeHalfWidth, tapeY),
        strokeWidth = 1f
    )
    // A 10 px vertical mark centered on the tape line shows the midpoint.
    drawLine(
        color = CyberCyan,
        start = Offset(cx, tapeY - 5f),
        end = Offset(cx, tapeY + 5f),
        strokeWidth = 2f
    )
}

/**
 * Draws a ultra-clean minimalist focus crosshair in the center of the screen.
 */
private fun DrawScope.drawMinimalCrosshair(
    cx: Float,
    cy: Float,
    refSize: Float
) {
    // The ticks are slightly longer than the reticle's but have a smaller gap; at 1080 px, that is
    // 43.2 px and 12.96 px.
    val tickLen = refSize * 0.04f // Adaptive length
    val gap = refSize * 0.012f    // Adaptive gap
    val strokeW = 1.8f
    // The fixed 0.7 alpha keeps this crosshair static, because no animated values are passed in.
    val strokeColor = CyberCyan.copy(alpha = 0.7f)

    // Horizontal lines
    drawLine(strokeColor, Offset(cx - gap - tickLen, cy), Offset(cx - gap, cy), strokeW)
    // No cap is given here, so these lines use the default butt ends, unlike the square-capped
    // reticle ticks.
    drawLine(strokeColor, Offset(cx + gap, cy), Offset(cx + gap + tickLen, cy), strokeW)

    // Vertical lines
    drawLine(strokeColor, Offset(cx, cy - gap - tickLen), Offset(cx, cy - gap), strokeW)
    drawLine(strokeColor, Offset(cx, cy + gap), Offset(cx, cy + gap + tickLen), strokeW)
}
