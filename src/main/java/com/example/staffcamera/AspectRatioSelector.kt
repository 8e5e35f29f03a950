/*
 * Renders one tappable label per CaptureAspectRatio entry, in declaration order, stacked in a
 * column or laid out in a row. The selection is not held here: the caller passes selected and
 * receives taps through onSelect, so the highlight moves only when the caller passes a new value.
 * A shared button lambda draws each entry, and each layout branch supplies its width.
 */
package com.example.staffcamera

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lays out one button per capture aspect ratio in a column or a row and
// highlights the selected one.
@Composable
fun AspectRatioSelector(selected: CaptureAspectRatio, onSelect: (CaptureAspectRatio) -> Unit, vertical: Boolean = false, compact: Boolean = false, buttonWidth: Dp? = null, fontSize: TextUnit? = null) {
    // An explicit buttonWidth wins over the compact default, but only the horizontal row uses it.
    val buttonW = buttonWidth ?: if (compact) 44.dp else 70.dp
    val textSize = fontSize ?: if (compact) 10.5.sp else 13.sp

    // The lambda reads selected, compact, textSize and onSelect from the enclosing call and takes
    // a Modifier so each layout branch can set the width.
    val renderButton = @Composable { r: CaptureAspectRatio, mod: Modifier ->
        val isSelected = r == selected
        // Clip comes before background so the fill follows the rounded corners, and clickable
        // comes before padding so the padded area also takes taps.
        Box(
            modifier = mod
                .clip(RoundedCornerShape(6.dp))
                .background(if (isSelected) CyberCyan else Color(0xCC091018))
                .border(0.8.dp, if (isSelected) CyberCyan else Color.White.copy(alpha = 0.15f), RoundedCornerShape(6.dp))
                .clickable { onSelect(r) }
                .padding(horizontal = if (compact) 4.dp else 12.dp, vertical = if (compact) 4.dp else 6.dp),
            contentAlignment = Alignment.Center
        ) {
            // maxLines = 1 keeps a long label from wrapping inside the fixed button width.
            Text(
                text = r.label,
                color = if (isSelected) Color.Black else Color.White,
                fontSize = textSize,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }

    if (vertical) {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The column uses a fixed 60.dp width, ignoring buttonWidth and compact.
            CaptureAspectRatio.entries.forEach { r -> renderButton(r, Modifier.width(60.dp)) }
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(if (compact) 3.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In the row, every button gets buttonW, for example 44.dp when compact and no width
            // is passed.
            CaptureAspectRatio.entries.forEach { r -> renderButton(r, Modifier.width(buttonW)) }
        }
    }
}
