/*
 * Decides whether a swipe may insert a word at the cursor and builds that insertion from plain
 * strings. mayStart gates the gesture on a snapshot of the selection and the surrounding text.
 * lead then uses loneLetter and closingQuote on the same text before the cursor to work out what
 * to replace and what to insert ahead of the word. word and text spell the word itself. No member
 * keeps state, so they may be called in any order.
 */
package dev.localtype.keyboard

import java.util.Locale

/**
 * Pure rules for inserting swiped words: where a gesture may begin, the lead
 * placed before the word, and how the word is spelled into text.
 */
object SwipeInsertion {
    /**
     * Where a swipe is allowed to begin. With a collapsed selection, a pattern
     * must start at the head of a word: the cursor opens an empty position
     * (only at column zero) or follows whitespace, an opening bracket or
     * quote, or a lone letter such as "a" or "I". After the cursor there must
     * be nothing, whitespace or closing punctuation.
     *
     * [afterJoiners] also admits the joiners "@./-_:" on either side of the
     * cursor; [afterSwipe] admits any text before it.
     */
    fun mayStart(
        s: VerifiedWordTransaction.Snapshot,
        afterJoiners: Boolean = false,
        afterSwipe: Boolean = false,
    ): Boolean =
        s.selection.collapsed &&
            (s.before.isNotEmpty() || s.selection.end == 0) &&
            (s.before.isEmpty() ||
                s.before.last().isWhitespace() ||
                s.before.last() in OPENERS ||
                loneLetter(s.before) != null ||
                // Continuing a joined token from one of its own joiners.
                (afterJoiners && s.before.last() in SwipeRules.JOINERS) ||
                afterSwipe) &&
            (s.after.isEmpty() ||
                s.after.first().isWhitespace() ||
                s.after.first() in "),.!?;:\"”’" ||
                (afterJoiners && s.after.first() in SwipeRules.JOINERS))

    /**
     * The lone letter ("a", "A", "i" or "I") ending [before] that forms a word
     * by itself: nothing, whitespace or an opener precedes it. Null otherwise.
     */
    fun loneLetter(before: String): Char? =
        before.lastOrNull()?.takeIf { it in "aAiI" }?.takeIf {
            // A missing preceding character counts as a boundary. For "a", getOrNull gives null,
            // and null != false holds, so 'a' is returned. For "ba", the 'b' gives false and the
            // result is null.
            before.getOrNull(before.length - 2)?.let { p -> p.isWhitespace() || p in OPENERS } != false
        }

    // Characters that may open a word.
    private const val OPENERS = "(\"“‘"

    /**
     * Whether [before] ends in a straight double quote that closes a word:
     * skipping combining marks, the quote follows a letter, a digit or
     * closing punctuation.
     */
    fun closingQuote(before: String): Boolean {
        // Only a straight double quote is examined; curly quotes always give false.
        if (before.lastOrNull() != '"') return false
        var i = before.length - 1
        while (i > 0) {
            val c = before.codePointBefore(i)
            // The type range runs from non-spacing marks through combining spacing marks, so it
            // also covers enclosing marks. Each mark is skipped by its full char count.
            if (Character.getType(c) in Character.NON_SPACING_MARK.toInt()..Character.COMBINING_SPACING_MARK.toInt()) {
                i -= Character.charCount(c)
                continue
            }
            // The c <= 0xFFFF test keeps toChar from truncating a supplementary code point. For
            // "word\"" the 'd' makes this true; for "(\"" the '(' makes it false.
            return Character.isLetterOrDigit(c) ||
                (c <= 0xFFFF && c.toChar() in ".,!?…)")
        }
        // Reached when the quote is the first character or only marks precede it; a lone "\"" is
        // not a closing quote.
        return false
    }

    /**
     * The lead inserted ahead of a swiped word. A lone "i" is replaced by
     * "I " when [capitalizeI] is set; any other lone letter gets a separating
     * space.
     *
     * [afterSwipe]: the text before the cursor is earlier swipe output, so a
     * word still touching the cursor gets a separating space.
     *
     * [joined]: the word continues a joined token and takes no lead.
     */
    fun lead(
        before: String,
        capitalizeI: Boolean,
        afterSwipe: Boolean = false,
        joined: Boolean = false,
    ): Lead {
        if (joined) return Lead(0, "")
        // Without a lone letter, nothing before the cursor is replaced and at most a space is
        // inserted.
        val letter = loneLetter(before) ?: return when {
            // A word still touching the cursor is set apart from the swipe.
            afterSwipe && before.lastOrNull()?.isWhitespace() == false -> Lead(0, " ")
            // After a closing quote the new word gets its own space.
            closingQuote(before) -> Lead(0, " ")
            else -> Lead(0, "")
        }
        // With capitalizeI, "so i" yields Lead(1, "I "): the i is replaced, giving "so I " before
        // the word. "I", "a", "A", or an "i" without capitalizeI keeps its letter and just gains a
        // space.
        return if (letter == 'i') if (capitalizeI) Lead(1, "I ") else Lead(0, " ")
        else Lead(0, " ")
    }

    /** Capitalizes a lone "i" or an "i'" contraction when [capitalizeI] is set. */
    fun word(word: String, capitalizeI: Boolean): String =
        if (capitalizeI && (word == "i" || word.startsWith("i'"))) "I" + word.drop(1) else word

    /**
     * The swiped word shaped by [shift], with a trailing space when nothing
     * follows the cursor and [space] is set.
     */
    fun text(word: String, shift: KeyboardView.ShiftState, after: String, space: Boolean = true): String {
        // LOCKED uppercases with Locale.ROOT, so the device locale has no effect. ON changes only
        // the first character, so "hello" becomes "Hello".
        val shifted = when (shift) {
            KeyboardView.ShiftState.LOCKED -> word.uppercase(Locale.ROOT)
            KeyboardView.ShiftState.ON -> word.replaceFirstChar { it.uppercaseChar() }
            else -> word
        }
        // The space is added only when the cursor is at the end of the text. Any following text,
        // even whitespace, means no trailing space.
        return shifted + (if (after.isEmpty() && space) " " else "")
    }

    /** Text to insert before the word, replacing [replace] characters before the cursor. */
    data class Lead(val replace: Int, val text: String)
}
