/*
 * Checks that PlainSymbols.search finds symbols by Spanish or English names and that a found
 * symbol reports its name per language.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Test

class PlainSymbolsTest {
    @Test
    fun symbolsAreFoundByANameInAnyLanguage() {
        assertEquals(listOf("\u00A7"), PlainSymbols.search("secci\u00f3n").map { it.text })
        assertEquals("\u20AC", PlainSymbols.search("euro").first().text)
        assertEquals("libra", PlainSymbols.search("pound").single().name("es"))
    }
}
