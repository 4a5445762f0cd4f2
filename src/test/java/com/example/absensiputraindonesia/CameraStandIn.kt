/*
 * Drives LivenessActivity's face analysis and picture capture from test code, with no camera.
 * face() builds an ML Kit Face from a centre and a width, with a box 1.2 times as tall as it is
 * wide; the defaults give Rect(220, 80, 420, 320). CameraStandIn.frame sets
 * FaceDetection.facesInView and calls the private analyzeFrame with a blank 640×480 YUV frame. It
 * then idles the main looper, so the UI updates that analyzeFrame posted are applied before the
 * test checks them. givePicture swaps the activity's imageCapture for a Mockito ImageCapture that
 * returns a chosen bitmap and rotation.
 */
package com.example.absensiputraindonesia

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.os.Looper
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import org.junit.Assert.assertTrue
import org.mockito.Mockito
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.Executor

/** A face in a 640×480 frame; by default centred in the oval, 200 px wide, facing the camera. */
fun face(width: Int = 200, cx: Int = 320, cy: Int = 200, yaw: Float = 0f, pitch: Float = 0f, roll: Float = 0f,
         smile: Float = 0.1f, eyes: Float = 0.9f) =
    Face(Rect(cx - width / 2, cy - width * 3 / 5, cx + width / 2, cy + width * 3 / 5), pitch, yaw, roll, smile, eyes, eyes)

/**
 * Advances the paused main looper's clock by ms and runs every task due by then, so timeouts and
 * pauses elapse without waiting in real time.
 */
fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * Stands in for the camera in front of LivenessActivity (there is none here): hands frames to its
 * analyzer as CameraX would, with the faces in view that the face-detection stand-in reports, and
 * gives its capture a picture.
 */
class CameraStandIn(private val activity: LivenessActivity) {
    // Looked up once per instance by reflection because analyzeFrame is private; renaming it or
    // changing its parameter makes construction throw NoSuchMethodException.
    private val analyzeFrame = LivenessActivity::class.java.getDeclaredMethod("analyzeFrame", ImageProxy::class.java)
        .apply { isAccessible = true }

    // Called with no faces, it reports a frame in which none are seen. analyzeFrame must close
    // each proxy it is given, or the assertion fails.
    fun frame(vararg faces: Face) {
        FaceDetection.facesInView = faces.toList()
        val proxy = Proxy(Frame(), null, 0)
        analyzeFrame.invoke(activity, proxy)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("every frame is closed", proxy.closed)
    }

    fun frames(count: Int, face: Face) = repeat(count) { frame(face) }

    // Ten centred frames complete alignment; LivenessActivityTest shows that nine reach only 90%.
    fun align() = frames(10, face())

    /** Once CameraX has started (with no camera), has the capture take [picture] at [rotation]. */
    fun givePicture(picture: Bitmap, rotation: Int) {
        // imageCapture is only set once CameraX has started on a background thread, so this waits
        // for it; waitUntil gives up after 1000 tries.
        val field = LivenessActivity::class.java.getDeclaredField("imageCapture").apply { isAccessible = true }
        waitUntil { field.get(activity) != null }
        val capture = Mockito.mock(ImageCapture::class.java)
        // Argument 0 of takePicture is the executor and argument 1 the callback. The callback runs
        // on that executor and gets a Proxy with no frame, only the picture and its rotation.
        Mockito.doAnswer {
            val callback = it.getArgument<ImageCapture.OnImageCapturedCallback>(1)
            it.getArgument<Executor>(0).execute { callback.onCaptureSuccess(Proxy(null, picture, rotation)) }
        }.`when`(capture).takePicture(Mockito.any(Executor::class.java), Mockito.any(ImageCapture.OnImageCapturedCallback::class.java))
        field.set(activity, capture)
    }

    private class Frame : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = 640
        override fun getHeight() = 480
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        /**
         * The Y plane is full size and the two chroma planes are a quarter of it each, all
         * zero-filled; every call builds new planes.
         */
        override fun getPlanes(): Array<Plane> = arrayOf(Plane(640, 480), Plane(320, 240), Plane(320, 240))
        override fun close() {}

        private class Plane(private val w: Int, h: Int) : Image.Plane() {
            private val bytes = ByteBuffer.allocateDirect(w * h)
            override fun getRowStride() = w
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = bytes
        }
    }

    // Holds either an analysis frame or a captured picture. Size and format come from the frame
    // when there is one; otherwise size comes from the picture and the format is JPEG. toBitmap
    // needs the picture and throws NullPointerException on a frame-only proxy.
    private class Proxy(private val frame: Image?, private val picture: Bitmap?, private val rotation: Int) : ImageProxy {
        /**
         * Read by frame() to check that analyzeFrame closed the proxy.
         */
        var closed = false
        override fun close() { closed = true }
        override fun getCropRect() = Rect(0, 0, width, height)
        override fun setCropRect(rect: Rect?) {}
        override fun getFormat() = frame?.format ?: ImageFormat.JPEG
        override fun getWidth() = frame?.width ?: picture!!.width
        override fun getHeight() = frame?.height ?: picture!!.height
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf()
        override fun getImage() = frame
        override fun toBitmap() = picture!!
        override fun getImageInfo() = object : ImageInfo {
            override fun getTagBundle() = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            override fun getRotationDegrees() = rotation
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
    }
}
