// Stand-in for the camera device under Robolectric: the phone's two cameras as CameraManager
// lists them (back "0" with flash, front "1"), added whenever a CameraManager is created.
package com.example.staffcamera.device

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Range
import android.util.Size
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder

@Implements(CameraManager::class)
class StandInCameraManager : ShadowCameraManager() {
    init {
        // The camera list is static and reset per test; each Context has its own CameraManager.
        if (cameraIdList.isEmpty()) {
            // Unlike a real CameraManager, this shadow gives every test the same fixed
            // characteristics. Both cameras have a 4000x3000 sensor, LIMITED hardware level and
            // output sizes from 320x240 to 1920x1080. Zoom runs 0.6 to 10 on the back camera and 1
            // to 4 on the front.
            addCamera("0", camera(CameraMetadata.LENS_FACING_BACK, 90, flash = true, zoom = Range(0.6f, 10f)))
            addCamera("1", camera(CameraMetadata.LENS_FACING_FRONT, 270, flash = false, zoom = Range(1f, 4f)))
        }
        StandInMediaCodec.listEncoders()
    }

    private fun camera(facing: Int, orientation: Int, flash: Boolean, zoom: Range<Float>): CameraCharacteristics {
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(c)
        val streams = StreamConfigurationMapBuilder.newBuilder()
        // Internal format codes: 33 BLOB (JPEG), 35 YUV_420_888, 34 PRIVATE. CameraX caps Preview at the
        // display size (Robolectric's default screen is 320x470), hence 320x240.
        for (format in intArrayOf(33, 35, 34)) {
            for (size in listOf(Size(320, 240), Size(640, 480), Size(1280, 720), Size(1440, 1080), Size(1920, 1080))) {
                streams.addOutputSize(format, size)
            }
        }
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        shadow.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(4000, 3000))
        shadow.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, zoom)
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, zoom.upper)
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build())
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(
            CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
            CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO))
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES,
            if (flash) intArrayOf(CameraMetadata.CONTROL_AE_MODE_ON, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH,
                CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH)
            else intArrayOf(CameraMetadata.CONTROL_AE_MODE_ON))
        shadow.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES,
            intArrayOf(CameraMetadata.CONTROL_AWB_MODE_OFF, CameraMetadata.CONTROL_AWB_MODE_AUTO))
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1)
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1)
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 1)
        return c
    }
}
