// Stand-in for ML Kit face detection, which is not served (README, "Stand-ins"): reports the faces
// that the host has put in view, as far as the options let a detector see them.
package com.google.mlkit.vision.face

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : Closeable {
    @Volatile
    private var closed = false

    fun process(image: InputImage): Task<List<Face>> {
        if (closed) return Tasks.forException(IllegalStateException("FaceDetector is closed"))
        val uprightWidth = if (image.rotationDegrees % 180 == 0) image.width else image.height
        val faces = FaceDetection.facesInView
            .filter { it.boundingBox.width() >= options.minFaceSize * uprightWidth }
            .map {
                if (options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL) it
                else it.copy(smilingProbability = null, leftEyeOpenProbability = null, rightEyeOpenProbability = null)
            }
        return Tasks.forResult(faces)
    }

    override fun close() {
        closed = true
    }
}
