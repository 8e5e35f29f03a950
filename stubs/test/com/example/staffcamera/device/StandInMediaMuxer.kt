// Stand-in for the native muxer's hold on its output file under Robolectric. The phone's muxer
// duplicates the descriptor that it is given, so its caller may close it, as CameraX's Recorder
// does right after creating the muxer; Robolectric's muxer would write through the caller's
// descriptor, closed by then, and lose every sample. This one first opens a stream of its own on
// the descriptor's file (through /proc/self/fd, as on Linux) for Robolectric's muxer to write to.
package com.example.staffcamera.device

import android.media.MediaMuxer
import java.io.FileDescriptor
import java.io.FileOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaMuxer
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(MediaMuxer::class)
class StandInMediaMuxer : ShadowMediaMuxer() {
    @RealObject private lateinit var muxer: MediaMuxer

    @ForType(MediaMuxer::class)
    internal interface MuxerDirect {
        @Direct fun setUpMediaMuxer(fd: FileDescriptor, format: Int)
    }

    @Implementation
    protected fun setUpMediaMuxer(fd: FileDescriptor, format: Int) {
        val streams: MutableMap<FileDescriptor, FileOutputStream> =
            ReflectionHelpers.getStaticField(ShadowMediaMuxer::class.java, "fdToStream")
        if (fd !in streams) {
            val number: Int = ReflectionHelpers.getField(fd, "fd")
            // Opening the path truncates the file and starts at offset 0, where the phone's
            // duplicate shares the caller's offset.
            streams[fd] = FileOutputStream("/proc/self/fd/$number")
        }
        reflector(MuxerDirect::class.java, muxer).setUpMediaMuxer(fd, format)
    }
}
