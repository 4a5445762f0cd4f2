/*
 * Tests the update download end to end against a local HTTP server on the loopback address. serve
 * sends the declared length, writes half the body, then waits on halfway. A test that sets halfway
 * to a new one-count latch can therefore see the download midway and try a second start; the
 * default zero-count latch never waits. downloads counts requests, and each test points
 * MainActivity at one path through EXTRA_UPDATE_URL. tearDown releases the latch and waits for any
 * download to end before stopping the server.
 */
package com.example.absensiputraindonesia

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val apkUri = "content://com.example.absensiputraindonesia.fileprovider/updates/AbsensiPutraIndonesia.apk"
    private val apkType = "application/vnd.android.package-archive"

    /** Stands in for the update server, on this machine only. */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private var halfway = CountDownLatch(0)
    /**
     * Atomic because the server's handlers run on its own threads.
     */
    private val downloads = AtomicInteger()

    @Before
    fun setUp() {
        server.createContext("/app.apk") { serve(it, 1_500_000) }
        server.createContext("/small.apk") { serve(it, 500_000) }
        // Answers 404 with no body.
        server.createContext("/missing.apk") { it.sendResponseHeaders(404, -1); it.close() }
        server.start()
        // FileProvider keeps each authority's roots for the process, and Robolectric gives each test a new data dir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null).let { (it as HashMap<*, *>).clear() }
        // With notifications granted, withPermission starts the download at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        // Releases any handler still waiting, so the download can end and the server can stop
        // without blocking.
        halfway.countDown()
        waitUntil { !UpdateManager.isDownloadInProgress() }
        server.stop(0)
    }

    private fun serve(exchange: HttpExchange, size: Int) {
        downloads.incrementAndGet()
        // The declared length gives the client its total: 1_500_000 bytes is about 1.43 MB, shown
        // as 1.4.
        exchange.sendResponseHeaders(200, size.toLong())
        exchange.responseBody.use {
            it.write(ByteArray(size / 2)); it.flush()
            // Waits at most 20 s, then writes the rest anyway.
            halfway.await(20, TimeUnit.SECONDS)
            it.write(ByteArray(size - size / 2))
        }
    }

    private fun launchMain(path: String) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_UPDATE_URL, "http://127.0.0.1:${server.address.port}$path")
    ).setup().get()

    private fun MainActivity.updateText() = field<TextView>("txtUpdate").text.toString()

    private fun notification(): Notification =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotification(UpdateManager.NOTIF_ID_UPDATE)

    @Test
    fun theUpdateDownloadsWithItsProgressShownAndOpensTheInstaller() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        halfway = CountDownLatch(1)
        val main = launchMain("/app.apk")
        main.clickText("Perbarui Aplikasi")
        // A total of 1.4 MB in the notification shows that the length was known while the body is
        // paused at its half.
        waitUntil { notification().extras.getCharSequence(Notification.EXTRA_TEXT)!!.endsWith("/ 1.4 MB)") }
        val (percent, megabytes) = Regex("""Mengunduh pembaruan\.\.\. (\d+)% \((\d\.\d) / 1\.4 MB\)""").find(main.updateText())!!.destructured
        // The size shown is the one that the percentage was worked out from.
        assertEquals(percent.toDouble(), megabytes.toDouble() * 1024 * 1024 * 100 / 1_500_000, 7.0)
        assertEquals(View.VISIBLE, main.field<ProgressBar>("updateBar").visibility)
        // A second start while it runs is refused.
        main.clickText("Perbarui Aplikasi")
        // downloads stays at 1 below, so the refused start makes no second request.
        assertEquals("Pembaruan sedang diunduh di latar belakang...", ShadowToast.getTextOfLatestToast())

        halfway.countDown()
        waitUntil { main.updateText() == "Pembaruan siap dipasang." }
        assertEquals(1, downloads.get())
        // The whole body is on disk at the target path.
        assertEquals(1_500_000L, UpdateManager.getTargetApkFile(main).length())
        assertTrue(UpdateManager.isUpdateReady(main))
        assertTrue(main.allTexts().contains("Pasang Pembaruan"))
        assertEquals("Pembaruan Siap Dipasang! 🚀", notification().extras.getCharSequence(Notification.EXTRA_TITLE))
        assertInstallIntent(shadowOf(notification().contentIntent).savedIntent)
        // With installs allowed, completion also starts the installer directly.
        assertInstallIntent(shadowOf(main).nextStartedActivity)
    }

    private fun assertInstallIntent(intent: Intent) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(apkUri, intent.dataString)
        assertEquals(apkType, intent.type)
        // The installer needs read access to the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun installWithNoReadyFileDownloadsAgainAndAsksForUnknownAppsFirst() {
        // Installs from unknown sources are not allowed, and this test's new data directory holds
        // no downloaded file.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(false)
        val main = launchMain("/app.apk")
        UpdateManager.installCurrentUpdate(main)
        assertEquals("Berkas pembaruan belum siap. Mengunduh ulang…", ShadowToast.getTextOfLatestToast())
        waitUntil { main.updateText() == "Pembaruan siap dipasang." }
        assertEquals(1, downloads.get())
        // After the download the user is sent to the unknown-apps settings for this package, not
        // to the installer.
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.example.absensiputraindonesia", settings.dataString)
    }

    @Test
    fun aFailedDownloadEndsInTheFailureNotificationAndMessage() {
        // A 404, and a response that UpdateManager rejects as incomplete or corrupt, each end in
        // failure.
        for ((path, message) in listOf("/missing.apk" to "HTTP error response: 404", "/small.apk" to "Unduhan tidak lengkap atau berkas rusak.")) {
            val main = launchMain(path)
            main.clickText("Perbarui Aplikasi")
            waitUntil { !UpdateManager.isDownloadInProgress() && main.updateText().startsWith("Gagal") }
            assertEquals("Gagal mengunduh pembaruan: $message", main.updateText())
            assertEquals("Gagal Mengunduh Pembaruan", notification().extras.getCharSequence(Notification.EXTRA_TITLE))
            assertFalse(UpdateManager.isUpdateReady(main))
            // No file is left behind, and neither the installer nor the settings screen is
            // started.
            assertFalse(UpdateManager.getTargetApkFile(main).exists())
            assertEquals(null, shadowOf(main).nextStartedActivity)
        }
    }
}
