/*
 * Checks three of AdaptiveNgramModel's rules: when text before the cursor opens a sentence, how
 * the last finished word is normalized, and that a word with no word before it is counted after
 * the START token.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdaptiveNgramModelTest {
    @Test
    fun aSentenceStartsAfterATerminatorOrAnOpeningMark() {
        assertTrue(AdaptiveNgramModel.isSentenceStart("Done. He"))
        assertTrue(AdaptiveNgramModel.isSentenceStart("Done. \u201CHe", LanguageProfile.ENGLISH.openingMarks))
        assertTrue(AdaptiveNgramModel.isSentenceStart("Done\n"))
        // Without a terminator before it, an opening mark does not make a sentence start.
        assertFalse(AdaptiveNgramModel.isSentenceStart("I am \u201CHe"))
    }

    @Test
    fun theLastCompletedWordIsNormalized() {
        // The word is lower-cased and its apostrophe normalized, and the unfinished word at the
        // end is not counted as completed.
        assertEquals("don't", AdaptiveNgramModel.lastCompletedWord("I Don\u2019t kn"))
        assertEquals(listOf("it's", "fine"), AdaptiveNgramModel.WORD_REGEX.findAll("it's fine!").map { it.value }.toList())
    }

    @Test
    fun aWordWithoutAPreviousWordIsLearnedAfterTheSentenceStart() {
        val model = AdaptiveNgramModel(seedPhrases = emptyList(), sentenceStarters = emptyList())
        model.accept(null, "Hello")
        assertEquals(1, model.pairCount(AdaptiveNgramModel.START, "hello"))
    }
}
