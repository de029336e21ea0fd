/*
 * Checks how LicenseNotices files licence names into sections and splits notice text into display
 * blocks, as pure functions under plain JUnit.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Test

class LicenseNoticesTest {
    @Test
    fun licenceTextsAreListedApartFromDataNotices() {
        // Only .txt names survive, so notes.md is dropped; titles lose the .txt, the second list
        // lands under licenses/android, and sections come out DATA, SOFTWARE, TEXTS whatever the
        // input order.
        assertEquals(
            listOf(
                LicenseNotices.Notice("licenses/words.txt", "words", LicenseNotices.Section.DATA),
                LicenseNotices.Notice("licenses/android/kotlin.txt", "kotlin", LicenseNotices.Section.SOFTWARE),
                LicenseNotices.Notice("licenses/Apache-2.0.txt", "Apache-2.0", LicenseNotices.Section.TEXTS),
            ),
            LicenseNotices.notices(listOf("Apache-2.0.txt", "words.txt", "notes.md"), listOf("kotlin.txt")),
        )
    }

    @Test
    fun commentsHeadAndProseRejoinsButListsKeepTheirLines() {
        val prose = "This word list is made from public sources and may be"
        // The '#' lines lose their marker and join with spaces until 'from SCOWL.' closes a block;
        // the two prose lines join into one block, while the list lines keep their line break and
        // are not prose.
        val text = "# Word lists\n# from SCOWL.\n# Use freely.\n\n$prose\nshared.\n\n- one\n- two\n"
        assertEquals(
            listOf(
                LicenseNotices.Block("Word lists from SCOWL.", prose = true),
                LicenseNotices.Block("Use freely.", prose = true),
                LicenseNotices.Block("$prose shared.", prose = true),
                LicenseNotices.Block("- one\n- two", prose = false),
            ),
            LicenseNotices.blocks(text),
        )
    }
}
