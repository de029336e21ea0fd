/*
 * Decides which tools the strip row and the settings panel show, in what order, and whether a tool
 * may run. A saved list of ids becomes tools through rowOrder, can be trimmed of the model tools
 * by described, and is edited by toggle, which keeps it within MAX_PINNED. row then drops tools
 * the current Field does not offer or that already sit on the strip, cuts the rest to the cells
 * that fit the width, and appends the settings cog. panel lists every offered tool by Group, and
 * allowed gates a single tool against a GestureRules state.
 */
package dev.localtype.keyboard

import androidx.annotation.StringRes

/**
 * The grid beside the emoji button. Up to [MAX_PINNED] tools live in the
 * middle of the row; the settings cog at the end closes it. The panel shows
 * every offered tool, grouped for reading.
 *
 * A saved id that no longer names a tool is dropped at read time.
 */
object StripTools {

    /**
     * Caps both the saved order read by rowOrder and growth through toggle; row may show fewer
     * when the width holds fewer cells.
     */
    const val MAX_PINNED = 8

    /**
     * Width reserved on the strip row for its fixed controls and their
     * margins. Subtracted before dividing by the cell width.
     */
    const val STRIP_FIXED_DP = 62

    /**
     * The default row when no order has been saved. The settings cog is not
     * in it: [row] always puts it last.
     */
    val ROW_ORDER: List<StripTool> = listOf(
        StripTool.CLIPBOARD, StripTool.PASSWORDS,
        StripTool.EMOJI, StripTool.VOICE, StripTool.EXPAND, StripTool.UNDO,
        StripTool.PROOFREAD, StripTool.SELECT_ALL,
    )

    /** A null stored order means first run, not an empty pin set. */
    fun rowOrder(saved: List<String>?): List<StripTool> {
        // Only null gets the default row; an empty saved list stays empty, so a user who unpinned
        // everything gets just the cog from row.
        if (saved == null) return ROW_ORDER
        val byId = StripTool.entries.associateBy { it.id }
        // Unknown ids are dropped, a repeat keeps its first position, and anything past eight is
        // cut. For example, ids for CLIPBOARD, an unknown id, CLIPBOARD again and EMOJI give
        // [CLIPBOARD, EMOJI].
        return saved.mapNotNull(byId::get).distinct().take(MAX_PINNED)
    }

    /** The saved order, without the local-model tools when [models] is false. */
    fun described(saved: List<String>?, models: Boolean = buildHasModels): List<StripTool> =
        rowOrder(saved).filter { models || it !in MODEL_TOOLS }

    //  Actions that need the local model.
    private val MODEL_TOOLS = setOf(
        StripTool.PROOFREAD,
        StripTool.REWRITE_SHORTER, StripTool.REWRITE_FORMAL, StripTool.REWRITE_FRIENDLY,
    )

    /** Whether this build carries the local model. */
    val buildHasModels: Boolean get() = true

    /**
     * Toggle [tool] in an order already in the row. `null` when the row is
     * full and [tool] is not in it.
     */
    fun toggle(order: List<StripTool>, tool: StripTool): List<StripTool>? = when {
        // Removing never returns null, so unpinning works even on a full row; new pins are
        // appended at the end.
        tool in order -> order - tool
        order.size >= MAX_PINNED -> null
        else -> order + tool
    }

    /**
     * How many tap targets [widthDp] of strip holds. Clamped at two because
     * below that there is room for neither a pin nor the settings coin, and
     * the middle would index backwards out of the row.
     */
    fun cells(widthDp: Int): Int = ((widthDp - STRIP_FIXED_DP) / CELL_DP).coerceAtLeast(2)

    /** Which optional tools the current field supports. */
    data class Field(
        val voice: Boolean,
        val proofread: Boolean,
        val passwords: Boolean = false,
        val expand: Boolean = false,
    )

    /**
     * Tools with no per-field flag are always offered, and the four model-backed writing tools all
     * share the proofread flag.
     */
    fun offered(tool: StripTool, field: Field): Boolean = when (tool) {
        StripTool.VOICE -> field.voice
        StripTool.PASSWORDS -> field.passwords
        StripTool.EXPAND -> field.expand
        StripTool.PROOFREAD,
        StripTool.REWRITE_SHORTER,
        StripTool.REWRITE_FORMAL,
        StripTool.REWRITE_FRIENDLY -> field.proofread

        else -> true
    }

