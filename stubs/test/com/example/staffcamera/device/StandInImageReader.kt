// Stand-in for the camera device's JPEG output under Robolectric: a JPEG ImageReader hands out the
// frames the stand-in capture session encoded for it; other readers stay native.
package com.example.staffcamera.device

import android.graphics.ImageFormat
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
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(value = ImageReader::class, minSdk = Build.VERSION_CODES.P, isInAndroidSdk = false,
    callNativeMethodsByDefault = true)
class StandInImageReader : ShadowNativeImageReader() {
    @RealObject private lateinit var reader: ImageReader
    private val frames = ArrayDeque<JpegImage>()

    @ForType(ImageReader::class)
    internal interface ReaderDirect {
        @Direct fun acquireNextImage(): Image?
        @Direct fun acquireLatestImage(): Image?
    }

    @Implementation
    fun acquireNextImage(): Image? =
        if (isJpeg()) synchronized(frames) { frames.removeFirstOrNull() }
        else reflector(ReaderDirect::class.java, reader).acquireNextImage()

    @Implementation
    fun acquireLatestImage(): Image? =
        if (isJpeg()) synchronized(frames) { frames.lastOrNull().also { frames.clear() } }
        else reflector(ReaderDirect::class.java, reader).acquireLatestImage()

    private fun isJpeg() = reader.imageFormat == ImageFormat.JPEG

    val size get() = Size(reader.width, reader.height)

    /** Queues an encoded frame and fires the reader's image-available event, as the native side would. */
    fun deliver(jpeg: ByteArray, timestamp: Long) {
        synchronized(frames) { frames.addLast(JpegImage(size, timestamp, jpeg)) }
        ImageReader::class.java.getDeclaredMethod("postEventFromNative", Any::class.java)
            .apply { isAccessible = true }
            .invoke(null, WeakReference(reader))
    }

    companion object {
        /** The JPEG reader stand-in that consumes [surface], if any. */
        fun jpegReaderOf(surface: Surface): StandInImageReader? {
            val surfaceShadow: Any = Shadow.extract(surface)
            val reader = surfaceShadow.javaClass.getDeclaredMethod("getContainerImageReader")
                .apply { isAccessible = true }
                .invoke(surfaceShadow) as ImageReader?
            return if (reader?.imageFormat == ImageFormat.JPEG) Shadow.extract(reader) else null
        }
    }

    class JpegImage(private val size: Size, private val ts: Long, jpeg: ByteArray) : Image() {
        private val plane = object : Plane() {
            private val buffer = ByteBuffer.wrap(jpeg)
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = buffer
        }

        init {
            mIsImageValid = true
        }

        override fun getFormat() = ImageFormat.JPEG
        override fun getWidth() = size.width
        override fun getHeight() = size.height
        override fun getTimestamp() = ts
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(plane)
        override fun close() {
            mIsImageValid = false
        }
    }
}
