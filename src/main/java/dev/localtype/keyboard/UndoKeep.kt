/*
 * Carries one key from an undo to the next edit: undone stores it or clears it, and next hands it
 * out at most once, clearing it whatever the answer; changesWord decides what the caller passes to
 * next.
 */
package dev.localtype.keyboard

/**
 * Holds the key of the last undone edit until the next edit asks for it.
 */
class UndoKeep {

    private var pending: String? = null

    /** The last edit put back [key] when [added]; otherwise nothing is kept. */
    fun undone(key: String, added: Boolean) {
        pending = if (added) key else null
    }

    /**
     * Ask for the flag of the edit coming next. A key is handed over only when that edit changes
     * the word — and in every case the key ends here, so a stale entry can never survive into a
     * later word.
     */
    fun next(changesWord: Boolean): String? =
        pending.also { pending = null }.takeIf { changesWord }

    fun reset() {
        pending = null
    }

    companion object {
        /**
         * Does this edit change the word? Backspace always does; a text insert does only when it
         * starts with a letter, an apostrophe, a hyphen or one of [marks].
         */
        fun changesWord(
            backspace: Boolean,
            text: String?,
            marks: String = "",
        ): Boolean =
            backspace || text?.firstOrNull().let {
                // A null or empty text gives false unless it is a backspace; "a" or "-x" gives
                // true, " " gives false.
                it != null && (it.isLetter() || it in "'’-" || it in marks)
            }
    }
}
