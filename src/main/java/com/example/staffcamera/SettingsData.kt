/*
 * Immutable snapshot of logo, capture and watermark settings; the last four fields have defaults,
 * and copy() yields changed versions.
 */
package com.example.staffcamera

data class SettingsData(
    val useLogo: Boolean,
    val logoSize: Float,
    val logoAlpha: Float,
    val customLogoUriString: String?,
    val captureAspectRatio: CaptureAspectRatio,
    val imageSaveQuality: ImageSaveQuality,
    val extraLine: String = "",
    val watermarkTemplate: WatermarkTemplate = WatermarkTemplate.default,
    val watermarkPosition: WatermarkPosition = WatermarkPosition.default,
    val shutterSound: Boolean = true
)
