/*
 * Checks how the setting enums and SettingsStore read stored values. Unknown or missing strings
 * map to a fixed default per enum, except the capture ratio. The ratio gives null so that
 * loadSettings can fall back to the legacy widescreen flag. Saving a ratio writes both the ratio
 * key and that flag, and a null logo URI removes the stored one. The ratio test expects nothing
 * stored at its start, so it depends on the @Before reset.
 */
package com.example.staffcamera

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsRulesTest {
    @Before
    fun clear() = resetAppState()

    @Test
    fun unknownStoredValuesFallBack() {
        assertEquals(ImageSaveQuality.STANDARD, ImageSaveQuality.fromStorageValue("ultra"))
        assertEquals(ImageSaveQuality.HIGH, ImageSaveQuality.fromStorageValue("high"))
        assertEquals(WatermarkPosition.BOTTOM_LEFT, WatermarkPosition.fromStorageValue(null))
        assertEquals(WatermarkTemplate.STAFF_FULL, WatermarkTemplate.fromStorageValue("gone"))
        assertEquals(WatermarkTemplate.WORK_REPORT, WatermarkTemplate.fromStorageValue("work_report"))
        // Null here rather than a default is what lets loadSettings choose the ratio from the flag
        // instead, as the next test checks.
        assertNull(CaptureAspectRatio.fromStorageValue("1_1"))
        assertEquals(CaptureAspectRatio.RATIO_4_3, CaptureAspectRatio.fromStorageValue("4_3"))
    }

    @Test
    fun missingRatioFollowsTheLegacyWidescreenFlag() = runBlocking {
        // With nothing stored, the ratio is 16:9, so a missing flag counts as widescreen.
        assertEquals(CaptureAspectRatio.RATIO_16_9, SettingsStore.loadSettings(app).captureAspectRatio)
        SettingsStore.setUseWidescreen(app, false)
        assertEquals(CaptureAspectRatio.RATIO_4_3, SettingsStore.loadSettings(app).captureAspectRatio)
        // An unreadable ratio also falls back to the flag.
        app.dataStore.edit { it[stringPreferencesKey("capture_aspect_ratio")] = "1_1" }
        // The raw "1_1" goes straight into the store while the flag is still false from the setter
        // call above, so 4:3 shows that the flag decided, not a default.
        assertEquals(CaptureAspectRatio.RATIO_4_3, SettingsStore.loadSettings(app).captureAspectRatio)
    }

    @Test
    fun savingARatioKeepsTheLegacyFlagInStep() = runBlocking {
        val widescreen = booleanPreferencesKey("use_widescreen")
        SettingsStore.setCaptureAspectRatio(app, CaptureAspectRatio.RATIO_4_3)
        // The flag and ratio are read back by raw key name, so renaming either key in
        // SettingsStore breaks these checks.
        assertEquals(false, app.dataStore.data.first()[widescreen])
        SettingsStore.setCaptureAspectRatio(app, CaptureAspectRatio.RATIO_16_9)
        assertEquals(true, app.dataStore.data.first()[widescreen])
        assertEquals("16_9", app.dataStore.data.first()[stringPreferencesKey("capture_aspect_ratio")])
    }

    @Test
    fun clearingTheLogoRemovesIt() = runBlocking {
        SettingsStore.setCustomLogoUriString(app, "content://logo/1")
        assertEquals("content://logo/1", SettingsStore.loadSettings(app).customLogoUriString)
        SettingsStore.setCustomLogoUriString(app, null)
        assertNull(SettingsStore.loadSettings(app).customLogoUriString)
    }
}
