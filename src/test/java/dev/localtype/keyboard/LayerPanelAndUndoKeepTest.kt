/*
 * Runs the keyboard service through KeyboardHarness in two tests. The first turns on accessibility
 * and records every announcement event. Moving to symbols and more symbols must announce each
 * layer's name, and both the tools panel's letters button and its close handle must return to the
 * letters layer. The second shows that a backspace after an autocorrection puts the typed word
 * back. That kept word then stops the same word being corrected again, but only while it is left
 * untouched. After an edit, the next copy is corrected as usual.
 */
package dev.localtype.keyboard

import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Layer announcements, the panels' way back to letters and the keep an undo makes, through the service. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LayerPanelAndUndoKeepTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun layerChangesAreAnnouncedAndAPanelGoesBackToLetters() {
        val k = KeyboardHarness()
        // The shadow manager must be enabled, or no announcement events are recorded.
        val accessibility = shadowOf(app.getSystemService(AccessibilityManager::class.java)).apply { setEnabled(true) }
        // Collects the text of announcement events only, in the order they were sent.
        fun announced() = accessibility.sentAccessibilityEvents.filter { it.eventType == AccessibilityEvent.TYPE_ANNOUNCEMENT }.map { it.text.joinToString() }
        k.tapKey(KeyAction.ToSymbols)
        k.tapKey(KeyAction.ToMoreSymbols)
        assertEquals(listOf(app.getString(R.string.layer_symbols), app.getString(R.string.layer_more_symbols)), announced())

        k.tap(app.getString(R.string.tools_title))
        k.tap(app.getString(R.string.tools_all))
        k.tap(app.getString(R.string.panel_letters))
        assertTrue(k.keys().any { it.first.label == "q" })
        // Coming back to letters from the panel is announced too, as the latest event.
        assertEquals(app.getString(R.string.layer_letters), announced().last())
        k.tap(app.getString(R.string.tools_title))
        k.tap(app.getString(R.string.tools_all))
        // The close handle is the second way out of the panel, and it must also end on letters.
        k.tap(app.getString(R.string.tools_handle_close_panel))
        assertTrue(k.keys().any { it.first.label == "q" })
    }

    @Test
    fun aWordPutBackByDeleteStaysKeptOnlyWhileItIsLeftAsItIs() {
        val k = KeyboardHarness()
        k.type("adn ")
        assertEquals("and ", k.text)
        // The backspace right after the correction undoes it, giving "adn" with no space.
        k.tapKey(KeyAction.Backspace)
        k.type(" adn ")
        // The second "adn" is left alone, because the undone word is kept.
        assertEquals("adn adn ", k.text)
        // Clearing the field separates the second case from the first.
        k.editText.setText("")
        k.type("teh ")
        k.tapKey(KeyAction.Backspace)
        // The first backspace undoes the correction to "teh"; the second deletes its "h", so the
        // kept word is edited.
        k.tapKey(KeyAction.Backspace)
        k.type("h teh ")
        // After that edit the keep no longer holds, so the later "teh" is corrected to "the".
        assertEquals("teh the ", k.text)
    }
}
