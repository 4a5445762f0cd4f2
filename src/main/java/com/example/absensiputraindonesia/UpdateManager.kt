/*
 * Downloads an update APK over HTTP on one background thread, shows its progress in a single
 * notification and through MainActivity callbacks, then hands the finished file to the system
 * package installer. startDownload resets the shared atomic state and posts a starting
 * notification. It then streams the response into a temporary file in the cache "updates"
 * directory. Only after a size check and a rename does it set isReady and call
 * installCurrentUpdate on the UI thread. installCurrentUpdate restarts the download if the file is
 * missing or smaller than 1,000,000 bytes, and opens the unknown-sources settings screen if
 * installs are not allowed. The atomics can be read through the getters from any thread.
 */
package com.example.absensiputraindonesia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object UpdateManager {
    private const val TAG = "UpdateManager"

    const val CHANNEL_ID = "channel_app_update"
    const val CHANNEL_NAME = "Pembaruan Aplikasi"
    const val NOTIF_ID_UPDATE = 1099
    private const val APK_FILE_NAME = "AbsensiPutraIndonesia.apk"

    /**
     * With a single worker thread, queued download bodies run one at a time and in order, never in
     * parallel.
     */
    private val executor = Executors.newSingleThreadExecutor()

    // Thread-safe states
    private val isDownloading = AtomicBoolean(false)
    /**
     * Set only after the rename succeeds, and cleared at every start and failure. It lives only in
     * memory, so after a process restart it is false even if an APK is still on disk.
     */
    private val isReady = AtomicBoolean(false)
    private val currentProgress = AtomicInteger(0)
    private val downloadedBytes = AtomicLong(0)
    /**
     * Holds the server's content length, which is -1 when the response declares none.
     */
    private val totalBytes = AtomicLong(0)

    /**
     * IMPORTANCE_LOW, with lights and vibration off, keeps the frequent progress updates silent.
     * startDownload calls this before each download so the channel exists before the first notify.
     */
    fun initChannel(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Progres pengunduhan dan status pembaruan aplikasi"
            enableLights(false)
            enableVibration(false)
        }
        notificationManager?.createNotificationChannel(channel)
    }

    /**
     * The directory sits under cacheDir, where the system may delete files, so every readiness
     * check also tests existence and size.
     */
    private fun getUpdateDir(context: Context): File {
        val dir = File(context.cacheDir, "updates")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    fun getTargetApkFile(context: Context): File {
        return File(getUpdateDir(context), APK_FILE_NAME)
    }

    fun isUpdateReady(context: Context): Boolean {
        val targetFile = getTargetApkFile(context)
        // All three must hold. For example, a 500,000-byte file is not ready even if isReady is
        // true, because it is under the 1,000,000-byte floor used throughout this object.
        return isReady.get() && targetFile.exists() && targetFile.length() > 1000000L
    }

    fun isDownloadInProgress(): Boolean {
        return isDownloading.get()
    }

    fun getProgress(): Int {
        return currentProgress.get()
    }

    /**
     * If a download is already running, this only shows a toast. If a ready file exists, it goes
     * straight to installation. Otherwise it resets state and queues the transfer.
     */
    fun startDownload(activity: MainActivity, downloadUrl: String) {
        if (isDownloading.get()) {
            activity.runOnUiThread {
                Toast.makeText(activity, "Pembaruan sedang diunduh di latar belakang...", Toast.LENGTH_SHORT).show()
            }
            return
        }

        val targetFile = getTargetApkFile(activity)
        if (isReady.get() && targetFile.exists() && targetFile.length() > 1000000L) {
            installCurrentUpdate(activity)
            return
        }

        initChannel(activity)
        // The flag is set before executor.execute, so a second call arriving before the worker
        // starts already sees a download in progress.
        isDownloading.set(true)
        isReady.set(false)
        currentProgress.set(0)
        downloadedBytes.set(0)
        totalBytes.set(0)

        // Initial start notification (very low profile)
        val manager = NotificationManagerCompat.from(activity)
        // The worker thread reuses this builder for every progress update on the same notification
        // ID. It starts as an indeterminate bar, and setOnlyAlertOnce stops repeated notify calls
        // from alerting again.
        val startBuilder = NotificationCompat.Builder(activity, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Mengunduh Pembaruan Absensi")
            .setContentText("Menghubungkan ke server...")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setProgress(100, 0, true)

        try {
            // Without notification permission this throws SecurityException; the download
            // continues without the notification.
            manager.notify(NOTIF_ID_UPDATE, startBuilder.build())
        } catch (e: SecurityException) {
            Log.w(TAG, "Notification permission missing", e)
        }

        executor.execute {
            // Data is written to a .tmp file, so the target name never holds a partial download.
            val tempFile = File(getUpdateDir(activity), "$APK_FILE_NAME.tmp")
            var input: InputStream? = null
            var output: FileOutputStream? = null
            var connection: HttpURLConnection? = null

            try {
                val url = URL(downloadUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 20000 // 20s
                connection.readTimeout = 45000    // 45s
                connection.instanceFollowRedirects = true
                connection.setRequestProperty("User-Agent", "AbsensiPutraIndonesia-Updater")
                // Asking for no compression keeps contentLengthLong equal to the number of bytes
                // actually read, which the percentage depends on.
                connection.setRequestProperty("Accept-Encoding", "identity")

                connection.connect()

                val responseCode = connection.responseCode
                // HttpURLConnection does not follow redirects that change protocol, so such a
                // redirect surfaces here as a 3xx and fails.
                if (responseCode !in 200..299) {
                    throw IOException("HTTP error response: $responseCode")
                }

                val fileLength = connection.contentLengthLong
                totalBytes.set(fileLength)

                // Removes a .tmp file left by an earlier failed attempt.
                if (tempFile.exists()) {
                    tempFile.delete()
                }

                input = connection.inputStream
                output = FileOutputStream(tempFile)

                val data = ByteArray(16384) // 16KB buffer
                var total = 0L
                var count: Int
                var lastUpdateTime = 0L

                while (input.read(data).also { count = it } != -1) {
                    output.write(data, 0, count)
                    total += count
                    downloadedBytes.set(total)

                    val now = System.currentTimeMillis()
                    // Throttle to 4 times per second (250ms)
                    if (now - lastUpdateTime > 250 || (fileLength > 0 && total == fileLength)) {
                        lastUpdateTime = now

                        // Example: 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 =
                        // 25. coerceIn caps the value at 100 if the server sends more than it
                        // declared. With an unknown length, the value stays 0 and the bar stays
                        // indeterminate.
                        val progressVal = if (fileLength > 0) {
                            ((total * 100) / fileLength).toInt().coerceIn(0, 100)
                        } else {
                            0
                        }
                        currentProgress.set(progressVal)

                        // Format sizes
                        val downloadedStr = formatBytes(total)
                        val totalStr = if (fileLength > 0) formatBytes(fileLength) else "..."

                        // Update Notification
                        startBuilder.setContentText("$progressVal% ($downloadedStr / $totalStr)")
                            .setProgress(100, progressVal, fileLength <= 0)

                        try {
                            // A failed notification update is ignored so it cannot abort the
                            // transfer.
                            manager.notify(NOTIF_ID_UPDATE, startBuilder.build())
                        } catch (ignored: Exception) { }

                        // Notify MainActivity Progress, with the count that progressVal was worked out from
                        val downloaded = total
                        activity.runOnUiThread {
                            activity.dispatchUpdateProgress(progressVal, downloaded, fileLength)
                        }
                    }
                }

                // The file is flushed and closed before the size check and rename. The extra close
                // calls in finally are then harmless.
                output.flush()
                output.close()
                input.close()

                // Validate after download
                if (!tempFile.exists() || tempFile.length() < 1000000L) {
                    // Throwing here sends a short file to the catch block. The leftover .tmp is
                    // deleted on the next attempt.
                    throw IOException("Unduhan tidak lengkap atau berkas rusak.")
                }

                // Finalize download (rename temporary file to final name)
                if (targetFile.exists()) {
                    targetFile.delete()
                }
                // renameTo returns false instead of throwing, so the failure is converted into an
                // exception here.
                val renamed = tempFile.renameTo(targetFile)
                if (!renamed) {
                    throw IOException("Gagal menyimpan berkas APK.")
                }

                // isReady is set before isDownloading is cleared. A concurrent startDownload that
                // sees no download running therefore also sees the file as ready.
                isReady.set(true)
                isDownloading.set(false)
                currentProgress.set(100)

                // Show completion notification
                val installPendingIntent = createInstallPendingIntent(activity, targetFile)
                // Reuses NOTIF_ID_UPDATE, so this replaces the progress notification. Tapping it
                // launches the installer through the PendingIntent.
                val compBuilder = NotificationCompat.Builder(activity, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Pembaruan Siap Dipasang! 🚀")
                    .setContentText("Unduhan selesai. Ketuk untuk memasang versi terbaru.")
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setContentIntent(installPendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build()

                try {
                    manager.notify(NOTIF_ID_UPDATE, compBuilder)
                } catch (ignored: Exception) {}

                // Notify MainActivity completion and prompt installation right away
                activity.runOnUiThread {
                    // Both calls run on the UI thread because installCurrentUpdate shows toasts
                    // and starts activities.
                    activity.dispatchUpdateComplete()
                    installCurrentUpdate(activity)
                }

            } catch (e: Exception) {
                // This catches every failure: a malformed URL, a bad HTTP status, a timeout, a
                // short file or a failed rename. Clearing both flags lets a later call start over.
                Log.e(TAG, "Download failed", e)
                isDownloading.set(false)
                isReady.set(false)

                // Show error notification
                val failBuilder = NotificationCompat.Builder(activity, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Gagal Mengunduh Pembaruan")
                    .setContentText("Koneksi terputus. Silakan coba lagi nanti.")
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .build()
                try {
                    manager.notify(NOTIF_ID_UPDATE, failBuilder)
                } catch (ignored: Exception) {}

                activity.runOnUiThread {
                    // Falls back to a fixed text when the exception has no message.
                    activity.dispatchUpdateError(e.message ?: "Gagal mengunduh pembaruan.")
                    Toast.makeText(activity, "Gagal mengunduh pembaruan: ${e.message}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // Each close is wrapped separately so that one failure does not skip the others.
                try { input?.close() } catch (ignored: Exception) {}
                try { output?.close() } catch (ignored: Exception) {}
                try { connection?.disconnect() } catch (ignored: Exception) {}
            }
        }
    }

    /**
     * getUriForFile throws IllegalArgumentException if no FileProvider with this authority covers
     * the file. FLAG_IMMUTABLE is required for PendingIntents on newer Android releases, and
     * FLAG_UPDATE_CURRENT reuses any existing PendingIntent that matches this request code and
     * intent.
     */
    private fun createInstallPendingIntent(context: Context, file: File): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW)
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        return PendingIntent.getActivity(
            context,
            2099,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * This checks only the file, not isReady. If the file is missing or too small, it restarts the
     * download, which calls back here on success. If install permission is missing, it opens
     * settings and returns, and the user must trigger installation again.
     */
    fun installCurrentUpdate(activity: MainActivity) {
        val targetFile = getTargetApkFile(activity)
        if (!targetFile.exists() || targetFile.length() < 1000000L) {
            Toast.makeText(activity, "Berkas pembaruan belum siap. Mengunduh ulang…", Toast.LENGTH_SHORT).show()
            startDownload(activity, activity.updateUrl)
            return
        }

        // This returns false until the user allows this app to install packages, which is why the
        // settings screen is opened below.
        val canInstall = activity.packageManager.canRequestPackageInstalls()
        if (!canInstall) {
            try {
                Toast.makeText(activity, "Aktifkan 'Izinkan dari sumber ini' untuk melanjutkan pembaruan aplikasi.", Toast.LENGTH_LONG).show()
                val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                settingsIntent.data = Uri.parse("package:${activity.packageName}")
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(settingsIntent)
            } catch (e: Exception) {
                Log.e(TAG, "Gagal membuka pengaturan unknown sources", e)
            }
            return
        }

        try {
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", targetFile)
            val install = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(install)
        } catch (e: Exception) {
            Log.e(TAG, "Gagal memicu instalasi APK", e)
            Toast.makeText(activity, "Gagal memasang aplikasi: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Examples: 1,572,864 gives "1.5 MB", 2,048 gives "2 KB", and 500 gives "500 B". Locale.US
     * always uses a period as the decimal separator.
     */
    private fun formatBytes(bytes: Long): String {
        return if (bytes >= 1024 * 1024) {
            String.format(Locale.US, "%.1f MB", bytes.toDouble() / (1024 * 1024))
        } else if (bytes >= 1024) {
            String.format(Locale.US, "%.0f KB", bytes.toDouble() / 1024)
        } else {
            "$bytes B"
        }
    }
}
