/*
 * Lists every tool the strip can show. Each tool has a stable string id, a label string resource,
 * an icon drawable, the StripTools.Group it belongs to and, for some, the GestureAction it
 * corresponds to. Every id is the constant's name in lower case. Declaration order fixes values()
 * and ordinal, so reordering or renaming constants changes both.
 */
package dev.localtype.keyboard

/**
 * A strip tool's identity: its id, label, icon, group and the
 * gesture action it corresponds to, if any.
 */
enum class StripTool(
    val id: String,
    val label: Int,
    val icon: Int,
    val group: StripTools.Group,
    val gesture: GestureAction? = null,
) {
    /**
     * Only CLIPBOARD, EMOJI, UNDO, SELECT_ALL, CURSOR_START, CURSOR_END and HIDE set a gesture;
     * the rest keep the null default. CLIPBOARD's gesture is SAVED_TEXT, whose name differs from
     * the tool's.
     */
    CLIPBOARD("clipboard", R.string.tool_clipboard, R.drawable.ic_paste, StripTools.Group.INSERT, GestureAction.SAVED_TEXT),
    PASSWORDS("passwords", R.string.tool_passwords, R.drawable.ic_passwords, StripTools.Group.INSERT),
    EMOJI("emoji", R.string.emoji_panel, R.drawable.ic_emoji, StripTools.Group.INSERT, GestureAction.EMOJI),
    /**
     * SYMBOLS uses the same ic_emoji icon as EMOJI, so the icon alone cannot tell them apart.
     */
    SYMBOLS("symbols", R.string.symbol_tool_title, R.drawable.ic_emoji, StripTools.Group.INSERT),
    /**
     * The group comes from this argument, not from position in the list. TEXT_EFFECTS sits among
     * INSERT tools but belongs to EDIT, and it shares ic_text_case with CHANGE_CASE.
     */
    TEXT_EFFECTS("text_effects", R.string.text_effects_title, R.drawable.ic_text_case, StripTools.Group.EDIT),
    VOICE("voice", R.string.voice_input, R.drawable.ic_mic, StripTools.Group.INSERT),
    CONTACTS("contacts", R.string.tool_contacts, R.drawable.ic_contacts, StripTools.Group.INSERT),
    TODAY("today", R.string.tool_today, R.drawable.ic_today, StripTools.Group.INSERT),
    TIME_NOW("time_now", R.string.tool_time_now, R.drawable.ic_time, StripTools.Group.INSERT),

    UNDO("undo", R.string.tool_undo, R.drawable.ic_undo, StripTools.Group.EDIT, GestureAction.UNDO),
    SELECT_ALL("select_all", R.string.gesture_action_select_all, R.drawable.ic_select_all, StripTools.Group.EDIT, GestureAction.SELECT_ALL),
    CURSOR_START("cursor_start", R.string.tool_cursor_start, R.drawable.ic_cursor_start, StripTools.Group.EDIT, GestureAction.CURSOR_START),
    CURSOR_END("cursor_end", R.string.tool_cursor_end, R.drawable.ic_cursor_end, StripTools.Group.EDIT, GestureAction.CURSOR_END),
    /**
     * REDO carries no gesture, unlike UNDO.
     */
    REDO("redo", R.string.tool_redo, R.drawable.ic_redo, StripTools.Group.EDIT),
    ARROWS("arrows", R.string.tool_arrows, R.drawable.ic_arrows, StripTools.Group.EDIT),
    CHANGE_CASE("change_case", R.string.tool_change_case, R.drawable.ic_text_case, StripTools.Group.EDIT),
    COUNT("count", R.string.tool_count, R.drawable.ic_count, StripTools.Group.EDIT),
    CLEAN_LINKS("clean_links", R.string.tool_clean_links, R.drawable.ic_link, StripTools.Group.EDIT),

    EXPAND("expand", R.string.tool_expand, R.drawable.ic_expand, StripTools.Group.WRITE),
    PROOFREAD("proofread", R.string.tool_proofread, R.drawable.ic_apply, StripTools.Group.WRITE),

    REWRITE_SHORTER("rewrite_shorter", R.string.tool_rewrite_shorter, R.drawable.ic_rewrite_shorter, StripTools.Group.WRITE),
    REWRITE_FORMAL("rewrite_formal", R.string.tool_rewrite_formal, R.drawable.ic_rewrite_formal, StripTools.Group.WRITE),
    REWRITE_FRIENDLY("rewrite_friendly", R.string.tool_rewrite_friendly, R.drawable.ic_rewrite_friendly, StripTools.Group.WRITE),
    READ_ALOUD("read_aloud", R.string.tool_read_aloud, R.drawable.ic_read_aloud, StripTools.Group.WRITE),

    /**
     * SEARCH_WEB and SEND_TO_APP are the only HAND_OFF tools.
     */
    SEARCH_WEB("search_web", R.string.tool_search_web, R.drawable.ic_search, StripTools.Group.HAND_OFF),
    SEND_TO_APP("send_to_app", R.string.tool_send_to_app, R.drawable.ic_send, StripTools.Group.HAND_OFF),

    PRIVATE("private", R.string.tool_private, R.drawable.ic_private, StripTools.Group.KEYBOARD),
    ONE_HANDED("one_handed", R.string.tool_one_handed, R.drawable.ic_one_handed, StripTools.Group.KEYBOARD),
    SETTINGS("settings", R.string.tool_settings, R.drawable.ic_settings, StripTools.Group.KEYBOARD),
    /**
     * HIDE and SELECT_ALL take their labels from gesture_action_ string resources instead of tool_
     * ones, so editing those strings changes these tools' labels too.
     */
    HIDE("hide", R.string.gesture_action_hide, R.drawable.ic_hide_keyboard, StripTools.Group.KEYBOARD, GestureAction.HIDE_KEYBOARD),
}
