/*
 * Holds the string rules applied while typing: the period on space, punctuation classes, case for
 * completed words and shifted key labels, and deletion by grapheme cluster. Each function takes
 * text and returns a decision or new text without shared state. lastGraphemeLength walks code
 * points backwards from the end using the private extendsGrapheme, isPictographic and
 * isRegionalIndicator tests. dropLastGrapheme removes exactly that many UTF-16 units.
 */
package dev.localtype.keyboard

import java.util.Locale

/**
 * Pure text-transformation rules.
 */
object TextRules {
    // Zero-width joiner, which glues emoji into one cluster.
    private const val ZWJ = 0x200D

    private val SENTENCE_END = setOf('.', '!', '?', '؟')

    private val ATTACHING_PUNCTUATION =
        setOf('.', ',', '!', '?', ':', ';', '،', '؛', '؟')

    /**
     * Whether the current slot is [word][space] and should instead become
     * [word][.][space].
     */
    fun shouldInsertPeriodOnSpace(beforeCursor: String): Boolean =
        beforeCursor.length >= 2 &&
            beforeCursor.endsWith(" ") &&
            beforeCursor[beforeCursor.length - 2].let {
                // For "word " the 'd' passes, and so does the ')' in "(x) ". For "word. " or "  ",
                // the character before the space fails.
                Character.isLetterOrDigit(it) || it == ')' || it == '"' || it == '\''
            }

    /** Whether the text ends in a lowercase "i" standing alone as a word. */
    fun isLoneLowercaseI(beforeCursor: String): Boolean =
        beforeCursor.endsWith("i") &&
            (beforeCursor.length == 1 ||
                (!Character.isLetterOrDigit(beforeCursor[beforeCursor.length - 2]) &&
                    beforeCursor[beforeCursor.length - 2] != '\'' &&
                    beforeCursor[beforeCursor.length - 2] != '-'))

    /** Punctuation that attaches to the previous word rather than starting a new one. */
    fun attachesToPreviousWord(character: Char): Boolean = character in ATTACHING_PUNCTUATION

    /** Whether [character] ends a sentence. */
    fun endsSentence(character: Char): Boolean = character in SENTENCE_END

    /**
     * Apply keyboard capitalization to a completed word, following the case
     * of [typedPrefix]: an all-caps prefix of several letters uppercases the
     * word, a leading capital capitalizes it.
     */
    fun applyCase(
        word: String,
        typedPrefix: String,
        sentenceStart: Boolean,
        capsLock: Boolean = false,
    ): String {
        val own = if (word == "i" || word.startsWith("i'")) "I" + word.drop(1) else word
        if (capsLock) return own.uppercase()
        // At least two letters are needed, so a typed "T" only capitalizes while "NA" turns "nasa"
        // into "NASA". Non-letters in the prefix are ignored.
        val typedLetters = typedPrefix.count { it.isLetter() }
        if (typedLetters > 1 && typedPrefix.all { !it.isLetter() || it.isUpperCase() }) {
            return own.uppercase()
        }
        if (typedPrefix.firstOrNull()?.isUpperCase() == true) {
            return own.replaceFirstChar { it.uppercaseChar() }
        }
        // Nothing typed yet: capitalize at a sentence start.
        if (typedPrefix.isEmpty() && sentenceStart) {
            return own.replaceFirstChar { it.uppercaseChar() }
        }
        return own
    }

    /**
     * Shifted form of a key label: a single character up to U+024F, or a
     * letter up to U+024F followed only by combining diacritics, becomes
     * uppercase; anything else is returned unchanged.
     */
    fun shifted(value: String): String {
        // 0x024F ends the Latin Extended-B block. uppercase() may lengthen the text, as "ß"
        // becomes "SS".
        if (value.length == 1 && value[0].code <= 0x024F) return value.uppercase()
        // Every trailing character must lie in the combining diacritical marks block, so "e" with
        // U+0301 becomes "E" with U+0301.
        if (value.length > 1 && value[0].isLetter() && value[0].code <= 0x024F &&
            value.drop(1).all { it in '\u0300' until '\u0370' }
        ) {
            return value.uppercase()
        }
        return value
    }

