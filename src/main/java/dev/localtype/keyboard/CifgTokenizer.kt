package dev.localtype.keyboard

/**
 * Word-level tokenizer: normalizes typographic punctuation to one canonical
 * form, folds numbers and unknown symbols into [NUM] / [SYM], and keeps emoji
 * sequences whole.
 */
object CifgTokenizer {

    const val PAD = "<pad>"
    const val BOS = "<s>"
    const val EOS = "</s>"
    const val UNK = "<unk>"
    const val NUM = "<num>"
    const val SYM = "<sym>"

    const val CONTEXT_TOKENS = 64
    const val CONTEXT_HOP = 32

    val SPECIALS = listOf(PAD, BOS, EOS, UNK, NUM, SYM)

    /** Punctuation kept as its own token; other symbols become [SYM]. */
    val PUNCT = setOf(
        ".", ",", "?", "!", "\u2026", "'", "\"", "-", ":", ";", "(", ")", "/", "&",
        "$", "%", "*", "+", "=", "@", "#", "~", "_", "[", "]", "<", ">", "^", "\\", "|", "\u00B0",
    )

    /** A token that ends a sentence; the prediction context cuts after it. */
    val SENTENCE_ENDS = setOf(".", "!", "?", "\u2026")

    /** Typographic and full-width punctuation mapped to its canonical form. */
    private val CANON: Map<Int, String> = mapOf(
        '\u2019' to "'", '\u2018' to "'", '\u201A' to "'", '`' to "'", '\u00B4' to "'",
        '\u201C' to "\"", '\u201D' to "\"", '\u201E' to "\"", '\u00AB' to "\"", '\u00BB' to "\"",
        '\u2013' to "-", '\u2014' to "-", '\u2010' to "-", '\u2011' to "-", '\u2212' to "-",
        '\uFE63' to "-", '\uFF0D' to "-",
        '\u3002' to ".", '\uFF0E' to ".",
        '\uFF0C' to ",", '\u3001' to ",",
        '\uFF1A' to ":", '\uFF1B' to ";", '\uFF1F' to "?", '\uFF01' to "!",
        '\uFF08' to "(", '\uFF09' to ")",
        '\u00BF' to "?", '\u00A1' to "!",
        '\u2025' to "\u2026",
    ).mapKeys { it.key.code }

    /**
     * Prediction context: the tokens before the cursor and the normalized
     * partial word under it.
     */
    data class Context(val tokens: List<String>, val prefix: String)

    /**
     * Trailing tokens of the text before the cursor, minus the partial word
     * under it, taken only from the current line and sentence.
     */
    fun context(beforeCursor: String, limit: Int = CONTEXT_TOKENS - 1, hop: Int = CONTEXT_HOP): Context {
        /**
         * With hop <= limit, windowStart keeps between limit - hop + 1 and limit tokens, so a
         * trimmed window is never empty.
         */
        require(limit > 0 && hop in 1..limit)
        val prefix = AdaptiveNgramModel.activePrefix(beforeCursor)
        val committed = beforeCursor.substring(0, beforeCursor.length - prefix.length)
        // Only the current line counts as context.
        val fragment = committed.substring(committed.lastIndexOf('\n') + 1)
        val tokens = tokenize(fragment)
        /**
         * indexOfLast gives -1 when no sentence end exists, so cut is 0 and the whole line is
         * kept.
         */
        val cut = tokens.indexOfLast { it in SENTENCE_ENDS } + 1
        val sentence = tokens.subList(cut, tokens.size)
        val window = sentence.subList(windowStart(sentence.size, limit, hop), sentence.size)
        /**
         * subList is a view over the tokenizer's list, so it is copied before being returned.
         */
        return Context(window.toList(), AdaptiveNgramModel.normalize(prefix))
    }

    /**
     * First kept token index when the token list outgrows [limit]; starts are
     * multiples of [hop].
     */
    fun windowStart(length: Int, limit: Int = CONTEXT_TOKENS - 1, hop: Int = CONTEXT_HOP): Int =
        if (length <= limit) 0 else (length - limit + hop - 1) / hop * hop

