/*
 * Tests strict parsing of a complete pack, with its format line and # header fields, and lenient
 * parsing of an imported bare list.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Test

class WordPackTest {
    @Test
    fun aPackLineSplitsIntoKeyDisplayScoreAndKind() {
        val text = "\uFEFF${WordPack.FORMAT}\n# id=medical\n# language=en\n# name=Medical\nibuprofen\tIbuprofen\t40\tdrug\n"
        val pack = WordPack.strict(text)
        assertEquals("medical", pack.id)
        assertEquals("Ibuprofen", pack.entry("ibuprofen")?.display)
        assertEquals(WordPack.Kind.DRUG, pack.entry("ibuprofen")?.kind)
        // Encoding the pack and parsing it strictly again must keep the entry's display form.
        assertEquals(pack.entry("ibuprofen")?.display, WordPack.strict(pack.encode()).entry("ibuprofen")?.display)
    }

    @Test
    fun aBareImportedListGetsAnImportedIdAndDefaultScores() {
        val imported = WordPack.lenient("zyrtec\n", "My List!", "en", "Mine", 19000).pack!!
        // "My List!" becomes "import-mylist": lowercased, with the space and the "!" dropped,
        // behind an "import-" prefix.
        assertEquals("import-mylist", imported.id)
        // The bare line has no score column, so the entry takes the default score.
        assertEquals(WordPack.DEFAULT_SCORE, imported.entry("zyrtec")?.score)
    }
}
