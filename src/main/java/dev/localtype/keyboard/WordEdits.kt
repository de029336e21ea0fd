/*
 * Works out keyboard text edits as Replacement values: how many characters to delete before and
 * after the cursor, and what text to commit in their place. Suggestion picks, separator keys,
 * double-space periods and punctuation that rejoins a word each build one of these from the text
 * read around the cursor. apply then carries out the edit through caller-supplied delete and
 * commit callbacks. The private predicates at the end refuse edits that would cut through a
 * surrogate pair, a combining mark, an emoji sequence or a word that runs past the read window.
 */
package dev.localtype.keyboard

object WordEdits {
    /**
     * Checked in two places: attachPunctuation, when a closer is typed after a keyboard-inserted
     * space, and punctuationSpace, for the character just before a trailing space.
     */
    private const val CLOSERS = ")]}" // trailing space belongs after these
    private const val ZWJ = 0x200D

    /**
     * before and after are character counts to delete around the cursor before text is committed.
     * autoSpaced records that text ends in a space the keyboard added itself, so later keys such
     * as punctuation, newline or a second space can take that space back.
     */
    data class Replacement(
        val before: Int,
        val after: Int,
        val text: String,
        val autoSpaced: Boolean = false
    )

    data class Suggestion(
        val replacement: Replacement,
        val word: String,
        val prefix: String,
        val contextBeforeWord: String,
        val learningEligible: Boolean
    )

    /**
     * beforeSeparator is the text before the cursor once the edit is applied, with any corrected
     * prefix already swapped in.
     */
    data class Separator(
        val replacement: Replacement,
        val beforeSeparator: String,
        val prefix: String,
        val corrected: Boolean,
        val learningEligible: Boolean,
        val precondition: VerifiedWordTransaction.Snapshot? = null,
        val casedToken: Boolean = false
    )

    /**
     * Deletes only when there is something to delete. If that deletion fails, it falls back to
     * inserting fallback with zero counts, or gives null when there is no fallback. For example,
     * if delete(1, 0) fails and fallback is " ", the result is Replacement(0, 0, " "), and the
     * autoSpaced flag is dropped.
     */
    fun apply(
        edit: Replacement,
        fallback: String? = null,
        delete: (before: Int, after: Int) -> Boolean,
        commit: (String) -> Boolean
    ): Replacement? {
        val adjusted = if (
            (edit.before > 0 || edit.after > 0) &&
            !delete(edit.before, edit.after)
        ) {
            if (fallback == null) return null
            Replacement(0, 0, fallback)
        } else {
            edit
        }
        /**
         * Null when commit reports failure, even if the deletion above already happened.
         */
        return adjusted.takeIf { commit(adjusted.text) }
    }

    /**
     * Changes the space typed just before into ". " by deleting one character: for example, "hello
     * " becomes "hello. " when TextRules accepts it. It is skipped when the previous space was
     * auto-inserted after punctuation, a quote or a closer, so "word, " followed by a quick space
     * gets no period.
     */
    fun doubleSpace(
        before: String,
        quick: Boolean,
        selected: Boolean,
        letters: Boolean,
        autoSpaced: Boolean = false
    ): Replacement? = if (
        quick &&
        !selected &&
        letters &&
        !(autoSpaced && punctuationSpace(before)) &&
        TextRules.shouldInsertPeriodOnSpace(before)
    ) {
        Replacement(1, 0, ". ")
    } else {
        null
    }

    /**
     * True when the text ends in a space preceded by attaching punctuation, a double quote or a
     * closer, as in "end) ".
     */
    private fun punctuationSpace(before: String): Boolean = before.endsWith(" ") && before.length >= 2 &&
        (TextRules.attachesToPreviousWord(before[before.length - 2]) ||
            "\"”".contains(before[before.length - 2]) ||
            CLOSERS.contains(before[before.length - 2]))

