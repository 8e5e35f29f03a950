/*
 * Persists the camera's user options in a Preferences DataStore reached through context.dataStore,
 * and rebuilds them into one SettingsData. loadSettings reads a single snapshot and fills any
 * absent key with a default. Each setter runs its own edit transaction that touches only its own
 * keys. The capture aspect ratio shares state with the older widescreen flag:
 * setCaptureAspectRatio keeps both in step, and loadSettings consults the flag only when no ratio
 * string is stored.
 */
package com.example.staffcamera

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

/**
 * Values are saved under these string names, so renaming one leaves existing saved data unread and
 * loads fall back to defaults.
 */
object SettingsStore {
    private val KEY_USE_LOGO = booleanPreferencesKey("use_logo")
    private val KEY_LOGO_SIZE = floatPreferencesKey("logo_size")
    private val KEY_LOGO_ALPHA = floatPreferencesKey("logo_alpha")
    private val KEY_CUSTOM_LOGO_URI = stringPreferencesKey("custom_logo_uri")
    private val KEY_USE_WIDESCREEN = booleanPreferencesKey("use_widescreen")
    private val KEY_CAPTURE_ASPECT_RATIO = stringPreferencesKey("capture_aspect_ratio")
    private val KEY_IMAGE_SAVE_QUALITY = stringPreferencesKey("image_save_quality")
    private val KEY_EXTRA_LINE = stringPreferencesKey("extra_line")
    private val KEY_WATERMARK_TEMPLATE = stringPreferencesKey("watermark_template")
    private val KEY_WATERMARK_POSITION = stringPreferencesKey("watermark_position")
    private val KEY_SHUTTER_SOUND = booleanPreferencesKey("shutter_sound")

    /**
     * Absent keys take defaults; a fresh install gives a visible logo at size 0.18 and alpha 0.85,
     * a ratio derived from a widescreen flag of true, an empty extra line and the shutter sound
     * on. The quality, template and position helpers receive null when nothing is saved for them.
     */
    suspend fun loadSettings(context: Context): SettingsData {
        // first() takes the current snapshot and stops collecting, so the returned SettingsData
        // does not change after later edits; only a fresh call sees them.
        val prefs = context.dataStore.data.first()
        return SettingsData(
            useLogo = prefs[KEY_USE_LOGO] ?: true,
            logoSize = prefs[KEY_LOGO_SIZE] ?: 0.18f,
            logoAlpha = prefs[KEY_LOGO_ALPHA] ?: 0.85f,
            customLogoUriString = prefs[KEY_CUSTOM_LOGO_URI],
            // Older installs only stored the widescreen flag; fall back to it when no ratio is saved
            captureAspectRatio = prefs[KEY_CAPTURE_ASPECT_RATIO]?.let(CaptureAspectRatio::fromStorageValue)
                ?: CaptureAspectRatio.fromLegacyWidescreen(prefs[KEY_USE_WIDESCREEN] ?: true),
            imageSaveQuality = ImageSaveQuality.fromStorageValue(prefs[KEY_IMAGE_SAVE_QUALITY]),
            extraLine = prefs[KEY_EXTRA_LINE] ?: "",
            watermarkTemplate = WatermarkTemplate.fromStorageValue(prefs[KEY_WATERMARK_TEMPLATE]),
            watermarkPosition = WatermarkPosition.fromStorageValue(prefs[KEY_WATERMARK_POSITION]),
            shutterSound = prefs[KEY_SHUTTER_SOUND] ?: true
        )
    }

    suspend fun setShutterSound(context: Context, value: Boolean) {
        context.dataStore.edit { it[KEY_SHUTTER_SOUND] = value }
    }

    suspend fun setUseLogo(context: Context, value: Boolean) {
        context.dataStore.edit { it[KEY_USE_LOGO] = value }
    }

    suspend fun setLogoSize(context: Context, value: Float) {
        context.dataStore.edit { it[KEY_LOGO_SIZE] = value }
    }

    suspend fun setLogoAlpha(context: Context, value: Float) {
        context.dataStore.edit { it[KEY_LOGO_ALPHA] = value }
    }

    suspend fun setCustomLogoUriString(context: Context, value: String?) {
        context.dataStore.edit {
            // Removing the key, rather than storing an empty string, makes loadSettings return
            // null for customLogoUriString again.
            if (value == null) {
                it.remove(KEY_CUSTOM_LOGO_URI)
            } else {
                it[KEY_CUSTOM_LOGO_URI] = value
            }
        }
    }

    /**
     * Writes only the legacy flag; once a ratio string has been saved, loadSettings no longer
     * reads this value.
     */
    suspend fun setUseWidescreen(context: Context, value: Boolean) {
        context.dataStore.edit { it[KEY_USE_WIDESCREEN] = value }
    }

    suspend fun setCaptureAspectRatio(context: Context, value: CaptureAspectRatio) {
        context.dataStore.edit {
            it[KEY_CAPTURE_ASPECT_RATIO] = value.storageValue
            // Mirrors the ratio into the legacy flag, true only for RATIO_16_9, so both keys
            // change together in one edit.
            it[KEY_USE_WIDESCREEN] = value == CaptureAspectRatio.RATIO_16_9
        }
    }

    suspend fun setImageSaveQuality(context: Context, value: ImageSaveQuality) {
        context.dataStore.edit { it[KEY_IMAGE_SAVE_QUALITY] = value.storageValue }
    }

    suspend fun setExtraLine(context: Context, value: String) {
        context.dataStore.edit { it[KEY_EXTRA_LINE] = value }
    }

    suspend fun setWatermarkTemplate(context: Context, value: WatermarkTemplate) {
        context.dataStore.edit { it[KEY_WATERMARK_TEMPLATE] = value.storageValue }
    }

    suspend fun setWatermarkPosition(context: Context, value: WatermarkPosition) {
        context.dataStore.edit { it[KEY_WATERMARK_POSITION] = value.storageValue }
    }
}
