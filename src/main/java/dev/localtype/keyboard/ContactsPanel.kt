/*
 * Builds the contacts panel's list from a State. Each call to show clears the list and adds new
 * rows. For Found, a text field gets one button per contact that inserts the name. A phone or
 * email field gets a heading per contact, followed by one button per number or address. Every
 * detail button hands a ContactBook.Choice to onPick, and the allow button calls onAsk. header and
 * content are exposed for the surrounding panel to place.
 */
package dev.localtype.keyboard

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat

/**
 * The contacts found by the word being typed: names in a text field, numbers in a phone field,
 * addresses in an email field. Before contacts are allowed it says why they are read and asks.
 */
internal class ContactsPanel(
    private val context: Context,
    private val onPick: (ContactBook.Choice) -> Unit,
    private val onAsk: () -> Unit,
) {
    /**
     * What the panel shows. Found's query is read only to choose between the two empty messages.
     */
    sealed interface State {
        object NotAllowed : State
        object Loading : State
        data class Found(val query: String, val matches: List<Contact>, val field: ContactBook.Field) : State
    }

    private val ui = CharacterToolViews(context)
    val header: TextView = PanelViews.header(context, R.string.tool_contacts)
    private val list = ui.column()
    private val scroll = ui.scroll(list)
    val content: View = scroll

    fun show(state: State) {
        list.removeAllViews()
        // Puts a rebuilt list back at its top rather than at the previous list's scroll offset.
        scroll.scrollTo(0, 0)
        when (state) {
            State.NotAllowed -> {
                list.addView(ui.text(context.getString(R.string.contacts_why)))
                list.addView(ui.button(context.getString(R.string.contacts_allow), onAsk), wide())
            }
            State.Loading -> list.addView(ui.text(context.getString(R.string.contacts_loading)))
            is State.Found -> found(state)
        }
    }

    private fun found(state: State.Found) {
        // Counts contacts that added at least one row, so the empty message appears only when
        // nothing was added. For example, an email field with three matches that all lack an
        // address shows the no-match message, or the none message for an empty query.
        var shown = 0
        for (contact in state.matches) {
            val name = contact.name
            // A text field inserts the name itself, so every match counts even with no numbers or
            // addresses.
            if (state.field == ContactBook.Field.TEXT) {
                list.addView(ui.button(name) { onPick(ContactBook.Choice(contact, name)) }, wide())
                shown++
                continue
            }
            val phone = state.field == ContactBook.Field.PHONE
            val values = if (phone) contact.phones else contact.emails
            // A contact without the detail this field takes is left out.
            if (values.isEmpty()) continue
            // The name here is a plain, unclickable heading marked for accessibility. The buttons
            // under it show only the bare values.
            list.addView(ui.text(name).apply {
                textSize = 13f
                setTextColor(context.getColor(R.color.kb_hint))
                contentDescription = context.getString(R.string.contacts_title_for, name)
                ViewCompat.setAccessibilityHeading(this, true)
            })
            values.forEach { value ->
                list.addView(ui.button(value) { onPick(ContactBook.Choice(contact, value)) }.apply {
                    // The spoken label names the contact and the kind of detail before the value,
                    // since the button text alone is just the number or address.
                    contentDescription = context.getString(
                        if (phone) R.string.contacts_phone_of else R.string.contacts_email_of, name,
                    ) + ", " + value
                }, wide())
            }
            shown++
        }
        if (shown == 0) {
            list.addView(ui.text(context.getString(
                if (state.query.isEmpty()) R.string.contacts_none else R.string.contacts_no_match,
            )))
        }
    }

    /**
     * Fresh parameters for each added view: full width, its own height.
     */
    private fun wide() = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
}
