/*
 * Turns sideways thumb movement on a held spacebar into cursor moves. starts decides whether
 * steering begins, and steps turns travel into a signed step count at a Speed's pace. caretTarget
 * and caretOffset then turn that count into a char position measured in grapheme clusters.
 * wordsLength measures word-wise deletion. All of these are pure functions that take cluster
 * boundaries from TypingRules.lastGraphemeLength.
 */
package dev.localtype.keyboard

import kotlin.math.abs

/**
 * Spacebar-held cursor steering: moving the thumb along the held spacebar moves the
 * cursor the same way, by characters or by words.
 */
object CursorGestures {

    /** Thumb travel, in key widths, before the held steering begins. */
    const val START_WIDTHS = 0.6f

    /** How far, in key widths, a hold may drift from where it landed and still be steady. */
    const val HOLD_SLOP_WIDTHS = 0.2f

    /** Further travel, in key widths, for each caret step and each word step. */
    const val CARET_STEP_WIDTHS = 0.2f
    const val WORD_STEP_WIDTHS = 0.85f

    /**
     * The pace a held spacebar moves the cursor at, chosen in settings. The step widths
     * are multiplied by [scale].
     */
    enum class Speed(val scale: Float) {
        /**
         * A scale above 1 needs more travel per step, so SLOWER caret steps are 0.2 × 1.5 = 0.3
         * key widths and FASTER ones 0.2 × 0.7 = 0.14.
         */
        SLOWER(1.5f),
        STANDARD(1f),
        FASTER(0.7f);

        val caretStep get() = CARET_STEP_WIDTHS * scale
        val wordStep get() = WORD_STEP_WIDTHS * scale

        companion object {
            /** Unknown names fall back to the standard pace. */
            fun of(name: String?): Speed = entries.find { it.name == name } ?: STANDARD
        }
    }

    /** Slop, in key widths, allowed for a delete gesture. */
    const val DELETE_SLOP_WIDTHS = START_WIDTHS - 0.3f

    /**
     * Steps for thumb travel [dx]; negative steps move backwards. The first step comes as
     * soon as [START_WIDTHS] is crossed, and another for every further [stepWidths] key
     * widths of travel.
     */
    fun steps(dx: Float, keyWidth: Float, stepWidths: Float): Int {
        if (keyWidth <= 0f || stepWidths <= 0f) return 0
        val travelled = abs(dx) - START_WIDTHS * keyWidth
        if (travelled < 0f) return 0
        // With keyWidth 100 and stepWidths 0.2, dx = -95 leaves 35 past the 60 threshold; 35 / 20
        // truncates to 1, so count is 2 and -2 is returned.
        val count = 1 + (travelled / (stepWidths * keyWidth)).toInt()
        return if (dx < 0) -count else count
    }

    /**
     * Whether the thumb has travelled far enough, and mostly sideways, for the steering
     * to begin.
     */
    fun starts(dx: Float, dy: Float, keyWidth: Float): Boolean =
        keyWidth > 0f && abs(dx) >= START_WIDTHS * keyWidth && abs(dx) >= abs(dy) * 1.5f

    /**
     * How many characters the caret moves for [steps] grapheme clusters to the left
     * (negative) or to the right (positive) of the boundary between [before] and
     * [after]. It never ends up splitting a surrogate pair at either edge.
     */
    fun caretOffset(before: String, after: String, steps: Int): Int {
        if (steps < 0) {
            var remaining = before
            repeat(-steps) {
                val length = TypingRules.lastGraphemeLength(remaining)
                // The text starts with half a surrogate pair: stop before it.
                if (length == remaining.length && remaining.firstOrNull()?.isLowSurrogate() == true) return@repeat
                remaining = remaining.dropLast(length)
            }
            return remaining.length - before.length
        }
        return after.takeIf { it.isNotEmpty() }
            ?.let { if (it.last().isHighSurrogate()) it.dropLast(1) else it }
            ?.let {
                val sizes = buildList {
                    var remaining = it
                    while (remaining.isNotEmpty()) {
                        // coerceAtLeast(1) makes the loop always shrink remaining, even when no
                        // cluster length is found.
                        val length = TypingRules.lastGraphemeLength(remaining).coerceAtLeast(1)
                        add(length)
                        remaining = remaining.dropLast(length)
                    }
                }
                // The sizes were collected from the end, so the first clusters of the
                // text are the last ones in the list.
                sizes.takeLast(steps.coerceAtMost(sizes.size)).sum()
            } ?: 0
    }