    /**
     * Acts only on a keyboard-inserted trailing space with nothing selected. Each result deletes
     * that one space so the typed punctuation sits against the previous word.
     */
    fun attachPunctuation(
        before: String,
        value: String,
        autoSpaced: Boolean,
        selected: Boolean
    ): Replacement? = when {
        selected || !autoSpaced || !before.endsWith(" ") -> null
        // A domain suffix such as ".com" rejoins the previous word unconditionally.
        value.matches(Regex("\\.[a-zA-Z]{2,63}")) -> Replacement(1, 0, value)
        value.length != 1 -> null
        // Straight quotes close only after a word.
        value[0] in "'’" && before.length > 1 && before[before.length - 2].isLetter() ->
            Replacement(1, 0, value)
        // A straight double quote attaches only if it closes a quote on the current line. That
        // means an odd count of straight quotes, or more opening curly quotes than closing ones.
        // In `He said "hi ` the single straight quote is odd, so `"` attaches as `" `. Otherwise
        // null keeps the space, and the quote opens a new quotation.
        value[0] in "\"”" && before.length > 1 && before[before.length - 2].isLetter() -> {
            if (
                value[0] == '"' &&
                before.substringAfterLast('\n').count { it == '"' } % 2 != 1 &&
                before.substringAfterLast('\n').count { it == '“' } <=
                before.substringAfterLast('\n').count { it == '”' }
            ) {
                null
            } else {
                // The space is put back and flagged autoSpaced so that a following punctuation key
                // can pull it in again.
                Replacement(1, 0, "$value ", true)
            }
        }
        value[0] in CLOSERS &&
            before.length > 1 &&
            !before[before.length - 2].isWhitespace() -> Replacement(1, 0, "$value ", true)
        // A period attaches with no space added after it, unlike the attaching punctuation below.
        value == "." -> Replacement(1, 0, value)
        TextRules.attachesToPreviousWord(value[0]) -> Replacement(1, 0, "$value ", true)
        else -> null
    }

    /**
     * A selection is only replaced when the selected text was read and neither of its edges falls
     * inside a character.
     */
    fun suggestion(
        snapshot: VerifiedWordTransaction.Snapshot,
        word: String,
        revisited: Boolean,
        readLimit: Int,
        capsLock: Boolean = false,
        rule: WordRule = WordRule.DEFAULT
    ): Suggestion? {
        if (!snapshot.selection.collapsed) {
            val selected = snapshot.selected ?: return null
            if (
                splitsCharacter(snapshot.before, selected) ||
                splitsCharacter(selected, snapshot.after)
            ) {
                return null
            }
        }
        return suggestion(
            before = snapshot.before,
            after = snapshot.after,
            selected = !snapshot.selection.collapsed,
            word = word,
            revisited = revisited,
            readLimit = readLimit,
            capsLock = capsLock,
            rule = rule
        )
    }

    // A stale snapshot must not clobber a fresh live selection: while text is
    // selected, an extending correction from a collapsed snapshot is dropped.
    fun tap(
        snapshot: VerifiedWordTransaction.Snapshot?,
        liveSelected: CharSequence?,
        after: () -> String,
        word: String,
        revisited: Boolean,
        readLimit: Int,
        capsLock: Boolean = false,
        rule: WordRule = WordRule.DEFAULT
    ): Suggestion? {
        // An empty or absent live selection means nothing on screen competes with the snapshot.
        val trustLive = liveSelected.isNullOrEmpty()
        if (snapshot == null) {
            // With no snapshot, only a non-empty live selection produces a result. before is
            // passed as null, so the selection branch never drops a following space. after() is
            // read only on this path.
            return if (!trustLive) {
                suggestion(
                    null, after(), selected = true, word, revisited, readLimit,
                    capsLock, rule
                )
            } else {
                null
            }
        }
        val result = suggestion(snapshot, word, revisited, readLimit, capsLock, rule)
            ?: return null
        val extended =
            result.replacement.before > 0 || result.replacement.after > 0
        // For example, the snapshot was collapsed and the correction deletes the prefix "hel"
        // (before = 3), but text is now selected live, so null is returned.
        val keepByOwnSelection =
            extended && snapshot.selection.collapsed && !trustLive
        return if (keepByOwnSelection) null else result
    }

