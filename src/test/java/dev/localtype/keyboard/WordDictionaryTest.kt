/*
 * Checks that WordDictionary.parse keeps a word whose tab-separated count is zero and scores it
 * zero instead of dropping it.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WordDictionaryTest {
    @Test
    fun aListWhoseCountsAreAllZeroGivesItsWordsScoreZero() {
        val dictionary = WordDictionary.parse(sequenceOf("hello\t0"))
        assertTrue("hello" in dictionary)
        assertEquals(0, dictionary.score("hello"))
    }
}
