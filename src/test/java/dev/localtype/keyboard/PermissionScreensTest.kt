/*
 * Opens each permission screen, checks it requests exactly one permission, answers the request and
 * expects the screen to finish with a toast naming the outcome.
 */
package dev.localtype.keyboard

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PermissionScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun answer(screen: Class<out Activity>, permission: String, result: Int, said: Int) {
        // setup() brings the activity to resume; lastRequestedPermission must already be set by
        // then, or the next line fails.
        val activity = Robolectric.buildActivity(screen).setup().get()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(permission), asked.requestedPermissions.toList())
        // The result is fed back with the request code the screen used, as the system would.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
        assertTrue(activity.isFinishing)
        assertEquals(app.getString(said), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Granting contacts access finishes with contacts_permission_granted.
     */
    @Test
    fun contactsScreenAsksAndFinishesWhenAllowed() =
        answer(ContactsPermissionActivity::class.java, Manifest.permission.READ_CONTACTS,
            PackageManager.PERMISSION_GRANTED, R.string.contacts_permission_granted)

    /**
     * Refusing the microphone finishes with voice_permission_denied.
     */
    @Test
    fun voiceScreenAsksAndFinishesWhenRefused() =
        answer(VoicePermissionActivity::class.java, Manifest.permission.RECORD_AUDIO,
            PackageManager.PERMISSION_DENIED, R.string.voice_permission_denied)
}
