/*
 * Builds an EmojiSearch over an inventory parsed from a groups header and two tab-separated rows,
 * then checks case-insensitive search by words of the name and how the query is read from the
 * cursor.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Test

class EmojiSearchTest {
    private val search = EmojiSearch(
        EmojiInventory.parse(
            sequenceOf(
                "#groups\tSmileys & Emotion,Food & Drink",
                "0\t\uD83D\uDE02\tface with tears of joy\tlaugh,lol\t",
                "1\t\uD83C\uDF55\tpizza\tslice,cheese\t",
            ),
        ),
    )

    @Test
    fun anEmojiIsFoundByAWordOfItsName() {
        assertEquals(listOf("\uD83D\uDE02"), search.search("Tears").map { it.value })
        // A query of several words, with a double space between them, still finds the emoji whose
        // name holds both words.
        assertEquals(listOf("\uD83D\uDE02"), search.search("face  joy").map { it.value })
        assertEquals(listOf("\uD83C\uDF55"), search.search("PIZZA").map { it.value })
    }

    @Test
    fun theQueryIsTheWordAtTheCursor() {
        assertEquals("pizza", EmojiSearch.wordAtCursor("I want Pizza "))
        // The last word comes back lower-cased when a space follows it; text that ends in the
        // unspaced a gives null.
        assertEquals(null, EmojiSearch.wordAtCursor("I want a"))
    }
}
