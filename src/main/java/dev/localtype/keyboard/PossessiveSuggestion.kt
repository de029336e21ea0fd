package dev.localtype.keyboard

/**
 * Suggests the possessive for a word typed without its apostrophe:
 * "dogs" may produce "dog's" when the stem is a known word.
 */
object PossessiveSuggestion {
    private const val MINIMUM_STEM_CONFIDENCE = 40

    /**
     * [known] is the user's learned vocabulary, [kept] holds words the user
     * chose to keep as typed, and [blocked] vetoes words for the session.
     */
    fun suggest(
        typed: String,
        dictionary: WordDictionary,
        lexicon: Lexicon,
        known: (String) -> Boolean = { false },
        kept: (String) -> Boolean = { false },
        blocked: (String) -> Boolean = { false },
    ): String? {
        // Only words of 4 to 32 chars are considered.
        if (typed.length !in 4..32) return null
        // Letters only, and only the first may be capitalised.
        if (!typed.all(Char::isLetter) ||
            typed.drop(1).any(Char::isUpperCase)
        ) return null

        val word = typed.lowercase()
        // A word already known as typed, kept or blocked is never turned into a possessive.
        if (!word.endsWith('s') || dictionary.contains(word) ||
            lexicon.contains(word) || known(word) || kept(word) || blocked(word)) return null

        val stem = word.dropLast(1)
        // A stem ending in 's' is rejected, so the suggestion never ends in "s's".
        if (stem.endsWith('s') || blocked(stem) || SuggestionWordRules.isExcluded(stem)) return null
        val evidence =
            dictionary.score(stem) >= MINIMUM_STEM_CONFIDENCE ||
                lexicon.contains(stem) ||
                known(stem)
        if (!evidence) return null

        val possessive = "${stem}'s"
        // The possessive form itself can also be kept, blocked or excluded.
        if (kept(possessive) || blocked(possessive) ||
            SuggestionWordRules.isExcluded(possessive)) return null
        return possessive
    }
}
