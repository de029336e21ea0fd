/*
 * The first test drives the keyboard through KeyboardHarness under Robolectric and reads the
 * message each Expand tap shows. The second calls ExpandRequest.capture on fixed snapshots.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Expand tool, through the service as the harness joins it to a field. */
@RunWith(RobolectricTestRunner::class)
class ExpandToolTest {
    @Test
    fun expandSaysWhyItOffersNothingWithoutTheModelAndWhereItIsNotAllowed() {
        val k = KeyboardHarness()
        fun shows(text: String) = k.view(text) != null
        fun tool(id: Int) = k.tool(k.service.getString(id))
        k.type("omw")
        // cifg_int8.bin can't be had, so the worker answers Unavailable.
        tool(R.string.tool_expand)
        assertTrue(shows(k.service.getString(R.string.expand_unavailable)))
        assertEquals("omw", k.text)
        // After tool_private is tapped, Expand shows the gesture_not_here message, filled with its
        // own name, instead of running.
        tool(R.string.tool_private)
        tool(R.string.tool_expand)
        assertTrue(shows(k.service.getString(R.string.gesture_not_here, k.service.getString(R.string.tool_expand))))
    }

    @Test
    fun aCorrectedWordIsSearchedAsTypedAndReplacedWithItsSpaces() {
        val snapshot = VerifiedWordTransaction.Snapshot("I'm own ", "", EditorEditState.Selection(8, 8))
        // The Typed entry records that the word at offset 4 now reads own but was typed as omw, so
        // the request is searched with the typed form.
        val found = ExpandRequest.capture(1, snapshot, listOf(ExpandRequest.Typed(4, "own", "omw"))) as ExpandRequest.Capture.Found
        assertEquals("I'm omw", found.request.typed)
        // The replacement text ends with a space, since the text before the cursor ended in one.
        assertEquals(WordEdits.Replacement(8, 0, "I'm on my way. "), found.request.replacement("I'm on my way."))
        // With text after the cursor the capture is NotAtEnd.
        assertEquals(ExpandRequest.Capture.NotAtEnd, ExpandRequest.capture(1, snapshot.copy(before = "om", after = "w")))
    }
}
