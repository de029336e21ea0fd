/*
 * Checks the invariants every LanguageProfile in ALL must keep. Each has exactly three key rows,
 * none longer than its column count. No key appears twice. Every key is one of its letters, and
 * every letter has a key, folds to one, or is dropped. Hold menus sit on keys and never offer
 * empty text. It also checks that each profile is found again by its own code, and how a speech
 * tag is chosen from the phone's list.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class LanguageProfileTest {
    @Test
    fun englishHasTheQwertyLettersInThreeRows() {
        assertEquals(listOf("qwertyuiop", "asdfghjkl", "zxcvbnm"), LanguageProfile.ENGLISH.keyRows)
    }

    @Test
    fun everyProfileKeysExactlyItsLetterSet() {
        for (p in LanguageProfile.ALL) {
            val keys = p.keyRows.joinToString("")
            // Passing p.code as the message names the failing profile.
            assertEquals(p.code, 3, p.keyRows.size)
            assertTrue(p.code, p.keyRows.all { it.length in 1..p.columns })
            // The length equals the distinct count only when no letter is keyed twice.
            assertEquals(p.code, keys.length, keys.toSet().size)
            assertTrue(p.code, keys.all { it in p.letters })
            // A letter without a key folds to one, or is a mark that folding drops.
            assertTrue(p.code, p.letters.all { it in keys || p.fold(it) in keys || it in p.dropped })
        }
    }

    @Test
    fun holdMenusSitOnKeysAndOfferText() {
        for (p in LanguageProfile.ALL) {
            // Hold menus may also sit on top-row keys, not just on the letter rows.
            val keys = p.topRow + p.keyRows.joinToString("")
            assertTrue(p.code, p.holdsFirst.keys.all { it in keys })
            assertTrue(p.code, p.holdsFirst.values.flatten().none { it.isEmpty() })
        }
    }

    @Test
    fun eachProfileIsFoundByItsCode() {
        for (p in LanguageProfile.ALL) assertSame(p, LanguageProfile.of(p.code))
    }

    @Test
    fun speechTagPrefersAPhoneTagWithARegion() {
        // A tag for the language that carries a region wins over the bare "es" and over other
        // languages.
        assertEquals("es_MX", LanguageProfile.SPANISH.speechTag(listOf("en-US", "es", "es_MX")))
        // With only a bare tag offered, the result is the regional "es-ES".
        assertEquals("es-ES", LanguageProfile.SPANISH.speechTag(listOf("es")))
        // With no match, IPA falls back to "en-US".
        assertEquals("en-US", LanguageProfile.IPA.speechTag(listOf("fr-FR")))
    }
}
