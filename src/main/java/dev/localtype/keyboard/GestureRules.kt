package dev.localtype.keyboard

import dev.localtype.keyboard.GestureAction.CAPS_LOCK
import dev.localtype.keyboard.GestureAction.CURSOR_END
import dev.localtype.keyboard.GestureAction.CURSOR_START
import dev.localtype.keyboard.GestureAction.DELETE_WORD
import dev.localtype.keyboard.GestureAction.NONE
import dev.localtype.keyboard.GestureAction.PASTE
import dev.localtype.keyboard.GestureAction.SELECT_ALL
import dev.localtype.keyboard.GestureAction.UNDO

/**
 * What each two-finger swipe does and when it may run: the defaults, the
 * lookup that turns stored settings into actions, and the screen-state checks.
 */
object GestureRules {
    /**
     * action() uses getValue, so every TwoFingerSwipe needs an entry here or it throws.
     */
    val DEFAULTS = mapOf(
        TwoFingerSwipe.LEFT to GestureAction.DELETE_WORD,
        TwoFingerSwipe.RIGHT to GestureAction.UNDO,
        TwoFingerSwipe.UP to GestureAction.SAVED_TEXT,
        TwoFingerSwipe.DOWN to GestureAction.HIDE_KEYBOARD,
    )

    /** What a swipe resolves to: the stored action if valid, else the default. */
    fun action(saved: String?, swipe: TwoFingerSwipe): GestureAction =
        GestureAction.of(saved) ?: DEFAULTS.getValue(swipe)

    /** Whether gestures should be attached at all. */
    fun watches(state: State): Boolean =
        state.enabled && state.shown && state.connected &&
            !state.panel && !state.emojiSearch && !state.proofreading &&
            !state.touchExploration

    data class State(
        val enabled: Boolean,
        val shown: Boolean = true,
        val connected: Boolean = true,
        val panel: Boolean = false,
        val emojiSearch: Boolean = false,
        val proofreading: Boolean = false,
        val touchExploration: Boolean = false,
        val sensitive: Boolean = false,
        val learning: Boolean = true,
        val terminal: Boolean = false,
        val letters: Boolean = true,
    )

    /** Actions that read the field's text. */
    fun readsText(action: GestureAction): Boolean =
        action == DELETE_WORD || action == UNDO || action == PASTE

    /**
     * Whether an action may run on this screen. Actions that read the field
     * are refused in sensitive, non-learning or terminal fields.
     */
    fun allowed(action: GestureAction, state: State): Boolean {
        // These are the same checks as watches() except touch exploration, so that flag alone does
        // not refuse an action here.
        if (!(state.enabled && state.shown && state.connected && !state.panel &&
                !state.emojiSearch && !state.proofreading)) return false
        // This runs before the when, so it also overrides `else -> true`: PASTE in a sensitive
        // field is refused.
        if (readsText(action) && (state.sensitive || !state.learning || state.terminal)) return false
        return when (action) {
            NONE -> false
            // Cursor jumps and select-all are refused in terminal fields even when they read no
            // text.
            CURSOR_START, CURSOR_END, SELECT_ALL -> !state.terminal
            CAPS_LOCK -> state.letters
            else -> true
        }
    }

    /**
     * What can fire right now, in direction order, each action once: the
     * first direction that carries it wins.
     */
    fun offered(
        actions: Map<TwoFingerSwipe, out GestureAction>,
        state: State,
    ): List<Pair<TwoFingerSwipe, GestureAction>> {
        // seen.add returns false for a repeat, so only the first allowed direction keeps an
        // action; the order is TwoFingerSwipe.entries.
        val seen = HashSet<GestureAction>()
        return TwoFingerSwipe.entries.mapNotNull { d ->
            val a = actions[d] ?: return@mapNotNull null
            if (allowed(a, state) && seen.add(a)) d to a else null
        }
    }
}
