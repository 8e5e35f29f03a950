/*
 * Renders one selectable category chip in a lazy list: the index picks a category from items, and
 * comparing it with the shared selectedCategory state sets the chip's colors and text weight.
 * Tapping the chip writes its category into that state, so every chip reading the state recomposes
 * and the highlight moves. isCompact only shrinks the padding and the font size.
 */
package com.example.staffcamera

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ItemContentLambda(
    private val items: List<WatermarkCategory>,
    private val isCompact: Boolean,
    private val selectedCategory: MutableState<WatermarkCategory>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws here.
        val cat = items[index]
        // Reference equality is enough because enum entries are singletons, so this matches == for
        // WatermarkCategory.
        val isSelected = selectedCategory.value === cat
        // Modifier order matters: clip comes before background and clickable, so the fill and the
        // ripple stay inside the 20 dp rounded shape. Padding comes last, so the padded area is
        // part of the click target.
        Box(
            modifier = Modifier
                .clip(
                    shape = RoundedCornerShape(
                        size = 20.dp
                    )
                )
                .background(
                    color = if (isSelected) Accent else Color(0xFF1E2634)
                )
                .border(
                    width = 1.dp,
                    color = if (isSelected) Accent else Color.White.copy(alpha = 0.08f),
                    shape = RoundedCornerShape(
                        size = 20.dp
                    )
                )
                .clickable(
                    onClick = { selectedCategory.value = cat }
                )
                .padding(
                    horizontal = (if (isCompact) 10 else 14).dp,
                    vertical = (if (isCompact) 4 else 6).dp
                )
        ) {
            Text(
                text = cat.title,
                color = if (isSelected) Color.Black else Color.White,
                fontSize = (if (isCompact) 11 else 12).sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}
