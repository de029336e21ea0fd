/*
 * Shows ToolsPanel a tool list built by StripTools.panel and checks that tiles run on tap, go to
 * the hold callback on long press, toggle pinning through their unpin control, and describe their
 * off and waiting states.
 */
package dev.localtype.keyboard

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Apart from PanelsTest because ToolsPanel builds only together with the keyboard service.
@RunWith(RobolectricTestRunner::class)
class ToolsPanelTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun toolTilesRunOnTapPinOnHoldAndWearTheDot() {
        val ran = mutableListOf<StripTool>()
        val held = mutableListOf<StripTool>()
        val toggled = mutableListOf<StripTool>()
        val panel = ToolsPanel(app, { ran += it }, { held += it })
        // The predicates mark every tool but COUNT as on and only PASSWORDS as pinned; the last
        // callback receives pin toggles.
        panel.show(
            StripTools.panel(StripTools.Field(voice = false, proofread = false, passwords = true)),
            { it != StripTool.COUNT }, { it == StripTool.PASSWORDS }, { toggled += it },
        )
        assertTrue(all(panel.content).mapNotNull { (it as? TextView)?.text?.toString() }.containsAll(listOf("Insert", "Edit", "Passwords")))
        // Voice is off in the Field, so it gets no tile.
        assertNull(panel.tileFor(StripTool.VOICE))
        panel.tileFor(StripTool.TODAY)!!.performClick()
        panel.tileFor(StripTool.CLEAN_LINKS)!!.performLongClick()
        // The pinned tile exposes a separate control described with its name and tool_unpin;
        // clicking it goes to the toggle callback.
        all(panel.content).single { it.contentDescription == "Passwords, " + app.getString(R.string.tool_unpin) }.performClick()
        assertEquals(listOf(StripTool.TODAY), ran)
        assertEquals(listOf(StripTool.CLEAN_LINKS), held)
        assertEquals(listOf(StripTool.PASSWORDS), toggled)
        assertEquals("Word count, " + app.getString(R.string.tool_off_description), panel.tileFor(StripTool.COUNT)!!.contentDescription)
        panel.setDot(StripTool.PASSWORDS, true)
        // setDot swaps the description to announce waiting suggestions.
        assertEquals("Passwords, " + app.getString(R.string.tool_suggestions_waiting), panel.tileFor(StripTool.PASSWORDS)!!.contentDescription)
    }
}
