package dev.localtype.keyboard

/**
 * Cuts the text before the cursor down to the current sentence.
 */
object NeuralContext {
    /** How many characters before the cursor are looked at, at most. */
    const val MAX_READ_CHARS = 8192

    private const val SENTENCE_MARKS = ".!?…\n。．？！¿¡‥"

    /**
     * The text after the last sentence mark, or the whole capped text when
     * there is none. A dot between two digits does not end a sentence.
     */
    fun sentence(beforeCursor: String): String {
        // Example: 10000 characters give start 1808.
        var start = (beforeCursor.length - MAX_READ_CHARS).coerceAtLeast(0)
        // Don't start in the middle of a surrogate pair.
        if (start > 0 && beforeCursor[start].isLowSurrogate() &&
            beforeCursor[start - 1].isHighSurrogate()
        ) start++
        for (i in beforeCursor.lastIndex downTo start) {
            val c = beforeCursor[i]
            if (c !in SENTENCE_MARKS) continue
            // "3.14" is not split at the dot, but "v2. Next" is.
            val inNumber = c == '.' && i > 0 && i + 1 < beforeCursor.length &&
                isDigitCodePoint(beforeCursor.codePointBefore(i)) &&
                isDigitCodePoint(beforeCursor.codePointAt(i + 1))
            // The mark itself is dropped; a mark as the last character gives "".
            if (!inNumber) return beforeCursor.substring(i + 1)
        }
        return beforeCursor.substring(start)
    }
}
