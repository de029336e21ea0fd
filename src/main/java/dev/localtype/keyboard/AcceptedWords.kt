package dev.localtype.keyboard

import java.util.Locale

/**
 * The user's own accepted words: lowercase for matching, with the exact form
 * they typed for display.
 */
class AcceptedWords private constructor(
    // Words stored all lowercase; they match in any case
    private val anyCase: Set<String>,
    // Lowercase key to the exact forms stored under it
    private val cased: Map<String, List<String>>,
) {

    /**
     * Counts each stored form, so "Paris" and "PARIS" share one key but count as two.
     */
    val size: Int
        get() = anyCase.size + cased.values.sumOf { it.size }

    fun knows(typed: String): Boolean {
        val word = clean(typed)
        if (matches(word)) return true
        val stem = possessiveStem(word) ?: return false
        return matches(stem)
    }

    /** The stored exact form for an all-lowercase [typed] word, or null. */
    fun spelling(typed: String): String? {
        val word = clean(typed)
        if (word.isEmpty()) return null
        // Only all-lowercase input gets a correction, and a word stored lowercase is accepted as
        // typed.
        if (word != word.lowercase(Locale.ROOT) || word in anyCase) return null
        cased[word]?.let { return it.first() }
        val stem = possessiveStem(word) ?: return null
        if (stem in anyCase) return null
        // For "o'brien's" with "O'Brien" stored, this yields "O'Brien's".
        val form = cased[stem]?.first() ?: return null
        // Keep the possessive tail as typed
        return form + word.substring(stem.length)
    }

    fun apply(typed: String, result: SpellCheckRules.Result, limit: Int = 5): SpellCheckRules.Result {
        if (result.verdict == SpellCheckRules.Verdict.KNOWN) return result
        // A user word turns any verdict other than KNOWN into KNOWN, not just MISSPELLED.
        if (knows(typed)) return KNOWN
        if (result.verdict != SpellCheckRules.Verdict.MISSPELLED) return result
        // The limit is clamped to 0..5 below, and a limit of 0 drops even the stored correction.
        val correction = spelling(typed) ?: return result
        // Stored correction first, the other suggestions behind it
        return SpellCheckRules.Result(
            SpellCheckRules.Verdict.MISSPELLED,
            (listOf(correction) + result.suggestions.filter { it != correction }).take(limit.coerceIn(0, 5)),
        )
    }

    private fun matches(word: String): Boolean {
        if (word.isEmpty()) return false
        val lower = word.lowercase(Locale.ROOT)
        if (lower in anyCase) return true
        val forms = cased[lower] ?: return false
        // A stored form matches exactly, in all caps, or with its first letter capitalized
        return forms.any { form ->
            word == form ||
                word == form.uppercase(Locale.ROOT) ||
                word == form.replaceFirstChar { it.uppercaseChar() }
        }
    }

    companion object {
        const val MAX_LENGTH = 48
        const val MAX_WORDS = 20000

        val EMPTY = AcceptedWords(emptySet(), emptyMap())

        private val KNOWN = SpellCheckRules.Result(SpellCheckRules.Verdict.KNOWN)

        /**
         * Curly apostrophes become straight, and trailing apostrophes and hyphens are dropped, so
         * "rock-" becomes "rock".
         */
        private fun clean(word: String): String =
            word.trim().replace('\u2019', '\'').trimEnd('\'', '-')

        private fun possessiveStem(word: String): String? {
            val stem = when {
                word.endsWith("'s") || word.endsWith("'S") -> word.dropLast(2)
                word.endsWith("s'") || word.endsWith("S'") -> word.dropLast(1)
                else -> null
            }
            // A bare "'s" leaves an empty stem, which is rejected.
            return if (stem != null && stem.isNotEmpty()) stem else null
        }

        fun of(words: Iterable<String>): AcceptedWords {
            val anyCase = HashSet<String>()
            val cased = HashMap<String, MutableList<String>>()
            var count = 0
            for (raw in words) {
                // The cap counts kept words only, so rejected entries don't use it up, but
                // duplicates do.
                if (count >= MAX_WORDS) break
                val word = clean(raw)
                if (word.isEmpty() || word.length > MAX_LENGTH) continue
                if (word.any { it.isWhitespace() || it.isISOControl() }) continue
                count++
                val lower = word.lowercase(Locale.ROOT)
                if (word == lower) {
                    anyCase.add(word)
                    continue
                }
                val forms = cased.getOrPut(lower) { ArrayList(1) }
                if (word !in forms) forms.add(word)
            }
            return AcceptedWords(anyCase, cased)
        }

        /** Whether a word saved under [locale] belongs to [language]; no locale applies everywhere. */
        fun appliesTo(locale: String?, language: LanguageProfile): Boolean {
            // "en_US" and "EN-gb" both reduce to "en".
            val code = locale?.trim()?.substringBefore('_')?.substringBefore('-')?.lowercase(Locale.ROOT)
            return code.isNullOrEmpty() || code == language.code
        }

        fun forLanguage(rows: Iterable<UserWord>, language: LanguageProfile): AcceptedWords =
            of(
                rows.asSequence()
                    .filter { appliesTo(it.locale, language) }
                    .mapNotNull { it.word }
                    .asIterable(),
            )
    }
}
