/*
 * Checks that every bundled word pack names a language whose LanguageProfile exists and has words.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertTrue
import org.junit.Test

class WordPackCatalogTest {
    @Test
    fun bundledPacksBelongToALanguageWithWords() {
        assertTrue(WordPackCatalog.BUNDLED.all { LanguageProfile.of(it.language)?.words == true })
    }
}
