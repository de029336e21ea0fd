package dev.localtype.keyboard

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat

/**
 * The password manager's inline suggestions, as wrapping chips, with what is going on above them
 * and a button below that opens the manager or the choice of one.
 */
internal class PasswordsPanel(
    private val context: Context,
    private val onOpen: () -> Unit,
) {
    private val ui = CharacterToolViews(context)
    val header: TextView = PanelViews.header(context, R.string.tool_passwords)
    private val status = ui.text("").apply {
        setTextColor(context.getColor(R.color.kb_hint))
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

    /** InlineAutofill.attach moves the drawn chips in here. */
    val chips = InlineChipColumn(context).apply { flow.gap = ui.dp(6) } // the strip row's gap
    private val open = ui.button("") { onOpen() }.apply { maxLines = 1 }

    val content: View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(ui.dp(6), ui.dp(4), ui.dp(6), ui.dp(4))
        addView(status)
        addView(chips, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(open, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    /** [title] is what the button opens, e.g. "Open Vault". */
    fun show(state: PasswordsTile.State, title: String) {
        val message = state.message
        status.visibility = if (message == null) View.GONE else View.VISIBLE
        if (message != null) {
            status.text = context.getString(message)
            ViewCompat.setAccessibilityHeading(status, state == PasswordsTile.State.SHOWN_SPOKEN)
        }
        open.text = title
    }
}
