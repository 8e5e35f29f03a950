// Stand-in for the phone's video encoder under Robolectric: an AVC encoder in the codec list, a
// real MediaCodec.PersistentSurface (backed by an ImageReader) as the encoder's input surface, and,
// while a surface-fed encoder is started, small encoded key frames about 30 a second, stamped on
// the host's monotonic clock (System.nanoTime, which CameraX's Recorder reads; Robolectric's
// SystemClock is not it), then the end of stream once its input surface is told to end. The
// pictures drawn into the input surface are not encoded.
package com.example.staffcamera.device

import android.graphics.PixelFormat
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(MediaCodec::class)
class StandInMediaCodec : ShadowMediaCodec() {
    @ForType(Surface::class)
    internal interface SurfaceDirect {
        @Direct fun transferFrom(other: Surface)
    }

    private var surfaceFed = false
    private val freeBuffers = ArrayDeque<Int>()
    private var endPending = false
    private var encoding: ScheduledFuture<*>? = null
    private var frames = 0

    @Implementation
    protected fun native_setInputSurface(surface: Surface) {
        surfaceFed = true
    }

    @Implementation
    override fun native_start() {
        super.native_start()
        if (!surfaceFed) return
        synchronized(this) {
            freeBuffers.clear()
            freeBuffers.addAll(ReflectionHelpers.getField<Array<ByteBuffer>>(this, "outputBuffers").indices)
            endPending = false
            // Frames come every 33 ms, about 30 a second, whatever frame rate was configured,
            // unlike a real encoder, which encodes each frame drawn into its input surface.
            encoding = clock.scheduleAtFixedRate(::encodeFrame, 33, 33, TimeUnit.MILLISECONDS)
        }
    }

    @Implementation
    fun signalEndOfInputStream() {
        synchronized(this) {
            stopEncoding()
            endPending = true
            sendEndOfStream()
        }
    }

    @Implementation
    protected fun native_release() = synchronized(this) { stopEncoding() }

    /** A surface-fed encoder's output buffer goes back to the free ones; it has no input buffer to hand back. */
    @Implementation
    override fun releaseOutputBuffer(index: Int, render: Boolean) {
        if (!surfaceFed) return super.releaseOutputBuffer(index, render)
        synchronized(this) {
            freeBuffers.addLast(index)
            if (endPending) sendEndOfStream()
        }
    }

    /** One encoded key frame (a start code, an IDR slice type and the frame's number) in a free buffer. */
    @Synchronized
    private fun encodeFrame() {
        if (encoding == null) return
        val index = freeBuffers.removeFirstOrNull() ?: return
        val input = ReflectionHelpers.getField<Array<ByteBuffer>>(this, "inputBuffers")[index]
        input.clear()
        input.put(byteArrayOf(0, 0, 0, 1, 0x65)).putInt(++frames)
        output(index, input.position(), System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME)
    }

    private fun sendEndOfStream() {
        val index = freeBuffers.removeFirstOrNull() ?: return
        endPending = false
        output(index, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }

    private fun stopEncoding() {
        encoding?.cancel(false)
        encoding = null
    }

    private fun output(index: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        val info = MediaCodec.BufferInfo().apply { set(0, size, presentationTimeUs, flags) }
        ReflectionHelpers.callInstanceMethod<Any>(ShadowMediaCodec::class.java, this, "makeOutputBufferAvailable",
            ClassParameter.from(Int::class.javaPrimitiveType, index), ClassParameter.from(MediaCodec.BufferInfo::class.java, info))
    }

    companion object {
        private const val AVC_ENCODER = "c2.standin.avc.encoder"

        /** The encoders' frame clock, in real time. */
        private val clock = Executors.newSingleThreadScheduledExecutor { Thread(it, "StandInEncoder").apply { isDaemon = true } }

        /** Keeps each persistent surface's ImageReader (its consumer) alive as long as the surface. */
        private val consumers = WeakHashMap<Surface, ImageReader>()

        @JvmStatic
        @Implementation
        fun native_createPersistentInputSurface(): Surface {
            val reader = ImageReader.newInstance(1920, 1080, PixelFormat.RGBA_8888, 2)
            val surface = ReflectionHelpers.callConstructor(
                Class.forName("android.media.MediaCodec\$PersistentSurface")) as Surface
            // The real transferFrom moves the native window (Robolectric's shadow would not).
            reflector(SurfaceDirect::class.java, surface).transferFrom(reader.surface)
            synchronized(consumers) { consumers[surface] = reader }
            return surface
        }

        /** Lists the encoders once per test (Robolectric empties the codec list between tests). */
        fun listEncoders() {
            val listed: List<MediaCodecInfo> =
                ReflectionHelpers.getStaticField(ShadowMediaCodecList::class.java, "mediaCodecInfos")
            if (listed.any { it.name == AVC_ENCODER }) return
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(true)
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface))
                .build()
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(AVC_ENCODER).setIsEncoder(true)
                    .setCapabilities(capabilities).build())
        }
    }
}
