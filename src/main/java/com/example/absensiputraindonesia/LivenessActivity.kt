/*
 * Runs a camera-based face liveness check. Frames from the selected lens go through an ML Kit face
 * detector. The largest face must first stay centred, sized and facing the camera for enough
 * frames, and then the user must pass a random set of head or expression challenges before a
 * selfie is taken. processFaces drives a small state machine whose baselines, counters and step
 * index it shares with startNextChallenge, onChallengePassed and the countdown timer, and a
 * timeout draws a fresh set and restarts alignment. On success the selfie is resized, rotated,
 * JPEG-encoded as a base64 data URI and kept in the companion object before the activity finishes
 * with RESULT_OK.
 */
package com.example.absensiputraindonesia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs

class LivenessActivity : AppCompatActivity() {

    /**
     * Rebuilt on each camera bind and null until the provider future first completes;
     * finishLivenessSuccess finishes with RESULT_CANCELED if it is still null.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Created in onCreate and closed in onDestroy.
     */
    private var faceDetector: FaceDetector? = null

    companion object {
        const val EXTRA_SELFIE = "extra_selfie_data"
        const val EXTRA_CHALLENGE_COUNT = "extra_challenge_count"
        /**
         * Holds the last selfie as a JPEG base64 data URI; being static it outlives the activity,
         * and here it is only overwritten by a later successful capture, never cleared.
         */
        var lastCapturedSelfie: String? = null
    }

    /**
     * Picks the camera bound in startCamera; it also flips the yaw sign used by the turn
     * challenges and decides whether the selfie is mirrored.
     */
    private var lensFacing = CameraSelector.LENS_FACING_FRONT
    private lateinit var overlayView: LivenessOverlayView
    private lateinit var txtTitle: TextView
    private lateinit var txtSub: TextView
    private lateinit var txtIcon: TextView
    private lateinit var timerBar: View
    private lateinit var timerBarTrack: FrameLayout
    private lateinit var stepsLayout: LinearLayout
    private lateinit var previewView: PreviewView
    private lateinit var cameraExecutor: ExecutorService

    /**
     * ALIGNING collects stable frames, CHALLENGE tests the current step, PASSED ignores frames
     * during the pause after a pass, and SUCCESS makes analysis drop every frame.
     */
    enum class State { ALIGNING, CHALLENGE, PASSED, SUCCESS }
    /**
     * Each entry carries its id plus the icon, title and subtitle shown in the bottom card while
     * it is the current step.
     */
    enum class Challenge(val id: String, val icon: String, val title: String, val sub: String) {
        BLINK("blink", "👁️", "Kedipkan Mata Anda", "Kedipkan mata Anda perlahan ke arah kamera"),
        SMILE("smile", "😊", "Tersenyumlah", "Tersenyumlah lebar ke arah kamera"),
        MOVE_CLOSER("move_closer", "🔍", "Dekatkan Wajah", "Dekatkan wajah Anda sedikit ke arah kamera"),
        MOVE_AWAY("move_away", "↔️", "Mundurkan Wajah", "Mundurkan wajah Anda sedikit dari kamera"),
        TURN_RIGHT("turn_right", "➡️", "Tengok ke Kanan", "Tolehkan kepala Anda perlahan ke arah kanan"),
        TURN_LEFT("turn_left", "⬅️", "Tengok ke Kiri", "Tolehkan kepala Anda perlahan ke arah kiri"),
        NOD("nod", "⬇️", "Anggukkan Kepala", "Tundukkan kepala Anda sedikit lalu tegakkan kembali")
    }

    private var state = State.ALIGNING
    private var alignFrames = 0
    /**
     * A face must meet all alignment checks for this many net frames: each good frame adds one, a
     * badly placed face removes one and a frame with no face removes two, never below zero.
     */
    private val REQUIRED_ALIGN_FRAMES = 10
    private var challenges = listOf<Challenge>()
    private var currentStepIdx = 0

    /**
     * Taken from the frame that completes alignment; the challenges measure their relative
     * thresholds against these values.
     */
    private var baselineYaw = 0f
    private var baselinePitch = 0f
    private var baselineWidth = 0f
    private var baselineSmile = 0f
    /**
     * Used only until alignment sets it; after alignment it is always at least 0.6.
     */
    private var baselineEyeOpen = 0.9f

