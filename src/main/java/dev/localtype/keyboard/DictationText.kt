package dev.localtype.keyboard

/**
 * Formats what the recogniser hears before it is inserted: capitalised at the start of a sentence and joined to
 * the text before it with a space.
 */
object DictationText {
    /** Marks that end a sentence. */
    private const val SENTENCE_ENDS = ".!?"

    /**
     * How [dictated] should be joined to what is already in the field: capitalised at a sentence start, otherwise
     * lower-cased at its start when [formatted] unless it looks like "I" or an acronym, and preceded by a space
     * unless the field already ends in whitespace.
     */
    fun insertion(before: String, dictated: String, formatted: Boolean): String {
        val text = dictated.trim()
        if (text.isEmpty()) return ""

        val word = if (startsSentence(before)) {
            text.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        } else if (formatted && !firstWordIsI(text) && !secondLetterUpper(text)) {
            text.replaceFirstChar { it.lowercase() }
        } else {
            text
        }

        val joiner = before.lastOrNull()
            ?.takeIf { !it.isWhitespace() && it !in OPENERS }
            ?.let { " " } ?: ""
        return "$joiner$word"
    }

    /** Opening marks that may stand before a word. */
    private const val OPENERS = " ([{\"'\u201C\u2018\u00AB\u00BF\u00A1"

    /** True when there is nothing before the cursor, or what is there leans on what follows. */
    fun startsSentence(before: String): Boolean {
        // Opening marks directly before the cursor are looked past.
        val withoutOpeners = before.trimEnd(*OPENERS.toCharArray())
        return withoutOpeners.isEmpty() || withoutOpeners.last() == '\n' ||
            // Only when something was taken off does a sentence end in front of it count.
            (withoutOpeners.length != before.length && withoutOpeners.trimEnd('"', '\'', ')', ']', '\u201D', '\u2019', '\u00BB').let { it.isNotEmpty() && it.last() in SENTENCE_ENDS })
    }

    /** The one word English capitalises no matter where it sits. */
    private fun firstWordIsI(text: String): Boolean {
        val cut = text.indexOfFirst { it.isWhitespace() || it in OPENERS }
        val word = if (cut < 0) text else text.substring(0, cut)
        return word == "I" || word.startsWith("I'") || word.startsWith("I\u2019")
    }

    /**
     * Two capitals in a row read as an acronym; lower-casing the rest of a word is not something to do to one.
     */
    private fun secondLetterUpper(text: String): Boolean = text.length > 1 && text[1].isUpperCase()
}
