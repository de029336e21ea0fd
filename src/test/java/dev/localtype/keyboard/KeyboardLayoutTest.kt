/*
 * Builds the English letters page with the voice key on and checks that its first three rows hold
 * the QWERTY letters and that its last row has a labelled voice key.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class KeyboardLayoutTest {
    /**
     * Keeps from each row only the keys whose text is one letter, dropping keys with other actions
     * or text, and joins them into a string.
     */
    private fun letters(layout: KeyboardLayout) =
        layout.rows.map { row -> row.mapNotNull { (it.action as? KeyAction.Text)?.value?.singleOrNull()?.takeIf(Char::isLetter) }.joinToString("") }

    @Test
    fun englishLettersPageShowsTheQwertyRows() {
        // The switch key is off and the voice key on, so the last row is expected to carry the
        // voice key.
        val page = KeyboardLayout.build(KeyboardLayout.Mode.LETTERS, showSwitchKey = false, voiceKey = true)
        assertEquals(listOf("qwertyuiop", "asdfghjkl", "zxcvbnm"), letters(page).take(3))
        assertTrue(page.rows.last().first { it.action == KeyAction.Voice }.label.isNotEmpty())
    }
}
