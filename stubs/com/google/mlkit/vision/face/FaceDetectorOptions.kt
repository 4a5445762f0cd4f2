// Stand-in for ML Kit face detection, which is not served (README, "Stand-ins"): the detector's
// options. With no model behind it, the performance and landmark modes change nothing.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(val classificationMode: Int, val minFaceSize: Float) {
    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val LANDMARK_MODE_ALL = 2
        const val CLASSIFICATION_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
    }

    class Builder {
        private var classificationMode = CLASSIFICATION_MODE_NONE
        private var minFaceSize = 0.1f

        fun setPerformanceMode(mode: Int) = this
        fun setLandmarkMode(mode: Int) = this
        fun setClassificationMode(mode: Int) = apply { classificationMode = mode }
        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }
        fun build() = FaceDetectorOptions(classificationMode, minFaceSize)
    }
}
