// Stand-in for the phone's video encoder under Robolectric: an AVC encoder in the codec list, a
// real MediaCodec.PersistentSurface (backed by an ImageReader) as the encoder's input surface, and
// the end of stream that the encoder sends once its input surface is told to end.
package com.example.staffcamera.device

import android.graphics.PixelFormat
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.view.Surface
import java.util.WeakHashMap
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

    private var surfaceInputEnded = false

    /** Nothing drawn into the input surface is encoded here, so the first output buffer is free. */
    @Implementation
    fun signalEndOfInputStream() {
        surfaceInputEnded = true
        val endOfStream = MediaCodec.BufferInfo().apply { set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM) }
        ReflectionHelpers.callInstanceMethod<Any>(ShadowMediaCodec::class.java, this, "makeOutputBufferAvailable",
            ClassParameter.from(Int::class.javaPrimitiveType, 0), ClassParameter.from(MediaCodec.BufferInfo::class.java, endOfStream))
    }

    /** A surface-fed encoder has no input buffer to hand back for the end-of-stream buffer. */
    @Implementation
    override fun releaseOutputBuffer(index: Int, render: Boolean) {
        if (!surfaceInputEnded) super.releaseOutputBuffer(index, render)
    }

    companion object {
        private const val AVC_ENCODER = "c2.standin.avc.encoder"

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
