/*
 * Checks the TLD list parser, and how DomainHosts pulls a bare host out of typed or pasted text,
 * accepting it only when its last label is in the TLD set.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DomainHostsTest {
    private val tlds = DomainHosts.parseTlds(sequenceOf("# top-level domains", " com ", "", "uk"))

    @Test
    fun tldListSkipsCommentsAndBlanks() {
        assertEquals(setOf("com", "uk"), tlds)
    }

    @Test
    fun hostDropsSchemeWwwPathAndSurroundingMarks() {
        assertEquals("example.com", DomainHosts.host("(https://www.Example.com/path?q=1).", tlds))
        assertEquals("bbc.co.uk", DomainHosts.host("bbc.co.uk.", tlds))
        assertNull(DomainHosts.host("example.zz", tlds))
    }

    @Test
    fun typingAllowsAHalfTypedLastLabelButNoPath() {
        // While typing, the last label may be incomplete and no TLD set is consulted, but a slash
        // after the host gives null.
        assertEquals("example.c", DomainHosts.typing("www.example.c"))
        assertNull(DomainHosts.typing("example.com/"))
    }
}
