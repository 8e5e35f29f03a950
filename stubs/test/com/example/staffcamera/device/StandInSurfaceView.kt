// Stand-in for the display compositor's SurfaceView surfaces under Robolectric: the holder gets a
// real (native) surface of the requested size, backed by an RGBA_8888 ImageReader, and tells its
// callbacks about it the way the window manager would.
package com.example.staffcamera.device

import android.graphics.PixelFormat
import android.graphics.Rect
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(SurfaceView::class)
class StandInSurfaceView : ShadowSurfaceView() {
    private val holder = Holder()

    @ForType(SurfaceView::class)
    internal interface SurfaceViewDirect {
        @Direct fun onDetachedFromWindow()
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder

    @Implementation
    override fun onAttachedToWindow() {
        holder.attached = true
        holder.create()
    }

    @Implementation
    protected fun onDetachedFromWindow() {
        holder.attached = false
        holder.destroy()
        reflector(SurfaceViewDirect::class.java, realView).onDetachedFromWindow()
    }

    inner class Holder : FakeSurfaceHolder() {
        var attached = false
        private var size: Size? = null
        private var reader: ImageReader? = null
        private val main = Handler(Looper.getMainLooper())

        override fun setFixedSize(width: Int, height: Int) {
            if (size == Size(width, height)) return
            size = Size(width, height)
            // A new size replaces the surface (destroyed, then created), where a real SurfaceView
            // keeps it and reports only surfaceChanged.
            if (attached) create()
        }

        override fun getSurface(): Surface? = reader?.surface

        override fun getSurfaceFrame() = Rect(0, 0, size?.width ?: 0, size?.height ?: 0)

        fun create() {
            // Without setFixedSize no surface is made, unlike a real SurfaceView, which sizes it
            // to the layout.
            val s = size ?: return
            destroy()
            reader = ImageReader.newInstance(s.width, s.height, PixelFormat.RGBA_8888, 2)
            main.post {
                callbacks.toList().forEach {
                    it.surfaceCreated(this)
                    it.surfaceChanged(this, PixelFormat.RGBA_8888, s.width, s.height)
                }
            }
        }

        fun destroy() {
            val r = reader ?: return
            callbacks.toList().forEach { it.surfaceDestroyed(this) }
            reader = null
            r.close()
        }
    }
}
