package com.example.staffcamera

enum class CaptureAspectRatio(
    val storageValue: String,
    val label: String
) {
    /**
     * storageValue is what gets persisted, so renaming it breaks lookup of saved settings.
     */
    RATIO_4_3("4_3", "4:3"),
    RATIO_16_9("16_9", "16:9");

    companion object {
        /**
         * Unknown stored strings give null, so the caller can fall back to the legacy flag.
         */
        fun fromStorageValue(value: String): CaptureAspectRatio? =
            entries.firstOrNull { it.storageValue == value }

        fun fromLegacyWidescreen(useWidescreen: Boolean): CaptureAspectRatio =
            if (useWidescreen) RATIO_16_9 else RATIO_4_3
    }
}
