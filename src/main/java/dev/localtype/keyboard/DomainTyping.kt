package dev.localtype.keyboard

/**
 * Recognizes tokens that autocorrection should leave alone: dotted names such as
 * URLs, email addresses, paths, @mentions or #tags, and identifier-like words.
 *
 * DOTTED catches dotted text such as URLs; EMAIL, TAGGED, and IDENTIFIER catch
 * email, mention, and identifier forms.
 */
object DomainTyping {
    private val DOTTED = Regex("[\\p{L}\\p{N}-]+\\.[\\p{L}\\p{N}-]+")
    private val EMAIL = Regex("[\\p{L}\\p{N}._+-]+@")
    /**
     * An @ or # counts only at the token start or after a non-letter, non-digit, so "a@b" is
     * caught by EMAIL instead.
     */
    private val TAGGED = Regex("(?:^|[^\\p{L}\\p{N}])[@#][\\p{L}\\p{N}_]")
    private val IDENTIFIER =
        Regex("[\\p{L}\\p{N}]_|_[\\p{L}\\p{N}]|\\p{L}\\p{N}|\\p{N}\\p{L}|\\p{Ll}\\p{Lu}")
    private val CASED_WORD = Regex("[(\"\u201C\u2018']?#?\\p{L}+(?:['\u2019]\\p{L}+)*")

    fun `protected`(before: String, after: String?): Boolean {
        // The token is the run of non-whitespace around the cursor, each side capped at 280 chars;
        // a null after counts as empty. Example: before "see foo.ba", after "r baz" gives
        // "foo.bar".
        val token = before.takeLast(280).takeLastWhile { !it.isWhitespace() } +
                (after ?: "").take(280).takeWhile { !it.isWhitespace() }
        return DOTTED.containsMatchIn(token) ||
            EMAIL.containsMatchIn(token) ||
            '/' in token ||
            '\\' in token ||
            TAGGED.containsMatchIn(token) ||
            IDENTIFIER.containsMatchIn(token)
    }

    fun casedWord(before: String, after: String?): Boolean {
        val token = before.takeLast(280).takeLastWhile { !it.isWhitespace() } +
            (after ?: "").take(280).takeWhile { !it.isWhitespace() }
        // The whole token must match, so trailing punctuation such as "word," fails.
        return CASED_WORD.matches(token)
    }

    /**
     * A correction for a word that ended in a period, applied once a separator
     * follows while the field still matches the recorded snapshot.
     */
    data class Pending(
        val generation: Long,
        val snapshot: VerifiedWordTransaction.Snapshot,
        val original: String,
        val corrected: String,
        val contextBeforeWord: String,
        val logged: Boolean,
    ) {
        fun edit(
            generation: Long,
            current: VerifiedWordTransaction.Snapshot?,
            delimiter: String,
        ): WordEdits.Separator? {
            // The correction is stale once the generation or the field changes; only a space, a
            // newline or an empty delimiter applies it.
            if (generation != this.generation ||
                current != snapshot ||
                delimiter !in listOf(" ", "\n", "")
            ) return null
            if (!snapshot.before.endsWith("$original.")) return null
            val replacement = if (original == corrected) {
                WordEdits.Replacement(0, 0, delimiter)
            } else {
                // Deletes the word and its period, then reinserts them. Example: "teh", "the", " "
                // deletes 4 chars and inserts "the. ".
                WordEdits.Replacement(original.length + 1, 0, "$corrected.$delimiter")
            }
            return WordEdits.Separator(
                replacement,
                contextBeforeWord + corrected,
                original,
                corrected != original,
                true,
                snapshot,
            )
        }
    }
}
