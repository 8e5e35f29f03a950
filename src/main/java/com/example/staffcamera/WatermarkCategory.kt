/*
 * Watermark categories, each with the title text that category chips display.
 */
package com.example.staffcamera

enum class WatermarkCategory(val title: String) {
    ALL("Tất cả"),
    GENERAL("Phổ biến"),
    TECHNICAL("Kỹ thuật")
}
