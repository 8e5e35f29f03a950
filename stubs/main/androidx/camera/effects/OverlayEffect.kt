// Stand-in for androidx.camera:camera-effects (not served at any version): only the members that
// the app calls. The real effect blends the overlay into the stream with OpenGL, which is not
// available here. This one takes the targeted stream into an ImageReader and, for each frame,
// hands the draw listener a Frame whose overlay canvas is backed by a bitmap of the frame's size;
// nothing is composited into the outputs.
package androidx.camera.effects

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.media.ImageReader
import android.os.Handler
import androidx.camera.core.CameraEffect
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceProcessor
import androidx.camera.core.SurfaceRequest
import androidx.core.util.Consumer
import androidx.core.util.Function
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/** One frame of the stream as the draw listener sees it. */
open class Frame(
    val overlayCanvas: Canvas,
    val cropRect: Rect,
    val rotationDegrees: Int,
    val isMirroring: Boolean
)

/**
 * queueDepth is ignored here; the real effect uses it to hold frames for asynchronous drawing.
 */
class OverlayEffect(
    targets: Int,
    queueDepth: Int,
    handler: Handler,
    errorListener: Consumer<Throwable>
) : CameraEffect(targets, Executor { handler.post(it) }, OverlayProcessor(handler), errorListener), AutoCloseable {
    private val processor = surfaceProcessor as OverlayProcessor

    fun setOnDrawListener(onDrawListener: Function<Frame, Boolean>) {
        processor.onDraw = onDrawListener
    }

    override fun close() = processor.release()

    internal class OverlayProcessor(private val handler: Handler) : SurfaceProcessor {
        @Volatile
        var onDraw: Function<Frame, Boolean>? = null
        private var reader: ImageReader? = null
        private var transformation: SurfaceRequest.TransformationInfo? = null
        private val outputs = CopyOnWriteArrayList<SurfaceOutput>() // closed from the main thread, changed on the handler's

        override fun onInputSurface(request: SurfaceRequest) {
            val size = request.resolution
            val imageReader = ImageReader.newInstance(size.width, size.height, PixelFormat.RGBA_8888, 2)
            reader = imageReader
            val overlay = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
            val executor = Executor { handler.post(it) }
            request.setTransformationInfoListener(executor) { transformation = it }
            imageReader.setOnImageAvailableListener({ r ->
                val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
                val info = transformation
                // The Boolean result is ignored, unlike the real effect, which blends the overlay
                // in only when it is true.
                onDraw?.apply(
                    Frame(
                        Canvas(overlay),
                        info?.cropRect ?: Rect(0, 0, size.width, size.height),
                        info?.rotationDegrees ?: 0,
                        info?.isMirroring ?: false
                    )
                )
                image.close()
            }, handler)
            request.provideSurface(imageReader.surface, executor) { imageReader.close() }
        }

        override fun onOutputSurface(output: SurfaceOutput) {
            outputs += output
            output.getSurface({ handler.post(it) }) { event ->
                if (event.eventCode == SurfaceOutput.Event.EVENT_REQUEST_CLOSE) {
                    outputs -= output
                    output.close()
                }
            }
        }

        fun release() {
            outputs.forEach { it.close() }
            outputs.clear()
        }
    }
}
