/*
 * Builds an arrow-key panel made of a header label and a grid of keys laid out from ArrowPad.GRID
 * in rows of three. Pressing any key other than SELECT passes its move and the current selecting
 * flag to onMove. Pressing SELECT instead toggles that flag, redraws itself through drawSelect and
 * announces the new state. The SELECT key is captured while content is built during construction,
 * so drawSelect and reset can restyle it later.
 */
package dev.localtype.keyboard

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat

class ArrowPadPanel(
    private val context: Context,
    private val onMove: (ArrowMove, Boolean) -> Unit,
) {
    /**
     * Set in key() when the grid holds a SELECT move. If the grid has none it stays null, and
     * drawSelect then changes nothing.
     */
    private var selectKey: TextView? = null
    /**
     * Changes only through the SELECT toggle or reset().
     */
    var selecting = false
        private set

    private val density = context.resources.displayMetrics.density

    val header: TextView = TextView(context).apply {
        text = context.getString(R.string.tool_arrows)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        setTextColor(context.getColor(R.color.kb_on_key))
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
        setPadding(dp(8), 0, dp(8), 0)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        ViewCompat.setAccessibilityHeading(this, true)
    }

    /**
     * Each row gets height 0 with weight 1, so the rows share the panel height equally. Each key
     * gets width 0 with weight 1, so keys share their row equally. A short final row therefore
     * gets wider keys.
     */
    val content: View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(6), dp(4), dp(6), dp(4))
        ArrowPad.GRID.chunked(3).forEach { row ->
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    row.forEach { move ->
                        addView(
                            key(move), LinearLayout.LayoutParams(
                                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f,
                            )
                        )
                    }
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f,
                ),
            )
        }
    }

    /**
     * Leaves selection mode without sending any move to onMove.
     */
    fun reset() { selecting = false; drawSelect() }

    /**
     * Converts dp to pixels by truncation. For example, at density 2.75, dp(6) gives 16.5, which
     * becomes 16.
     */
    private fun dp(value: Int) = (value * density).toInt()

    private fun key(move: ArrowMove): TextView = TextView(context).apply {
        text = move.glyph ?: context.getString(move.label)
        // Ctrl moves and SELECT use smaller 16sp text and the modifier background. All other keys
        // use 24sp text and the plain key background.
        val symbolGlyph = move.ctrl || move == ArrowMove.SELECT
        setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            if (symbolGlyph) 16f else 24f,
        )
        setTextColor(context.getColor(R.color.kb_on_key))
        gravity = Gravity.CENTER
        maxLines = 2
        minHeight = dp(56)
        background = context.getDrawable(
            if (symbolGlyph) R.drawable.panel_modifier_background
            else R.drawable.panel_key_background
        )
        // Always the spoken label, even when a glyph is what is drawn.
        contentDescription = context.getString(move.label)
        setOnClickListener {
            if (move == ArrowMove.SELECT) {
                selecting = !selecting
                drawSelect()
                this.announceForAccessibility(
                    context.getString(
                        if (selecting) R.string.arrow_selecting
                        else R.string.arrow_not_selecting
                    )
                )
            } else onMove(move, selecting)
        }
        // Screen readers hear every key as a Button. SELECT is also reported as checkable, and its
        // checked state is read from selecting each time the node info is built.
        accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View, info: AccessibilityNodeInfo
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = Button::class.java.name
                if (move == ArrowMove.SELECT) {
                    info.isCheckable = true
                    info.isChecked = selecting
                }
            }
        }
        if (move == ArrowMove.SELECT) selectKey = this
    }

    private fun drawSelect() {
        // Sets isSelected for state-based backgrounds, switches to the accent colour and adds a
        // check mark. The key text is replaced with the arrow_select string rather than the glyph.
        selectKey?.isSelected = selecting
        selectKey?.setTextColor(
            context.getColor(if (selecting) R.color.kb_accent else R.color.kb_on_key)
        )
        val label = context.getString(R.string.arrow_select)
        selectKey?.text = if (selecting) "✓ $label" else label
    }
}
