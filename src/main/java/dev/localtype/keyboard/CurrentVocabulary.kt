/*
 * Holds a small word list in which each entry has a display form, a score, a news flag and up to
 * four expected previous words, parsed from tab-separated text that has an observed-date header.
 * parse checks every line and throws IllegalArgumentException on any bad entry, then records a
 * hash of the whole text and sets the boost to zero. at turns the distance from the observed date
 * into a boost and returns a copy with that boost. candidates and predictionLift add the boost to
 * news entries. Lookups go through normalize.
 */
package dev.localtype.keyboard

import java.util.Locale

/**
 * A small, time-bounded vocabulary tier for prediction, parsed and validated from a text file
 * such as [ASSET].
 */
class CurrentVocabulary private constructor(
    private val entries: Map<String, Entry>,
    val sha256: String?,
    private val observedDay: Long,
    val newsBoost: Int,
) {
    val words: Set<String> get() = entries.keys

    /**
     * Age is counted in whole days from the observed date. Ages 0–13 get the full cap, ages 14–29
     * get half, and a future date or an age of 30 or more gets zero. For example, cap 4 at age 20
     * gives 2. Restricting cap to 0, 2, 4 or 8 keeps cap/2 among the values withBoost accepts.
     */
    fun at(epochDay: Long, cap: Int = NEWS_CAP): CurrentVocabulary {
        require(cap in setOf(0, 2, 4, 8))
        val age = epochDay - observedDay
        val boost = when {
            age !in 0L until 30L -> 0     // outside the 30-day window: no boost
            age >= 14L -> cap / 2         // halve at day 14
            else -> cap
        }
        return withBoost(boost)
    }

    /** Returns a copy of this vocabulary with the given boost. */
    fun withBoost(boost: Int): CurrentVocabulary {
        require(boost in setOf(0, 1, 2, 4, 8))
        return CurrentVocabulary(entries, sha256, observedDay, boost)
    }

    operator fun contains(word: String): Boolean = normalize(word) in entries

    // The shipped capitalization of a known word, also for its possessive forms;
    // any other word is returned unchanged.
    fun preferred(word: String): String {
        val key = normalize(word)
        entries[key]?.let { return it.display }
        // "s'" removes only the apostrophe, so "parents'" looks up "parents". The suffix that is
        // returned is always ASCII, even when a typographic apostrophe was typed.
        val suffix = when {
            key.endsWith("'s") -> "'s"
            key.endsWith("s'") -> "'"
            else -> return word
        }
        return entries[key.dropLast(suffix.length)]?.let { it.display + suffix } ?: word
    }

    /** Applies the case rules to the preferred form, or to the plain normalized form when [normalized] is set. */
    fun display(
        word: String,
        prefix: String,
        sentenceStart: Boolean,
        capsLock: Boolean = false,
        normalized: Boolean = false,
    ): String = TextRules.applyCase(
        if (normalized) normalize(word) else preferred(word), prefix, sentenceStart, capsLock,
    )

    /** Shipped capitalization for a typed `ai` or `Ai`, or null when none applies or it already matches. */
    fun capitalization(typed: String): String? {
        // This only applies when "ai" is in the vocabulary. For example, if the shipped form is
        // "AI", typing "ai" returns "AI", while a typed form equal to the display form returns
        // null.
        if (typed !in setOf("ai", "Ai") || "ai" !in entries) return null
        val display = entries.getValue("ai").display
        return display.takeIf { it != typed }
    }

    fun candidates(prefix: String, previous: String?): List<Pair<String, Int>> {
        val normalizedPrefix = normalize(prefix)
        val normalizedPrevious = previous?.let(::normalize)
        // Each rank is the entry score, plus newsBoost for news entries, plus 64 when the previous
        // word matches. For example, score 40 with news, boost 4 and a match gives 108. Ties are
        // sorted alphabetically. A null previous never matches.
        return entries.values.asSequence()
            // Prefixes of three or more letters match alone; shorter ones need a known previous word.
            .filter {
                (normalizedPrefix.length >= 3 && it.word.startsWith(normalizedPrefix)) ||
                    normalizedPrevious != null && normalizedPrevious in it.previous &&
                    it.word.startsWith(normalizedPrefix)
            }
            .map {
                it.word to (it.score + (if (it.news) newsBoost else 0) +
                    (if (normalizedPrevious in it.previous) 64 else 0))
            }
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
            .toList()
    }

    fun predictionLift(word: String, dictionaryScore: Int, previous: String?): Int {
        // The word is looked up exactly as given, with no normalization.
        val entry = entries[word] ?: return 0
        // Only the amount by which the entry score exceeds the dictionary score counts. For
        // example, 50 against 55 lifts only by the news boost.
        val exact = (entry.score - dictionaryScore).coerceAtLeast(0) +
            if (entry.news) newsBoost else 0
        val continuation = if (previous?.let(::normalize) in entry.previous) 64 else 0
        return exact + continuation
    }

    fun header(): Map<String, String> = mapOf(
        "vocabulary" to (sha256 ?: "none"),
        "vocabularyPolicy" to POLICY,
        "newsBoost" to newsBoost.toString(),
    )

    private data class Entry(
        val word: String,
        val display: String,
        val score: Int,
        val news: Boolean,
        val previous: Set<String>,
    )

    companion object {
        const val ASSET = "current_words.txt"
        const val POLICY = "current-vocabulary-v1"
        // Default boost ceiling for [at].
        const val NEWS_CAP = 4
        // With no entries and no hash, header reports "none".
        val EMPTY = CurrentVocabulary(emptyMap(), null, 0, 0)

        private const val MAX_ENTRIES = 256

        // Exactly one "# observed=" line is required, because single throws on zero or several.
        // Other comment and blank lines are skipped. Each remaining line has five fields: word,
        // display, score 0–60, category, and comma-separated previous words or "-". Each word must
        // already be in normalized form, and its display form must normalize back to it.
        fun parse(text: String): CurrentVocabulary {
            require(text.length <= 65_536)
            val lines = text.lineSequence().toList()
            val day = epochDay(lines.single { it.startsWith("# observed=") }.substringAfter('='))
            val entries = LinkedHashMap<String, Entry>()
            for (line in lines.filter { it.isNotBlank() && !it.startsWith('#') }) {
                val parts = line.split('\t')
                require(parts.size == 5)
                val word = parts[0]
                require(word.length in 2..80 && AdaptiveNgramModel.WORD_REGEX.matches(word))
                require(normalize(word) == word)
                require(normalize(parts[1]) == word && !SuggestionWordRules.isExcluded(word))
                val score = parts[2].toInt()
                require(score in 0..60)
                require(parts[3] in setOf("news", "technical", "cultural", "functional"))
                val previous = if (parts[4] == "-") emptySet() else parts[4].split(',').toSet()
                require(previous.size <= 4 && previous.all {
                    it.length in 2..80 && AdaptiveNgramModel.WORD_REGEX.matches(it) &&
                        normalize(it) == it && !SuggestionWordRules.isExcluded(it)
                })
                // put returns the earlier value, so a duplicate word fails here.
                require(entries.put(word, Entry(word, parts[1], score, parts[3] == "news", previous)) == null)
                require(entries.size <= MAX_ENTRIES)
            }
            require(entries.isNotEmpty())
            val sha = hex(sha256(text.encodeToByteArray()))
            return CurrentVocabulary(entries.toMap(), sha, day, 0)
        }

        // Maps the typographic apostrophe to ASCII and lowercases in the root locale, so results
        // do not depend on the device language.
        private fun normalize(word: String): String =
            word.replace('\u2019', '\'').lowercase(Locale.ROOT)

        // Counts days from 1970-01-01 using a calendar year that starts in March, which puts the
        // leap day last, in 400-year eras of 146,097 days. For example, 1970-01-01 gives
        // adjustedYear 1969, era 4, dayOfYear 306 and dayOfEra 135080, and 584388 + 135080 −
        // 719468 = 0.
        fun epochDay(date: String): Long {
            val match = Regex("""(\d{4})-(\d{2})-(\d{2})""").matchEntire(date)
                ?: throw IllegalArgumentException("not an ISO date: $date")
            val value = match.destructured.toList().map(String::toLong)
            val year = value[0]
            val month = value[1]
            val day = value[2]
            val leap = year % 4 == 0L && (year % 100 != 0L || year % 400 == 0L)
            val monthLengths = longArrayOf(31, if (leap) 29 else 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
            require(month in 1..12 && day in 1..monthLengths[month.toInt() - 1]) {
                "not a date: $date"
            }
            val adjustedYear = if (month <= 2) year - 1 else year
            // Subtracting 399 makes the division round down for year 0000 in January or February,
            // where adjustedYear is −1.
            val era = (if (adjustedYear >= 0) adjustedYear else adjustedYear - 399) / 400
            val yearOfEra = adjustedYear - era * 400
            val shiftedMonth = month + if (month > 2) -3 else 9
            val dayOfYear = (153 * shiftedMonth + 2) / 5 + day - 1
            val dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear
            return era * 146_097 + dayOfEra - 719_468
        }
    }
}
