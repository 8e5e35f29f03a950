// Stand-in for the camera device under Robolectric: the capture session answers every request the
// way a camera HAL would - capture started/completed with a result that echoes the request, 3A
// states, a repeating stream ticking at ~30 fps, a JPEG frame for every JPEG ImageReader target,
// and a picture for each RGBA ImageReader target whose consumer listens (the video effect's stream).
// CameraX (API 28+) uses only the Executor variants of capture/repeat; Robolectric's own shadow
// keeps the Handler variants.
package com.example.staffcamera.device

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers

@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class StandInCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject private lateinit var session: CameraCaptureSessionImpl
    private val main = Handler(Looper.getMainLooper())
    private var repeating: Runnable? = null
    private var sequence = 0
    private var frameNumber = 0L
    private var lastTimestamp = 0L
    private var focusedFrom = Long.MAX_VALUE // frame from which AF is focused and locked

    @Implementation
    override fun captureSingleRequest(request: CaptureRequest, executor: Executor, callback: CaptureCallback?) =
        captureBurstRequests(listOf(request), executor, callback)

    @Implementation
    fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CaptureCallback?): Int {
        requests.forEach { shoot(it, executor, callback) }
        return nextSequence()
    }

    @Implementation
    override fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CaptureCallback?) =
        setRepeatingBurstRequests(listOf(request), executor, callback)

    @Implementation
    fun setRepeatingBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CaptureCallback?): Int {
        stopRepeating()
        val tick = object : Runnable {
            override fun run() {
                requests.forEach { shoot(it, executor, callback) }
                // Repeating frames come every 33 ms on the main looper, whatever the request's
                // frame duration or FPS range, unlike a real device, whose frame rate follows
                // those settings.
                main.postDelayed(this, 33)
            }
        }
        synchronized(this) { repeating = tick }
        main.post(tick)
        return nextSequence()
    }

    @Implementation
    fun stopRepeating() {
        synchronized(this) { repeating?.let(main::removeCallbacks); repeating = null }
    }

    @Implementation
    fun abortCaptures() = stopRepeating()

    @Implementation
    override fun close() {
        stopRepeating()
        super.close()
    }

    @Synchronized
    private fun nextSequence() = ++sequence

    /** One frame: the result echoes the request; JPEG targets get an encoded picture. */
    @Synchronized
    private fun shoot(request: CaptureRequest, executor: Executor, callback: CaptureCallback?) {
        val timestamp = maxOf(SystemClock.elapsedRealtimeNanos(), lastTimestamp + 1).also { lastTimestamp = it }
        val frame = ++frameNumber
        // AE and AWB always report CONVERGED, even right after an AE precapture trigger, where a
        // real device passes through PRECAPTURE; only the listed request keys are echoed into the
        // result.
        val result = TotalCaptureResultBuilder.newBuilder().apply {
            echo(request, CaptureRequest.CONTROL_ZOOM_RATIO, CaptureResult.CONTROL_ZOOM_RATIO)
            echo(request, CaptureRequest.SCALER_CROP_REGION, CaptureResult.SCALER_CROP_REGION)
            echo(request, CaptureRequest.CONTROL_AF_MODE, CaptureResult.CONTROL_AF_MODE)
            echo(request, CaptureRequest.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE)
            echo(request, CaptureRequest.CONTROL_AWB_MODE, CaptureResult.CONTROL_AWB_MODE)
            echo(request, CaptureRequest.CONTROL_AF_REGIONS, CaptureResult.CONTROL_AF_REGIONS)
            echo(request, CaptureRequest.CONTROL_AE_REGIONS, CaptureResult.CONTROL_AE_REGIONS)
            echo(request, CaptureRequest.CONTROL_AWB_REGIONS, CaptureResult.CONTROL_AWB_REGIONS)
            echo(request, CaptureRequest.FLASH_MODE, CaptureResult.FLASH_MODE)
            set(CaptureResult.CONTROL_AF_STATE, afState(request, frame))
            set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
            set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
            set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
        }.build()
        ReflectionHelpers.setField(CaptureResult::class.java, result, "mRequest", request)
        for (target in request.targets) {
            val reader = StandInImageReader.readerOf(target) ?: continue
            if (reader.isJpeg()) {
                val orientation = request.get(CaptureRequest.JPEG_ORIENTATION) ?: 0
                reader.deliver(jpegFrame(reader.size.width, reader.size.height, frame, orientation), timestamp)
            } else {
                reader.deliverPicture(timestamp) { picture(it, reader.size.width, reader.size.height, frame) }
            }
        }
        // Each frame gets only onCaptureStarted and onCaptureCompleted, with no
        // onCaptureProgressed, onCaptureFailed or onCaptureSequenceCompleted, unlike a real
        // session, which ends each sequence with onCaptureSequenceCompleted.
        executor.execute {
            callback?.onCaptureStarted(session, request, timestamp, frame)
            callback?.onCaptureCompleted(session, request, result)
        }
    }

    private fun <T> TotalCaptureResultBuilder.echo(request: CaptureRequest, from: CaptureRequest.Key<T>, to: CaptureResult.Key<T>) {
        request.get(from)?.let { set(to, it) }
    }

    /** AF: a START trigger scans for a few frames, then stays focused and locked until CANCEL. */
    private fun afState(request: CaptureRequest, frame: Long): Int {
        when (request.get(CaptureRequest.CONTROL_AF_TRIGGER)) {
            CaptureRequest.CONTROL_AF_TRIGGER_START -> {
                // A START trigger always locks focus three frames later, so NOT_FOCUSED_LOCKED
                // never appears, unlike a real AF scan, which can fail; e.g. START on frame 10
                // scans frames 10 to 12 and reports locked from frame 13.
                focusedFrom = frame + 3
                focusRegions = request.get(CaptureRequest.CONTROL_AF_REGIONS)?.toList()
            }
            CaptureRequest.CONTROL_AF_TRIGGER_CANCEL -> focusedFrom = Long.MAX_VALUE
        }
        val continuous = request.get(CaptureRequest.CONTROL_AF_MODE) in listOf(
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
        return when {
            focusedFrom == Long.MAX_VALUE ->
                if (continuous) CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED else CaptureResult.CONTROL_AF_STATE_INACTIVE
            frame < focusedFrom -> CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN
            else -> CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
        }
    }

    /** The test picture: a gradient, and a disc that moves with the frame number. */
    private fun picture(canvas: Canvas, width: Int, height: Int, frame: Long) = canvas.apply {
        drawPaint(Paint().apply {
            shader = LinearGradient(0f, 0f, width.toFloat(), height.toFloat(), Color.BLUE, Color.YELLOW, Shader.TileMode.CLAMP)
        })
        drawCircle((frame * 16 % width).toFloat(), height / 2f, minOf(width, height) / 6f, Paint().apply { color = Color.RED })
    }

    /** Draws the test picture and encodes it with EXIF orientation. */
    private fun jpegFrame(width: Int, height: Int, frame: Long, orientation: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        picture(Canvas(bitmap), width, height, frame)
        val file = File.createTempFile("frame", ".jpg")
        try {
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            ExifInterface(file).apply {
                val exifOrientation = when (orientation) {
                    90 -> ExifInterface.ORIENTATION_ROTATE_90
                    180 -> ExifInterface.ORIENTATION_ROTATE_180
                    270 -> ExifInterface.ORIENTATION_ROTATE_270
                    else -> ExifInterface.ORIENTATION_NORMAL
                }
                setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation.toString())
                saveAttributes()
            }
            return file.readBytes()
        } finally {
            file.delete()
        }
    }

    companion object {
        /** The AF regions of the last focus trigger that reached the device. */
        @Volatile
        var focusRegions: List<android.hardware.camera2.params.MeteringRectangle>? = null
    }
}
