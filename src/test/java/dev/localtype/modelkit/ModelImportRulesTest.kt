/*
 * Checks that ModelImportRules.check refuses a 1 MB file, refuses a 3 GB file with only 2 GB of
 * room, and accepts the same file with 10 GB of room.
 */
package dev.localtype.modelkit

import dev.localtype.modelkit.ModelImportRules.Verdict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelImportRulesTest {
    /**
     * Decimal units: one gigabyte is 10^9 bytes.
     */
    private val gb = 1_000_000_000L

    @Test
    fun refusesAFileTooSmallOrWithoutRoomAndAcceptsOneThatFits() {
        assertTrue(ModelImportRules.check("notes.litertlm", 1_000_000, 10 * gb, 8 * gb, false) is Verdict.Rejected)
        assertTrue(ModelImportRules.check("gemma.litertlm", 3 * gb, 2 * gb, 8 * gb, false) is Verdict.Rejected)
        assertEquals(Verdict.Accepted, ModelImportRules.check("gemma.litertlm", 3 * gb, 10 * gb, 8 * gb, false))
    }
}
