/*
 * Compose building blocks for the camera screen: a landscape control strip, decorative canvases
 * and small bordered buttons and badges. The two panels read the screen size in dp from
 * LocalConfiguration and switch between compact and regular dimensions at fixed thresholds. The
 * strip holds no state of its own; each button forwards a click straight to a callback the caller
 * passes in. The canvas pieces draw gradients and one-pixel stripes with low alpha, so they tint
 * whatever lies beneath them rather than covering it.
 */
package com.example.staffcamera

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LandscapeControlPanel(
    showSettings: Boolean,
    onSettingsToggle: () -> Unit,
    onWatermarkStudio: (() -> Unit)? = null,
    videoState: CameraManager.VideoRecordingState,
    onStartVideo: () -> Unit,
    onPauseResumeVideo: () -> Unit,
    onStopVideo: () -> Unit,
    onRefreshGps: () -> Unit,
    onCapture: () -> Unit,
    onGallery: () -> Unit,
    onFlipCamera: () -> Unit
) {
    // LocalConfiguration is a composition local, so a rotation or resize that changes the screen
    // dp recomposes this function and recomputes every size below.
    val config = LocalConfiguration.current
    // Smaller sizes on short or narrow landscape screens
    val shortLandscape = config.screenHeightDp < 420 || config.screenWidthDp < 700
    // For example, an 800x400 dp screen is short (400 < 420) and gets a 70dp strip with 8dp gaps.
    // A 900x450 dp screen passes both tests and gets 86dp with 14dp gaps.
    val panelWidth = if (shortLandscape) 70.dp else 86.dp
    val verticalPadding = if (shortLandscape) 6.dp else 10.dp
    val smallButtonSize = if (shortLandscape) 32.dp else 36.dp
    val smallIconSize = if (shortLandscape) 16.dp else 19.dp
    val gap = if (shortLandscape) 8.dp else 14.dp

    // Background comes before navigationBarsPadding, so the dark fill also spans the inset area
    // while the buttons are pushed clear of the navigation bar. The extra padding is then applied
    // inside that inset.
    Column(
        modifier = Modifier
            .width(panelWidth)
            .fillMaxHeight()
            .background(Color(0xFF091018))
            .navigationBarsPadding()
            .padding(horizontal = 4.dp, vertical = verticalPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Together with the matching weighted spacer at the bottom, this splits the leftover
        // height evenly, which centres the button stack even though the arrangement is Top.
        Spacer(Modifier.weight(1f))

        CyberIconButton(
            onClick = onGallery,
            size = smallButtonSize
        ) {
            Icon(Icons.Filled.PhotoLibrary, "Thư viện", Modifier.size(smallIconSize), tint = CyberCyan)
        }
        Spacer(Modifier.height(gap))

        // The same shortLandscape flag drives the shutter's compact mode, so its mode switches at
        // the same screen thresholds as the other sizes.
        ShutterButton(
            onClick = onCapture,
            compact = shortLandscape
        )

        Spacer(Modifier.height(gap))

        // Video controls are always stacked vertically here to fit the narrow strip, while the
        // shutter only goes compact on short or narrow screens.
        VideoRecordingControls(
            state = videoState,
            onStart = onStartVideo,
            onPauseResume = onPauseResumeVideo,
            onStop = onStopVideo,
            vertical = true,
            buttonSize = smallButtonSize,
            iconSize = smallIconSize
        )

        Spacer(Modifier.height(gap))

        CyberIconButton(onClick = onFlipCamera, size = smallButtonSize) {
            Icon(Icons.Filled.FlipCameraAndroid, "Đảo camera", Modifier.size(smallIconSize), tint = IconMuted)
        }

        Spacer(Modifier.weight(1f))
    }
}

/**
 * Draws horizontal scanlines across a 92dp strip in two passes. Offsets and steps are in pixels,
 * not dp, so the number of lines grows with screen density. At density 2 the height is 184px: the
 * cyan pass draws at y = 0, 4 … 184 (47 lines), and the 11 lines with y below 44 use the stronger
 * alpha.
 */
@Composable
fun TopControlScanlines() {
    Canvas(modifier = Modifier.fillMaxWidth().height(92.dp)) {
        var y = 0f
        while (y <= size.height) {
            drawLine(
                color = CyberCyan.copy(alpha = if (y < 44f) 0.075f else 0.045f),
                start = Offset(0f, y),
                end = Offset(size.width, y),
                strokeWidth = 1f
            )
            // Because the loop test is <=, a final line is drawn exactly on the bottom edge
            // whenever the height is a multiple of the step.
            y += 4f
        }
        // The second pass restarts at zero and draws every 8px shifted down by 2px. This places a
        // faint magenta line midway between every other pair of cyan lines.
        y = 0f
        while (y <= size.height) {
            drawLine(
                color = CyberMagenta.copy(alpha = 0.028f),
                start = Offset(0f, y + 2f),
                end = Offset(size.width, y + 2f),
                strokeWidth = 1f
            )
            y += 8f
        }
    }
}

/**
 * A narrow decorative rail: a dot, a gradient line, three stacked letters, a short line and a
 * second dot. Dense mode applies below 560dp tall or 720dp wide; for example, a 1280x600 dp screen
 * uses the 218dp height, the 172dp rail and 8sp letters.
 */
@Composable
fun SideFuturePanel(
    showSettings: Boolean,
    onSettingsToggle: () -> Unit,
    onWatermarkStudio: (() -> Unit)? = null
) {
    val config = LocalConfiguration.current
    val dense = config.screenHeightDp < 560 || config.screenWidthDp < 720
    val panelHeight = if (dense) 196.dp else 218.dp
    val railHeight = if (dense) 148.dp else 172.dp
    val labelSize = if (dense) 7.sp else 8.sp
    val compactInset = if (dense) 8.dp else 10.dp

    // Clip comes before background, so the gradient follows the 18dp rounded corners. The border
    // reuses the same shape, and the vertical padding is applied after it, so the insets sit
    // inside the border.
    Column(
        modifier = Modifier
            .width(42.dp)
            .height(panelHeight)
            .clip(RoundedCornerShape(18.dp))
            .background(
                Brush.verticalGradient(
                    listOf(
                        CyberPanelGlass,
                        Color(0xFF13131D).copy(alpha = 0.96f),
                        CyberPanel.copy(alpha = 0.98f)
                    )
                )
            )
            .border(1.dp, CyberCyan.copy(alpha = 0.52f), RoundedCornerShape(18.dp))
            .padding(vertical = if (dense) 8.dp else 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Box(
            modifier = Modifier
                .size(if (dense) 4.dp else 5.dp)
                .clip(CircleShape)
                .background(CyberCyan)
        )
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(railHeight)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            CyberCyan.copy(alpha = 0.52f),
                            CyberMagenta.copy(alpha = 0.28f),
                            Color.Transparent
                        )
                    )
                )
        )
        Column(
            modifier = Modifier.padding(horizontal = compactInset, vertical = if (dense) 6.dp else 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(if (dense) 2.dp else 3.dp)
        ) {
            // Only the first letter is drawn in solid cyan; the other two are drawn in translucent
            // magenta.
            listOf("S", "T", "P").forEach { letter ->
                Text(
                    letter,
                    color = if (letter == "S") CyberCyan else CyberMagenta.copy(alpha = 0.74f),
                    fontSize = labelSize,
                    fontWeight = FontWeight.Black
                )
            }
        }
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(if (dense) 18.dp else 22.dp)
                .background(CyberCyan.copy(alpha = 0.34f))
        )
        Box(
            modifier = Modifier
                .size(if (dense) 4.dp else 5.dp)
                .clip(CircleShape)
                .background(CyberYellow.copy(alpha = 0.44f))
        )
    }
}

