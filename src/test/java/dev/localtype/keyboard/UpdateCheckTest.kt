/*
 * Runs the settings screen's update check end to end against a local ReleaseServer that serves a
 * latest.json written into a temporary folder. Each test points UpdateChecker at the server
 * through a system property and opens SettingsActivity with setup marked complete. The check
 * helper then rewrites the release file, presses the button and runs the main looper until the
 * version line stops showing the checking text. The views helper walks the window's view tree, so
 * the button and the status line are found by their text and position rather than by id.
 */
package dev.localtype.keyboard

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import dev.localtype.releases.ReleaseServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The settings screen's update check against the stand-in release server (installed: 81, "0.5.60"). */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    /**
     * folder.root can only be read once the rule has created the folder, so the server is built
     * lazily, on first use inside a test.
     */
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val server by lazy { ReleaseServer(folder.root) }

    @After fun stop() {
        server.close()
        // Clearing the property keeps a later test's UpdateChecker from aiming at this test's
        // closed port.
        System.clearProperty(UpdateChecker.URL_PROPERTY)
    }

    /** Presses the screen's "Check for updates" and returns what the version line says once it's done. */
    private fun check(settings: SettingsActivity, release: String): String {
        // Rewriting latest.json before each press lets one server give a different release on each
        // call.
        File(folder.root, "latest.json").writeText(release)
        val button = settings.texts().filterIsInstance<Button>().first { it.text == app.getString(R.string.updates_check) }
        // The version line stands right above the button.
        val status = (button.parent as ViewGroup).run { getChildAt(indexOfChild(button) - 1) } as TextView
        button.performClick()
        // The answer arrives off the main thread, so the loop alternates idling the main looper
        // with short sleeps; it ends only once the text changes.
        while (status.text == app.getString(R.string.updates_checking)) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return status.text.toString()
    }

    private fun open(): SettingsActivity {
        KeyboardSettings.setSetupComplete(app)
        // Both settings are written before the activity is built, so they are in place when it
        // first reads them.
        KeyboardSettings.setAutoUpdateCheck(app, false)
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    @Test
    fun tellsTheSameVersionANewerOneAndAnUnreachablePage() {
        System.setProperty(UpdateChecker.URL_PROPERTY, server.url("latest.json"))
        val settings = open()
        // The release code 81 equals the installed one, so the screen reports the installed name
        // as current.
        assertEquals("You have the latest version, 0.5.60.", check(settings, """{"versionCode": 81, "versionName": "0.5.60"}"""))
        // Code 82 is above the installed 81, so the newer name is offered, and the next assertion
        // shows it is stored as the seen release.
        assertEquals("Version 0.5.61 is available.", check(settings, """{"versionCode": 82, "versionName": "0.5.61"}"""))
        assertEquals(82, KeyboardSettings.seenRelease(app).code)

        // With the server closed, the newly opened screen's request finds no listener, so the
        // release text written for it is never read and the unreachable message shows.
        server.close()
        assertEquals(app.getString(R.string.updates_unreachable), check(open(), """{"versionCode": 83, "versionName": "0.5.62"}"""))
    }

    private fun SettingsActivity.texts(): Sequence<TextView> = views(window.decorView).filterIsInstance<TextView>()

    /**
     * Yields the view itself and then each child's subtree in order, a depth-first walk that
     * includes every descendant.
     */
    private fun views(view: View): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } }
            ?: emptySequence())
}
