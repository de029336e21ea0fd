/*
 * Checks WordListImport.parse on a plain word list and on a Gboard dictionary export.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Test

class WordListImportTest {
    @Test
    fun aLineGivesTheWordOfItsFirstColumn() {
        // The byte order mark, the blank line, the # line and the CRLF ending are skipped, quotes
        // and trailing columns are cut off, and the repeated hello appears only once.
        assertEquals(
            listOf("hello", "world", "quoted", "LocalType"),
            WordListImport.parse("\uFEFFhello\nworld, 12\n\"quoted\",3\n\n# note\nhello\nLocalType\t40\r\n"),
        )
    }

    @Test
    fun aGboardExportGivesTheSecondColumn() {
        // After the Gboard header, each line gives its second column, the phrase; a line with an
        // empty first column still gives LocalType.
        assertEquals(
            listOf("on my way", "LocalType"),
            WordListImport.parse("# Gboard Dictionary version:1\nomw\ton my way\ten-US\n\tLocalType\t\n"),
        )
    }
}
