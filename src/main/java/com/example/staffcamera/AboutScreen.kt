package com.example.staffcamera

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The experimental opt-in is needed because ModalBottomSheet and its state are experimental
 * Material 3 APIs; context is used only to launch the link intent.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutBottomSheet(
    context: Context,
    onDismissRequest: () -> Unit
) {
    // Skipping the partial state makes the sheet open straight to full height and close in one
    // step, with no half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The configuration is read during composition, so a rotation or resize recomposes the sheet
    // and re-evaluates the compact check below.
    val configuration = LocalConfiguration.current
    // Small screens get tighter spacing and smaller fonts
    val isCompact = configuration.screenWidthDp < 360 || configuration.screenHeightDp < 660

    // A swipe down or a tap on the scrim calls onDismissRequest; the sheet stays shown until the
    // caller removes it from composition.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        containerColor = Color(0xFF1E1E1E)
    ) {
        // Padding comes after verticalScroll, so it lies inside the scrolling content and scrolls
        // with it. The navigation-bar inset keeps the last line above the system bar. For example,
        // a 411 by 891 dp screen is not compact and gets 24 dp sides; a 320 dp wide screen gets 16
        // dp.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(
                    start = if (isCompact) 16.dp else 24.dp,
                    top = 4.dp,
                    end = if (isCompact) 16.dp else 24.dp,
                    bottom = if (isCompact) 16.dp else 28.dp
                ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "Staff Camera v2.3.0",
                color = Color.Cyan,
                fontWeight = FontWeight.Bold,
                fontSize = if (isCompact) 18.sp else 22.sp
            )
            Spacer(modifier = Modifier.height(if (isCompact) 6.dp else 10.dp))
            Text(
                "Giới thiệu",
                color = Color.White,
                fontSize = if (isCompact) 13.5.sp else 15.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                "Staff Camera là ứng dụng camera hỗ trợ chụp ảnh, quay video và gắn thông tin xác thực như thời gian, ngày tháng, địa chỉ GPS, dòng tùy chỉnh và watermark trực tiếp lên nội dung lưu lại.",
                color = Color.LightGray,
                fontSize = if (isCompact) 12.sp else 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = if (isCompact) 16.sp else 18.sp
            )
            Spacer(modifier = Modifier.height(if (isCompact) 12.dp else 20.dp))
            HorizontalDivider(thickness = 1.dp, color = Color.DarkGray)
            Spacer(modifier = Modifier.height(if (isCompact) 12.dp else 18.dp))
            // The width fraction is of the column's width after padding. Fit scales the drawable
            // to fit inside the fixed-height box without cropping and keeps its aspect ratio.
            Image(
                painter = painterResource(id = R.drawable.asl_logo),
                contentDescription = "VENDOR.EXAMPLE",
                modifier = Modifier
                    .fillMaxWidth(if (isCompact) 0.72f else 0.84f)
                    .height(if (isCompact) 80.dp else 112.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.height(if (isCompact) 8.dp else 10.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    "Copyright: © 2026 ",
                    color = Color(0xFF9AA3B2),
                    fontSize = if (isCompact) 11.5.sp else 13.sp
                )
                // Because clickable comes before padding, the 3 by 5 dp padding is inside the tap
                // area and enlarges the touch target beyond the text.
                Text(
                    "VENDOR.EXAMPLE",
                    color = Color.Cyan,
                    fontWeight = FontWeight.Black,
                    fontSize = if (isCompact) 11.5.sp else 13.sp,
                    modifier = Modifier
                        .clickable {
                            // An ACTION_VIEW intent with a web URI is resolved by whatever app
                            // handles such links, usually a browser.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example"))
                            context.startActivity(intent)
                        }
                        .padding(horizontal = 3.dp, vertical = 5.dp)
                )
            }
        }
    }
}
