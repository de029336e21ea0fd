/*
 * Decides whether a short form spells a phrase. The phrase is split into word and number units
 * after NFC, quote, hyphen and fullwidth-digit normalisation. The short form is folded and cut
 * into space-separated chunks of pieces. matches walks the chunks left to right, carrying every
 * unit position reachable so far, and succeeds only if some path ends exactly after the last unit.
 */
package dev.localtype.keyboard

import java.text.Normalizer

/**
 * Whether a typed short form abbreviates a phrase, comparing folded text
 * rather than exact characters.
 */
object ExpandGrammar {
    /** A letter, or a letter-like number (Nl, No). */
    const val LETTER = """[\p{L}\p{Nl}\p{No}]"""

    /** Runs of separators and whitespace controls, U+0085 included. */
    val SPACE = Regex("""[\p{Z}\u0009-\u000D\u001C-\u001F\u0085]+""")

    /**
     * A number (Nd digits, optionally joined by . , : or /), or letters joined
     * by apostrophes or hyphens. Numbers are Nd only, so Nl and No (Ⅻ ½ ⑩)
     * read as letters.
     */
    val PIECE = Regex("""\p{Nd}+(?:[.,:/]\p{Nd}+)*|$LETTER+(?:['-]$LETTER+)*""")

    /**
     * A word unit takes an apostrophe, curly apostrophe or hyphen only when a letter follows, so a
     * trailing joiner is not part of the word. Group 1 marks words and group 2 marks numbers.
     */
    private val UNIT = Regex("""($LETTER(?:$LETTER|['’\-](?=$LETTER))*)|(\p{Nd}+(?:[.,:/]\p{Nd}+)*)""")

    /** Inclusive code point ranges, start and end in pairs, that also count as digits. */
    private val PYTHON_DIGITS = intArrayOf(
        0x1369, 0x1371, 0x19DA, 0x19DA, 0x24F5, 0x24FD, 0x24FF, 0x24FF,
        0x2776, 0x277E, 0x2780, 0x2788, 0x278A, 0x2792, 0x10A40, 0x10A43,
        0x10E60, 0x10E68, 0x11052, 0x1105A,
    )

    /** Lower-cased after compatibility decomposition, so "Ⅻ" reads "xii". */
    fun fold(text: String): String {
        // Quotes are straightened before NFKD, so curly apostrophes fold to the same ' that
        // spelledKey removes.
        val decomposed = Normalizer.normalize(straightQuotes(text), Normalizer.Form.NFKD)
        val builder = StringBuilder()
        var i = 0
        while (i < decomposed.length) {
            val codePoint = decomposed.codePointAt(i)
            val count = Character.charCount(codePoint)
            val type = Character.getType(codePoint)
            // A mark is dropped when it has a nonzero combining class, i.e. when it
            // would reorder between U+0345 and U+0334; class-0 marks are kept.
            val drop = type in Character.NON_SPACING_MARK.toInt()..Character.COMBINING_SPACING_MARK.toInt() &&
                !Normalizer.isNormalized("\u0345${decomposed.substring(i, i + count)}\u0334", Normalizer.Form.NFD)
            if (!drop) builder.append(decomposed, i, i + count)
            i += count
        }
        return builder.toString().lowercase()
    }

    /** The folded word without apostrophes, so "D'Artagnan" and "dartagnan" share a key. */
    fun spelledKey(word: String): String = fold(word).replace("'", "")

    /** Straightens curly quotes and backticks into ASCII quotes. */
    fun straightQuotes(text: String): String =
        text.replace('’', '\'').replace('‘', '\'').replace('`', '\'').replace('“', '"').replace('”', '"')

    /** Turns the hyphens U+2010 and U+2011 into '-' and fullwidth digits into ASCII ones. */
    private fun sameAs(text: String): String = buildString(text.length) {
        // Fullwidth digits are shifted by the fixed offset to '0', so U+FF13 becomes '3'.
        text.forEach { raw ->
            val char = when (raw) {
                '‐', '‑' -> '-'
                else -> if (raw in '\uFF10'..'\uFF19') raw + ('0' - '\uFF10') else raw
            }
            append(char)
        }
    }

    /** Splits [phrase] into word units and number units. */
    fun units(phrase: String): List<Unit> = UNIT.findAll(
        sameAs(straightQuotes(Normalizer.normalize(phrase, Normalizer.Form.NFC))),
    ).map { Unit(it.groups[1] != null, it.value) }.toList()

    /** Splits the folded [short] at spaces into runs of pieces, skipping runs without any. */
    fun chunks(short: String): List<List<Piece>> = SPACE.split(fold(short)).mapNotNull { chunk ->
        PIECE.findAll(chunk).map { Piece(digitFirst(it.value), it.value) }.toList().takeIf(List<Piece>::isNotEmpty)
    }

    /** Whether [text] starts with a digit. */
    fun digitFirst(text: String): Boolean = text.codePointAt(0).let { code ->
        Character.isDigit(code) || PYTHON_DIGITS.indices.step(2).any { i -> PYTHON_DIGITS[i] <= code && code <= PYTHON_DIGITS[i + 1] }
    }

    /** One piece of a short form: a number or a run of letters. */
    class Piece(val number: Boolean, val text: String)

    /**
     * word is true for a letter unit. matches compares number pieces only against units where word
     * is false.
     */
    class Unit(val word: Boolean, val text: String)

    /** First code point of the folded [word], or -1 when it folds to nothing. */
    fun initial(word: String): Int = fold(word).takeIf(String::isNotEmpty)?.codePointAt(0) ?: -1

    /**
     * Whether [phrase] is spelled by [short]: each letter of a piece is the
     * initial of one word, each number piece equals one number unit, and a
     * chunk of a single letter piece may instead spell one whole word.
     */
    fun matches(short: String, phrase: String): Boolean {
        val units = units(phrase)
        // Holds every unit index where the next chunk may start. Several can be live when a
        // single-piece chunk is read both as one whole word and as initials.
        var positions = setOf(0)
        for (chunk in chunks(short)) {
            val next = mutableSetOf<Int>()
            val within = chunk.size == 1 && !chunk[0].number
            for (start in positions) {
                // Whole-word reading: the chunk "asap" matches a word unit whose folded,
                // apostrophe-free text is asap and advances one unit. The initials reading below
                // is also tried.
                if (within && start < units.size && units[start].word &&
                    spelledKey(units[start].text) == chunk[0].text.replace("'", "")) next += start + 1
                var at: Int? = start
                for (piece in chunk) {
                    val position = at ?: break
                    if (piece.number) {
                        // A number piece must equal the unit text exactly, so "2.5" does not match
                        // "2,5".
                        at = if (position < units.size && !units[position].word &&
                            units[position].text == piece.text) position + 1 else null
                    } else {
                        // Each letter, ignoring apostrophes and hyphens, must be the first folded
                        // code point of the next word unit. For "lol" against "laughing out loud",
                        // the position goes 0, 1, 2, 3.
                        for (codePoint in piece.text.replace("'", "").replace("-", "").codePoints().toArray()) {
                            at = at?.takeIf { it < units.size && units[it].word && initial(units[it].text) == codePoint }?.plus(1)
                            if (at == null) break
                        }
                    }
                }
                at?.let(next::add)
            }
            if (next.isEmpty()) return false
            positions = next
        }
        // An empty phrase never matches. A short form with no pieces leaves positions at {0}, so
        // it never matches a non-empty phrase.
        return units.isNotEmpty() && positions.contains(units.size)
    }
}
