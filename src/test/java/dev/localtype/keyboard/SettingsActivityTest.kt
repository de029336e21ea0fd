/*
 * Drives SetupActivity and SettingsActivity under Robolectric and checks their effects through
 * KeyboardSettings and the learning store. File pickers are answered by feeding results to the
 * activity's shadow, content URIs are backed by streams registered on the shadow content resolver,
 * and confirmation dialogs are accepted by pressing their positive button. Work that finishes off
 * the main thread is awaited by polling with wait, which idles the main looper between checks.
 */
package dev.localtype.keyboard

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import dev.localtype.modelkit.bindModelService
import java.io.ByteArrayOutputStream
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        KeyboardSettings.setAutoUpdateCheck(app, false)
        bindModelService(app)
    }

    @Test
    fun walkthroughMovesOnAsTheKeyboardIsEnabledAndSelected() {
        val controller = Robolectric.buildActivity(SetupActivity::class.java).setup()
        val setup = controller.get()
        setup.find<Button>(R.string.walkthrough_continue).performClick()
        setup.find<TextView>(R.string.step_enable_title)
        // Listing this app's service as enabled only takes effect when the screen checks again,
        // which pause and resume trigger.
        shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(
            listOf(InputMethodInfo(app.packageName, "${app.packageName}.LocalTypeInputMethodService", "LocalType", null)),
        )
        controller.pause().resume()
        setup.find<TextView>(R.string.step_select_title)
        // The selection is picked up when the window regains focus, so onWindowFocusChanged is
        // called by hand.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "${app.packageName}/.LocalTypeInputMethodService")
        setup.onWindowFocusChanged(true)
        setup.find<TextView>(R.string.walkthrough_try_title)
        assertEquals("TRY", KeyboardSettings.setupStep(app))
    }

    @Test
    fun settingsOpenTheWalkthroughUntilSetupIsComplete() {
        val first = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Before setup is complete the settings screen starts the walkthrough and finishes itself.
        assertEquals(SetupActivity::class.java.name, shadowOf(first).nextStartedActivity.component?.className)
        assertTrue(first.isFinishing)
    }

    @Test
    fun aSwitchWritesItsSetting() {
        val settings = open()
        // Autocorrect is on by default, and one click on its switch turns it off.
        assertTrue(KeyboardSettings.autocorrect(app))
        settings.find<Switch>(R.string.autocorrect_title).performClick()
        assertFalse(KeyboardSettings.autocorrect(app))
    }

    @Test
    fun anImportedWordPackIsAddedAndRemoved() {
        val settings = open()
        val uri = Uri.parse("content://test/birds.txt")
        shadowOf(app.contentResolver).registerInputStream(uri, "plover\nsanderling\nturnstone\n".byteInputStream())
        settings.find<Button>(R.string.word_packs_import).performClick()
        settings.answer(uri)
        // The pack is stored under import- plus the file name without .txt, here import-birds.
        wait { KeyboardSettings.importedPacks(app)["import-birds"] }
        wait { settings.findOrNull<Switch>("birds") }
        settings.find<Button>(R.string.word_packs_remove).performClick()
        accept(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(KeyboardSettings.importedPacks(app).isEmpty())
        // wait stops on non-null, so Unit marks that the birds switch is gone.
        wait { if (settings.findOrNull<Switch>("birds") == null) Unit else null }
    }

    @Test
    fun aCopyReadBackRestoresAChangedSetting() {
        val settings = open()
        // After this click the number row is on, which is the value the saved copy must bring
        // back.
        settings.find<Switch>(R.string.number_row_title).performClick()
        val saved = ByteArrayOutputStream()
        val target = Uri.parse("content://test/copy-out")
        shadowOf(app.contentResolver).registerOutputStream(target, saved)
        settings.find<Button>(R.string.copy_save).performClick()
        // Saving asks for confirmation first; only after accepting is there a picker to answer.
        accept(ShadowAlertDialog.getLatestAlertDialog())
        settings.answer(target)
        wait { ShadowToast.getTextOfLatestToast()?.takeIf { it == app.getString(R.string.copy_saved) } }

        KeyboardSettings.setNumberRow(app, false)
        val source = Uri.parse("content://test/copy-in")
        shadowOf(app.contentResolver).registerInputStream(source, saved.toByteArray().inputStream())
        settings.find<Button>(R.string.copy_read).performClick()
        settings.answer(source)
        // Reading the copy raises its own confirmation, so the test waits for a showing dialog
        // before accepting it.
        accept(wait { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } })
        wait { KeyboardSettings.numberRow(app).takeIf { it } }
    }

    @Test
    fun forgettingLearnedWordsEmptiesThemAndKeepsAddedWords() {
        val journal = JournalLearningStore.get(app)
        // record is only called once the journal reports ready.
        wait { journal.ready.takeIf { it } }
        journal.record("the", "heron")
        AddedWords.add(journal, "plover")
        val settings = open()
        settings.find<Button>(R.string.learned_words_clear).performClick()
        accept(ShadowAlertDialog.getLatestAlertDialog())
        // Clearing leaves only the added word, stored under AddedWords.CONTEXT with one
        // observation; heron is gone.
        assertEquals(listOf(Triple(AddedWords.CONTEXT, "plover", 1)), journal.entries())
    }

    @Test
    fun theModelChatsSetUpButtonLeadsToTheModelsSection() {
        val settings = open()
        val tagline = settings.find<TextView>(R.string.tagline)
        // Five taps on the tagline start an activity for result; returning RESULT_OK from it
        // brings the model import control into view.
        repeat(5) { tagline.performClick() }
        val shadow = shadowOf(settings)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertTrue(settings.gemmaImport!!.isShown)
    }

    private fun open(): SettingsActivity {
        // Marking setup complete keeps SettingsActivity from redirecting to the walkthrough and
        // finishing.
        KeyboardSettings.setSetupComplete(app)
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    /** Answers the file picker the screen opened last with [uri]. */
    private fun Activity.answer(uri: Uri) {
        val shadow = shadowOf(this)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Presses the dialog's positive button; the dialog hands the press on through the main looper. */
    private fun accept(dialog: AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T> wait(until: () -> T?): T {
        // Up to 500 rounds of idling the main looper, checking, then sleeping 10 ms of real time,
        // about five seconds before it fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            until()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun views(view: View): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } }
            ?: emptySequence())

    private inline fun <reified V : TextView> Activity.findOrNull(text: String): V? =
        views(window.decorView).filterIsInstance<V>().firstOrNull { it.text.toString() == text }

    /**
     * !! throws if no view shows that string.
     */
    private inline fun <reified V : TextView> Activity.find(text: Int): V = findOrNull<V>(getString(text))!!
}
