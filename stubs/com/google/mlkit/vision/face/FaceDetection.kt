// Stand-in for ML Kit face detection, which is not served (README, "Stand-ins"). There is no
// detection model: the host (a run or a test standing in for the camera) puts faces in view.
package com.google.mlkit.vision.face

object FaceDetection {
    /** The faces in front of the camera, as the host has placed them in upright image coordinates. */
    @Volatile
    @JvmStatic
    var facesInView: List<Face> = emptyList()

    @JvmStatic
    fun getClient(options: FaceDetectorOptions) = FaceDetector(options)
}
