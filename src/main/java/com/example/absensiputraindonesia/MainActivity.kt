/*
 * Builds the main screen in code and connects it to the face check and the app update. Two buttons
 * open LivenessActivity for one or three challenges, but only once withPermission has the camera
 * permission. When the check returns RESULT_OK, showSelfie decodes the selfie that
 * LivenessActivity left in its static lastCapturedSelfie. The update button hands updateUrl to
 * UpdateManager.startDownload. The public dispatchUpdate* methods only touch views built in
 * buildUI, so callers must wait until onCreate has run.
 */
package com.example.absensiputraindonesia

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.util.Locale

class MainActivity : AppCompatActivity() {

    companion object {
        /** Where the update APK is downloaded from; a setting, so that a run can point it elsewhere. */
        const val EXTRA_UPDATE_URL = "extra_update_url"
        /**
         * Used when the starting intent has no EXTRA_UPDATE_URL; UpdateManagerTest passes a
         * loopback address through that extra instead.
         */
        const val DEFAULT_UPDATE_URL = "https://downloads.example/AbsensiPutraIndonesia.apk"
    }

    /**
     * Set once in onCreate; as lateinit, reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var updateUrl: String
        private set
    private lateinit var imgSelfie: ImageView
    private lateinit var txtStatus: TextView
    private lateinit var btnUpdate: Button
    private lateinit var updateBar: ProgressBar
    private lateinit var txtUpdate: TextView

    /**
     * Only one pending answer is held. withPermission overwrites this with each request it
     * launches, so an earlier request's action is dropped if a second request starts before the
     * first answer arrives.
     */
    private var onPermissionResult: (Boolean) -> Unit = {}
    /**
     * Both launchers are registered as property initializers because AndroidX requires
     * registerForActivityResult to be called before the activity is started.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { onPermissionResult(it) }
    /**
     * Any other result code, such as the one left by the check's close button, only shows the
     * cancelled message.
     */
    private val livenessLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) showSelfie() else txtStatus.text = "Verifikasi wajah dibatalkan."
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra overrides the default, so each launch can download from its own address.
        updateUrl = intent.getStringExtra(EXTRA_UPDATE_URL) ?: DEFAULT_UPDATE_URL
        buildUI()
    }

    private fun buildUI() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            // Sizes go through dp(), so a padding of 24 becomes 48 px at density 2.
            setPadding(dp(24), dp(44), dp(24), dp(24)); setBackgroundColor(Color.WHITE)
        }
        root.addView(ImageView(this).apply {
            setImageResource(R.drawable.logo); layoutParams = LinearLayout.LayoutParams(dp(64), dp(64))
        })
        root.addView(TextView(this).apply {
            text = getString(R.string.app_name); textSize = 20f; setTextColor(Color.parseColor("#111827"))
            setTypeface(Typeface.DEFAULT_BOLD); gravity = Gravity.CENTER; setPadding(0, dp(8), 0, dp(20))
        })
        // The number passed is the challenge count that LivenessActivity receives as
        // EXTRA_CHALLENGE_COUNT: one for attendance, three for identity.
        root.addView(button("Absen Sekarang") { openLiveness(1) })
        root.addView(button("Verifikasi Identitas") { openLiveness(3) })

        // Kept GONE until showSelfie has a bitmap to put in it.
        imgSelfie = ImageView(this).apply {
            visibility = View.GONE; layoutParams = LinearLayout.LayoutParams(dp(160), dp(200))
        }
        root.addView(imgSelfie)
        txtStatus = TextView(this).apply {
            text = "Pilih absensi atau verifikasi identitas."; textSize = 13f
            setTextColor(Color.parseColor("#6B7280")); gravity = Gravity.CENTER; setPadding(0, dp(8), 0, dp(24))
        }
        root.addView(txtStatus)

        // Kept in a field so dispatchUpdateComplete can relabel it; only its text changes, and the
        // click still calls startDownload.
        btnUpdate = button("Perbarui Aplikasi") {
            // From Android 13 the download's progress notification needs this permission; the
            // download runs whatever the answer.
            withPermission(Manifest.permission.POST_NOTIFICATIONS) { UpdateManager.startDownload(this, updateUrl) }
        }
        root.addView(btnUpdate)
        // Horizontal style with max 100, so progress takes the percentage directly; the bar stays
        // hidden until the first progress report.
        updateBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; visibility = View.GONE; layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        root.addView(updateBar)
        txtUpdate = TextView(this).apply { textSize = 13f; setTextColor(Color.parseColor("#6B7280")); gravity = Gravity.CENTER }
        root.addView(txtUpdate)
        setContentView(root)
    }

    /**
     * Every button is full width and 52 dp high, with 6 dp above and below, and calls onClick with
     * no arguments.
     */
    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label; isAllCaps = false; setTextColor(Color.WHITE); setBackgroundColor(Color.parseColor("#059669"))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).also { it.setMargins(0, dp(6), 0, dp(6)) }
        setOnClickListener { onClick() }
    }

    /** LivenessActivity does not ask for the camera, so it opens only once the permission is granted. */
    private fun openLiveness(challengeCount: Int) = withPermission(Manifest.permission.CAMERA) { granted ->
        if (granted) {
            // The check's result comes back through livenessLauncher, not here.
            livenessLauncher.launch(Intent(this, LivenessActivity::class.java).putExtra(LivenessActivity.EXTRA_CHALLENGE_COUNT, challengeCount))
        } else {
            // The check is not opened; another tap goes through withPermission again.
            txtStatus.text = "Izin kamera diperlukan untuk verifikasi wajah."
        }
    }

    /**
     * Runs action(true) synchronously when the permission is already held. Otherwise it stores
     * action and launches the system request, whose answer reaches action through
     * onPermissionResult. MainActivityTest walks both paths: the first tap asks, and the next one
     * opens at once.
     */
    private fun withPermission(permission: String, action: (Boolean) -> Unit) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            action(true)
        } else {
            onPermissionResult = action
            permissionLauncher.launch(permission)
        }
    }

    private fun showSelfie() {
        // A null lastCapturedSelfie returns here and leaves the status text as it was. Otherwise
        // everything up to and including "base64," of the data URI is dropped before decoding.
        val bytes = Base64.decode(LivenessActivity.lastCapturedSelfie?.substringAfter("base64,") ?: return, Base64.DEFAULT)
        imgSelfie.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
        imgSelfie.visibility = View.VISIBLE
        txtStatus.text = "Wajah terverifikasi. Selfie Anda tersimpan."
    }

    /**
     * progress is a percentage worked out by the caller and used as given. Locale.US keeps the
     * decimal point a dot on any device. Example: 750_000 downloaded of a 1_500_000-byte total
     * shows "(0.7 / 1.4 MB)", since 1_500_000 / 1_048_576 is about 1.43. With a total of 0 or
     * below, only the downloaded megabytes are shown.
     */
    fun dispatchUpdateProgress(progress: Int, downloaded: Long, total: Long) {
        updateBar.visibility = View.VISIBLE
        updateBar.progress = progress
        val mb = 1024.0 * 1024.0
        txtUpdate.text = if (total > 0) {
            String.format(Locale.US, "Mengunduh pembaruan... %d%% (%.1f / %.1f MB)", progress, downloaded / mb, total / mb)
        } else {
            String.format(Locale.US, "Mengunduh pembaruan... %.1f MB", downloaded / mb)
        }
    }

    /**
     * The bar is set full and left visible.
     */
    fun dispatchUpdateComplete() {
        updateBar.progress = 100
        txtUpdate.text = "Pembaruan siap dipasang."
        btnUpdate.text = "Pasang Pembaruan"
    }

    /**
     * Hides the bar; message is appended to the fixed prefix as given.
     */
    fun dispatchUpdateError(message: String) {
        updateBar.visibility = View.GONE
        txtUpdate.text = "Gagal mengunduh pembaruan: $message"
    }

    /**
     * Converts dp to pixels and truncates: at density 1.5, dp(1) is 1 and dp(52) is 78.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
