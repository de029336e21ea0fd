package dev.localtype.keyboard

/**
 * Index from normalized phrases of one to three words to the emoji
 * suggested for them.
 */
class EmojiSuggestions private constructor(
    private val byPhrase: Map<String, List<String>>
) {
    data class Match(
        val options: List<String>,
        /** Characters from the start of the matched phrase to the end of the text before [trailing]. */
        val replaceLength: Int,
        /** Trailing spaces that triggered the lookup; empty when a prefix was given. */
        val trailing: String
    )

    val size: Int get() = byPhrase.size

    /** Immutable phrase -> emoji values. */
    val phrases: Map<String, List<String>> get() = byPhrase

    /**
     * Finds emoji for the last words before the cursor. With an empty [prefix]
     * the text must end in spaces; [lookupAs] is also tried in place of the
     * last word.
     */
    fun match(
        beforeCursor: String,
        prefix: String,
        limit: Int = 2,
        lookupAs: String? = null
    ): Match? {
        val trailing = if (prefix.isEmpty()) {
            beforeCursor.takeLastWhile { it == ' ' }
        } else {
            ""
        }
        if (prefix.isEmpty() && trailing.isEmpty()) return null
        val editable = beforeCursor.dropLast(trailing.length)
        val contextTail = editable.takeLast(TAIL_CHARS)
        val words = WORD.findAll(contextTail).toList()
        if (words.isEmpty()) return null
        // Offset of the scanned tail within the editable text.
        val tailOffset = editable.length - contextTail.length
        // The last word has to end exactly where the editable text ends.
        if (words[words.lastIndex].range.last + tailOffset + 1 != editable.length) return null

        // Extend back over earlier words separated only by spaces, up to the phrase limit.
        var spanStart = words.lastIndex
        while (spanStart > 0 && words.lastIndex - spanStart + 1 < MAX_PHRASE_WORDS) {
            val gap = editable.substring(
                words[spanStart - 1].range.last + tailOffset + 1,
                words[spanStart].range.first + tailOffset
            )
            if (gap.isEmpty() || gap.any { it != ' ' }) break
            spanStart--
        }
        for (start in spanStart..words.lastIndex) {
            val literal = words.subList(start, words.size).map { it.value }
            for (phraseWords in listOf(literal, lookupAs?.let { literal.dropLast(1) + it })) {
                if (phraseWords == null) continue
                val phrase = phraseWords.joinToString(" ") { it.normalize() }
                if (phraseWords.size == 1 && phrase.length < MIN_WORD_LENGTH) continue
                val options = byPhrase[phrase] ?: continue
                val replaceLength = editable.length -
                    (tailOffset + words[start].range.first)
                return Match(options.take(limit), replaceLength, trailing)
            }
        }
        return null
    }

    /** The emoji options for the context, or an empty list. */
    fun forContext(beforeCursor: String, prefix: String, limit: Int = 2): List<String> =
        match(beforeCursor, prefix, limit)?.options.orEmpty()

    companion object {
        val EMPTY = EmojiSuggestions(emptyMap())
        private const val MIN_WORD_LENGTH = 2
        private const val MAX_PHRASE_WORDS = 3
        private const val TAIL_CHARS = 80
        private val WORD = Regex("[\\p{L}\\p{N}]+(?:['\u2019][\\p{L}\\p{N}]+)*")

        /**
         * Parses tab-separated phrase/emoji rows, skipping blank lines and
         * lines starting with `#`.
         */
        fun parse(lines: Sequence<String>): EmojiSuggestions {
            val parsed = lines
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .mapNotNull { line ->
                    val tab = line.indexOf('\t')
                    if (tab <= 0) return@mapNotNull null
                    val phrase = Regex("\\s+").split(line.substring(0, tab).trim())
                        .joinToString(" ") { it.normalize() }
                    val options = line.substring(tab + 1).trim()
                        .split(' ')
                        .filter { it.isNotBlank() }
                    if (options.isEmpty()) null else phrase to options
                }
                .toMap()
            return EmojiSuggestions(parsed)
        }

        private fun String.normalize(): String =
            replace('\u2019', '\'').lowercase().trim('\'', '"')
    }
}
