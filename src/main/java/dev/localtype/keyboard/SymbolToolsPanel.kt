/*
 * Builds a panel of symbol search results, each shown as a button that passes the symbol's text to
 * onInsert. Every call to show clears the list and rebuilds it for the query: an intro line first,
 * then either a no-results line or one button per match. Each button is labelled with the symbol,
 * its name in the device language and its kind.
 */
package dev.localtype.keyboard

import android.content.Context
import android.view.View
import android.widget.LinearLayout

internal class SymbolToolsPanel(
    private val context: Context,
    onSearch: () -> Unit,
    private val onInsert: (String) -> Unit
) {
    private val ui = CharacterToolViews(context)
    val header: LinearLayout = ui.header(R.string.symbol_tool_title, R.string.local_tool_search, onSearch)
    private val list = ui.column()
    val content: View = ui.scroll(list)

    fun show(query: String) {
        list.removeAllViews()
        list.addView(ui.text(context.getString(R.string.symbol_tool_presentation)))
        // Only the first configured locale's language is used to pick entry names.
        val language = context.resources.configuration.locales[0].language
        val matches = PlainSymbols.search(query)
        // The intro line stays visible above this message.
        if (matches.isEmpty()) list.addView(ui.text(context.getString(R.string.local_tool_no_results)))
        matches.forEach { entry ->
            val kind = context.getString(
                if (entry.kind == PlainSymbols.Kind.TEXT) R.string.symbol_tool_text
                else R.string.symbol_tool_emoji)
            val description = "${entry.text} · ${entry.name(language)} · $kind"
            val button = ui.button(description) { onInsert(entry.text) }
            // The spoken label wraps the visible text in an insert phrase, so screen readers
            // announce the action.
            button.contentDescription = button.context
                .getString(R.string.local_tool_insert_named, description)
            list.addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }
}
