/*
 * Checks MainActivity's two check buttons and its resources under Robolectric. The first test
 * starts without the camera permission. Its first tap must go to the permission request, and only
 * the granted answer opens LivenessActivity; the second tap then opens the check at once. The
 * second test reads every field of the generated R classes by reflection. It checks that each id
 * resolves to a resource of the same name and type.
 */
package com.example.absensiputraindonesia

import android.Manifest
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsAndOpensEachCheckFromItsButtonOnceTheCameraIsGranted() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.clickText("Absen Sekarang")
        // The permission dialog opens first, not the check; the user grants the camera there.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).nextStartedActivity.action)
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        // The granted answer is fed back to the activity, which passes it to permissionLauncher's
        // callback.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertOpensLiveness(main, 1)
        // Once granted, the other check opens at once.
        main.clickText("Verifikasi Identitas")
        assertOpensLiveness(main, 3)
    }

    private fun assertOpensLiveness(main: MainActivity, challengeCount: Int) {
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(LivenessActivity::class.java.name, opened.component?.className)
        assertEquals(challengeCount, opened.getIntExtra(LivenessActivity.EXTRA_CHALLENGE_COUNT, 0))
        val liveness = Robolectric.buildActivity(LivenessActivity::class.java, opened).setup()
        assertTrue(liveness.get().allTexts().contains("Posisikan Wajah Anda"))
        // Each opened check is destroyed before the next one is opened.
        liveness.destroy()
    }

    @Test
    fun theIdsInRJavaResolveToResourcesOfTheSameNames() {
        val resources = RuntimeEnvironment.getApplication().resources
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            // R turns the dots in style names into underscores, so for styles the expected entry
            // name puts the dots back.
            assertEquals(field.name.replace('_', '.').takeIf { type.simpleName == "style" } ?: field.name,
                resources.getResourceEntryName(field.getInt(null)))
            assertEquals(type.simpleName, resources.getResourceTypeName(field.getInt(null)))
        }
        // The app name that MainActivity shows as its heading.
        assertEquals("Absensi Putra Indonesia", resources.getString(R.string.app_name))
    }
}
