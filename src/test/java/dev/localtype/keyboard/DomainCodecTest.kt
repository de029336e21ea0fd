/*
 * Round-trips remembered domain entries through DomainCodec, and checks that decode drops bad rows
 * and accepts CRLF line ends.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Test

class DomainCodecTest {
    @Test
    fun entriesRoundTripAndBadRowsAreDropped() {
        val entries = listOf(RememberedDomains.Entry("example.com", 3, 19000), RememberedDomains.Entry("bbc.co.uk", 1, 19001))
        val file = DomainCodec.encode(entries)
        assertEquals(entries, DomainCodec.decode(file))
        // The first two lines keep the first entry; the added rows, one with a space and capitals
        // in the host and one with a count that isn't a number, are dropped.
        assertEquals(entries.take(1), DomainCodec.decode(file.lines().take(2).joinToString("\r\n") + "\nBad Host\t1\t2\nx.org\tmany\t2\n"))
        // Without the first line nothing decodes.
        assertEquals(emptyList<RememberedDomains.Entry>(), DomainCodec.decode(file.lines().drop(1).joinToString("\n")))
    }
}
