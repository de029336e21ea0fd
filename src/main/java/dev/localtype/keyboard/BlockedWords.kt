/*
 * Validates, matches and serializes blocked words. normalize fixes the canonical form every stored
 * word must have; contains, blocksText and mayLearn test text against a set of such forms; decode
 * accepts only bytes that encode reproduces exactly.
 */
package dev.localtype.keyboard

/**
 * Canonical storage for words that must never be suggested.
 */
object BlockedWords {
    const val MAX_WORDS = 256
    const val MAX_WORD_UNITS = 80
    const val MAX_BYTES = 128 * 1024

    /**
     * Accepts letter runs joined by single apostrophes or hyphens, each run allowing nonspacing
     * marks and zero-width non-joiners, plus an optional trailing apostrophe.
     */
    private val word = Regex("""\p{L}[\p{L}\p{Mn}\u200C]*(?:['-]\p{L}[\p{L}\p{Mn}\u200C]*)*'?""")

    fun normalize(raw: String): String? {
        // Raw input over 82 units is refused before normalizing; the normalized result must then
        // be 1 to 80 UTF-16 units and at most 320 UTF-8 bytes.
        if (raw.length > MAX_WORD_UNITS + 2) return null
        val result = AdaptiveNgramModel.normalize(raw.trim())
        if (result.length !in 1..MAX_WORD_UNITS ||
            result.encodeToByteArray().size > MAX_WORD_UNITS * 4 ||
            !word.matches(result)
        ) return null
        return result
    }

    fun contains(words: Set<String>, value: String): Boolean =
        AdaptiveNgramModel.normalize(value) in words

    fun blocksText(words: Set<String>, text: String): Boolean =
        AdaptiveNgramModel.WORD_REGEX.findAll(text).any { contains(words, it.value) }

    fun mayLearn(words: Set<String>, context: List<String>, value: String): Boolean =
        contains(words, value).not() && context.none { contains(words, it) }

    fun encode(words: Set<String>, language: LanguageProfile): ByteArray {
        require(words.size <= MAX_WORDS && words.all { normalize(it) == it })
        val text = buildString {
            append("localtype-blocked-v1\n")
            append(language.code).append('\n')
            append(words.size).append('\n')
            words.sorted().joinTo(this, separator = "\n", postfix = if (words.isEmpty()) "" else "\n")
        }
        val body = text.encodeToByteArray()
        val digest = sha256(body).joinToString("") { it.toUByte().toString(16).padStart(2, '0') }
        val result = (text + digest + "\n").encodeToByteArray()
        require(result.size <= MAX_BYTES)
        return result
    }

    fun decode(bytes: ByteArray, language: LanguageProfile): Set<String>? {
        if (bytes.size > MAX_BYTES) return null
        val text = try { bytes.decodeToString(throwOnInvalidSequence = true) } catch (_: Exception) { return null }
        val rows = text.split('\n')
        if (rows.size < 5 || rows[0] != "localtype-blocked-v1" || rows[1] != language.code ||
            rows.last() != ""
        ) return null
        // The count must print back to the same text, so forms like 07 or +7 are rejected.
        val count = rows[2].toIntOrNull()?.takeIf { it in 0..MAX_WORDS && it.toString() == rows[2] } ?: return null
        // Rows are the header, the language, the count, the words, the digest and the empty row
        // after the final newline, so words {a, b} give 7 rows and an empty set gives 5.
        if (rows.size != count + 5) return null
        val words = rows.subList(3, count + 3)
        if (words.any { normalize(it) != it } || words.distinct().size != count ||
            words != words.sorted()
        ) return null
        return words.toSet().takeIf { encode(it, language).contentEquals(bytes) }
    }
}
