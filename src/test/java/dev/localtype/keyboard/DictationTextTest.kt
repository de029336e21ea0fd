/*
 * Checks how DictationText.insertion cases and spaces recognized text against the text before the
 * cursor.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Test

class DictationTextTest {
    @Test
    fun aSentenceStartIsCapitalised() {
        assertEquals("How are you", DictationText.insertion("Hello. ", "how are you", true))
        assertEquals("Yes", DictationText.insertion("Done. \u201C", "yes", true))
    }

    @Test
    fun midSentenceTextIsLowerCasedAndSpacedExceptI() {
        assertEquals(" hello there", DictationText.insertion("I said", "Hello there", true))
        assertEquals("I'm fine", DictationText.insertion("so ", "I'm fine", true))
    }
}
