/*
 * Predicts the caret position after the keyboard's own plain appends, so that selection updates
 * matching that prediction do not count as context moves.
 */
package dev.localtype.keyboard

/** Tracks one active text field and invalidates neural state whenever context may have moved. */
internal class NeuralCursorState {
    private var cursor: Int? = null
    private var expected: Int? = null

    fun start(selectionStart: Int, selectionEnd: Int) {
        cursor = selectionEnd.takeIf { it >= 0 && selectionStart == selectionEnd }
        expected = null
    }

    /**
     * Appends add to the pending expectation, or else to the known cursor: cursor 5, append 3,
     * then append 2 gives 10. Any other edit forgets both values.
     */
    fun edit(plainAppend: Boolean, characters: Int) {
        expected =
            if (plainAppend && characters > 0) expected.takeIf { it != null }
                ?.plus(characters)
                ?: cursor?.plus(characters)
            else null
        if (!plainAppend) cursor = null
    }

    fun selectionChanged(
        oldStart: Int,
        oldEnd: Int,
        newStart: Int,
        newEnd: Int,
    ): Boolean {
        if (oldStart == newStart && oldEnd == newEnd) return false
        // Only a collapsed selection moving onto the expected position counts as the keyboard's
        // own edit; every other change returns true.
        val editorCommand =
            newStart == newEnd &&
                newEnd >= 0 &&
                expected == newEnd &&
                oldStart == oldEnd
        cursor = newEnd.takeIf { it >= 0 && newStart == newEnd }
        expected = null
        return !editorCommand
    }
}