    fun suggestion(
        before: String?,
        after: String?,
        selected: Boolean,
        word: String,
        revisited: Boolean,
        readLimit: Int,
        capsLock: Boolean = false,
        rule: WordRule = WordRule.DEFAULT
    ): Suggestion? {
        if (word.isBlank()) return null
        // A selection is simply replaced by word. One following space is deleted and re-added when
        // present, and a space is added when needsSpace asks for one. Selected replacements are
        // never learning-eligible.
        if (selected) {
            val space = needsSpace(after)
            val dropDuplicate = before != null && after != null && after.startsWith(" ")
            return Suggestion(
                Replacement(
                    before = 0,
                    after = if (dropDuplicate) 1 else 0,
                    text = "$word${if (space || dropDuplicate) " " else ""}",
                    autoSpaced = space || dropDuplicate
                ),
                word,
                "",
                "",
                false
            )
        }
        // A collapsed cursor needs both sides read to find the word around it.
        before ?: return null
        after ?: return null
        val prefix = rule.activePrefix(before)
        // Gives up when the prefix may run past the read window, the cursor splits a character, or
        // a combining mark sits just before the prefix.
        if (
            !clippedPrefix(before, prefix, readLimit) &&
            !splitsCharacter(before, after) &&
            !markBeforePrefix(before, prefix)
        ) {
            // With a prefix, continuation is the first rule.continuation match in after. With no
            // prefix, a rule.word match counts only if it starts at the cursor.
            val continuation = if (prefix.isNotEmpty()) {
                rule.continuation.find(after)?.value.orEmpty()
            } else {
                rule.word.find(after)?.takeIf { it.range.first == 0 }?.value.orEmpty()
            }
            // The word fills the whole read window after the cursor, so it may go on beyond what
            // was read.
            if (continuation.length == after.length && after.length >= readLimit) return null
            // Same case, where only a high surrogate that was cut at the window edge is left over.
            if (
                continuation.length == after.length - 1 &&
                after.length >= readLimit &&
                after.last().isHighSurrogate()
            ) {
                return null
            }
            val replacement = TextRules.applyCase(word, prefix + continuation, false, capsLock)
            val rest = after.drop(continuation.length)
            // Replacing the word would leave a combining mark with nothing to attach to.
            if (startsWithMark(rest)) return null
            val dropsDuplicateSpace = rest.startsWith(" ")
            val addSpace = needsSpace(rest)
            return Suggestion(
                Replacement(
                    before = prefix.length,
                    after = continuation.length + if (dropsDuplicateSpace) 1 else 0,
                    text = "$replacement${if (addSpace || dropsDuplicateSpace) " " else ""}",
                    autoSpaced = addSpace || dropsDuplicateSpace
                ),
                word = replacement,
                prefix = prefix,
                contextBeforeWord = before.dropLast(prefix.length),
                learningEligible = continuation.isEmpty() &&
                    (!revisited || prefix.isEmpty())
            )
        }
        return null
    }

    fun separator(
        before: String,
        after: String?,
        selected: Boolean,
        separator: String,
        revisited: Boolean,
        suggestions: Boolean,
        automatic: Boolean,
        readLimit: Int,
        typed: Boolean = true,
        capitalizeI: Boolean = true,
        autoSpaced: Boolean = false,
        rule: WordRule = WordRule.DEFAULT,
        correct: (String) -> String?
    ): Separator {
        // After a keyboard-inserted space, a newline takes that space's place. A space after
        // attached punctuation, a quote or a closer becomes an empty edit, so no double space
        // appears.
        if (autoSpaced && !selected && after != null && before.endsWith(" ")) {
            if (separator == "\n") {
                return Separator(
                    Replacement(1, 0, "\n"),
                    before.dropLast(1),
                    "",
                    corrected = false,
                    learningEligible = false,
                    casedToken = false
                )
            }
            if (separator == " " && punctuationSpace(before)) {
                return Separator(
                    Replacement(0, 0, ""),
                    before,
                    "",
                    corrected = false,
                    learningEligible = false,
                    casedToken = false
                )
            }
        }
        val prefix = rule.activePrefix(before)
        // Requires the cursor to sit at the end of a word, with no continuation after it, in
        // addition to the same guards as suggestion.
        val dictionaryWord = !selected &&
            after != null &&
            !clippedPrefix(before, prefix, readLimit) &&
            !splitsCharacter(before, after) &&
            !markBeforePrefix(before, prefix) &&
            rule.continuation.find(after)?.value.isNullOrEmpty()
        val protectedToken = DomainTyping.protected(before, after)
        val casedToken = protectedToken && DomainTyping.casedWord(before, after)
        // codePointBefore reads a whole surrogate pair, so a prefix ending in a supplementary
        // letter still qualifies. Otherwise the prefix must end in one of the rule's marks.
        val eligible =
            suggestions &&
                typed &&
                dictionaryWord &&
                !revisited &&
                (!protectedToken || casedToken) &&
                prefix.isNotEmpty() &&
                (isLetterCodePoint(prefix.codePointBefore(prefix.length)) || prefix.last() in rule.marks)
        // corrected reports that correct ran, whether or not its output differs from the prefix.
        val corrected = if (eligible && automatic && !casedToken) correct(prefix) else null
        // A standalone bare "i" ends as "I" even when automatic typo correction
        // is off, unless it was an intentional revisit.
        val standaloneI = eligible && capitalizeI && prefix == "i"
        // A null committedPrefix deletes nothing and only inserts the separator. For example,
        // prefix "teh" corrected to "the" with separator " " gives Replacement(3, 0, "the ").
        val committedPrefix = corrected ?: if (standaloneI) "I" else null
        val replacement = Replacement(
            before = committedPrefix?.let { prefix.length } ?: 0,
            after = 0,
            text = "${committedPrefix.orEmpty()}$separator"
        )
        return Separator(
            replacement,
            before.dropLast(replacement.before) + committedPrefix.orEmpty(),
            prefix,
            corrected != null,
            eligible,
            casedToken = casedToken && eligible
        )
    }

