/*
 * Three tests load data through the app's own parsers. The first walks each language that has
 * words: its word list, lexicon, block list and optional corpus prior. The second covers the
 * English-only files and each bundled word pack. The third covers the licence notices. Row counts
 * from rows are set against parser sizes, so a row that a parser drops or merges fails the test.
 */
package dev.localtype.keyboard

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Every shipped asset, read through the reader that the program opens it with. */
class AssetsTest {
    private fun file(name: String) = File("src/main/assets", name)
    private fun lines(name: String) = file(name).readLines()
    /**
     * Skips blank lines and lines starting with '#', so its size is the number of entries a parser
     * that keeps every data line would return.
     */
    private fun rows(name: String) = lines(name).filter { it.isNotBlank() && !it.startsWith("#") }

    @Test
    fun eachLanguageHasItsWordsLexiconBlockListAndPrior() {
        for (language in LanguageProfile.WITH_WORDS) {
            // For English, the modern word list is added to both the main words and the lexicon,
            // so the checks cover the merged vocabulary.
            val modern = if (language.english) rows("words_en_modern.txt") else emptyList()
            val words = rows(language.wordsAsset) + modern
            val dictionary = WordDictionary.parse(words.asSequence(), language)
            // The first data row must hold the top-scoring word, so the word part before its tab
            // must get MAX_SCORE.
            val top = words.first().substringBefore('\t')
            assertEquals(language.code, WordDictionary.MAX_SCORE, dictionary.score(top))
            assertTrue(language.code, words.all { it.substringBefore('\t').lowercase() in dictionary })
            val known = rows(language.lexiconAsset)
            val lexicon = Lexicon.parse(known.asSequence() + modern.map { it.substringBefore('\t') })
            assertTrue(language.code, known.size > 0 && top in lexicon)
            val blocked = rows(language.profanityAsset)
            // Parsing the block list must keep one entry per row, so a duplicate or unparsable row
            // makes the sizes differ.
            assertEquals(language.code, blocked.size, WordDictionary.parse(blocked.asSequence(), language).size)
            language.priorAsset?.let {
                // A prior that reads must give the top word at least one follower.
                assertTrue(language.code, CorpusPrior.read(file(it).readBytes()).followers(top).isNotEmpty())
            }
        }
    }

    @Test
    fun englishDataFilesParse() {
        assertTrue("ai" in CurrentVocabulary.parse(file(CurrentVocabulary.ASSET).readText()))
        val emoji = EmojiSuggestions.parse(lines("emoji_en.txt").asSequence())
        assertEquals(rows("emoji_en.txt").size, emoji.size)
        assertTrue(emoji.forContext("so happy ", "").isNotEmpty())
        val inventory = EmojiInventory.parse(lines("emoji_inventory.txt").asSequence())
        assertEquals(rows("emoji_inventory.txt").size, inventory.size)
        assertEquals("grinning face", inventory.find("\uD83D\uDE00")?.name)
        val british = BritishSpelling.parse(lines(BritishSpelling.ASSET).asSequence())
        assertEquals(rows(BritishSpelling.ASSET).size, british.size)
        assertEquals("Colour", british.of("Color"))
        assertTrue("James" in InitialsSearch.namesOf(lines(InitialsSearch.NAMES_ASSET).asSequence()))
        assertEquals("example.com", DomainHosts.host("example.com", DomainHosts.parseTlds(lines("tlds.txt").asSequence())))
        for (bundled in WordPackCatalog.BUNDLED) {
            val pack = WordPack.strict(file(bundled.asset).readText())
            assertEquals(bundled.id to bundled.language, pack.id to pack.language)
            assertTrue(pack.size > 0)
        }
    }

    @Test
    fun licenceNoticesFillEverySectionAndHaveText() {
        val folder = file(LicenseNotices.FOLDER)
        // list() returns null for a missing folder, and the !! turns that into a test failure.
        val notices = LicenseNotices.notices(folder.list()!!.toList(), file(LicenseNotices.SOFTWARE_FOLDER).list()!!.toList())
        assertEquals(LicenseNotices.Section.values().toSet(), notices.map { it.section }.toSet())
        for (notice in notices) assertTrue(notice.path, LicenseNotices.blocks(file(notice.path).readText()).isNotEmpty())
    }
}
