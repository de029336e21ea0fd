package dev.localtype.keyboard

/**
 * An action a keyboard gesture can be bound to.
 */
enum class GestureAction(
    /** Stable id that [of] looks actions up by. */
    val id: String,
    /** Settings row label. */
    val label: Int,
) {
    /**
     * If an id is renamed, the old string no longer resolves through of.
     */
    NONE("none", R.string.gesture_action_none),
    // ---- text editing ----
    DELETE_WORD("delete_word", R.string.key_delete_word),
    UNDO("undo", R.string.gesture_action_undo),
    CURSOR_START("cursor_start", R.string.gesture_action_cursor_start),
    CURSOR_END("cursor_end", R.string.gesture_action_cursor_end),
    SELECT_ALL("select_all", R.string.gesture_action_select_all),
    PASTE("paste", R.string.gesture_action_paste),
    // ---- panels and modes ----
    HIDE_KEYBOARD("hide_keyboard", R.string.gesture_action_hide),
    EMOJI("emoji", R.string.gesture_action_emoji),
    SAVED_TEXT("saved_text", R.string.gesture_action_saved),
    SYMBOLS("symbols", R.string.gesture_action_symbols),
    CAPS_LOCK("caps_lock", R.string.gesture_action_caps_lock);

    companion object {
        /**
         * The id must match exactly. A null or unknown id gives null.
         */
        fun of(id: String?): GestureAction? = entries.firstOrNull { it.id == id }
    }
}
