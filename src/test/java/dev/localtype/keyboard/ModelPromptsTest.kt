/*
 * Checks the text clean-up applied to model replies: phrase lists and proofread sentences.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Test

class ModelPromptsTest {
    @Test
    fun phraseCandidatesLoseNumberingAndPunctuation() {
        // Numbering and bullets go, text is lowercased, the comma splits a line, and the repeated
        // 'going to' appears once.
        assertEquals(
            listOf("going to", "the store", "there", "i"),
            parsePhraseCandidates("1. Going to\n2) the store, there!\n- I\n- x\n* going to", 5),
        )
    }

    @Test
    fun proofreadRepliesLoseWrappingQuotesUnlessTheOriginalHadThem() {
        // The label and curly quotes are stripped; in the next case straight quotes survive
        // because the original had them too.
        assertEquals("I am here.", cleanProofread("i am here", "Corrected: \u201CI am here.\u201D"))
        assertEquals("\"Hi there.\"", cleanProofread("\"hi there\"", "\"Hi there.\""))
    }
}