    /**
     * Splits [text] into tokens: a word is a run of letters and letter/other
     * numbers that may carry inner apostrophes/hyphens; decimal digit runs with
     * single separators become [NUM]; emoji sequences are one token each; every
     * other code point that is not whitespace goes through [punctOrSym].
     */
    fun tokenize(text: String): List<String> {
        val tokens = mutableListOf<String>()
        var i = 0
        while (i < text.length) {
            val cp = codePointAt(text, i)
            when {
                isWordStart(cp) -> {
                    var j = i + charCount(cp)
                    while (j < text.length) {
                        val c = codePointAt(text, j)
                        if (!isWordStart(c) && !isJoiner(c)) break
                        j += charCount(c)
                    }
                    // Trailing joiners are not part of the word; they are emitted as punctuation.
                    while (j > i && isJoiner(text[j - 1].code)) j--
                    addWord(text, i, j, tokens)
                    i = j
                }
                else -> {
                    // Emoji are checked before digits: a digit, `#` or `*` is an
                    // emoji only as part of a keycap sequence.
                    val emojiEnd = emojiEnd(text, i)
                    if (emojiEnd > i) {
                        // Emoji tokens are kept as written, with their selectors and modifiers,
                        // and are not normalized.
                        tokens.add(text.substring(i, emojiEnd))
                        i = emojiEnd
                    } else if (isDigitCodePoint(cp)) {
                        tokens.add(NUM)
                        i = numberEnd(text, i)
                    } else {
                        // Whitespace only separates tokens and never becomes one.
                        if (!isSpace(cp)) emit(tokens, punctOrSym(cp))
                        i += charCount(cp)
                    }
                }
            }
        }
        return tokens
    }

    /**
     * True only when the whole token is a single emoji sequence.
     */
    fun isEmoji(token: String): Boolean = token.isNotEmpty() && emojiEnd(token, 0) == token.length

    /** Removes text and emoji presentation selectors. */
    fun stripPresentation(emoji: String): String = emoji.replace("\uFE0F", "").replace("\uFE0E", "")

    private fun addWord(text: String, start: Int, end: Int, out: MutableList<String>) {
        // A plain word starts with a letter and holds only letters and joiners.
        var letter = isLetterCodePoint(codePointAt(text, start))
        var j = start
        while (letter && j < end) {
            val c = codePointAt(text, j)
            letter = isLetterCodePoint(c) || isJoiner(c)
            j += charCount(c)
        }
        if (letter) {
            out.add(AdaptiveNgramModel.normalize(text.substring(start, end)))
            return
        }
        // Mixed run: letter pieces (with inner joiners) become words, every
        // other code point goes through punctOrSym.
        val buf = StringBuilder()
        var k = start
        while (k < end) {
            val c = codePointAt(text, k)
            when {
                // A joiner is kept only after at least one letter, so a leading apostrophe or
                // hyphen becomes punctuation.
                isLetterCodePoint(c) || (buf.isNotEmpty() && isJoiner(c)) -> {
                    buf.append(codePointString(c))
                    k += charCount(c)
                }
                else -> {
                    if (buf.isNotEmpty()) {
                        out.add(AdaptiveNgramModel.normalize(buf.toString()))
                    }
                    buf.setLength(0)
                    emit(out, punctOrSym(c))
                    k += charCount(c)
                }
            }
        }
        if (buf.isNotEmpty()) out.add(AdaptiveNgramModel.normalize(buf.toString()))
    }

    /** Append [token]; a `.` after `.` turns it into `…`, a `.` after `…` is
     *  dropped, and adjacent duplicates of punctuation are skipped
     *  (`!!` -> `!`). */
    private fun emit(out: MutableList<String>, token: String) {
        val last = out.lastOrNull()
        when {
            // Runs of dots collapse to one ellipsis: ".." becomes "…" and any further "." is
            // dropped.
            token == "." && last == "." -> out[out.lastIndex] = "\u2026"
            token == "." && last == "\u2026" -> Unit
            // SYM is not in PUNCT, so repeated unknown symbols each stay as their own token.
            token == last && token in PUNCT -> Unit
            else -> out.add(token)
        }
    }

    /** Canonical form of a punctuation code point, or [SYM] when it is not in [PUNCT]. */
    private fun punctOrSym(cp: Int): String {
        CANON[cp]?.let { return it }
        val raw = codePointString(cp)
        return if (raw in PUNCT) raw else SYM
    }

