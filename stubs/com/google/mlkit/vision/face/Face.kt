// Stand-in for ML Kit face detection, which is not served (README, "Stand-ins"): a face that the
// host has put in view, with only the readings that LivenessActivity uses.
package com.google.mlkit.vision.face

import android.graphics.Rect

data class Face(
    val boundingBox: Rect,
    val headEulerAngleX: Float = 0f,
    val headEulerAngleY: Float = 0f,
    val headEulerAngleZ: Float = 0f,
    val smilingProbability: Float? = null,
    val leftEyeOpenProbability: Float? = null,
    val rightEyeOpenProbability: Float? = null
)
