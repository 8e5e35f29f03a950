/*
 * Three image-save presets, each pairing a stored key and display texts with a JPEG quality (85,
 * 92 or 96) and a CameraX capture mode.
 */
package com.example.staffcamera

import androidx.camera.core.ImageCapture

enum class ImageSaveQuality(
    val storageValue: String,
    val label: String,
    val description: String,
    val jpegQuality: Int,
    val captureMode: Int
) {
    FAST("fast", "Nhanh", "Tối ưu tốc độ", 85, ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY),
    STANDARD("standard", "Trung bình", "Tiêu chuẩn", 92, ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY),
    HIGH("high", "Đẹp", "Sắc nét cao", 96, ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY);

    companion object {
        val default: ImageSaveQuality = STANDARD

        /**
         * A null or unknown value, such as "ultra", falls back to STANDARD.
         */
        fun fromStorageValue(value: String?): ImageSaveQuality {
            return entries.firstOrNull { it.storageValue == value } ?: default
        }
    }
}
