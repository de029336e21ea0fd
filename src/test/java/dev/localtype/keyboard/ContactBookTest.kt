/*
 * Checks that contacts match by the start of any word in their name with starred contacts first,
 * and when an inserted detail gets a space after it.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Test

class ContactBookTest {
    private val ann = Contact("Ann Lee", listOf("555 0100"), emptyList())
    private val bob = Contact("Bob Annis", emptyList(), listOf("bob@example.com"), starred = true)
    private val cy = Contact("Cy Dann", emptyList(), emptyList())

    @Test
    fun contactsMatchByTheStartOfAnyNameWordStarredFirst() {
        assertEquals(listOf(bob, ann), ContactBook.matches(listOf(ann, bob, cy), "An"))
        assertEquals(setOf("ann", "lee", "bob", "annis", "cy", "dann"), ContactBook.nameWords(listOf(ann, bob, cy)))
    }

    @Test
    fun aPickedDetailIsFollowedByASpaceOnlyWhereTheTextGoesOnWithAWord() {
        val choice = ContactBook.Choice(ann, "555 0100")
        assertEquals("555 0100 ", ContactBook.inserted(choice, ""))
        assertEquals("555 0100 ", ContactBook.inserted(choice, "x"))
        // The text after the cursor decides the space: empty text or a word gets one, and a comma
        // does not.
        assertEquals("555 0100", ContactBook.inserted(choice, ","))
    }
}
