package dev.localtype.keyboard

/**
 * Editing semantics for the script/variant currently offered by the active layout. Layouts that
 * do not need native vowel signs remain strictly apostrophe/letter words; others permit only the
 * given combining marks inside a word.
 */
class WordRule private constructor(val marks: String) {
    /**
     * The marks go straight into these character classes; of() admits only non-spacing or format
     * characters, so none can alter the class syntax.
     */
    val word = Regex("[\\p{L}][\\p{L}$marks'’-]*")
    val prefix = Regex("[\\p{L}][\\p{L}$marks'’-]*\\z")
    val continuation = Regex("^[\\p{L}$marks'’-]+")
    /**
     * A word ends only on a letter or mark; apostrophes and hyphens may continue a word but not
     * end it.
     */
    fun ends(c: Char) = c.isLetter() || c in marks
    fun continues(c: Char) = c.isLetter() || c in marks || c in "'’-"
    /**
     * The pattern is anchored at the end, so this is "" when the cursor does not follow a word.
     */
    fun activePrefix(beforeCursor: String) = prefix.find(beforeCursor)?.value ?: ""
    override fun toString() = "WordRule(${marks.map { it.code.toString(16) }})"
    companion object {
        val DEFAULT = WordRule("")

        // Shape of words in stored logs, kept distinct from live editing: it also allows any
        // non-spacing mark and ZWNJ without making the default live typing rule permissive.
        val STORED = Regex("[\\p{L}][\\p{L}\\p{Mn}‌'’-]*")

        fun of(marks: String): WordRule {
            if (marks.isEmpty()) return DEFAULT
            require(marks.all {
                it.category == CharCategory.NON_SPACING_MARK || it.category == CharCategory.FORMAT
            }) { "not a mark" }
            return WordRule(marks)
        }
    }
}
