/*
 * The four watermark corners, each with a string used for storage and a display title.
 */
package com.example.staffcamera

enum class WatermarkPosition(
    val storageValue: String,
    val title: String
) {
    BOTTOM_LEFT("bottom_left", "Dưới Trái"),
    BOTTOM_RIGHT("bottom_right", "Dưới Phải"),
    TOP_LEFT("top_left", "Trên Trái"),
    TOP_RIGHT("top_right", "Trên Phải");

    companion object {
        val default = BOTTOM_LEFT

        /**
         * Null or unknown stored values fall back to BOTTOM_LEFT, so this lookup never fails.
         */
        fun fromStorageValue(value: String?): WatermarkPosition =
            entries.firstOrNull { it.storageValue == value } ?: default
    }
}
