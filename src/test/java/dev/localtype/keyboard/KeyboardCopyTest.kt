/*
 * Builds a KeyboardCopy with an entry in every part, encodes it and decodes the result, expecting
 * Read.Ok holding an equal value. Among the values are a tab, a newline, surrogate-pair emoji and
 * a Long, all of which must come back unchanged. assertEquals compares by equals, so every nested
 * type has to compare by value for this to pass.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Test

class KeyboardCopyTest {
    @Test
    fun everyPartSurvivesARoundTrip() {
        // Holds a tab inside an added word, a newline in a saved text and emoji written as
        // surrogate pairs, which the round trip must carry through untouched.
        val copy = KeyboardCopy(
            "1.0", 7, "2024-01-02",
            KeyboardCopy.Settings(listOf(KeyboardCopy.Setting('b', "sound", "1"), KeyboardCopy.Setting('s', "language", "es")), listOf(KeyboardCopy.Tone("\uD83D\uDC4D", 2)), 3),
            listOf(KeyboardCopy.Words("en", listOf(KeyboardCopy.Added("nasa", "NASA"), KeyboardCopy.Added("tab\tword")), listOf("darn"))),
            listOf(KeyboardCopy.Saved("line one\nline two", "addr")),
            KeyboardCopy.Learned(
                listOf(KeyboardCopy.LearnedLanguage("en", listOf(KeyboardCopy.Pair("good", "morning", 4)),
                    listOf(KeyboardCopy.Context(listOf("see", "you"), "soon", 2, 1, 99L)), listOf(KeyboardCopy.Spelling("colour", "Colour")))),
                listOf(KeyboardCopy.Site("example.com", 3, 19000)),
                listOf("\uD83D\uDE00"),
            ),
        )
        // The decoded result must be Read.Ok wrapping a copy equal to the original, not merely
        // some successful read.
        assertEquals(KeyboardCopy.Read.Ok(copy), KeyboardCopy.decode(KeyboardCopy.encode(copy)))
    }
}
