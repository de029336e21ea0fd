/*
 * Builds the keyboard's contacts, passwords and bar panels against Robolectric views and drives
 * them through their callbacks, checking shown text, content descriptions and click results. Each
 * panel is shown a state and then inspected by walking its view tree, so the assertions depend
 * only on what the views carry, not on how they are laid out. PasswordsTile's pure rules are
 * tested alongside the panel that shows them.
 */
package dev.localtype.keyboard

import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PanelsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Depth-first list of the view and all its descendants, root first.
     */
    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(view: View) = all(view).mapNotNull { (it as? TextView)?.text?.toString() }

    /**
     * single throws unless exactly one view carries that description, so each lookup also proves
     * the label is unique.
     */
    private fun described(view: View, text: String) = all(view).single { it.contentDescription?.toString() == text }

    @Test
    fun contactsPanelAsksFirstThenOffersTheFieldsDetail() {
        val picked = mutableListOf<ContactBook.Choice>()
        var asked = 0
        val panel = ContactsPanel(app, { picked += it }, { asked++ })
        // In the NotAllowed state the panel's only button asks for access through the second
        // callback.
        panel.show(ContactsPanel.State.NotAllowed)
        all(panel.content).single { it is Button }.performClick()
        assertEquals(1, asked)

        val ana = Contact("Ana Ruiz", listOf("555 0101", "555 0102"), emptyList())
        val bo = Contact("Bo Li", emptyList(), listOf("bo@example.org"))
        // With the PHONE field each of Ana's numbers gets its own row described by name and
        // number; Bo has no phone and is not listed.
        panel.show(ContactsPanel.State.Found("", listOf(ana, bo), ContactBook.Field.PHONE))
        described(panel.content, app.getString(R.string.contacts_phone_of, "Ana Ruiz") + ", 555 0102").performClick()
        assertTrue("Bo Li" !in texts(panel.content))
        // With the TEXT field the pick carries the contact's name as its value, as the expected
        // Choice(bo, "Bo Li") shows.
        panel.show(ContactsPanel.State.Found("b", listOf(bo), ContactBook.Field.TEXT))
        all(panel.content).single { it is Button }.performClick()
        assertEquals(listOf(ContactBook.Choice(ana, "555 0102"), ContactBook.Choice(bo, "Bo Li")), picked)

        // A query with no matches shows contacts_no_match, while an empty query whose only contact
        // lacks the field, here an email, shows contacts_none.
        panel.show(ContactsPanel.State.Found("zed", emptyList(), ContactBook.Field.TEXT))
        assertTrue(app.getString(R.string.contacts_no_match) in texts(panel.content))
        panel.show(ContactsPanel.State.Found("", listOf(ana), ContactBook.Field.EMAIL))
        assertTrue(app.getString(R.string.contacts_none) in texts(panel.content))
    }

    @Test
    fun passwordsPanelSaysTheStateAndOpensTheManager() {
        var opened = 0
        val panel = PasswordsPanel(app) { opened++ }
        val state = PasswordsTile.state(0, 2, true, false, "com.example.vault")
        assertEquals(PasswordsTile.State.WAITING, state)
        panel.show(state, "Open Vault")
        assertTrue(texts(panel.content).containsAll(listOf(app.getString(R.string.passwords_waiting), "Open Vault")))
        all(panel.content).single { it is Button }.performClick()
        assertEquals(1, opened)
        // SHOWN keeps the status view but hides it, so it is still found by the waiting text and
        // checked for GONE.
        panel.show(PasswordsTile.State.SHOWN, "Open Vault")
        val status = all(panel.content).single { (it as? TextView)?.text?.toString() == app.getString(R.string.passwords_waiting) }
        assertEquals(View.GONE, status.visibility)
    }

    @Test
    fun passwordsTileRules() {
        // A false third argument gives OFF even with a manager, a null manager with zero counts
        // gives NO_MANAGER, and managerPackage keeps the part before the slash.
        assertEquals(PasswordsTile.State.SHOWN_SPOKEN, PasswordsTile.state(1, 1, true, true, null))
        assertEquals(PasswordsTile.State.NO_MANAGER, PasswordsTile.state(0, 0, true, false, null))
        assertEquals(PasswordsTile.State.OFF, PasswordsTile.state(0, 0, false, false, "p"))
        assertEquals(PasswordsTile.State.NONE, PasswordsTile.state(0, 0, true, false, "p"))
        assertEquals("com.example.vault", PasswordsTile.managerPackage("com.example.vault/.Fill"))
        assertNull(PasswordsTile.managerPackage(null))
        assertEquals(PasswordsTile.Opens.AUTOFILL_SETTINGS, PasswordsTile.opens("p", false))
        assertEquals(PasswordsTile.Opens.MANAGER_APP, PasswordsTile.opens("p", true))
    }

    @Test
    fun panelBarSendsItsKeys() {
        val keys = mutableListOf<String>()
        val bar = PanelViews.bar(app, PanelViews.Toggle(R.drawable.ic_emoji, R.string.emoji_panel) { keys += "toggle" },
            { keys += "letters" }, { keys += "settings" }, { keys += "space" }, { keys += "delete" })
        val content = View(app)
        val root = PanelViews.root(app, "Tools", content, bar.view)
        bar.toggle.performClick()
        // Clicked in the order the callbacks were passed, so the recorded list also checks each
        // key is wired to its own callback.
        listOf(R.string.panel_letters, R.string.tool_settings, R.string.panel_space, R.string.panel_delete)
            .forEach { described(root, app.getString(it)).performClick() }
        assertEquals(listOf("toggle", "letters", "settings", "space", "delete"), keys)
        assertTrue(content in all(root))
    }

    @Test
    fun privateNoticeReadsAsAButtonOnlyWhileClickable() {
        val notice = TextView(app).apply { accessibilityDelegate = PrivateNoticeDelegate() }
        // A fresh node each time, filled through the delegate, so its class name reflects the
        // current clickable state.
        fun role() = AccessibilityNodeInfo.obtain().also { notice.onInitializeAccessibilityNodeInfo(it) }.className
        notice.isClickable = false
        assertEquals(TextView::class.java.name, role())
        notice.isClickable = true
        assertEquals(Button::class.java.name, role())
    }
}
