// Stand-in for the camera device's output under Robolectric: a JPEG ImageReader hands out the
// frames the stand-in capture session encoded for it, and an RGBA one whose consumer listens the
// pictures it painted, one at a time (frames drawn into a native reader's surface with lockCanvas
// get no image-available event, and releasing one was seen to hang); other readers stay native.
package com.example.staffcamera.device

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.util.Size
import android.view.Surface
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNativeImageReader
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(value = ImageReader::class, minSdk = Build.VERSION_CODES.P, isInAndroidSdk = false,
    callNativeMethodsByDefault = true)
class StandInImageReader : ShadowNativeImageReader() {
    @RealObject private lateinit var reader: ImageReader
    private val frames = ArrayDeque<FrameImage>()
    @Volatile private var pictureQueued = false
    private var picture: Bitmap? = null
    private var pixels: ByteBuffer? = null

    @ForType(ImageReader::class)
    internal interface ReaderDirect {
        @Direct fun acquireNextImage(): Image?
        @Direct fun acquireLatestImage(): Image?
    }

    @Implementation
    fun acquireNextImage(): Image? =
        synchronized(frames) { frames.removeFirstOrNull() }
            ?: if (isJpeg()) null else reflector(ReaderDirect::class.java, reader).acquireNextImage()

    /**
     * Skipped older frames are dropped without being closed, unlike ImageReader, which closes
     * every image it skips.
     */
    @Implementation
    fun acquireLatestImage(): Image? =
        synchronized(frames) { frames.lastOrNull().also { frames.clear() } }
            ?: if (isJpeg()) null else reflector(ReaderDirect::class.java, reader).acquireLatestImage()

    fun isJpeg() = reader.imageFormat == ImageFormat.JPEG

    val size get() = Size(reader.width, reader.height)

    /** Queues an encoded frame and fires the reader's image-available event, as the native side would. */
    fun deliver(jpeg: ByteArray, timestamp: Long) {
        synchronized(frames) { frames.addLast(FrameImage(ImageFormat.JPEG, size, timestamp, ByteBuffer.wrap(jpeg), 0, 0)) }
        postImageAvailable()
    }

    /**
     * Paints a picture into an RGBA reader whose consumer listens, once it has closed the last one
     * (as a stream buffer comes back to the camera), and queues it with its event.
     */
    fun deliverPicture(timestamp: Long, paint: (Canvas) -> Unit) {
        if (reader.imageFormat != PixelFormat.RGBA_8888 || pictureQueued ||
            ReflectionHelpers.getField<Any?>(reader, "mListener") == null) return
        val bitmap = picture ?: Bitmap.createBitmap(reader.width, reader.height, Bitmap.Config.ARGB_8888).also { picture = it }
        paint(Canvas(bitmap))
        val buffer = pixels ?: ByteBuffer.allocate(bitmap.byteCount).also { pixels = it }
        buffer.clear()
        bitmap.copyPixelsToBuffer(buffer)
        buffer.rewind()
        pictureQueued = true
        synchronized(frames) {
            frames.addLast(FrameImage(PixelFormat.RGBA_8888, size, timestamp, buffer, reader.width * 4, 4) { pictureQueued = false })
        }
        postImageAvailable()
    }

    private fun postImageAvailable() {
        ImageReader::class.java.getDeclaredMethod("postEventFromNative", Any::class.java)
            .apply { isAccessible = true }
            .invoke(null, WeakReference(reader))
    }

    companion object {
        /** The reader stand-in that consumes [surface], if any. */
        fun readerOf(surface: Surface): StandInImageReader? {
            val surfaceShadow: Any = Shadow.extract(surface)
            val reader = surfaceShadow.javaClass.getDeclaredMethod("getContainerImageReader")
                .apply { isAccessible = true }
                .invoke(surfaceShadow) as ImageReader?
            return reader?.let { Shadow.extract(it) }
        }
    }

    class FrameImage(
        private val format: Int,
        private val size: Size,
        private val ts: Long,
        private val data: ByteBuffer,
        private val bytesPerRow: Int,
        private val bytesPerPixel: Int,
        private val onClose: () -> Unit = {}
    ) : Image() {
        private val plane = object : Plane() {
            override fun getRowStride() = bytesPerRow
            override fun getPixelStride() = bytesPerPixel
            override fun getBuffer(): ByteBuffer = data
        }

        init {
            mIsImageValid = true
        }

        override fun getFormat() = format
        override fun getWidth() = size.width
        override fun getHeight() = size.height
        override fun getTimestamp() = ts
        // Transform and scaling mode are always 0 here, whatever the producer set.
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(plane)
        override fun close() {
            if (mIsImageValid) onClose()
            mIsImageValid = false
        }
    }
}