    /**
     * Where the caret lands after [steps] from the selection [start]..[end], mirroring
     * [caretOffset]: with a selection, the first step only collapses it to the side
     * being moved towards.
     */
    fun caretTarget(start: Int, end: Int, before: String, after: String, steps: Int): Int {
        val lo = minOf(start, end)
        val hi = maxOf(start, end)
        if (steps == 0) return hi
        // For selection 3..7, steps -1 becomes caretOffset with 0 steps, which is 0, so the caret
        // lands at 3; steps -2 moves one cluster left of 3. Leftward offsets come from before and
        // are added to lo, rightward ones from after and are added to hi.
        return if (lo == hi) lo + caretOffset(before, after, steps)
        else if (steps < 0) lo + caretOffset(before, after, steps + 1)
        else hi + caretOffset(before, after, steps - 1)
    }

    /**
     * How much text deleting the word before the caret removes: the last word and the
     * whitespace after it. Nothing when text is selected or [before] is unknown.
     */
    fun wordDeletion(before: String?, selected: Boolean): Int =
        if (before == null || selected) 0 else wordsLength(before, 1)

    /** Length of the last [words] words of [before], each with the whitespace after it. */
    fun wordsLength(before: String, words: Int): Int {
        var end = before.length
        fun codePoint() = Character.codePointBefore(before, end)
        repeat(words.coerceAtLeast(0)) {
            val startOfRun = end
            // Whitespace following the word is skipped first and included in the measured length.
            while (end > 0 && Character.isWhitespace(codePoint()))
                end -= Character.charCount(codePoint())
            // Whether a character belonging to a word has been passed yet.
            var inside = false
            while (end > 0) {
                val previous = end - TypingRules.lastGraphemeLength(before.substring(0, end)).coerceAtLeast(1)
                val point = before.codePointAt(previous)
                if (Character.isWhitespace(point)) {
                    // A cluster that starts with whitespace but ends in something else keeps its
                    // tail in the word: end moves to just after the whitespace code point.
                    if (!Character.isWhitespace(codePoint())) {
                        end = previous + Character.charCount(point)
                    }
                    break
                }
                // Non-word characters met before any word character are swallowed, and after that
                // the first one ends the word: in "foo.bar" only "bar", 3 chars, is measured,
                // while "hello, " gives all 7.
                if (inside && !inWord(point)) break
                inside = inside || inWord(point)
                end = previous
            }
            // Reaching the start of text that begins with half a surrogate pair: the
            // unfinished word is not counted.
            if (end == 0 && before.firstOrNull()?.isLowSurrogate() == true) {
                // before.length - startOfRun counts only earlier words, leaving out both this word
                // and the whitespace skipped for it.
                return before.length - startOfRun
            }
        }
        return before.length - end
    }

    /**
     * Whether [character] belongs inside a word: letters, digits, apostrophes, the
     * underscore, the zero-width non-joiner and combining marks.
     */
    private fun inWord(character: Int): Boolean = Character.isLetterOrDigit(character)
        || character == '\''.code || character == '’'.code || character == '_'.code
        || character == 0x200C // ZWNJ
        || Character.getType(character).toByte().let {
            it == Character.NON_SPACING_MARK || it == Character.ENCLOSING_MARK ||
                it == Character.COMBINING_SPACING_MARK
        }
}