    /**
     * The tool row for a given width.
     *
     * Tools not offered for [field] or listed in [inStrip] are left out. The
     * settings cog closes the row.
     */
    fun row(
        widthDp: Int,
        field: Field,
        order: List<StripTool> = ROW_ORDER,
        inStrip: Set<StripTool> = emptySet(),
    ): List<StripTool> =
        order
            .filter { it != StripTool.SETTINGS && it !in inStrip && offered(it, field) }
            .take(cells(widthDp) - 2) + StripTool.SETTINGS

    /** The settings panel: every group with at least one offered tool, in enum order. */
    fun panel(field: Field): List<Pair<Group, List<StripTool>>> = Group.entries.map { group ->
        group to StripTool.entries.filter { it.group == group && offered(it, field) }
    }.filter { it.second.isNotEmpty() }

    /**
     * Gesture-backed tools and REDO take their answer from GestureRules.allowed, REDO reusing the
     * UNDO action, with a copy of state that is shown, has gestures on and no panel open.
     */
    fun allowed(tool: StripTool, state: GestureRules.State): Boolean {
        val action = tool.gesture
        val connected = state.copy(enabled = true, shown = true, panel = false)
        //  A tool backed by a gesture action obeys the same rules as the gesture.
        if (action != null) return GestureRules.allowed(action, connected)
        //  Redo is gated like undo.
        if (tool == StripTool.REDO) {
            return GestureRules.allowed(GestureAction.UNDO, connected)
        }
        if (!connected.shown || !connected.connected) return false
        //  Search owns this surface while open.
        if (connected.emojiSearch) return false
        return when (tool) {
            StripTool.EXPAND -> !connected.sensitive && connected.learning && !connected.terminal
            //  A second check would land in the pending proposal.
            StripTool.PROOFREAD, StripTool.REWRITE_SHORTER,
            StripTool.REWRITE_FORMAL, StripTool.REWRITE_FRIENDLY,
                -> !connected.proofreading && !connected.sensitive && !connected.terminal
            StripTool.READ_ALOUD -> !connected.sensitive && !connected.terminal
            StripTool.TEXT_EFFECTS, StripTool.SEARCH_WEB, StripTool.SEND_TO_APP,
                -> !connected.sensitive && connected.learning && !connected.terminal
            StripTool.CHANGE_CASE, StripTool.COUNT -> !connected.sensitive && !connected.terminal
            StripTool.CLEAN_LINKS -> !connected.sensitive && !connected.terminal
            StripTool.CONTACTS -> !connected.sensitive
            else -> true
        }
    }

    //  Width left for the row after the emoji button and the mic.
    fun rowWidth(stripDp: Int, emojiButton: Boolean, micDp: Int = 0): Int {
        // Widths are in dp. A 360 dp strip with the emoji button and no mic leaves 312 dp. For
        // that, cells gives (312 - 62) / 48 = 5, so row shows three tools and the cog.
        val emojiDp = if (emojiButton) EMOJI_BUTTON_DP else 0
        return stripDp - emojiDp - micDp
    }

    /** The groups of the panel, in reading order, with their labels. */
    enum class Group(@StringRes val label: Int) {
        /**
         * Declaration order is the order panel lists groups in, so reordering these entries
         * reorders the panel.
         */
        INSERT(R.string.tools_group_insert),
        EDIT(R.string.tools_group_edit),
        WRITE(R.string.tools_group_write),
        HAND_OFF(R.string.tools_group_hand_off),
        KEYBOARD(R.string.tools_group_keyboard),
    }

    //  Width of one tool cell.
    const val CELL_DP = 48
    const val EMOJI_BUTTON_DP = 48
    /**
     * The platform's own undo and redo item ids from android.R.id.
     */
    const val EDITOR_UNDO = android.R.id.undo
    const val EDITOR_REDO = android.R.id.redo
}