    /**
     * Asks whether pressing space would commit exactly the correction shown. capitalizeI is off so
     * the bare "i" rule cannot match, and autoSpaced keeps its default false so separator's early
     * returns are skipped.
     */
    fun spaceApplies(
        before: String,
        after: String?,
        selected: Boolean,
        revisited: Boolean,
        suggestions: Boolean,
        automatic: Boolean,
        readLimit: Int,
        typed: Boolean,
        shown: String,
        rule: WordRule = WordRule.DEFAULT,
        correct: (String) -> String
    ): Boolean {
        if (shown.isEmpty()) return false
        val result = separator(
            before = before,
            after = after,
            selected = selected,
            separator = " ",
            revisited = revisited,
            suggestions = suggestions,
            automatic = automatic,
            readLimit = readLimit,
            typed = typed,
            capitalizeI = false,
            rule = rule,
            correct = correct
        )
        return result.corrected && result.replacement.text == "$shown "
    }

    // The prefix fills the whole read window, so part of it may lie unread.
    private fun clippedPrefix(before: String, prefix: String, limit: Int): Boolean =
        before.length >= limit &&
            (prefix.length == before.length ||
                (before.first().isLowSurrogate() && prefix.length == before.length - 1))

    /**
     * True when the cursor is inside a surrogate pair, before a combining mark, skin-tone modifier
     * or tag character, or beside a joiner that binds an emoji sequence.
     */
    private fun splitsCharacter(before: String, after: String): Boolean {
        if (before.lastOrNull()?.isHighSurrogate() == true) return true
        val first = after.firstOrNull() ?: return false
        if (first.isLowSurrogate()) return true
        val codePoint = after.codePointAt(0)
        if (
            startsWithMark(after) ||
            codePoint in 127995..127999 || // skin tones
            codePoint in 917536..917631 // tag characters
        ) {
            return true
        }
        // The cursor is just before a joiner: the code points on both sides of it are checked.
        if (codePoint == ZWJ) {
            val left = if (before.isNotEmpty()) before.codePointBefore(before.length) else null
            val right = if (after.length > 1) after.codePointAt(1) else null
            return joinsEmoji(left, right)
        }
        // The cursor is just after a joiner: the code point before the joiner is paired with the
        // first one after the cursor.
        return (before.lastOrNull() == '\u200D') && joinsEmoji(
            before.takeIf { it.length > 1 }?.codePointBefore(before.length - 1),
            codePoint
        )
    }

    // A joiner next to anything other than letters or marks binds an emoji sequence.
    private fun joinsEmoji(left: Int?, right: Int?): Boolean =
        listOf(left, right).any { point ->
            point == null ||
                !(isLetterCodePoint(point) || codePointType(point) in MARKS)
        }

    private fun startsWithMark(value: String): Boolean =
        value.isNotEmpty() && codePointType(value.codePointAt(0)) in MARKS

    /**
     * A mark just before the prefix means the prefix starts partway through a character cluster.
     */
    private fun markBeforePrefix(before: String, prefix: String): Boolean {
        val start = before.length - prefix.length
        return start > 0 && codePointType(before.codePointBefore(start)) in MARKS
    }

    /**
     * A missing after or a line break asks for a space. Otherwise a space is added only before
     * text that starts with something other than whitespace, a mark or punctuation: "x" gets one,
     * "," does not.
     */
    private fun needsSpace(after: String?): Boolean {
        val first = after?.firstOrNull() ?: return true
        if (first in "\n\r\u2028\u2029") return true
        return !first.isWhitespace() &&
            !startsWithMark(after) &&
            first.category.javaType() !in PUNCTUATION
    }

    /**
     * Non-spacing, spacing-combining and enclosing mark categories, compared against
     * codePointType().
     */
    private val MARKS = setOf(
        Character.NON_SPACING_MARK.toInt(),
        Character.COMBINING_SPACING_MARK.toInt(), Character.ENCLOSING_MARK.toInt()
    )

    /**
     * Symbol categories are not listed, so text that starts with a symbol still gets a space from
     * needsSpace.
     */
    private val PUNCTUATION = setOf(
        Character.CONNECTOR_PUNCTUATION.toInt(),
        Character.DASH_PUNCTUATION.toInt(),
        Character.START_PUNCTUATION.toInt(),
        Character.END_PUNCTUATION.toInt(),
        Character.INITIAL_QUOTE_PUNCTUATION.toInt(),
        Character.FINAL_QUOTE_PUNCTUATION.toInt(),
        Character.OTHER_PUNCTUATION.toInt()
    )
}