    /**
     * Blink tracking: eyesWereOpen marks that open eyes were seen first, blinkDip that they then
     * closed, and blinkDipTime when that close happened.
     */
    private var eyesWereOpen = false
    private var blinkDip = false
    private var blinkDipTime = 0L
    /**
     * Consecutive qualifying frames for the hold-based challenges; a non-qualifying frame or a
     * frame with no face resets it to zero.
     */
    private var holdCount = 0

    private var challengeTimer: android.os.CountDownTimer? = null
    private var toneGenerator: android.media.ToneGenerator? = null
    /**
     * Time allowed per challenge; also the denominator of the timer bar width.
     */
    private val CHALLENGE_DURATION_MS = 12000L
    private var targetChallengeCount = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cameraExecutor = Executors.newSingleThreadExecutor()

        val options = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .setMinFaceSize(0.20f)
            .build()
        faceDetector = FaceDetection.getClient(options)

        // Clamped to 1..6, the size of the pool below: a missing extra gives 3 and a value of 9
        // gives 6, so take never asks for more than exists.
        targetChallengeCount = intent.getIntExtra(EXTRA_CHALLENGE_COUNT, 3).coerceIn(1, 6)
        // Draws distinct challenges in random order; onFinish redraws from the same pool when a
        // challenge times out.
        challenges = listOf(
            Challenge.BLINK, Challenge.SMILE, Challenge.MOVE_CLOSER,
            Challenge.TURN_RIGHT, Challenge.TURN_LEFT, Challenge.NOD
        ).shuffled().take(targetChallengeCount)

