/*
 * Runs LivenessActivity under Robolectric with native graphics, so captured bitmaps are really
 * drawn and encoded and their pixels can be checked. Each test drives the activity through
 * CameraStandIn frames and reads its state from screen texts and private fields. The tests cover
 * alignment, every challenge's rule, the back lens, the timeout and closing. The helpers pass and
 * nearMisses hold the face values that each challenge accepts or rejects with the front lens.
 * tearDown resets static state that persists between tests in one process: the faces in view, the
 * last selfie and the camera provider.
 */
package com.example.absensiputraindonesia

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.camera.lifecycle.ProcessCameraProvider
import com.example.absensiputraindonesia.LivenessActivity.Challenge
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.face.FaceDetection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LivenessActivityTest {

    @Before
    fun setUp() {
        // What the ML Kit init provider does at an app's start on a device.
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())
        // LivenessActivity does not ask for the camera itself. With the camera granted,
        // MainActivity starts the check at once instead of requesting permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() {
        FaceDetection.facesInView = emptyList()
        LivenessActivity.lastCapturedSelfie = null
        ProcessCameraProvider.shutdown()
    }

    @Test
    fun identityVerificationPassesThreeChallengesAndTheSelfieShowsOnTheMainScreen() {
        // Goes through the real button, so the challenge count arrives through MainActivity's
        // intent.
        val (main, opened, liveness) = openFromMain("Verifikasi Identitas")
        assertTrue(liveness.allTexts().containsAll(listOf("Langkah 2 dari 3", "Verifikasi Keaslian Wajah")))
        val camera = CameraStandIn(liveness)
        // Given before alignment, so the capture that follows the last challenge gets this
        // picture.
        camera.givePicture(picture(1280, 960), rotation = 90)
        camera.align()
        repeat(3) { step ->
            assertEquals(step + 1, liveness.stepDots().indexOfFirst { it.layoutParams.width > it.layoutParams.height } + 1)
            val challenge = liveness.currentChallenge()
            // With several challenges, the counter "(n/3)" follows the challenge's title.
            assertTrue(liveness.allTexts().contains("${challenge.title} (${step + 1}/3)"))
            pass(liveness, camera, challenge, frontLens = true)
        }
        assertEquals("Verifikasi Selesai!", liveness.title())

        val selfie = selfieOf(liveness)
        // 1280×960 scaled to 640×480, turned upright by 90° and mirrored: the picture's top-left
        // (red) quadrant ends up top-left.
        assertEquals(480, selfie.width); assertEquals(640, selfie.height)
        // In the upright 480×640 selfie the red quadrant covers x below 240 and y below 320. So
        // (100, 100) is red, and points to its right or below it are blue.
        assertRed(selfie.getPixel(100, 100)); assertBlue(selfie.getPixel(380, 100)); assertBlue(selfie.getPixel(100, 540))

        // Delivers the check's result to MainActivity's livenessLauncher, as returning from the
        // check would.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, null)
        val shown = main.field<ImageView>("imgSelfie")
        assertEquals(View.VISIBLE, shown.visibility)
        // A width of 480 shows that MainActivity decoded the same selfie from lastCapturedSelfie.
        assertEquals(480, (shown.drawable as BitmapDrawable).bitmap.width)
        assertTrue(main.allTexts().contains("Wajah terverifikasi. Selfie Anda tersimpan."))
    }

    @Test
    fun attendanceCheckPassesOneChallengeWithItsOwnTitlesAndNoStepDots() {
        val (main, opened, liveness) = openFromMain("Absen Sekarang")
        assertTrue(liveness.allTexts().containsAll(listOf("Absensi Wajah (Live AI)", "Verifikasi Kehadiran")))
        // With one challenge the step dots are hidden.
        assertEquals(View.GONE, liveness.stepsLayout().visibility)
        val camera = CameraStandIn(liveness)
        camera.givePicture(picture(320, 240), rotation = 0)
        camera.align()
        val challenge = liveness.currentChallenge()
        // With one challenge the title is the bare challenge title, with no counter.
        assertEquals(challenge.title, liveness.title())
        pass(liveness, camera, challenge, frontLens = true)
        assertEquals("Absensi Diverifikasi!", liveness.title())
        // Never scaled up; mirrored for the front lens: red moves to the top-right.
        val selfie = selfieOf(liveness)
        // 320×240 is below 640×480, so its size is kept.
        assertEquals(320, selfie.width); assertEquals(240, selfie.height)
        assertRed(selfie.getPixel(300, 20)); assertBlue(selfie.getPixel(20, 20))

        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, null)
        assertTrue(main.allTexts().contains("Wajah terverifikasi. Selfie Anda tersimpan."))
    }

    @Test
    fun alignmentNeedsACentredFaceOfTheRightSizeFacingTheCameraAndMissesDecayIt() {
        val liveness = launch(3)
        val camera = CameraStandIn(liveness)
        // Each aligned frame adds 10%, so nine give 90% and the tenth completes alignment.
        camera.frames(9, face())
        assertEquals("Tahan posisi wajah Anda sejenak (90%)", liveness.sub())
        // Too narrow, too wide, turned, tilted, and off-centre horizontally and vertically: each
        // one switches the title to "Sesuaikan Posisi" with its own hint.
        for ((miss, message) in listOf(
            face(width = 135) to "Dekatkan smartphone Anda ke wajah",
            face(width = 560) to "Mundurkan smartphone sedikit dari wajah",
            face(yaw = 30f) to "Tatap lurus ke arah kamera",
            face(roll = -30f) to "Tatap lurus ke arah kamera",
            face(cx = 470) to "Posisikan wajah tepat di tengah oval",
            face(cy = 340) to "Posisikan wajah tepat di tengah oval"
        )) {
            camera.frame(miss)
            assertEquals("Sesuaikan Posisi", liveness.title()); assertEquals(message, liveness.sub())
        }
        // Each miss took one frame back: 9 - 6 + 1.
        camera.frame(face())
        assertEquals("Tahan posisi wajah Anda sejenak (40%)", liveness.sub())
        // A lost face takes two.
        camera.frame(); camera.frame()
        // Four aligned frames, minus two for each of two lost faces, leaves none, so the first
        // prompt is back.
        assertEquals("Posisikan Wajah Anda", liveness.title())
        camera.frames(9, face())
        // Nine aligned frames show the scanning title; the tenth starts the first challenge.
        assertEquals("Memindai Wajah...", liveness.title())
        camera.frame(face())
        assertTrue(liveness.title().endsWith("(1/3)"))
    }

    @Test
    fun eachChallengePassesOnlyOnItsOwnRule() {
        // Six challenges per set; pass and nearMisses fail the test if MOVE_AWAY is ever drawn.
        val liveness = launch(6)
        val camera = CameraStandIn(liveness)
        camera.align()
        repeat(6) {
            val challenge = liveness.currentChallenge()
            nearMisses(camera, challenge)
            // None of the near misses may complete the challenge.
            assertEquals(challenge, liveness.currentChallenge())
            pass(liveness, camera, challenge, frontLens = true)
        }
        assertEquals("Verifikasi Selesai!", liveness.title())
        // There is no camera to take the selfie: the check ends cancelled.
        waitUntil { liveness.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(liveness).resultCode)
    }

    @Test
    fun theBackLensSwapsTheTurnsAndItsSelfieIsNotMirrored() {
        val liveness = launch(6)
        // Switches to the back lens before any frame is analyzed.
        liveness.clickText("🔄")
        val camera = CameraStandIn(liveness)
        camera.givePicture(picture(320, 240), rotation = 0)
        camera.align()
        repeat(6) {
            val challenge = liveness.currentChallenge()
            if (challenge == Challenge.TURN_RIGHT || challenge == Challenge.TURN_LEFT) {
                // The front lens's turn no longer counts.
                camera.frames(3, face(yaw = if (challenge == Challenge.TURN_RIGHT) -20f else 20f))
                assertEquals(challenge, liveness.currentChallenge())
            }
            // With the back lens a right turn is positive yaw.
            pass(liveness, camera, challenge, frontLens = false)
        }
        val selfie = selfieOf(liveness)
        // Not mirrored: red stays at the top-left of the 320×240 selfie.
        assertRed(selfie.getPixel(20, 20)); assertBlue(selfie.getPixel(300, 20))
    }

    @Test
    fun aTimedOutChallengeReturnsToAlignmentWithANewSet() {
        val liveness = launch(3)
        val camera = CameraStandIn(liveness)
        camera.align()
        pass(liveness, camera, liveness.currentChallenge(), frontLens = true)
        val second = liveness.currentChallenge()
        // The second challenge is still current after 11 900 ms and has timed out by 12 100 ms of
        // looper time.
        advance(11_900)
        assertEquals(second, liveness.currentChallenge())
        advance(200)
        assertEquals("Waktu Habis!", liveness.title())
        // A set of three again, and the first step dot is the current one.
        assertEquals(3, liveness.field<List<Challenge>>("challenges").size)
        assertEquals(0, liveness.stepDots().indexOfFirst { it.layoutParams.width > it.layoutParams.height })
        // Frames count for alignment again, not for a challenge, until ten align.
        camera.frames(9, face(smile = 0.7f, yaw = 20f, width = 220))
        assertEquals("Memindai Wajah...", liveness.title())
        camera.frame(face())
        assertTrue(liveness.title().endsWith("(1/3)"))
    }

    @Test
    fun closeCancelsTheCheckBackToTheMainScreen() {
        val (main, opened, liveness) = openFromMain("Absen Sekarang")
        // The close button finishes the check at once.
        liveness.clickText("✕")
        assertTrue(liveness.isFinishing)
        // The code it left reaches MainActivity as a real return would; it is not RESULT_OK, so
        // the cancelled message shows.
        shadowOf(main).receiveResult(opened, shadowOf(liveness).resultCode, null)
        assertTrue(main.allTexts().contains("Verifikasi wajah dibatalkan."))
    }

    /**
     * Starts the check directly with a challenge count, skipping MainActivity.
     */
    private fun launch(challengeCount: Int) = Robolectric.buildActivity(LivenessActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), LivenessActivity::class.java).putExtra(LivenessActivity.EXTRA_CHALLENGE_COUNT, challengeCount)
    ).setup().get()

    /** Frames that come close to the challenge's rule (front lens) and must not pass it. */
    private fun nearMisses(camera: CameraStandIn, challenge: Challenge) = with(camera) {
        when (challenge) {
            Challenge.BLINK -> {
                // Shut from the start: reopening is no blink, but shows the eyes open.
                frame(face(eyes = 0.1f)); Thread.sleep(100); frame(face(eyes = 0.9f))
                // Half shut is no dip.
                frame(face(eyes = 0.4f)); Thread.sleep(100); frame(face(eyes = 0.9f))
                // Reopened after more than 1800 ms: starts over.
                frame(face(eyes = 0.3f)); Thread.sleep(1900); frame(face(eyes = 0.9f))
                // Reopened within 70 ms, then not wide enough.
                frame(face(eyes = 0.9f)); frame(face(eyes = 0.3f)); frame(face(eyes = 0.9f))
                Thread.sleep(100); frame(face(eyes = 0.6f))
            }
            // 0.34 is not a smile. Two smiling frames, a lost face, then two more never reach the
            // three in a row that pass uses.
            Challenge.SMILE -> { frames(4, face(smile = 0.34f)); frames(2, face(smile = 0.7f)); frame(); frames(2, face(smile = 0.7f)) }
            // Width 214 is not close enough, and 220 passes only over three frames in a row; a
            // normal face breaks the run.
            Challenge.MOVE_CLOSER -> { frames(4, face(width = 214)); frames(2, face(width = 220)); frame(face()); frames(2, face(width = 220)) }
            // Front lens: positive yaw is the wrong way and -12 is too little. Single -20 frames
            // separated by a neutral one never reach the two in a row that pass uses.
            Challenge.TURN_RIGHT -> { frames(3, face(yaw = 20f)); frames(3, face(yaw = -12f)); frame(face(yaw = -20f)); frame(face()); frame(face(yaw = -20f)) }
            Challenge.TURN_LEFT -> { frames(3, face(yaw = -20f)); frames(3, face(yaw = 12f)); frame(face(yaw = 20f)); frame(face()); frame(face(yaw = 20f)) }
            // Pitch -9 is too small and +15 is the wrong way; one -15 frame followed by a neutral
            // one is not a nod.
            Challenge.NOD -> { frames(3, face(pitch = -9f)); frames(3, face(pitch = 15f)); frame(face(pitch = -15f)); frame(face()) }
            Challenge.MOVE_AWAY -> error("not in the pool")
        }
    }

    /**
     * Main is fully set up and the button is clicked with the camera already granted. The check is
     * then built from the very intent that MainActivity started.
     */
    private fun openFromMain(button: String): Triple<MainActivity, Intent, LivenessActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.clickText(button)
        val opened = shadowOf(main).nextStartedActivity
        return Triple(main, opened, Robolectric.buildActivity(LivenessActivity::class.java, opened).setup().get())
    }

    /** Passes the current challenge with the faces that its rule wants, and waits out the pause. */
    private fun pass(liveness: LivenessActivity, camera: CameraStandIn, challenge: Challenge, frontLens: Boolean) = with(camera) {
        // The front lens sees a right turn as negative yaw, and the back lens as positive.
        val right = if (frontLens) -20f else 20f
        when (challenge) {
            // Open, shut, then open again 200 ms later in real time; nearMisses spaces its blinks
            // with Thread.sleep too.
            Challenge.BLINK -> { frame(face(eyes = 0.9f)); frame(face(eyes = 0.1f)); Thread.sleep(200); frame(face(eyes = 0.9f)) }
            Challenge.SMILE -> frames(3, face(smile = 0.7f))
            Challenge.MOVE_CLOSER -> frames(3, face(width = 220))
            Challenge.MOVE_AWAY -> error("not in the pool")
            Challenge.TURN_RIGHT -> frames(2, face(yaw = right))
            Challenge.TURN_LEFT -> frames(2, face(yaw = -right))
            Challenge.NOD -> frames(2, face(pitch = -15f))
        }
        // Each passed challenge shows "Bagus!"; the 800 ms advance waits out the pause before the
        // next challenge or the end.
        assertEquals("Bagus!", liveness.title())
        advance(800)
    }

    private fun selfieOf(liveness: LivenessActivity): Bitmap {
        // Waits for the check to finish, then expects RESULT_OK and a JPEG data URI in
        // lastCapturedSelfie.
        waitUntil { liveness.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(liveness).resultCode)
        val uri = LivenessActivity.lastCapturedSelfie!!
        assertTrue(uri.startsWith("data:image/jpeg;base64,"))
        val bytes = Base64.decode(uri.removePrefix("data:image/jpeg;base64,"), Base64.NO_WRAP)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /** A camera picture whose top-left quadrant is red and the rest blue. */
    private fun picture(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
        it.eraseColor(Color.BLUE)
        Canvas(it).drawRect(0f, 0f, w / 2f, h / 2f, android.graphics.Paint().apply { color = Color.RED })
    }

    /**
     * Loose bounds leave room for JPEG compression shifting the colours.
     */
    private fun assertRed(c: Int) = assertTrue(Color.red(c) > 200 && Color.blue(c) < 60)
    private fun assertBlue(c: Int) = assertTrue(Color.blue(c) > 200 && Color.red(c) < 60)
}

fun LivenessActivity.title() = field<android.widget.TextView>("txtTitle").text.toString()
fun LivenessActivity.sub() = field<android.widget.TextView>("txtSub").text.toString()
fun LivenessActivity.stepsLayout() = field<LinearLayout>("stepsLayout")
fun LivenessActivity.stepDots() = stepsLayout().let { s -> (0 until s.childCount).map { s.getChildAt(it) } }
/**
 * Finds the challenge whose title begins the screen title; throws NoSuchElementException when no
 * challenge is shown.
 */
fun LivenessActivity.currentChallenge() = Challenge.values().first { title().startsWith(it.title) }

