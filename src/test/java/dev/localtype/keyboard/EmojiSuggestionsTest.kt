/*
 * Parses phrase-to-emoji rows and checks which typed phrase before the cursor brings up emoji
 * suggestions.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EmojiSuggestionsTest {
    /**
     * The header comment, the blank line and the row with no tab are skipped, and the phrase is
     * lower-cased with its double space collapsed.
     */
    private val suggestions = EmojiSuggestions.parse(
        sequenceOf("# phrase<TAB>emoji", "Thank  you\t\uD83D\uDE4F \uD83D\uDE0A", "pizza\t\uD83C\uDF55", "", "broken"),
    )

    @Test
    fun rowsSplitIntoAPhraseAndItsEmoji() {
        assertEquals(mapOf("thank you" to listOf("\uD83D\uDE4F", "\uD83D\uDE0A"), "pizza" to listOf("\uD83C\uDF55")), suggestions.phrases)
    }

    @Test
    fun theLastWordsBeforeTrailingSpacesAreMatched() {
        assertEquals(
            EmojiSuggestions.Match(listOf("\uD83D\uDE4F", "\uD83D\uDE0A"), 9, " "),
            suggestions.match("Well, Thank you ", ""),
        )
        assertEquals(listOf("\uD83C\uDF55"), suggestions.forContext("I want pizza", "pi"))
        // With no space after the phrase, match returns null, yet forContext still offers the
        // emoji for this text and after-cursor pair.
        assertNull(suggestions.match("I want pizza", ""))
    }
}
