/*
 * Builds a scrolling grid of tool tiles, grouped under headings, and keeps each drawn tile by tool
 * so that later calls can refresh its dot or look up its view. Each call to show clears the column
 * and the tile map before it rebuilds them. Before the first show, setDot does nothing and tileFor
 * returns null. Each tile is a frame that holds two views. The body runs the tool on a tap and
 * calls onPin on a hold. The corner pin calls the toggle given to show.
 */
package dev.localtype.keyboard

import android.content.Context
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import java.util.EnumMap

/**
 * Every offered tool, by group, as a grid of tiles. Tapping a tile runs its tool, holding it pins
 * or unpins it on the tools row, and so does the pin in the tile's corner.
 */
internal class ToolsPanel(
    private val context: Context,
    private val onRun: (StripTool) -> Unit,
    private val onPin: (StripTool) -> Unit,
) {
    private val ui = CharacterToolViews(context)
    val header: TextView = PanelViews.header(context, R.string.tools_title)
    private val list = ui.column()
    private val scroll = ui.scroll(list)
    val content: View = scroll

    /**
     * The allowed flag is kept so that setDot can rebuild the description with the same
     * unavailability wording the tile was built with.
     */
    private class Tile(val view: View, val icon: ImageView, val allowed: Boolean)

    /** The tiles drawn by the last show, for setDot and tileFor. */
    private val tiles = EnumMap<StripTool, Tile>(StripTool::class.java)

    /** Rebuilds the grid; [toggle] is what the corner pin does. */
    fun show(
        groups: List<Pair<StripTools.Group, List<StripTool>>>,
        allowed: (StripTool) -> Boolean,
        pinned: (StripTool) -> Boolean,
        toggle: (StripTool) -> Unit,
    ) {
        /**
         * Clearing both together keeps the map in step with the views, so a tool left out of the
         * new groups leaves no stale tile for setDot or tileFor.
         */
        list.removeAllViews()
        tiles.clear()
        for ((group, tools) in groups) {
            list.addView(ui.text(context.getString(group.label)).apply {
                textSize = 13f
                setTextColor(context.getColor(R.color.kb_hint))
                ViewCompat.setAccessibilityHeading(this, true)
            })
            // With COLUMNS at 4, six tools make a row of four and then a row of two, which gets
            // two spacers.
            tools.chunked(COLUMNS).forEach { row ->
                list.addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    // Each tile has zero width and a weight of 1, so the tiles of a row share its
                    // width evenly, at a fixed height of TILE_DP.
                    row.forEach { addView(tile(it, allowed(it), pinned(it), toggle), LinearLayout.LayoutParams(0, ui.dp(TILE_DP), 1f)) }
                    // Spacers keep a short last row in the columns above it.
                    repeat(COLUMNS - row.size) { addView(Space(context), LinearLayout.LayoutParams(0, 0, 1f)) }
                })
            }
        }
    }

    fun scrollToTop() = scroll.scrollTo(0, 0)

    fun setDot(tool: StripTool, dot: Boolean) {
        // A tool that the last show did not draw is skipped.
        val tile = tiles[tool] ?: return
        tile.icon.setImageDrawable(ToolIcon.drawable(context, tool.icon, dot))
        tile.view.contentDescription = ToolIcon.description(context, tool, tile.allowed, dot)
    }

    fun tileFor(tool: StripTool): View? = tiles[tool]?.view

    private fun tile(tool: StripTool, allowed: Boolean, pinned: Boolean, toggle: (StripTool) -> Unit): View {
        // The service knows whether autofill has drawn chips; a plain context shows no dot.
        val dot = (context as? LocalTypeInputMethodService)?.toolDot(tool) == true
        val icon = ImageView(context).apply {
            setImageDrawable(ToolIcon.drawable(context, tool.icon, dot))
            scaleType = ImageView.ScaleType.CENTER
        }
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = context.getDrawable(R.drawable.panel_key_background)
            // Tools not allowed here are dimmed, as on the strip; a tap still says why.
            if (!allowed) alpha = 0.45f
            addView(icon, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(TextView(context).apply {
                text = context.getString(tool.label)
                textSize = 12f
                setTextColor(context.getColor(R.color.kb_on_key))
                gravity = Gravity.CENTER
                maxLines = 2
                // The label is hidden from TalkBack because the body's content description already
                // begins with it.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            })
            contentDescription = ToolIcon.description(context, tool, allowed, dot)
            // Only pinned tiles get a state description; unpinned tiles carry none.
            if (pinned) ViewCompat.setStateDescription(this, context.getString(R.string.tool_in_row))
            setOnClickListener { KeyHaptics.perform(it, HapticFeedbackConstants.KEYBOARD_PRESS); onRun(tool) }
            // A hold goes to onPin, while the corner pin goes to the toggle passed to show.
            KeyHaptics.onHold(this) { onPin(tool); true }
            // The long-click action is relabelled, so TalkBack offers pin or unpin to match the
            // tile's current state.
            ViewCompat.replaceAccessibilityAction(
                this,
                AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK,
                context.getString(if (pinned) R.string.tool_unpin else R.string.tool_pin),
                null,
            )
        }
        val pin = ImageView(context).apply {
            setImageResource(R.drawable.ic_pin)
            scaleType = ImageView.ScaleType.CENTER
            // Accent when pinned, faint otherwise.
            setColorFilter(context.getColor(if (pinned) R.color.kb_accent else R.color.kb_divider))
            // The pin's description names the tool first, because on its own it would not say
            // which tile it belongs to.
            contentDescription = context.getString(tool.label) + ", " +
                context.getString(if (pinned) R.string.tool_unpin else R.string.tool_pin)
            setOnClickListener { KeyHaptics.perform(it, HapticFeedbackConstants.KEYBOARD_PRESS); toggle(tool) }
        }
        // Only the body and its icon are stored, so tileFor returns the body and not the padded
        // frame around it.
        tiles[tool] = Tile(body, icon, allowed)
        return FrameLayout(context).apply {
            setPadding(ui.dp(2), ui.dp(2), ui.dp(2), ui.dp(2))
            addView(body, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // The pin is added after the body, so it is drawn above it in the top end corner and
            // receives touches there first.
            addView(pin, FrameLayout.LayoutParams(ui.dp(PIN_DP), ui.dp(PIN_DP), Gravity.TOP or Gravity.END))
        }
    }

    private companion object {
        const val COLUMNS = 4
        const val TILE_DP = 76
        const val PIN_DP = 36
    }
}
