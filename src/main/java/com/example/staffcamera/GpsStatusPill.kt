/*
 * Draws a small tappable GPS status pill for the camera screen, along with two icon helpers and
 * three empty callbacks. GpsStatusPill works out a single ready state from the location flag and
 * the coordinate text. That state sets the border, dot, label and icon colours. A tap anywhere on
 * the pill calls onRefreshGps, and sizes shrink on narrow screens.
 */
package com.example.staffcamera

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

fun templateSelected(it: WatermarkTemplate) { }
fun positionSelected(it: WatermarkPosition) { }
fun flagChanged(value: Boolean) {}

@Composable
fun photoLibraryIcon(size: Dp) { Icon(Icons.Default.PhotoLibrary, "Thư viện", Modifier.size(size), tint = CyberCyan) }

@Composable
fun flipCameraIcon(size: Dp) { Icon(Icons.Default.FlipCameraAndroid, "Đảo camera", Modifier.size(size), tint = IconMuted) }

@Composable
fun GpsStatusPill(hasLocation: Boolean, coordinates: String, onRefreshGps: () -> Unit, modifier: Modifier = Modifier) {
    // The comparison is strictly less-than, so a 340dp-wide screen gets the compact sizes (7dp
    // horizontal padding, 8.5sp text) while exactly 360dp gets the regular ones (10dp, 9.5sp).
    val isCompactScreen = LocalConfiguration.current.screenWidthDp < 360
    // A fix counts only once real coordinates replace the "still fetching" placeholder text
    val isReady = hasLocation && coordinates.isNotBlank() && !coordinates.contains("Đang lấy")
    // Clipping comes before the background, so the translucent dark fill follows the rounded
    // corners. Clickable comes before padding, so the padded area also responds to taps.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xDD09111C))
            .border(0.8.dp, if (isReady) CyberCyan.copy(alpha = 0.7f) else CyberGold.copy(alpha = 0.6f), RoundedCornerShape(6.dp))
            .clickable(onClick = onRefreshGps)
            .padding(horizontal = if (isCompactScreen) 7.dp else 10.dp, vertical = if (isCompactScreen) 3.dp else 4.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(if (isCompactScreen) 4.dp else 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // This is the status dot: green when ready, gold while scanning.
            Box(Modifier.size(if (isCompactScreen) 5.dp else 6.dp).clip(CircleShape).background(if (isReady) Color(0xFF00E676) else CyberGold))
            // The label is a fixed literal, so "±3m" is not measured. The coordinates text is only
            // used to decide readiness and is never displayed.
            Text(if (isReady) "GPS LOCKED (±3m)" else "GPS: SCANNING...", color = if (isReady) Color.White else CyberGold, fontSize = if (isCompactScreen) 8.5.sp else 9.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp)
            // The icon has no click handler of its own; taps reach onRefreshGps through the outer
            // Box.
            Icon(Icons.Default.MyLocation, contentDescription = "Làm mới GPS", modifier = Modifier.size(if (isCompactScreen) 10.dp else 11.dp), tint = if (isReady) CyberCyan else CyberGold)
        }
    }
}