/**
 * The center flag enlarges the canvas from 58x28dp to 84x42dp and raises the alpha of the fill and
 * accent lines. At density 2 and center=false (116x56px), the path runs from (6.96, 10.08) to the
 * top-left corner, across the top edge, then to (16.24, 25.76). This forms a wedge hanging from
 * the top edge that fades downward to transparent.
 */
@Composable
fun TopCornerGlow(center: Boolean = false) {
    Canvas(modifier = Modifier.width(if (center) 84.dp else 58.dp).height(if (center) 42.dp else 28.dp)) {
        val path = Path().apply {
            moveTo(size.width * 0.06f, size.height * 0.18f)
            lineTo(0f, 0f)
            lineTo(size.width, 0f)
            lineTo(size.width * 0.14f, size.height * 0.46f)
            close()
        }
        drawPath(path, Brush.verticalGradient(listOf(CyberCyan.copy(alpha = if (center) 0.26f else 0.18f), Color.Transparent)))
        drawLine(CyberMagenta.copy(alpha = if (center) 0.20f else 0.16f), Offset(0f, size.height * 0.28f), Offset(size.width * 0.5f, 0f), 2f)
        drawLine(CyberYellow.copy(alpha = if (center) 0.13f else 0.10f), Offset(size.width * 0.42f, size.height * 0.08f), Offset(size.width, size.height * 0.34f), 2f)
        var y = 0f
        // White stripes every 5px are drawn over the wedge and accent lines, because later draw
        // calls paint on top of earlier ones.
        while (y <= size.height) {
            drawLine(Color.White.copy(alpha = 0.035f), Offset(0f, y), Offset(size.width, y), 1f)
            y += 5f
        }
    }
}

/**
 * The badge is a fixed 31dp rounded square; the symbol uses the full color, while the border uses
 * the same color at 64% alpha.
 */
@Composable
fun WindowBadge(symbol: String, color: Color) {
    Box(
        modifier = Modifier
            .size(31.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(Color.Black.copy(alpha = 0.10f))
            .border(1.dp, color.copy(alpha = 0.64f), RoundedCornerShape(7.dp)),
        contentAlignment = Alignment.Center
    ) {
        Text(symbol, color = color, fontSize = 18.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
fun CyberSmallIconButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(
        modifier = modifier
            .size(23.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.16f))
            .border(1.dp, Color.White.copy(alpha = 0.16f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { content() }
}

@Composable
fun CyberMenuButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier.clip(RoundedCornerShape(3.dp))
            .background(Color.Black.copy(alpha = 0.14f))
            .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(3.dp))
            .clickable(onClick = onClick).padding(horizontal = 3.dp, vertical = 3.dp),
        contentAlignment = Alignment.Center
    ) { Text(text, color = Color.White.copy(alpha = 0.72f), fontSize = 6.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace) }
}
