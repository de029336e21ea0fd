/*
 * Shows a text-effects panel: a header, plus a scrolling column that draw rebuilds from scratch
 * whenever the source text or the chosen style changes. show and clear set the source, and each
 * style button sets the style. draw then recomputes the preview through TextEffects and wires the
 * insert and copy buttons to that result.
 */
package dev.localtype.keyboard

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView

class TextEffectsPanel(
    private val context: Context,
    onEdit: () -> Unit,
    private val onInsert: (String) -> Unit,
    private val onCopy: (String) -> Unit,
) {
    /**
     * Points to the button for the current style from the latest draw, so focus can return to it
     * after a rebuild.
     */
    private var selectedStyleButton: Button? = null
    private val ui = CharacterToolViews(context)
    val header = ui.header(R.string.text_effects_title, R.string.local_tool_edit, onEdit)
    private val list = ui.column()
    private val scroll: ScrollView = ui.scroll(list)
    val content: View = scroll
    private var source = ""
    private var style = TextEffects.Style.SMALL_CAPS

    fun show(original: String) {
        source = original
        draw()
    }

    fun clear() {
        source = ""
        draw()
    }

    private fun draw() {
        // Saved before the children are removed, because emptying the list can reset the scroll
        // position.
        val previousScroll = scroll.scrollY
        list.removeAllViews()
        list.addView(ui.text(context.getString(R.string.text_effects_caution)))
        list.addView(
            ui.text(
                context.getString(
                    R.string.local_tool_source,
                    source.ifEmpty { context.getString(R.string.local_tool_empty) },
                )
            )
        )
        // A null preview means the input was rejected or too long; it shows the unavailable
        // message and disables insert and copy below.
        val preview = TextEffects.preview(source, style)
        list.addView(
            ui.text(
                context.getString(
                    R.string.local_tool_preview,
                    preview ?: context.getString(R.string.text_effects_unavailable),
                )
            )
        )
        // Style buttons are laid out two per row.
        var row: LinearLayout? = null
        // A new row starts at each even index, so five styles give rows of two, two and one. Index
        // 0 always creates the row that row!! relies on.
        TextEffects.Style.entries.forEachIndexed { index, value ->
            if (index % 2 == 0) {
                row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
                list.addView(row)
            }
            val label =
                context.getString(
                    when (value) {
                        TextEffects.Style.SMALL_CAPS -> R.string.effect_small_caps
                        TextEffects.Style.SUPERSCRIPT -> R.string.effect_superscript
                        TextEffects.Style.MONOSPACE -> R.string.effect_monospace
                        TextEffects.Style.FULLWIDTH -> R.string.effect_fullwidth
                        TextEffects.Style.CURSED -> R.string.effect_cursed
                    }
                )
            val text = if (value == style) "✓ $label" else label
            row!!.addView(
                ui.button(text) {
                    style = value
                    draw()
                    selectedStyleButton?.requestFocus()
                    TalkBackFocus.moveTo(selectedStyleButton)
                }.apply {
                    isSelected = value == style
                    if (isSelected) selectedStyleButton = this
                    contentDescription =
                        if (isSelected) context.getString(R.string.local_tool_selected, label)
                        else label
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
        }
        list.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(
                    ui.button(context.getString(R.string.local_tool_insert)) {
                            // The lambda captures this draw's preview, so it inserts exactly the
                            // text on screen.
                            preview?.let(onInsert)
                        }
                        .apply { isEnabled = preview != null },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
                addView(
                    ui.button(context.getString(R.string.local_tool_copy)) { preview?.let(onCopy) }
                        .apply { isEnabled = preview != null },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
            }
        )
        // Posted so the new children are laid out first; scrolling at once could be clamped to the
        // emptied list's height.
        scroll.post { scroll.scrollTo(0, previousScroll) }
    }
}
