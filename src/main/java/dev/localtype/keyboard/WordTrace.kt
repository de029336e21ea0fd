package dev.localtype.keyboard

/**
 * The touches behind the letters of the word being typed, one per
 * letter, kept only while they stay in step with the word's prefix.
 */
class WordTrace {

    /**
     * True for the rest of the word once the trace fell out of step
     * with the prefix or was taken apart by [revisit].
     */
    var revisited = false
        private set

    /** One touch per letter of the current prefix. */
    private val touches = ArrayList<Touch?>()

    /**
     * Appends the touch for a letter. [prefixBefore] is the prefix
     * before the letter; an empty one starts a new word, and one whose
     * length disagrees with the touches clears the stale trace first.
     *
     * Returns whether the trace was cleared by this call.
     */
    fun letter(prefixBefore: String, touch: Touch?): Boolean {
        // An empty prefix starts a new word, which also ends any earlier revisited state.
        val cleared = if (prefixBefore.isEmpty()) {
            touches.clear()
            revisited = false
            false
        } else if (touches.size != prefixBefore.length) {
            touches.clear()
            revisited = true
            true
        } else {
            false
        }
        // After a clear the lone touch still disagrees with the longer prefix, so every later
        // letter clears again until the word restarts.
        touches.add(touch)
        return cleared
    }

    /**
     * Drops the last touch. Returns whether the trace fell out of step
     * with [prefixAfter] and was cleared.
     */
    fun backspace(prefixAfter: String): Boolean {
        // Backspace with no touches removes nothing but still checks the prefix.
        if (touches.isNotEmpty()) touches.removeAt(touches.lastIndex)
        // No word left: start over cleanly.
        if (prefixAfter.isEmpty()) {
            touches.clear()
            revisited = false
            return false
        }
        // The prefix is the authority, as in letter().
        if (touches.size != prefixAfter.length) {
            touches.clear()
            revisited = true
            return true
        }
        return false
    }

    /** A committed word takes its trace with it. */
    fun finish() {
        touches.clear()
        revisited = false
    }

    /** Drops the trace and marks the rest of the word as revisited. */
    fun revisit() {
        touches.clear()
        revisited = true
    }

    /**
     * A copy of the touches when they match [prefix] letter for letter,
     * otherwise null.
     */
    fun touchesFor(prefix: String): List<Touch?>? =
        touches.toList().takeIf { touches.size == prefix.length && touches.isNotEmpty() }

    val touchCount: Int get() = touches.size
    fun hasTouchesFor(prefix: String): Boolean =
        touches.size == prefix.length && touches.isNotEmpty()
}