    /**
     * UTF-16 length of the grapheme cluster at the end of [text].
     *
     * This clusters only end-of-string extenders, not the start-of-cluster
     * context rules: combining marks, ZWJ/ZWNJ, skin tones and tags extend the
     * preceding character, while CRLF, regional-indicator pairs and emoji ZWJ
     * sequences stay whole.
     */
    fun lastGraphemeLength(text: String): Int {
        if (text.isEmpty()) return 0
        var i = text.length

        fun before() = codePointBefore(text, i)

        fun step() {
            i -= charCount(before())
        }

        // Consume trailing extenders, including ZWJ and ZWNJ.
        fun skipExtends() {
            while (i > 0 && extendsGrapheme(before())) step()
        }

        skipExtends()
        // If only extenders remain, the whole text counts as one cluster.
        if (i == 0) return text.length
        val cp = before()
        // Controls are clusters of their own.
        if (i < text.length && (cp in 0x00..0x1F || cp in 0x7F..0x9F || cp == 0x2028 || cp == 0x2029)) {
            // A control takes no extenders, so when marks follow it only the marks are removed:
            // "\n" plus U+0301 gives 1.
            return text.length - i
        }
        step()
        when {
            cp == '\n'.code -> {
                // GB3/GB4: CRLF is an indivisible newline cluster.
                if (i > 0 && before() == '\r'.code) step()
            }
            isRegionalIndicator(cp) -> {
                // An odd count of indicators before the base means the base closes a pair. With
                // four indicators the result is 4 units; with three, only the last one is taken, 2
                // units.
                var run = 0
                var j = i
                while (j > 0 && isRegionalIndicator(codePointBefore(text, j))) {
                    ++run
                    j -= 2 // regional indicators are supplementary (2 units)
                }
                if (run % 2 == 1) step() // GB12: keep the intact pair
            }
            isPictographic(cp) ->
                // GB11: only ZWJ continues an emoji ZWJ sequence.
                while (i > 0 && before() == ZWJ) {
                    val after = i
                    // The ZWJ is one UTF-16 unit. skipExtends then passes any skin tone or mark on
                    // the previous emoji.
                    i--
                    skipExtends()
                    if (i == 0 || !isPictographic(before())) {
                        // With no emoji before the ZWJ, the loop backs out and the ZWJ is left
                        // outside. So "a", ZWJ, emoji yields only the emoji's 2 units.
                        i = after
                        break
                    }
                    // Each round takes one more emoji. For man, ZWJ, woman, ZWJ, girl the result
                    // is 2+1+2+1+2 = 8 units.
                    step()
                }
        }
        return text.length - i
    }

    /** Delete the same grapheme cluster used by [lastGraphemeLength]. */
    fun dropLastGrapheme(text: String): String = text.dropLast(lastGraphemeLength(text))

    private fun extendsGrapheme(c: Int): Boolean =
        c == ZWJ || c == 0x200C ||
            c in 0x1F3FB..0x1F3FF || c in 0xE0020..0xE007F || // skin tones, tags
            codePointType(c).let {
                it == Character.NON_SPACING_MARK.toInt() ||
                    it == Character.COMBINING_SPACING_MARK.toInt() ||
                    it == Character.ENCLOSING_MARK.toInt()
            }

    /**
     * Any OTHER_SYMBOL character counts as pictographic, beyond the listed block and code points.
     */
    private fun isPictographic(c: Int) =
        c in 0x1F000..0x1FAFF || c == 0x203C || c == 0x2049 ||
            c == 0x3030 || c == 0x303D || // wavy dash and part alternation mark
            codePointType(c) == Character.OTHER_SYMBOL.toInt()

    private fun isRegionalIndicator(c: Int) = c in 0x1F1E6..0x1F1FF
}
