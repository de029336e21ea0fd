/*
 * Answers the keyboard's text tools from plain strings: finding the last sentence or the word at
 * the caret, choosing and applying a case cycle, checking that a case result still fits the
 * selection, and counting words and characters. Word boundaries in wordAt and title case in inCase
 * share wordChar, so letters, digits, apostrophes, zero-width non-joiners and combining marks stay
 * inside a word in both. Nothing is kept between calls, so the functions can be called in any
 * order.
 */
package dev.localtype.keyboard

import java.util.Locale

/**
 * Pure decisions behind the keyboard's text tools (case, counts). Every function here takes text
 * and returns text; none of them touch an [android.view.inputmethod.InputConnection] or the
 * framework.
 */
object ToolText {

    enum class Case { LOWER, TITLE, UPPER }

    const val SEND_CHARS = 5000

    /**
     * Upper bound for countWithin, measured in UTF-16 units through String.length, not in code
     * points.
     */
    const val COUNT_CHARS = 100_000

    const val SEARCH_CHARS = 200

    const val READ_CHARS = 1_000

    /** The last sentence of [before], with trailing and surrounding whitespace removed. */
    fun lastSentence(before: String): String {
        val trimmed = before.trimEnd()
        if (trimmed.isEmpty()) return ""
        // Start just after the previous sentence break — not at the end of the text. "." ends it
        // only before whitespace, so "v1.2" and "3.14" stay with their numbers.
        var start = 0
        // The loop stops one short of the end, so a closing mark never starts an empty sentence:
        // in "Hi. Done." only the "." at index 2 counts, start becomes 3, and the result is
        // "Done.".
        for (i in 0 until trimmed.length - 1) {
            val c = trimmed[i]
            if (c == '\n' || c in ".!?" && trimmed[i + 1].isWhitespace()) start = i + 1
        }
        return trimmed.substring(start).trim()
    }

    /**
     * [text] as it goes in before [after]: a trailing space is added unless [after] already
     * starts with whitespace.
     */
    fun inserted(text: String, after: String?): String =
        if (after?.firstOrNull()?.isWhitespace() == true) text else "$text "

    private fun wordChar(cp: Int): Boolean =
        Character.isLetterOrDigit(cp) || cp == '\''.code || cp == '’'.code || cp == 0x200C ||
            when (Character.getType(cp)) {
                Character.NON_SPACING_MARK.toInt(), Character.COMBINING_SPACING_MARK.toInt(),
                Character.ENCLOSING_MARK.toInt(),
                -> true
                else -> false
            }

    /**
     * The word the caret is in or just after, around [before]/[after]. Marks count as word
     * characters, so words whose vowel signs are marks are not cut mid-syllable; hyphens and
     * underscores join parts of a word. Apostrophes, hyphens and underscores at the edges are
     * trimmed.
     */
    fun wordAt(before: String, after: String): String {
        // Hyphen and underscore join word parts here only; inCase still treats them as breaks, so
        // title case capitalises the letter after a hyphen.
        fun inWord(cp: Int): Boolean = wordChar(cp) || cp == '-'.code || cp == '_'.code

        val whole = before + after
        var start = before.length
        // A caret between the two units of one astral character must not split it in half.
        if (start in 1 until whole.length &&
            Character.isLowSurrogate(whole[start]) && Character.isHighSurrogate(whole[start - 1])) start--
        var end = start
        // Walks outward by whole code points in both directions from the caret: for "don't st" +
        // "op now" the start falls back from 8 to 6 and the end moves to 10, giving "stop"; a
        // caret with whitespace on both sides gives "".
        while (start > 0 && inWord(whole.codePointBefore(start))) start -= Character.charCount(whole.codePointBefore(start))
        while (end < whole.length && inWord(whole.codePointAt(end))) end += Character.charCount(whole.codePointAt(end))
        return whole.substring(start, end).trim('\'', '’', '-', '_')
    }

    /**
     * The case a tap cycles to from what is selected: lower to Title, mixed case to UPPER,
     * UPPER to lower.
     */
    fun nextCase(text: String): Case = when {
        // Order matters: text with no cased letters, such as "123" or "", fails the first test and
        // counts as lower case, so it cycles to TITLE; "hello" gives TITLE, "Hello" UPPER, "HELLO"
        // LOWER.
        text.uppercase() == text && text.lowercase() != text -> Case.LOWER
        text.lowercase() == text -> Case.TITLE
        else -> Case.UPPER
    }

    /** Apply a case; title case walks code points, so surrogate pairs stay whole. */
    fun inCase(text: String, case: Case): String = when (case) {
        Case.LOWER -> text.lowercase()
        Case.UPPER -> text.uppercase()
        Case.TITLE -> {
            val out = StringBuilder()
            // A code point after a word character (marks included) is lowercased; only the
            // first one of each word becomes a capital.
            var atWordStart = true
            var i = 0
            while (i < text.length) {
                val cp = text.codePointAt(i)
                out.appendCodePoint(
                    if (atWordStart) Character.toTitleCase(cp) else Character.toLowerCase(cp))
                // Apostrophes count as word characters, so "o'neil-smith" becomes "O'neil-Smith":
                // the hyphen restarts a word and the apostrophe does not.
                atWordStart = !wordChar(cp)
                i += Character.charCount(cp)
            }
            out.toString()
        }
    }

    /**
     * The selection a result goes back into, or null when the selection no longer spans exactly
     * [selectedLength] characters.
     */
    fun caseRange(start: Int, end: Int, selectedLength: Int): Pair<Int, Int>? {
        val lo = minOf(start, end)
        val hi = maxOf(start, end)
        // Start and end may come in either order; (7, 3) with length 4 gives (3, 7), and a zero
        // length never matches.
        return if (lo >= 0 && selectedLength > 0 && hi - lo == selectedLength) lo to hi else null
    }

    /** Words and characters; characters are code points, line breaks not counted. */
    fun count(text: String): Pair<Int, Int> {
        // Splitting "a b\n" yields "a", "b" and an empty trailing part that is not counted, so 2
        // words; an empty string gives 0 words.
        val words = text.split(Regex("\\s+")).count { it.isNotEmpty() }
        // Every \n and \r is subtracted, so "\r\n" removes two; "a b\n" has 4 code points and 3
        // characters, the space included.
        val characters = text.codePointCount(0, text.length) -
            text.count { it == '\n' || it == '\r' }
        return words to characters
    }

    /** The count, or null when [text] is longer than [COUNT_CHARS]. */
    fun countWithin(text: String): Pair<Int, Int>? =
        if (text.length > COUNT_CHARS) null else count(text)
}
