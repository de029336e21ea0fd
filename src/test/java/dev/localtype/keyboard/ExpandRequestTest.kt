/*
 * Checks ExpandRequest's sentence-start test and the search form it builds from typed text.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ExpandRequestTest {
    @Test
    fun aRunOpensASentenceAfterATerminator() {
        assertTrue(ExpandRequest.sentenceStart("He left.\" "))
        assertFalse(ExpandRequest.sentenceStart("He left "))
    }

    @Test
    fun theSearchFormCapitalisesIAndFoldsASentenceOpener() {
        // The sentence opener See is lower-cased and the lone i becomes I.
        assertEquals("see I'm here", ExpandRequest.searchForm("See i'm here", sentenceStart = true))
    }
}