    // General categories Lu, Ll, Lt, Lm, Lo, Nl and No (java.lang.Character numbering).
    private fun isWordStart(cp: Int): Boolean = when (codePointType(cp)) {
        1, 2, 3, 4, 5, 10, 11 -> true
        else -> false
    }

    private fun isJoiner(cp: Int): Boolean = cp == '\''.code || cp == '\u2019'.code || cp == '-'.code

    /** `3.14`, `2:30`, `12,000`, `3/4`: digit runs joined by single separators. */
    private fun numberEnd(text: String, start: Int): Int {
        var end = digitsEnd(text, start)
        while (end < text.length && text[end] in ".,:/") {
            val next = digitsEnd(text, end + 1)
            // No digit follows the separator, so it is left out of the number. For "3." this gives
            // NUM and then ".", and for "1..2" the number stops at the first dot.
            if (next == end + 1) break
            end = next
        }
        return end
    }

    private fun digitsEnd(text: String, start: Int): Int {
        var i = start
        while (i < text.length) {
            val c = codePointAt(text, i)
            if (!isDigitCodePoint(c)) break
            i += charCount(c)
        }
        return i
    }

    /**
     * End index of the emoji sequence starting at [start], or [start] when
     * there is none. ZWJ-joined chains, skin-tone modifiers, variation
     * selectors and tag characters stay in the sequence.
     */
    private fun emojiEnd(text: String, start: Int): Int {
        val first = emojiBaseEnd(text, start)
        if (first < 0) return start
        var end = modifiersEnd(text, first)
        // The ZWJ chain continues only if another base follows. A trailing ZWJ is not part of the
        // sequence.
        while (end < text.length && text[end] == '\u200D') {
            val resume = emojiBaseEnd(text, end + 1)
            if (resume < 0) break
            end = modifiersEnd(text, resume)
        }
        return end
    }

    /** End of one emoji base (flag/keycap/symbol/pictograph), or -1 if none. */
    private fun emojiBaseEnd(text: String, start: Int): Int {
        if (start >= text.length) return -1
        val cp = codePointAt(text, start)
        var i = start + charCount(cp)
        if (cp in REGIONAL_INDICATORS && i < text.length && codePointAt(text, i) in REGIONAL_INDICATORS) {
            // A flag is two regional indicators. Each is outside the BMP and takes two chars, so i
            // + 2 steps past the second one.
            return i + 2
        }
        if (cp in 0x30..0x39 || cp == 0x23 || cp == 0x2A) {
            // An optional emoji presentation selector may sit between the digit, # or * and the
            // keycap mark. Without the keycap this returns -1, so plain digits fall through to the
            // number path.
            if (i < text.length && text[i] == '\uFE0F') i++
            return if (i < text.length && text[i] == '\u20E3') i + 1 else -1
        }
        return if (isEmojiCharacter(cp)) i else -1
    }

    private fun modifiersEnd(text: String, start: Int): Int {
        var i = start
        while (i < text.length) {
            val c = codePointAt(text, i)
            when {
                c == 0xFE0E || c == 0xFE0F -> i += charCount(c)
                c in 0x1F3FB..0x1F3FF -> i += charCount(c)   // skin tones
                c in 0xE0020..0xE007F -> i += charCount(c)   // tag characters
                else -> return i
            }
        }
        return i
    }

    private fun isEmojiCharacter(cp: Int): Boolean = cp in 0x1F000..0x1FAFF ||
        cp in 0x2600..0x27BF || cp in 0x2300..0x23FF || cp in 0x2B00..0x2BFF ||
        cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299 ||
        cp == 0xA9 || cp == 0xAE || cp == 0x2122 ||
        cp in 0x2194..0x2199 || cp == 0x21A9 || cp == 0x21AA ||
        cp == 0x24C2 || cp in 0x25AA..0x25FE || cp == 0x2934 || cp == 0x2935

    private fun isSpace(cp: Int): Boolean = cp in 0x09..0x0D || cp in 0x1C..0x20 ||
        cp == 0x85 || cp == 0xA0 || cp == 0x1680 || cp in 0x2000..0x200A ||
        cp == 0x2028 || cp == 0x2029 || cp == 0x202F || cp == 0x205F || cp == 0x3000

    private val REGIONAL_INDICATORS = 0x1F1E6..0x1F1FF
}
