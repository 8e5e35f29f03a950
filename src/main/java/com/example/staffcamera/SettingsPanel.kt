/*
 * Draws the camera's settings sheet as a stateless Compose panel. Every value it shows comes in as
 * a parameter, and every user action goes back out through the matching callback, so the caller
 * owns all state and must pass the new value back in before a control visibly changes. Screen size
 * is read during composition to choose compact or regular sizing. A fixed header sits above a
 * scrollable body, which runs top to bottom through watermark template, aspect ratio, save
 * quality, shutter sound and logo sections. The logo details and the about row are composed only
 * when their flag or callback is present.
 */
package com.example.staffcamera

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Several parameters have defaults, so callers can leave out the template, shutter sound, about
 * and close wiring. With a defaulted no-op callback the control still reacts to taps, but its
 * shown value never changes, because the panel keeps no copy of any setting. The only state
 * remembered here is the scroll position and the aspect-ratio lambda.
 */
@Composable
fun SettingsPanel(
    modifier: Modifier = Modifier,
    useLogo: Boolean,
    onLogoToggle: (Boolean) -> Unit,
    captureAspectRatio: CaptureAspectRatio,
    onAspectRatioSelect: (CaptureAspectRatio) -> Unit,
    imageSaveQuality: ImageSaveQuality,
    onImageSaveQualitySelect: (ImageSaveQuality) -> Unit,
    watermarkTemplate: WatermarkTemplate = WatermarkTemplate.default,
    onWatermarkTemplateSelect: (WatermarkTemplate) -> Unit = {},
    watermarkPosition: WatermarkPosition = WatermarkPosition.default,
    onWatermarkPositionSelect: (WatermarkPosition) -> Unit = {},
    customLogoUri: Uri?,
    logoSize: Float,
    onLogoSizeChange: (Float) -> Unit,
    logoAlpha: Float,
    onLogoAlphaChange: (Float) -> Unit,
    extraLine: String,
    onExtraLineChange: (String) -> Unit,
    shutterSound: Boolean = true,
    onShutterSoundToggle: (Boolean) -> Unit = {},
    onPickLogo: () -> Unit,
    onAboutClick: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null
) {
    // true chọn 16:9, false chọn 4:3
    val selectAspectRatio: (Boolean) -> Unit = remember(onAspectRatioSelect) {
        { wide -> onAspectRatioSelect(if (wide) CaptureAspectRatio.RATIO_16_9 else CaptureAspectRatio.RATIO_4_3) }
    }
    // Reading the configuration here means the panel recomposes with new sizes when the screen
    // dimensions change, for example on rotation.
    val configuration = LocalConfiguration.current
    // Either dimension under its limit makes the layout compact. A 360 x 640 dp screen counts as
    // small because 640 < 660, while 411 x 891 dp does not.
    val isSmallScreen = configuration.screenWidthDp < 360 || configuration.screenHeightDp < 660
    // The same two padding values are reused for the header row and for the whole scrollable body,
    // so both shrink together on compact screens.
    val horizontalPadding = if (isSmallScreen) 8.dp else 12.dp
    val verticalPadding = if (isSmallScreen) 6.dp else 8.dp

    // clip comes before background so the fill follows the rounded corners; with the order swapped
    // the background would be painted as a plain rectangle.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF1A1F26))
    ) {
        // Header panel cài đặt siêu gọn
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding, vertical = verticalPadding),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Groups the icon and title so that SpaceBetween in the parent pushes this pair to the
            // left edge and the close button to the right.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.Settings,
                    contentDescription = null,
                    modifier = Modifier.size(if (isSmallScreen) 14.dp else 16.dp),
                    tint = Accent
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "CÀI ĐẶT",
                    color = Color.White,
                    fontSize = if (isSmallScreen) 12.sp else 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // The close button exists only when a callback is given, so an embedding that cannot
            // dismiss the panel shows just the title.
            if (onClose != null) {
                CircleIconButton(
                    onClose,
                    size = if (isSmallScreen) 28.dp else 34.dp
                ) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = null,
                        modifier = Modifier.size(if (isSmallScreen) 14.dp else 16.dp),
                        tint = Color.White
                    )
                }
            }
        }

        // Below this divider the body column uses weight(1f, fill = false). Inside a
        // height-bounded parent it shrinks to the leftover space and scrolls, so the header stays
        // on screen; on a tall screen it takes only the height its content needs.
        HorizontalDivider(color = Color.White.copy(alpha = 0.12f))

        // Cuộn an toàn bọc toàn bộ thông tin phía dưới
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontalPadding)
        ) {
            // Only this title and a few other texts in the body scale with isSmallScreen; several
            // section labels keep a fixed size.
            Text("Mẫu Watermark", color = IconMuted, fontSize = if (isSmallScreen) 11.5.sp else 12.5.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // One card is drawn per enum constant, in declaration order, so adding a template
                // to the enum adds a card here with no change to this file.
                WatermarkTemplate.entries.forEach { template ->
                    val selected = watermarkTemplate == template
                    // A selected card gets a tinted fill and a thicker accent border, while the
                    // others get a thin faint border. clickable sits before padding, so the padded
                    // area is part of the tap target.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (selected) Accent.copy(alpha = 0.22f) else Color(0xFF252B33))
                            .border(if (selected) 1.2.dp else 0.6.dp, if (selected) Accent else Color.White.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
                            .clickable { onWatermarkTemplateSelect(template) }
                            .padding(horizontal = 10.dp, vertical = if (isSmallScreen) 7.dp else 8.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // weight(1f) lets the text column take all width left after the badge,
                            // so a long title cannot push the badge off the card.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(template.title, color = if (selected) Accent else Color.White, fontSize = if (isSmallScreen) 11.sp else 12.sp, fontWeight = FontWeight.Bold)
                                // A blank subtitle skips both the spacer and the second text,
                                // leaving a one-line card.
                                if (template.subtitle.isNotBlank()) {
                                    Spacer(Modifier.height(1.dp))
                                    Text(template.subtitle, color = if (selected) Color.White.copy(alpha = 0.85f) else TextMuted, fontSize = if (isSmallScreen) 8.5.sp else 9.5.sp)
                                }
                            }
                            // The badge appears only on the card equal to watermarkTemplate. If
                            // several cards matched, each would show it, because equality is
                            // checked per card.
                            if (selected) {
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(Accent)
                                        .padding(horizontal = 6.dp, vertical = 2.dp)
                                ) {
                                    Text("Đang chọn", color = Color.Black, fontSize = 8.5.sp, fontWeight = FontWeight.ExtraBold)
                                }
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
            Spacer(Modifier.height(12.dp))

            // Chọn Tỷ Lệ Màn Hình
            Text("Tỉ lệ màn hình", color = IconMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Color(0xFF252B33)).padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Both flags are false when captureAspectRatio is neither of these two values, and
                // then neither tile is highlighted.
                val is169 = captureAspectRatio == CaptureAspectRatio.RATIO_16_9
                val is43 = captureAspectRatio == CaptureAspectRatio.RATIO_4_3

                // Tapping this tile calls selectAspectRatio(true), which maps to RATIO_16_9. The
                // tile stays unhighlighted until the caller passes that value back in.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (is169) Accent else Color.Transparent)
                        .clickable { selectAspectRatio(true) }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("16:9", color = if (is169) Color.Black else IconMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text("Widescreen", color = if (is169) Color.Black.copy(alpha = 0.7f) else TextMuted, fontSize = 9.sp)
                    }
                }

                // This tile calls selectAspectRatio(false), which maps to RATIO_4_3. Both tiles
                // use weight(1f), so they split the row evenly.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (is43) Accent else Color.Transparent)
                        .clickable { selectAspectRatio(false) }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("4:3", color = if (is43) Color.Black else IconMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text("Aspect Ratio", color = if (is43) Color.Black.copy(alpha = 0.7f) else TextMuted, fontSize = 9.sp)
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            // Chọn chất lượng ảnh lưu
            Text("Chất lượng lưu ảnh (Nhanh - Trung bình - Đẹp)", color = IconMuted, fontSize = if (isSmallScreen) 11.5.sp else 12.5.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Color(0xFF252B33)).padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Each quality entry gets an equal-weight tile, so with three entries each tile
                // gets a third of the row after the two 4 dp gaps. More entries make every tile
                // narrower.
                ImageSaveQuality.entries.forEach { quality ->
                    val selected = imageSaveQuality == quality
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (selected) Accent else Color.Transparent)
                            .border(0.8.dp, if (selected) Accent else Color.White.copy(alpha = 0.08f), RoundedCornerShape(6.dp))
                            .clickable { onImageSaveQualitySelect(quality) }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // Label and description are both held to one line with an ellipsis,
                            // because tile width shrinks as entries are added and wrapped text
                            // would make the tiles uneven in height.
                            Text(quality.label, color = if (selected) Color.Black else Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(quality.description, color = if (selected) Color.Black.copy(alpha = 0.7f) else TextMuted, fontSize = 8.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
            Spacer(Modifier.height(12.dp))

            // Cấu hình âm thanh chụp ảnh
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weighted left group takes the leftover width, so the switch keeps its full
                // size and a long status text is squeezed instead.
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        if (shutterSound) Icons.Default.VolumeUp else Icons.Default.VolumeOff,
                        contentDescription = null,
                        modifier = Modifier.size(if (isSmallScreen) 16.dp else 18.dp),
                        tint = if (shutterSound) Accent else IconMuted
                    )
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text("Âm thanh chụp", color = Color.White, fontSize = if (isSmallScreen) 11.5.sp else 12.5.sp, fontWeight = FontWeight.SemiBold)
                        // The status line switches with shutterSound. The icon and its tint on the
                        // lines above follow the same flag.
                        Text(
                            if (shutterSound) "Bật âm thanh & màn trập cơ" else "Tắt tiếng (Có hiệu ứng màn trập cơ)",
                            color = TextMuted,
                            fontSize = 8.5.sp
                        )
                    }
                }
                // Switch passes the toggled value, not the current one, so onShutterSoundToggle
                // receives the state the user asked for.
                Switch(
                    checked = shutterSound,
                    onCheckedChange = onShutterSoundToggle,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Accent,
                        checkedTrackColor = AccentDim,
                        uncheckedThumbColor = Color.Gray,
                        uncheckedTrackColor = Color(0xFF37474F)
                    )
                )
            }

            Spacer(Modifier.height(12.dp))
            HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
            Spacer(Modifier.height(12.dp))

            // The logo switch row has no small-screen variant; its label size and padding stay the
            // same on every screen.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Hiển thị logo", color = IconMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // Turning this off only hides the logo controls below. Their values are still held
                // by the caller and are shown again unchanged when it is turned back on.
                Switch(
                    checked = useLogo,
                    onCheckedChange = onLogoToggle,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Accent,
                        checkedTrackColor = AccentDim,
                        uncheckedThumbColor = Color.Gray,
                        uncheckedTrackColor = Color(0xFF37474F)
                    )
                )
            }

            // Every logo-specific control lives inside this block, so none of them is composed
            // while useLogo is false.
            if (useLogo) {
                Spacer(Modifier.height(10.dp))
                // The whole padded row is the tap target for onPickLogo. The panel does not open a
                // picker itself; the caller decides what picking means.
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Color(0xFF252B33)).clickable { onPickLogo() }.padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.AddPhotoAlternate, contentDescription = null, modifier = Modifier.size(20.dp), tint = Accent)
                    Spacer(Modifier.width(8.dp))
                    // Only null is checked here, so any non-null customLogoUri shows the chosen
                    // state in green, whether or not that Uri can still be read.
                    Text(if (customLogoUri != null) "Đã chọn logo - Nhấn để đổi" else "Chọn logo từ máy", color = if (customLogoUri != null) Color(0xFF81C784) else IconMuted, fontSize = 12.sp)
                }
                Spacer(Modifier.height(10.dp))
                // Each keystroke passes the full new string to onExtraLineChange. The field shows
                // only what the caller passes back as extraLine, so ignoring the callback leaves
                // the text frozen.
                OutlinedTextField(
                    value = extraLine,
                    onValueChange = onExtraLineChange,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp),
                    textStyle = TextStyle(color = Color.White, fontSize = 12.sp),
                    label = { Text("Dòng chữ thêm", fontSize = 11.sp) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = Color(0xFF141920),
                        unfocusedContainerColor = Color(0xFF141920),
                        cursorColor = Accent,
                        focusedBorderColor = Accent,
                        unfocusedBorderColor = Color.White.copy(alpha = 0.25f),
                        focusedLabelColor = Accent,
                        unfocusedLabelColor = IconMuted
                    )
                )
                Spacer(Modifier.height(10.dp))
                // The percentage is truncated, not rounded: 0.125 becomes 12.5, which shows as
                // 12%.
                Text("Kích thước logo: ${(logoSize * 100).toInt()}%", color = TextMuted, fontSize = 11.sp)
                // Drag values stay between 0.05 and 0.40, so the slider label reads from 5% to
                // 40%. No steps are set, so any value in between can be sent.
                Slider(value = logoSize, onValueChange = onLogoSizeChange, valueRange = 0.05f..0.40f, colors = SliderDefaults.colors(thumbColor = Accent, activeTrackColor = Accent))
                // The opacity label uses the same truncation, so 0.555 shows as 55%.
                Text("Độ mờ logo: ${(logoAlpha * 100).toInt()}%", color = TextMuted, fontSize = 11.sp)
                // The lower bound of 0.1 means the slider cannot make the logo fully transparent;
                // the weakest drag value shows as 10%.
                Slider(value = logoAlpha, onValueChange = onLogoAlphaChange, valueRange = 0.1f..1.0f, colors = SliderDefaults.colors(thumbColor = Accent, activeTrackColor = Accent))
            }

            // The about section, with its extra spacing and divider, is composed only when
            // onAboutClick is given, so the body ends right after the last section otherwise.
            if (onAboutClick != null) {
                Spacer(Modifier.height(14.dp))
                HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
                Spacer(Modifier.height(10.dp))
                // The icon and label are centred inside the full-width row, and the whole padded
                // row is the tap target for onAboutClick.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFF252B33))
                        .clickable { onAboutClick() }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.Info, contentDescription = null, modifier = Modifier.size(16.dp), tint = Accent)
                    Spacer(Modifier.width(8.dp))
                    Text("Giới thiệu & Hướng dẫn sử dụng", color = Color.White, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
