/*
 * Builds a Corrector over the shipped English word list and lexicon. An isKept predicate marks
 * words the user chose to keep. The tests check which typos it fixes and which it leaves, where
 * null means the word is left unchanged. A list of touches can settle a typo that the letters
 * alone leave open.
 */
package dev.localtype.keyboard

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The autocorrect rules on the shipped English words and lexicon; TypingEngine re-cases the answer with TextRules.applyCase. */
class CorrectorTest {
    private val words = WordDictionary.parse(File("src/main/assets/words_en.txt").readLines().asSequence())
    private val known = Lexicon.parse(File("src/main/assets/words_known.txt").readLines().asSequence())
    private fun corrector(kept: (String) -> Boolean = { false }) = Corrector({ words }, lexicon = { known }, isKept = kept)

    @Test
    fun aKnownWordIsLeftAlone() {
        assertNull(corrector().correct("week"))
    }

    @Test
    fun aSwapOrAMissingLetterIsCorrected() {
        assertEquals("the", corrector().correct("teh"))
        assertEquals("world", corrector().correct("wrld"))
    }

    @Test
    fun aWordTheUserKeptIsNotCorrected() {
        assertNull(corrector { it == "teh" }.correct("teh"))
    }

    @Test
    fun aTouchNearTheIntendedKeyTipsAnAmbiguousTypo() {
        // "s" sits between "a" and "e": "thsn" alone is too close to call.
        val corrector = corrector()
        assertNull(corrector.correct("thsn"))
        fun toward(key: Char): List<Touch> {
            val s = LetterGeometry.QWERTY.center('s')!!
            val to = LetterGeometry.QWERTY.center(key)!!
            // The touch sits 45% of the way from the centre of s to the target key, so it is still
            // nearer s but leans toward that key, enough to pick than or then.
            val tipped = Touch(s.x + (to.x - s.x) * 0.45f, s.y + (to.y - s.y) * 0.45f)
            return "thsn".map { if (it == 's') tipped else LetterGeometry.QWERTY.center(it)!! }
        }
        assertEquals("than", corrector.correct("thsn", toward('a')))
        assertEquals("then", corrector.correct("thsn", toward('e')))
    }

    @Test
    fun theTypedCaseIsKeptAndInnerCapitalsAreNeverCorrected() {
        // The corrected word is re-cased from the typed word by applyCase, which gives The for Teh
        // at a sentence start.
        val corrected = corrector().correct("Teh", sentenceStart = true)!!
        assertEquals("The", TextRules.applyCase(corrected, "Teh", true))
        // A capital inside the word makes correct return null.
        assertNull(corrector().correct("TeH"))
    }
}
