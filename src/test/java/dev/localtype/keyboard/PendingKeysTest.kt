/*
 * Walks PendingKeys through a field restart: keys held while the field restarts, the order they
 * come back in, when expire says wait, send or drop, and how a different field clears them.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PendingKeysTest {
    /**
     * JUnit makes a new instance per test, so each test starts with an empty queue.
     */
    private val keys = PendingKeys<String>()

    @Test
    fun keysHeldAfterARestartComeBackInOrderAndAreSentWhenTheWindowRunsOut() {
        keys.started("field", restarting = true)
        assertTrue(keys.probes("field"))
        assertFalse(keys.probes("other"))
        keys.hold("b", "field", 0)
        keys.hold("c", "field", 10)
        // holdFirst puts a ahead of the earlier b and c.
        keys.holdFirst("a", "field", 20)
        assertEquals(PendingKeys.Expiry.WAIT, keys.expire("field", 499))
        assertEquals("a", keys.next())
        keys.progressed(300)
        // Progress at 300 changes the timing: 500 gives 300 remaining, and expire at 800 sends the
        // rest in order.
        assertEquals(300, keys.remainingMs(500))
        assertEquals(PendingKeys.Expiry.SEND, keys.expire("field", 800))
        assertEquals(listOf("b", "c"), listOf(keys.next(), keys.next()))
        assertEquals(PendingKeys.Expiry.NONE, keys.expire("field", 900))
    }

    @Test
    fun keysOfAFieldThatIsGoneAreDropped() {
        keys.started("field", restarting = true)
        keys.hold("a", "field", 0)
        assertEquals(PendingKeys.Start.KEPT, keys.started("field", restarting = true))
        // Restarting the same field keeps the keys; a new field that is not restarting drops them
        // and stops probing.
        assertEquals(PendingKeys.Start.DROPPED, keys.started("other", restarting = false))
        assertTrue(keys.isEmpty())
        assertFalse(keys.probes("other"))
        keys.hold("a", "field", 0)
        // Keys held for field are dropped when expiry is asked about a different one.
        assertEquals(PendingKeys.Expiry.DROP, keys.expire("other", 500))
        assertTrue(keys.isEmpty())
    }
}
