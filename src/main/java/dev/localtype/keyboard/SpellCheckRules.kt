package dev.localtype.keyboard

/**
 * Plain spell checking for a single word or a whole message.
 *
 * - A word is judged by whether it is *listed* in the local word lists ([WordDictionary], [Lexicon]
 *   and the swear list), not by how likely it is.
 * - Corrections come from [Corrector] and, for English, from [Contractions].
 * - An unlisted capitalized word in the middle of a sentence is left unsure; at the start of a
 *   sentence it is judged like any other word.
 * - Words with whitespace, digits, hyphens or capitals after the first letter, and anything
 *   [DomainTyping] protects, are left unsure.
 */
class SpellCheckRules(
    val language: LanguageProfile,
    private val words: WordDictionary,
    private val lexicon: Lexicon,
    swears: Collection<String>,
) {

    /** Where a word stands in its sentence. */
    enum class Position { SENTENCE_START, MID_SENTENCE, UNKNOWN }

    /** How confident the engine is, which matters as much as the suggestions it offers. */
    enum class Verdict
    {
        /** Listed in the word lists. */
        KNOWN,

        /** Not judged either way; no corrections are offered. */
        UNSURE,

        /** Not listed, with corrections when there are any. */
        MISSPELLED,
    }

    class Result(val verdict: Verdict, val suggestions: List<String> = emptyList())

    private val swears: Set<String> = swears.map(AdaptiveNgramModel::normalize).toSet()
    private val corrector = Corrector(
        { words },
        { this.swears.contains(it) },
        { lexicon },
        blocked = { this.swears.contains(it) },
        language = { language },
    ).apply { prepare(this@SpellCheckRules.words, this@SpellCheckRules.lexicon) }

    /**
     * Judges one word.
     *
     * A word shorter than two or longer than [MAX_WORD_LENGTH] characters, or one with whitespace, a
     * digit or a hyphen inside it, is [Verdict.UNSURE]. For English, an automatic contraction fix is
     * offered before the word lists are consulted.
     */
    fun checkWord(typed: String, position: Position = Position.UNKNOWN, limit: Int = 5): Result {
        val raw = typed.trim().trimEnd('.', ',', '!', '?', ';', ':', '-')
        if (raw.length < 2 || raw.length > MAX_WORD_LENGTH) return UNSURE

        // Whitespace, digits and hyphens mean it is not a plain word.
        if (raw.any { it.isWhitespace() || it.isDigit() || it == '-' }) return UNSURE
        if (DomainTyping.protected(raw, null)) return UNSURE

        val word = AdaptiveNgramModel.normalize(raw)
        if (!word.first().isLetter() || word.any { it != '\'' && it !in language.letters }) return UNSURE

        // Capitals after the first letter mark an acronym or a name.
        if (raw.drop(1).any(Char::isUpperCase)) return UNSURE

        val capitalized = raw.first().isUpperCase()
        val mid = capitalized && position == Position.MID_SENTENCE
        if (language.english && !mid) {
            val contraction = Contractions.propose(word, null, false)?.takeIf { it.automatic }
            if (contraction != null) {
                return Result(Verdict.MISSPELLED, listOf(shaped(contraction.word, capitalized)).take(limit.coerceAtLeast(0)))
            }
        }

        if (known(word)) return KNOWN
        // An unlisted capitalized word mid-sentence is likely a name, so it is not called.
        if (mid) return UNSURE
        if (SuggestionWordRules.isExcluded(word, language)) return UNSURE
        // The corrector's recent answers are cleared once the candidates are read.
        return try {
            val proposals = corrector.candidates(raw, sentenceStart = position == Position.SENTENCE_START)
            val suggestions = listOfNotNull(proposals.legacy?.word)
                .plus(proposals.candidates.map { it.word })
                .distinct()
                .filter { it != word && it !in swears && !SuggestionWordRules.isExcluded(it, language) }
            if (capitalized && suggestions.isEmpty()) return UNSURE
            Result(Verdict.MISSPELLED, suggestions.take(limit.coerceIn(0, MAX_SUGGESTIONS)).map { shaped(it, capitalized) })
        } finally {
            corrector.forgetRecentAnswers()
        }
    }

    /**
     * Checks a whole message at once and returns where each word sits, with what was said about it.
     *
     * A token with a digit in it, or one [DomainTyping] protects, is skipped whole, so no word inside
     * one is judged.
     */
    fun check(text: String, limit: Int = 5): List<Word> {
        val words = mutableListOf<Word>()
        // Anything up to the first letter, digit or sentence mark has no sentence before it.
        val firstLetter = text.indexOfFirst { it.isLetterOrDigit() || it in SENTENCE_ENDS }
        var at = 0
        while (at < text.length) {
            if (text[at].isWhitespace()) {
                at++
                continue
            }
            var end = at
            while (end < text.length && !text[end].isWhitespace()) end++
            // Tokens ending past the limit are not checked.
            if (end > MAX_TEXT_LENGTH) break
            val whole = text.substring(at, end)
            // A whole token is judged by the shape of its full text, not one fragment at a time.
            val excluded = whole.any { it.isDigit() } || DomainTyping.protected(whole, null)
            if (excluded) {
                at = end
                continue
            }
            language.wordRule.word.findAll(whole).forEach { token ->
                val raw = token.value.trimEnd('-')
                // Nothing left means the token was a lone symbol; hyphenated words are not judged.
                if (raw.isEmpty()) return@forEach
                if (raw.contains('-')) return@forEach
                val absolute = at + token.range.first
                val position = if (absolute <= firstLetter) Position.UNKNOWN else positionOf(text, absolute)
                words += Word(absolute, raw.length, checkWord(raw, position, limit))
            }
            at = end
        }
        return words
    }

    /** A word-shaped span of a message: where it starts, how long it is, and what was said about it. */
    class Word(val start: Int, val length: Int, val result: Result)

    /** Adjusts an English suggestion's form and restores a leading capital. */
    private fun shaped(suggestion: String, capitalized: Boolean): String {
        val adjusted = if (language.english && (suggestion == "i" || suggestion.startsWith("i'")))
            "I" + suggestion.drop(1) else suggestion
        return if (capitalized && adjusted.isNotEmpty()) adjusted[0].uppercaseChar() + adjusted.substring(1) else adjusted
    }

    /** Classifies by where the word sits, by looking back past spaces, tabs and opening marks. */
    private fun positionOf(text: String, start: Int): Position {
        var i = start - 1
        while (i >= 0 && (text[i] == ' ' || text[i] == '\t')) i--
        while (i >= 0 && text[i] in language.openingMarks) i--
        while (i >= 0 && (text[i] == ' ' || text[i] == '\t')) i--
        return when {
            i < 0 -> Position.UNKNOWN
            text[i] in SENTENCE_ENDS -> Position.SENTENCE_START
            else -> Position.MID_SENTENCE
        }
    }

    /** Listed, or listed once one of two endings is stripped. */
    private fun known(word: String): Boolean {
        if (listed(word)) return true
        val stem = when {
            word.endsWith("'s") -> word.dropLast(2)
            word.endsWith("'") -> word.dropLast(1)
            else -> return false
        }
        return stem.isNotEmpty() && listed(stem)
    }

    /** Listed, including the folded modern words from [Lexicon]; a swear is listed too. */
    private fun listed(word: String): Boolean =
        word in words || word in lexicon || word in swears

    companion object {
        const val MAX_SUGGESTIONS = 5
        const val MAX_WORD_LENGTH = 32

        /** Tokens ending past this offset are not checked by [check]. */
        const val MAX_TEXT_LENGTH = 4000

        /** What comes before a new sentence. */
        private const val SENTENCE_ENDS = ".!?\n\u2026\u061F"

        private val KNOWN = Result(Verdict.KNOWN)

        /** The middle ground, which never corrects. */
        private val UNSURE = Result(Verdict.UNSURE)

        val LANGUAGES: List<LanguageProfile> = listOf(LanguageProfile.ENGLISH, LanguageProfile.SPANISH, LanguageProfile.PORTUGUESE)

        /** The listed language whose code matches the language part of a locale, or null. */
        fun languageFor(locale: String?): LanguageProfile? {
            val tag = locale?.trim()?.substringBefore('_')?.substringBefore('-')?.lowercase() ?: return null
            return LANGUAGES.firstOrNull { it.code == tag }
        }

        /**
         * Builds the checker from plain-text lines: the dictionary words, the modern words (which also
         * feed the lexicon, up to their first tab), the known words, and the swears (blank lines and
         * `#` lines skipped, each cut at its first tab).
         */
        fun fromLines(
            language: LanguageProfile,
            words: List<String>,
            modern: List<String>,
            known: List<String>,
            swears: List<String>,
        ): SpellCheckRules = SpellCheckRules(
            language,
            WordDictionary.parse((words + modern).asSequence(), language),
            Lexicon.parse((known.asSequence() + modern.asSequence().map { it.substringBefore('\t') })),
            swears.filter { it.isNotBlank() && !it.startsWith("#") }.map { it.substringBefore('\t').trim() },
        )
    }
}