        // The UI must exist before startCamera, because binding reads previewView and every frame
        // writes to the text views and overlay.
        buildUI()
        startCamera()
    }

    private fun buildUI() {
        // Children stack in add order: camera preview, dimming overlay, header, then the bottom
        // card on top.
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }

        previewView = PreviewView(this).apply { layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT) }
        root.addView(previewView)

        overlayView = LivenessOverlayView(this).apply { layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT) }
        root.addView(overlayView)

        // Header Toolbar
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20), dp(44), dp(20), dp(10))
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }

        val btnClose = TextView(this).apply {
            text = "✕"; textSize = 20f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#44000000"))
            layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
            setOnClickListener { finish() }
        }
        header.addView(btnClose)

        val titleBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        }
        val tvStep = TextView(this).apply {
            // With a single challenge the header reads as a plain attendance check; otherwise it
            // shows a fixed step label.
            text = if (targetChallengeCount == 1) "Absensi Wajah (Live AI)" else "Langkah 2 dari 3"; textSize = 11f
            setTextColor(Color.parseColor("#34D399")); gravity = Gravity.CENTER
        }
        val tvHead = TextView(this).apply {
            text = if (targetChallengeCount == 1) "Verifikasi Kehadiran" else "Verifikasi Keaslian Wajah"; textSize = 15f
            setTextColor(Color.WHITE); setTypeface(Typeface.DEFAULT_BOLD); gravity = Gravity.CENTER
        }
        titleBox.addView(tvStep); titleBox.addView(tvHead)
        header.addView(titleBox)

        val btnFlip = TextView(this).apply {
            text = "🔄"; textSize = 18f; gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
            setOnClickListener {
                // Flipping only rebinds the camera; state, step and baselines are kept.
                lensFacing = if (lensFacing == CameraSelector.LENS_FACING_FRONT) CameraSelector.LENS_FACING_BACK else CameraSelector.LENS_FACING_FRONT
                startCamera()
            }
        }
        header.addView(btnFlip)
        root.addView(header)

        // UI Instruction Panel Bottom
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(20), dp(24), dp(26))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left,
                // so only the two top corners are rounded.
                cornerRadii = floatArrayOf(dp(28).toFloat(), dp(28).toFloat(), dp(28).toFloat(), dp(28).toFloat(), 0f, 0f, 0f, 0f)
            }
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM)
        }

        stepsLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(12))
        }
        // stepsLayout must be assigned before this call, since renderStepDots writes into it.
        renderStepDots()
        card.addView(stepsLayout)

        txtIcon = TextView(this).apply { text = "🔍"; textSize = 38f; gravity = Gravity.CENTER }
        card.addView(txtIcon)

        txtTitle = TextView(this).apply {
            text = "Posisikan Wajah Anda"; textSize = 18f; setTextColor(Color.parseColor("#111827"))
            setTypeface(Typeface.DEFAULT_BOLD); gravity = Gravity.CENTER; setPadding(0, dp(4), 0, dp(2))
        }
        card.addView(txtTitle)

        txtSub = TextView(this).apply {
            text = "Tatap lurus ke kamera di dalam lingkaran oval"; textSize = 13f
            setTextColor(Color.parseColor("#6B7280")); gravity = Gravity.CENTER; setPadding(0, 0, 0, dp(14))
        }
        card.addView(txtSub)

        // Challenge Progress Bar Timer track
        timerBarTrack = FrameLayout(this).apply {
            visibility = View.GONE
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#E5E7EB")); cornerRadius = dp(4).toFloat()
            }
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(6))
        }
        timerBar = View(this).apply {
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#10B981")); cornerRadius = dp(4).toFloat()
            }
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }
        timerBarTrack.addView(timerBar)
        card.addView(timerBarTrack)

        root.addView(card)
        setContentView(root)
    }

    /**
     * Rebuilt from scratch on each call from challenges and currentStepIdx. For three challenges
     * at index 1 the dots are a green 8 dp dot, a highlighted 20 dp pill and a grey 8 dp dot.
     */
    private fun renderStepDots() {
        stepsLayout.removeAllViews()
        if (challenges.size <= 1) {
            stepsLayout.visibility = View.GONE
            return
        }
        stepsLayout.visibility = View.VISIBLE
        challenges.indices.forEach { i ->
            val isCurrent = i == currentStepIdx; val isDone = i < currentStepIdx
            val width = if (isCurrent) dp(20) else dp(8)
            val color = when { isDone -> Color.parseColor("#10B981"); isCurrent -> Color.parseColor("#059669"); else -> Color.parseColor("#D1D5DB") }
            val dot = View(this).apply {
                background = GradientDrawable().apply { setColor(color); cornerRadius = dp(10).toFloat() }
                layoutParams = LinearLayout.LayoutParams(width, dp(8)).also { it.setMargins(dp(3), 0, dp(3), 0) }
            }
            stepsLayout.addView(dot)
        }
    }

    /**
     * Called at start and after every lens flip. The provider future completes asynchronously, and
     * its listener runs on the main thread, where preview, capture and analysis use cases are
     * rebuilt.
     */
    private fun startCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            val provider = providerFuture.get()
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()

            // Frames that arrive while one is still being analysed are dropped in favour of the
            // newest, so detection never queues behind the camera.
            val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
            analysis.setAnalyzer(cameraExecutor) { imageProxy ->
                analyzeFrame(imageProxy)
            }

            val selector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
            try {
                // Unbinding first releases the previous lens before the new selector is bound.
                provider.unbindAll()
                provider.bindToLifecycle(this, selector, preview, imageCapture, analysis)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, "Kamera tidak dapat dibuka", Toast.LENGTH_SHORT).show()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Runs on cameraExecutor. The proxy is closed at once when there is no image or the check has
     * succeeded; otherwise it closes when detection completes, success or failure. With
     * keep-only-latest, no new frame is analysed until then.
     */
    private fun analyzeFrame(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image
        if (mediaImage == null || state == State.SUCCESS) {
            imageProxy.close(); return
        }

        val inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        // Dimensions are read now so processFaces can normalise the box without touching the image
        // again.
        val w = inputImage.width; val h = inputImage.height
        faceDetector?.process(inputImage)
            ?.addOnSuccessListener { faces ->
                processFaces(faces, w, h)
            }
            ?.addOnCompleteListener {
                imageProxy.close()
            }
    }

    /**
     * Listeners added to the ML Kit task without an executor run on the main thread, so this state
     * machine and the timer callbacks are not run concurrently.
     */
    private fun processFaces(faces: List<Face>, imgW: Int, imgH: Int) {
        if (state == State.SUCCESS) return
        // During a challenge a frame with no face only breaks the hold streak; blink progress is
        // kept.
        if (faces.isEmpty()) {
            if (state == State.ALIGNING) {
                // Losing the face costs two frames of progress: 7 drops to 5, shown as 50%.
                alignFrames = maxOf(0, alignFrames - 2)
                val prog = (alignFrames.toFloat() / REQUIRED_ALIGN_FRAMES).coerceIn(0f, 1f)
                runOnUiThread {
                    timerBarTrack.visibility = View.GONE
                    overlayView.updateState(State.ALIGNING, prog, false)
                    txtTitle.text = "Posisikan Wajah Anda"; txtSub.text = "Arahkan wajah tepat di dalam lingkaran oval"; txtIcon.text = "👤"
                }
            } else if (state == State.CHALLENGE) holdCount = 0
            return
        }

        // Only the face with the largest box area is tested; other faces in view are ignored.
        val face = faces.maxByOrNull { it.boundingBox.width() * it.boundingBox.height() } ?: return
        // Sizes are floored at 1 to avoid dividing by zero before the box is normalised to
        // fractions of the image.
        val w = imgW.toFloat().coerceAtLeast(1f); val h = imgH.toFloat().coerceAtLeast(1f)
        val faceCenterX = face.boundingBox.centerX() / w; val faceCenterY = face.boundingBox.centerY() / h
        val faceWidthRatio = face.boundingBox.width() / w

        // The centre must lie within 0.28..0.72 horizontally and 0.17..0.67 vertically. For
        // example, a 200 px wide box in a 480 px wide image gives a width ratio of about 0.42,
        // inside 0.22..0.85.
        val isCentered = abs(faceCenterX - 0.50f) < 0.22f && abs(faceCenterY - 0.42f) < 0.25f
        val isCorrectSize = faceWidthRatio in 0.22f..0.85f
        // Yaw and roll must both stay under 25 degrees either way.
        val isFacingCam = abs(face.headEulerAngleY) < 25f && abs(face.headEulerAngleZ) < 25f

        if (state == State.ALIGNING) {
            runOnUiThread { timerBarTrack.visibility = View.GONE }
            if (isCentered && isCorrectSize && isFacingCam) {
                alignFrames++; val prog = (alignFrames.toFloat() / REQUIRED_ALIGN_FRAMES).coerceIn(0f, 1f); val percent = (prog * 100).toInt()
                runOnUiThread {
                    overlayView.updateState(State.ALIGNING, prog, true)
                    txtTitle.text = "Memindai Wajah..."; txtSub.text = "Tahan posisi wajah Anda sejenak ($percent%)"; txtIcon.text = "🔍"
                }
                // The pose from the completing frame becomes the baseline. A missing smile
                // probability falls back to 0.1 and a missing eye probability to 0.9, and the eye
                // baseline is floored at 0.6.
                if (alignFrames >= REQUIRED_ALIGN_FRAMES) {
                    baselineYaw = face.headEulerAngleY; baselinePitch = face.headEulerAngleX
                    baselineWidth = face.boundingBox.width().toFloat()
                    baselineSmile = face.smilingProbability ?: 0.1f
                    baselineEyeOpen = maxOf(0.6f, ((face.leftEyeOpenProbability ?: 0.9f) + (face.rightEyeOpenProbability ?: 0.9f)) / 2f)
                    // State changes before the UI call, so the next frame is already handled as a
                    // challenge.
                    state = State.CHALLENGE
                    currentStepIdx = 0
                    runOnUiThread { playChime(); startNextChallenge() }
                }
            } else {
                alignFrames = maxOf(0, alignFrames - 1); val prog = (alignFrames.toFloat() / REQUIRED_ALIGN_FRAMES).coerceIn(0f, 1f)
                // Size problems are reported before facing and centring, so only the first failing
                // check is named.
                val msg = when {
                    faceWidthRatio < 0.22f -> "Dekatkan smartphone Anda ke wajah"
                    faceWidthRatio > 0.85f -> "Mundurkan smartphone sedikit dari wajah"
                    !isFacingCam -> "Tatap lurus ke arah kamera"
                    !isCentered -> "Posisikan wajah tepat di tengah oval"
                    else -> "Posisikan wajah tepat di dalam oval"
                }
                runOnUiThread {
                    overlayView.updateState(State.ALIGNING, prog, false)
                    txtTitle.text = "Sesuaikan Posisi"; txtSub.text = msg; txtIcon.text = "👤"
                }
            }
        } else if (state == State.CHALLENGE) {
            // A step index past the list ends the frame without testing anything.
            val ch = challenges.getOrNull(currentStepIdx) ?: return
            val passed = when (ch) {
                Challenge.BLINK -> {
                    // A missing eye probability reads as -1 and never counts, so blink needs
                    // classification of both eyes.
                    val lE = face.leftEyeOpenProbability ?: -1f; val rE = face.rightEyeOpenProbability ?: -1f
                    if (lE < 0 || rE < 0) false
                    else {
                        val avgE = (lE + rE) / 2f
                        // Because the eye baseline is at least 0.6, the close threshold is always
                        // 0.32. The open threshold is baseline minus 0.20, floored at 0.48: a
                        // baseline of 0.95 gives 0.75, one of 0.6 gives 0.48.
                        val openThreshold = maxOf(0.48f, baselineEyeOpen - 0.20f)
                        val closeThreshold = minOf(0.32f, baselineEyeOpen * 0.55f)

                        if (avgE >= openThreshold && !blinkDip) eyesWereOpen = true

                        // Passes only as open, then closed, then open again 70 to 1800 ms after
                        // the close. A reopen under 70 ms keeps the dip armed, so a later open
                        // frame inside the window still passes; past 1800 ms the sequence starts
                        // over.
                        if (eyesWereOpen && avgE <= closeThreshold && !blinkDip) {
                            blinkDip = true; blinkDipTime = System.currentTimeMillis()
                            false
                        } else if (blinkDip && avgE >= openThreshold) {
                            val dur = System.currentTimeMillis() - blinkDipTime
                            when {
                                dur in 70L..1800L -> true
                                dur > 1800L -> { blinkDip = false; eyesWereOpen = false; false }
                                else -> false
                            }
                        } else false
                    }
                }
                Challenge.SMILE -> {
                    val sp = face.smilingProbability ?: -1f
                    // Qualifies at 0.60 or above, or at 0.35 when also 0.20 above the baseline;
                    // with a baseline of 0.1, a value of 0.35 qualifies. Three qualifying frames
                    // in a row are needed.
                    if (sp >= 0.60f || (sp >= 0.35f && sp > baselineSmile + 0.20f)) {
                        holdCount++; holdCount >= 3
                    } else { holdCount = 0; false }
                }
                Challenge.MOVE_CLOSER -> {
                    // Box width against the width at alignment: with a 200 px baseline the face
                    // must reach 216 px for three frames in a row. The guard keeps the divisor
                    // positive.
                    val wRatio = face.boundingBox.width() / if (baselineWidth > 0) baselineWidth else 1f
                    if (wRatio >= 1.08f) { holdCount++; holdCount >= 3 } else { holdCount = 0; false }
                }
                Challenge.MOVE_AWAY -> {
                    val wRatio = face.boundingBox.width() / if (baselineWidth > 0) baselineWidth else 1f
                    // Same test in the other direction: 184 px or less against a 200 px baseline.
                    if (wRatio <= 0.92f) { holdCount++; holdCount >= 3 } else { holdCount = 0; false }
                }
                Challenge.TURN_RIGHT -> {
                    // On the front lens TURN_RIGHT needs yaw 13 degrees or more negative, relative
                    // to the baseline or absolute; the back lens uses the opposite sign. With a
                    // baseline of 4, a yaw of -9 gives -13 and qualifies. Two frames in a row are
                    // enough.
                    val yawDiff = face.headEulerAngleY - baselineYaw
                    val isTurned = if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                        yawDiff <= -13f || face.headEulerAngleY <= -13f
                    } else {
                        yawDiff >= 13f || face.headEulerAngleY >= 13f
                    }
                    if (isTurned) { holdCount++; holdCount >= 2 } else { holdCount = 0; false }
                }
                Challenge.TURN_LEFT -> {
                    // Same rule as TURN_RIGHT with the signs swapped for each lens.
                    val yawDiff = face.headEulerAngleY - baselineYaw
                    val isTurned = if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                        yawDiff >= 13f || face.headEulerAngleY >= 13f
                    } else {
                        yawDiff <= -13f || face.headEulerAngleY <= -13f
                    }
                    if (isTurned) { holdCount++; holdCount >= 2 } else { holdCount = 0; false }
                }
                Challenge.NOD -> {
                    // Pitch must drop 10 degrees below the baseline, or below -10 absolute, for
                    // two frames in a row; only the downward part is checked.
                    val pitchDiff = face.headEulerAngleX - baselinePitch
                    if (pitchDiff <= -10f || face.headEulerAngleX <= -10f) { holdCount++; holdCount >= 2 } else { holdCount = 0; false }
                }
            }

            // onChallengePassed switches to PASSED, which stops further testing until its pause
            // ends.
            if (passed) onChallengePassed()
        }
    }

    /**
     * Resets the per-challenge counters so a streak from the previous step cannot carry over, then
     * redraws dots and text and restarts the countdown.
     */
    private fun startNextChallenge() {
        val ch = challenges.getOrNull(currentStepIdx) ?: return
        holdCount = 0; eyesWereOpen = false; blinkDip = false; blinkDipTime = 0L
        renderStepDots()
        txtIcon.text = ch.icon
        txtTitle.text = if (challenges.size == 1) ch.title else "${ch.title} (${currentStepIdx + 1}/${challenges.size})"
        txtSub.text = ch.sub
        // The arc shows completed steps: index 1 of 3 gives 1/3, a 120 degree arc.
        overlayView.updateState(State.CHALLENGE, currentStepIdx.toFloat() / challenges.size, true)

        runOnUiThread {
            timerBarTrack.visibility = View.VISIBLE
            val params = timerBar.layoutParams as FrameLayout.LayoutParams
            // The bar starts at full width; ticks then shrink it.
            params.width = MATCH_PARENT
            timerBar.layoutParams = params
        }

        // Any earlier timer is cancelled first, so only one countdown can reach onFinish.
        challengeTimer?.cancel()
        challengeTimer = object : android.os.CountDownTimer(CHALLENGE_DURATION_MS, 50L) {
            override fun onTick(millisUntilFinished: Long) {
                // Width follows the remaining fraction: 6000 ms left on a 900 px track gives 450
                // px. Ticks before the track is laid out, when its width is 0, are skipped.
                val progress = millisUntilFinished.toFloat() / CHALLENGE_DURATION_MS
                val maxW = timerBarTrack.width
                if (maxW > 0) {
                    val params = timerBar.layoutParams as FrameLayout.LayoutParams
                    params.width = (maxW * progress).toInt()
                    timerBar.layoutParams = params
                }
            }
            override fun onFinish() {
                // A timeout throws away the whole sequence, including steps already passed, and
                // draws a new random set.
                state = State.ALIGNING
                alignFrames = 0 // Restart alignment to give fresh baseline
                val available = listOf(Challenge.BLINK, Challenge.SMILE, Challenge.MOVE_CLOSER, Challenge.TURN_RIGHT, Challenge.TURN_LEFT, Challenge.NOD)
                challenges = available.shuffled().take(targetChallengeCount)
                currentStepIdx = 0
                runOnUiThread {
                    timerBarTrack.visibility = View.GONE
                    renderStepDots()
                    txtTitle.text = "Waktu Habis!"; txtSub.text = "Menyiapkan tantangan baru..."; txtIcon.text = "⚠️"
                    overlayView.updateState(State.ALIGNING, 0f, false)
                }
            }
        }.start()
    }

    private fun onChallengePassed() {
        // Frames still arriving see PASSED and are ignored until the pause ends.
        state = State.PASSED
        challengeTimer?.cancel()
        playChime()
        vibratePhone()
        // The tick hides itself after 750 ms, just before the 800 ms pause below ends.
        overlayView.showSuccessTick()
        // Incremented before the dots and arc redraw, so they show this step as done.
        currentStepIdx++
        renderStepDots()
        overlayView.updateState(State.CHALLENGE, currentStepIdx.toFloat() / challenges.size, true)
        txtIcon.text = "✅"; txtTitle.text = "Bagus!"; txtSub.text = "Tantangan berhasil diverifikasi."

        overlayView.postDelayed({
            // Nothing more starts once the screen is closed during the pause.
            if (isFinishing || isDestroyed) return@postDelayed
            // After the last step the selfie is taken; otherwise state returns to CHALLENGE and
            // the next step starts with its own timer.
            if (currentStepIdx >= challenges.size) {
                finishLivenessSuccess()
            } else {
                state = State.CHALLENGE
                startNextChallenge()
            }
        }, 800)
    }

    /**
     * SUCCESS makes analyzeFrame drop all further frames. RESULT_OK is set only after the image is
     * stored; a missing capture use case or a capture error finishes with RESULT_CANCELED.
     */
    private fun finishLivenessSuccess() {
        state = State.SUCCESS
        timerBarTrack.visibility = View.GONE
        overlayView.updateState(State.SUCCESS, 1f, true)
        txtIcon.text = "🎉"; txtTitle.text = if (targetChallengeCount == 1) "Absensi Diverifikasi!" else "Verifikasi Selesai!"; txtSub.text = "Mengambil foto selfie resmi Anda..."
        val ic = imageCapture ?: run { setResult(RESULT_CANCELED); finish(); return }
        ic.takePicture(cameraExecutor, object : ImageCapture.OnImageCapturedCallback() {
            // Runs on cameraExecutor; the proxy is closed as soon as the bitmap exists, since the
            // rest works on the bitmap alone.
            override fun onCaptureSuccess(image: ImageProxy) {
                val rotation = image.imageInfo.rotationDegrees
                val bitmap = image.toBitmap()
                image.close()
                val maxDim = 640
                val srcW = bitmap.width
                val srcH = bitmap.height
                // The longest side is capped at 640 and images are never enlarged: 1920x1080 gives
                // scale 1/3 and 640x360, while 600x400 stays as it is.
                val scale = minOf(1.0f, maxDim.toFloat() / maxOf(srcW, srcH))
                val compW = (srcW * scale).toInt().coerceAtLeast(1)
                val compH = (srcH * scale).toInt().coerceAtLeast(1)
                val resizedBitmap = Bitmap.createScaledBitmap(bitmap, compW, compH, true)
                // The rotation turns the image by the capture's rotation degrees; on the front
                // lens it is then flipped horizontally.
                val matrix = Matrix().apply {
                    postRotate(rotation.toFloat())
                    if (lensFacing == CameraSelector.LENS_FACING_FRONT) postScale(-1f, 1f)
                }
                // The matrix applies to the whole resized bitmap, so a 90 degree rotation yields
                // an image compH wide and compW tall.
                val finalBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, compW, compH, matrix, true)
                val stream = ByteArrayOutputStream()
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream)
                // Quality 75 JPEG, base64 without line breaks, behind a data URI prefix.
                val base64 = "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
                lastCapturedSelfie = base64
                // setResult and finish go to the main thread because this callback runs on
                // cameraExecutor.
                runOnUiThread {
                    setResult(RESULT_OK)
                    finish()
                }
            }

            override fun onError(exception: ImageCaptureException) {
                runOnUiThread {
                    Toast.makeText(this@LivenessActivity, "Gagal mengambil selfie", Toast.LENGTH_SHORT).show()
                    setResult(RESULT_CANCELED)
                    finish()
                }
            }
        })
    }

    /**
     * Created on the first chime at full music-stream volume and reused after that; any failure to
     * create or play it is only logged.
     */
    private fun playChime() {
        try {
            // One generator serves every chime and is released at destroy.
            val tone = toneGenerator ?: android.media.ToneGenerator(android.media.AudioManager.STREAM_MUSIC, android.media.ToneGenerator.MAX_VOLUME).also { toneGenerator = it }
            tone.startTone(
                android.media.ToneGenerator.TONE_PROP_BEEP2, 250
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun vibratePhone() {
        try {
            // API 31 and above reach the vibrator through VibratorManager; older versions use the
            // vibrator service. Both give an 80 ms pulse.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vm?.defaultVibrator?.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                val v = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                v?.vibrate(80)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Cancelling the countdown keeps onFinish from running after destroy; the tone generator,
     * detector and analysis thread are then freed.
     */
    override fun onDestroy() {
        super.onDestroy()
        challengeTimer?.cancel()
        toneGenerator?.release()
        faceDetector?.close()
        cameraExecutor.shutdown()
    }

    /**
     * Converts dp to whole pixels by truncation: at density 2.75, dp(20) is 55.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Holds only drawing state; the activity pushes changes through updateState and
     * showSuccessTick, both of which trigger a redraw. Being inner, it uses the activity's dp.
     */
    inner class LivenessOverlayView(context: Context) : View(context) {
        private var progress = 0f
        private var showTick = false
        private var strokeColor = Color.parseColor("#34D399")

        // CLEAR erases whatever it covers, which is how the oval hole is cut.
        private val clearPaint = Paint().apply { isAntiAlias = true; xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
        private val borderPaint = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 6f * resources.displayMetrics.density; isAntiAlias = true }
        private val progressPaint = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 8f * resources.displayMetrics.density; strokeCap = Paint.Cap.ROUND; color = Color.parseColor("#10B981"); isAntiAlias = true }
        private val tickPaint = Paint().apply { color = Color.parseColor("#10B981"); style = Paint.Style.FILL; isAntiAlias = true }
        private val checkMarkPaint = Paint().apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 7f * resources.displayMetrics.density; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; isAntiAlias = true }

        private val ovalRect = RectF()

        // Progress is the 0..1 fraction of the arc. The border takes one colour on success,
        // another while the face is acceptable and a third otherwise.
        fun updateState(st: State, prog: Float, isOk: Boolean) {
            this.progress = prog
            this.strokeColor = when {
                st == State.SUCCESS -> Color.parseColor("#10B981")
                isOk -> Color.parseColor("#34D399")
                else -> Color.parseColor("#F59E0B")
            }
            invalidate()
        }

        fun showSuccessTick() {
            showTick = true; invalidate()
            postDelayed({ showTick = false; invalidate() }, 750L)
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val w = width.toFloat(); val h = height.toFloat()
            // Nothing is drawn until layout has given the view a size.
            if (w == 0f || h == 0f) return

            // The oval is 72% of the width wide and 1.34 times as tall, centred at 38% of the
            // height: a 1080 px wide view gives half-axes of about 389 and 521 px.
            val ovalRad = w * 0.36f
            val ovalVerticalRad = ovalRad * 1.34f
            val cx = w / 2f; val cy = h * 0.38f
            ovalRect.set(cx - ovalRad, cy - ovalVerticalRad, cx + ovalRad, cy + ovalVerticalRad)

            // The separate layer lets CLEAR cut only the dimming fill; once restored, the camera
            // preview shows through the oval.
            val saveCount = canvas.saveLayer(0f, 0f, w, h, null)
            canvas.drawColor(Color.parseColor("#B3000000"))
            canvas.drawOval(ovalRect, clearPaint)
            canvas.restoreToCount(saveCount)

            borderPaint.color = strokeColor
            canvas.drawOval(ovalRect, borderPaint)

            if (progress > 0f) {
                // The arc starts at the top and runs clockwise: progress 0.5 covers 180 degrees.
                canvas.drawArc(ovalRect, -90f, 360f * progress, false, progressPaint)
            }

            if (showTick) {
                // The tick is a filled 34 dp circle at the oval centre with a white check inside.
                canvas.drawCircle(cx, cy, dp(34).toFloat(), tickPaint)
                val tickPath = Path().apply {
                    moveTo(cx - dp(14), cy)
                    lineTo(cx - dp(4), cy + dp(10))
                    lineTo(cx + dp(14), cy - dp(8))
                }
                canvas.drawPath(tickPath, checkMarkPaint)
            }
        }
    }
}
