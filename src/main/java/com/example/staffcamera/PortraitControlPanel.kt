/*
 * Lays out the portrait-mode bottom control strip in Compose. It reads the screen width and height
 * from the current configuration and sorts them into tight, compact or regular tiers, then picks
 * the padding, button and icon sizes for that tier. The settings panel appears only when
 * showSettingsPanel is true, and its height is capped per tier. Every value and callback is passed
 * straight through, so all state stays with the caller. Below a divider, one evenly spaced row
 * holds the gallery, shutter, video and flip-camera controls.
 */
package com.example.staffcamera

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

// Portrait control panel: the optional settings panel above a divider, then the
// gallery, capture, video and flip-camera buttons, sized by the current configuration.
@Composable
fun PortraitControlPanel(
    useLogo: Boolean,
    onLogoToggle: (Boolean) -> Unit,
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
    showSettingsPanel: Boolean,
    captureAspectRatio: CaptureAspectRatio,
    onAspectRatioSelect: (CaptureAspectRatio) -> Unit,
    imageSaveQuality: ImageSaveQuality,
    onImageSaveQualitySelect: (ImageSaveQuality) -> Unit,
    customLogoUri: Uri?,
    logoSize: Float,
    onLogoSizeChange: (Float) -> Unit,
    logoAlpha: Float,
    onLogoAlphaChange: (Float) -> Unit,
    extraLine: String,
    onExtraLineChange: (String) -> Unit,
    watermarkTemplate: WatermarkTemplate = WatermarkTemplate.default,
    onWatermarkTemplateSelect: (WatermarkTemplate) -> Unit = {},
    watermarkPosition: WatermarkPosition = WatermarkPosition.default,
    onWatermarkPositionSelect: (WatermarkPosition) -> Unit = {},
    shutterSound: Boolean = true,
    onShutterSoundToggle: (Boolean) -> Unit = {},
    onPickLogo: () -> Unit,
    onAboutClick: (() -> Unit)? = null,
    onFlipCamera: () -> Unit
) {
    // The configuration comes from a composition local, so a rotation or a window resize
    // recomposes this function and re-evaluates every tier below.
    val config = LocalConfiguration.current
    val isNarrow = config.screenWidthDp < 360
    val isShort = config.screenHeightDp < 660
    // A screen is compact when either dimension is small. For example, 400x640 dp is short, and so
    // compact, though it is not narrow.
    val isCompact = isShort || isNarrow
    // Tight is the stricter tier and is checked first in each size choice. Every tight screen is
    // also compact, since 580 < 660 and 330 < 360; for example, 320x700 dp is both.
    val isTight = config.screenHeightDp < 580 || config.screenWidthDp < 330

    // Tight wins over compact. A 340x700 dp screen is narrow but not tight, so it gets 12 dp
    // horizontal and 6 dp vertical padding.
    val panelHPad = if (isTight) 8.dp else if (isCompact) 12.dp else 16.dp
    val panelVPad = if (isTight) 4.dp else if (isCompact) 6.dp else 10.dp
    // The side buttons and the video controls share these sizes, so they shrink together. The
    // shutter gets only the compact flag.
    val buttonSize = if (isTight) 34.dp else if (isCompact) 36.dp else 40.dp
    val iconSize = if (isTight) 17.dp else if (isCompact) 18.dp else 20.dp

    // navigationBarsPadding is applied before the inner padding, so the panel padding adds to the
    // system navigation bar inset rather than overlapping it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF091018))
            .navigationBarsPadding()
            .padding(horizontal = panelHPad, vertical = panelVPad),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // When the panel is hidden, both it and its trailing spacer are skipped, and the divider
        // becomes the first child.
        if (showSettingsPanel) {
            // onClose is wired to onSettingsToggle, so closing from inside the panel goes through
            // the same toggle the caller owns.
            SettingsPanel(
                useLogo = useLogo,
                onLogoToggle = onLogoToggle,
                captureAspectRatio = captureAspectRatio,
                onAspectRatioSelect = onAspectRatioSelect,
                imageSaveQuality = imageSaveQuality,
                onImageSaveQualitySelect = onImageSaveQualitySelect,
                watermarkTemplate = watermarkTemplate,
                onWatermarkTemplateSelect = onWatermarkTemplateSelect,
                watermarkPosition = watermarkPosition,
                onWatermarkPositionSelect = onWatermarkPositionSelect,
                customLogoUri = customLogoUri,
                logoSize = logoSize,
                onLogoSizeChange = onLogoSizeChange,
                logoAlpha = logoAlpha,
                onLogoAlphaChange = onLogoAlphaChange,
                extraLine = extraLine,
                onExtraLineChange = onExtraLineChange,
                shutterSound = shutterSound,
                onShutterSoundToggle = onShutterSoundToggle,
                onPickLogo = onPickLogo,
                onAboutClick = onAboutClick,
                onClose = onSettingsToggle,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(
                        max = when {
                            // The panel may be shorter than this cap but never taller: 320, 380 or
                            // 450 dp by tier. This limits how much height it can take from the
                            // button row beneath.
                            isTight -> 320.dp
                            isCompact -> 380.dp
                            else -> 450.dp
                        }
                    )
            )
            Spacer(Modifier.height(6.dp))
        }

        // The divider is drawn whether or not settings are shown.
        HorizontalDivider(color = CyberCyan.copy(alpha = 0.15f))

        Spacer(Modifier.height(if (isCompact) 6.dp else 10.dp))

        // SpaceEvenly gives the four children equal gaps, so their order in code is their
        // left-to-right order on screen.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CyberIconButton(onClick = onGallery, size = buttonSize) {
                photoLibraryIcon(iconSize)
            }
            ShutterButton(
                onClick = onCapture,
                compact = isCompact            )
            // videoState travels together with the start, pause/resume and stop callbacks. Which
            // controls appear is decided inside VideoRecordingControls.
            VideoRecordingControls(
                state = videoState,
                onStart = onStartVideo,
                onPauseResume = onPauseResumeVideo,
                onStop = onStopVideo,
                buttonSize = buttonSize,
                iconSize = iconSize
            )
            CyberIconButton(onClick = onFlipCamera, size = buttonSize) {
                flipCameraIcon(iconSize)
            }
        }

        // This bottom gap is halved on compact screens.
        Spacer(Modifier.height(if (isCompact) 2.dp else 4.dp))
    }
}
