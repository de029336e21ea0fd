/*
 * Holds a read-only vocabulary pack for one language and converts it to and from a tab-separated
 * text format. strict parses a pack exactly and throws on the first problem, while lenient imports
 * loose word lists, filling in defaults and counting dropped lines. Both parsers validate each
 * line through entry and finish in build, which groups entries by kind into one dictionary per
 * kind and hashes the raw text. At lookup time candidates asks each kind's dictionary for
 * completions, rescores them from the pack's own entries and applies fade to fading kinds. encode
 * writes headers and entries back in the layout the parsers read.
 */
package dev.localtype.keyboard

/**
 * A per-language word pack: header lines followed by one entry per line, each
 * with a normalized key, its display form, a score and a [Kind].
 *
 * Entries of a fading kind lose score as the pack's observed date ages; the
 * other kinds keep their score.
 */
class WordPack private constructor(
    val id: String,
    val language: String,
    val name: String,
    val observedDay: Long?,
    private val entries: Map<String, Entry>,
    private val byKind: Map<Kind, WordDictionary>,
    private val minPrefixes: Map<Kind, Int>,
    val sha256: String
) {
    val size: Int get() = entries.size
    val words: Set<String> get() = entries.keys

    /**
     * Percentage of a fading entry's score kept on [epochDay]: 100 within [FULL_DAYS]
     * of the observed date, 50 until [END_DAYS], otherwise 0.
     */
    fun fade(epochDay: Long): Int {
        // Without an observed date a fading entry gets 0, which is why strict demands one and
        // lenient falls back to today.
        val observed = observedDay ?: return 0
        val age = epochDay - observed
        // Example with observed day 100: day 150 gives age 50 and 100; day 170 gives age 70 and
        // 50; day 220 gives age 120 and 0. A day before the observed date also gives 0.
        if (age < 0 || age >= END_DAYS) return 0
        return if (age < FULL_DAYS) 100 else 50
    }

    /**
     * Scans every entry on each call.
     */
    fun count(kind: Kind): Int = entries.values.count { it.kind == kind }

    @Suppress("unused")
    fun contains(word: String): Boolean = word in entries

    fun entry(word: String): Entry? = entries[word]

    fun minPrefix(kind: Kind): Int = minPrefixes[kind] ?: MIN_PREFIX

    /**
     * Integer division rounds down, so a score of 41 at 50 percent becomes 20.
     */
    fun score(entry: Entry, epochDay: Long): Int =
        // Only fading kinds lose score with age.
        if (entry.kind.fades) entry.score * fade(epochDay) / 100 else entry.score

    /**
     * Completions for [key] from every kind whose prefix floor is met, scored for
     * [epochDay], with entries whose score has dropped to zero left out.
     */
    internal fun candidates(key: String, epochDay: Long, pool: Int): List<Pair<String, Int>> {
        // Only letters count toward the prefix floor, so "o'b" counts as two letters.
        val letters = key.count { it.isLetter() }
        // A fading kind is skipped entirely once its fade reaches 0. The dictionary's own score is
        // discarded and replaced by the entry's current score. Results come back in the order
        // kinds first appeared in the pack and are not sorted here.
        return byKind.asSequence()
            .filter { (kind, _) ->
                letters >= minPrefix(kind)  && (!kind.fades || fade(epochDay) > 0)
            }
            .flatMap { (_, dict) -> dict.completions(key, pool) }
            .mapNotNull { (word, _) -> entries[word]?.let { word to score(it, epochDay) } }
            .filter { it.second > 0 }
            .toList()
    }

    /**
     * Gives id, language, entry count and the first 12 characters of the hash, for example
     * "med/en/250/3fa2…".
     */
    fun describe(): String = "$id/$language/$size/${sha256.take(12)}"

    /**
     * Writes the pack in the text format, with each of [sources] as a comment line
     * after the headers.
     */
    fun encode(sources: List<String> = emptyList()): String = buildString {
        append(FORMAT).append('\n')
        append("# id=").append(id).append('\n')
        append("# language=").append(language).append('\n')
        append("# name=").append(name).append('\n')
        // The observed day is written as an ISO date so both parsers can read it back.
        observedDay?.let { append("# observed=").append(isoDate(it)).append('\n') }
        // min-prefix is written only when the pack set its own floors.
        if (minPrefixes.isNotEmpty()) append("# min-prefix=").append(encodeMinPrefix(minPrefixes)).append('\n')
        // Source lines follow the headers. Because headers keeps the first occurrence of a key, a
        // source line shaped like a real header cannot replace it.
        sources.forEach { append("# ").append(it).append('\n') }
        // Entries are written in insertion order as key, display, score and kind id.
        entries.values.forEach { entry ->
            append(entry.word).append('\t')
                .append(entry.display).append('\t')
                .append(entry.score).append('\t')
                .append(entry.kind.id).append('\n')
        }
    }

    /** Result of [lenient]: the pack, if any line was usable, and the counts of dropped lines. */
    class Import(val pack: WordPack?, val skipped: Int, val overLimit: Int)

    enum class Kind(val id: String, val fades: Boolean) {
        TERM("term", false),
        DRUG("drug", false),
        OFFICE("office", false),
        /** Loses score as the pack's observed date ages. */
        OFFICEHOLDER("officeholder", true);

        companion object {
            /**
             * The match is case-sensitive. lenient lowercases kind ids before calling this, but
             * strict does not, so "Term" is rejected there.
             */
            fun of(id: String): Kind? = entries.firstOrNull { it.id == id }
        }
    }

    class Entry(val word: String, val display: String, val score: Int, val kind: Kind)

    @Suppress("unused")
    companion object {
        const val FORMAT = "# LocalType word pack v1"
        const val DEFAULT_SCORE = 30
        const val MAX_SCORE = 60

        /** Letters needed before a kind offers completions, unless the pack sets its own. */
        const val MIN_PREFIX = 3
        const val MAX_MIN_PREFIX = 8

        /** Days after the observed date during which fading entries keep their full score. */
        const val FULL_DAYS = 60

        /** Days after the observed date at which fading entries drop out; until then,
         *  past [FULL_DAYS], they keep half their score. */
        const val END_DAYS = 120

        const val MAX_ENTRIES = 20000
        const val MAX_WORD = 48
        const val MAX_CHARS = 1_048_576
        const val IMPORTED_PREFIX = "import-"

        /** Trims a word and normalizes it the way the n-gram model does. */
        fun normalize(word: String): String = AdaptiveNgramModel.normalize(word.trim())

        /**
         * Allows 1 to 48 characters of lowercase letters, digits and dashes, not starting with a
         * dash.
         */
        val ID = Regex("[a-z0-9][a-z0-9-]{0,47}")
        /**
         * Checks only the shape of a date, not whether the month or day exists.
         */
        private val ISO = Regex("\\d{4}-\\d{2}-\\d{2}")

        /** The language profile with words for [code], or null. */
        fun languageOf(code: String): LanguageProfile? =
            LanguageProfile.WITH_WORDS.firstOrNull { it.code == code }

        /**
         * Parses a pack exactly. Malformed or over-limit input is rejected as a whole.
         */
        fun strict(text: String, imported: Boolean = false): WordPack {
            require(text.length <= MAX_CHARS) { "pack too large" }
            // The byte-order mark is removed before the format line is compared.
            val lines = text.removePrefix("\uFEFF").lineSequence().toList()
            require(lines.firstOrNull() == FORMAT) { "not a LocalType word pack" }
            val headers = headers(lines)
            val id = headers["id"] ?: throw IllegalArgumentException("no id")
            // An id must carry "import-" exactly when the pack is parsed as imported, so built-in
            // and imported ids cannot overlap.
            require(ID.matches(id) && id.startsWith(IMPORTED_PREFIX) == imported) { "bad id" }
            val profile = headers["language"]?.let(::languageOf)
                ?: throw IllegalArgumentException("no language with words")
            val name = headers["name"]?.takeIf { it.isNotBlank() && it.length <= 80 }
                ?: throw IllegalArgumentException("no name")
            val observed = headers["observed"]?.let { CurrentVocabulary.epochDay(it) }
            // When the header is present but any item is bad, parseMinPrefix returns null, which
            // becomes an error. When the header is absent, the pack uses no floors of its own.
            val minPrefix = headers["min-prefix"]?.let { parseMinPrefix(it, strict = true) }
                ?: if (headers.containsKey("min-prefix")) throw IllegalArgumentException("bad min-prefix") else emptyMap()
            val entries = LinkedHashMap<String, Entry>()
            lines.filter { it.isNotBlank() && !it.startsWith('#') }.forEach { line ->
                val parts = line.split('\t')
                require(parts.size == 4) { "a line needs four columns" }
                val entry = entry(parts[0], parts[1], parts[2].toIntOrNull(), Kind.of(parts[3]), profile)
                    ?: throw IllegalArgumentException("bad entry: $line")
                // Keys must already be in normalized form, so a parsed pack stores them unchanged.
                require(entry.word == parts[0]) { "key not normalized" }
                // put returns the earlier entry for a repeated key, so a second occurrence fails.
                require(entries.put(entry.word, entry) == null) { "duplicate" }
                // The check runs after insertion, so entry number 20001 is the one that fails.
                require(entries.size <= MAX_ENTRIES) { "too many entries" }
            }
            require(entries.isNotEmpty()) { "empty pack" }
            require(observed != null || entries.values.none { it.kind.fades }) { "officeholders need observed=" }
            // The hash is taken over the full text as given, including any byte-order mark.
            return build(id, profile.code, name, observed, entries, minPrefix, text)
        }

        /** Import accepts a bare wordlist but keeps the same normalization rules.
         *  Unscored lines get the default. */
        fun lenient(text: String, fallbackId: String, fallbackLanguage: String, fallbackName: String, today: Long): Import {
            val lines = text.removePrefix("\uFEFF").lineSequence().toList()
            val headers = headers(lines)
            val profile = headers["language"]?.let(::languageOf)
                ?: languageOf(fallbackLanguage) ?: LanguageProfile.ENGLISH
            var id = headers["id"]?.lowercase()?.removePrefix(IMPORTED_PREFIX)
                ?.takeIf { ID.matches(IMPORTED_PREFIX + it) }
            if (id == null) {
                // Example: "My List.txt" becomes "mylisttxt", then "import-mylisttxt". Taking 32
                // characters keeps the prefixed id within the 48-character limit of ID.
                id = fallbackId.lowercase().filter { it in 'a'..'z' || it in '0'..'9' || it == '-' }
                    .trim('-').take(32).ifEmpty { "pack" }
            }
            id = IMPORTED_PREFIX + id
            val name = headers["name"]?.trim()?.takeIf { it.isNotEmpty() }?.take(80)
                ?: fallbackName.take(80).takeIf { it.isNotBlank() } ?: id
            // runCatching turns any failure to convert the date into null, so a bad date falls
            // back to today and fading entries start at full score.
            val observed = headers["observed"]?.takeIf { ISO.matches(it) }
                ?.let { runCatching { CurrentVocabulary.epochDay(it) }.getOrNull() } ?: today
            val minPrefix = headers["min-prefix"]?.let { parseMinPrefix(it, strict = false) } ?: emptyMap()
            val entries = LinkedHashMap<String, Entry>()
            var skipped = 0
            var overLimit = 0
            lines.filter { it.isNotBlank() && !it.startsWith('#') }.forEach { line ->
                val parts = line.split('\t').map(String::trim)
                val word = parts[0]
                val display = parts.getOrNull(1).orEmpty().ifEmpty { word }
                val score = parts.getOrNull(2).orEmpty().let { if (it.isEmpty()) DEFAULT_SCORE else it.toIntOrNull() }
                val kind = parts.getOrNull(3).orEmpty().let { if (it.isEmpty()) Kind.TERM else Kind.of(it.lowercase()) }
                val entry = if (parts.size > 4) null else entry(word, display, score, kind, profile)
                // Invalid lines and repeated keys count as skipped, and the first occurrence of a
                // key wins. Valid new words beyond MAX_ENTRIES count separately as over the limit.
                if (entry == null || entry.word in entries) skipped++
                else if (entries.size >= MAX_ENTRIES) overLimit++
                else entries[entry.word] = entry
            }
            val pack = if (entries.isEmpty()) null else build(id, profile.code, name, observed, entries, minPrefix, text)
            return Import(pack, skipped, overLimit)
        }

        /**
         * Reads only lines beginning "# " that contain '=' and only the five known keys, keeping
         * the first value for each. The format line has no '=', so it is never read as a header.
         */
        private fun headers(lines: List<String>): Map<String, String> = lines.asSequence()
            .filter { it.startsWith("# ") && it.contains('=') }
            .map { it.removePrefix("# ").substringBefore('=').trim() to it.substringAfter('=').trim() }
            .filter { it.first in setOf("id", "language", "name", "observed", "min-prefix") }
            .distinctBy { it.first }
            .toMap()

        /**
         * Example: "officeholder:5, term:4" gives OFFICEHOLDER 5 and TERM 4. Items need a known
         * kind, a colon and a length from 3 to 8, and each kind may appear once. In strict mode
         * the first bad item returns null; otherwise bad items are skipped.
         */
        fun parseMinPrefix(value: String, strict: Boolean): Map<Kind, Int>? {
            val result = LinkedHashMap<Kind, Int>()
            value.split(',').map(String::trim).filter(String::isNotEmpty).forEach { item ->
                val kind = Kind.of(item.substringBefore(':').trim().lowercase())
                val length = item.substringAfter(':', "").trim().toIntOrNull()
                if (!item.contains(':') || kind == null || length == null || length !in MIN_PREFIX..MAX_MIN_PREFIX || kind in result) {
                    if (strict) return null
                } else result[kind] = length
            }
            return result
        }

        /**
         * Writes kinds in declaration order, so the output does not depend on the map's order.
         */
        fun encodeMinPrefix(minPrefixes: Map<Kind, Int>): String =
            Kind.entries.filter(minPrefixes::containsKey).joinToString(",") { "${it.id}:${minPrefixes.getValue(it)}" }

        private fun entry(
            word: String,
            display: String,
            score: Int?,
            kind: Kind?,
            profile: LanguageProfile
        ): Entry? {
            // The key must be 2 to 48 characters, match the language's word rule and not be
            // excluded. The score must be 1 to 60, and a null score fails that range check.
            val key = normalize(word)
            if (kind == null || score !in 1..MAX_SCORE
                || key.length !in 2..MAX_WORD || !profile.wordRule.word.matches(key)
                || SuggestionWordRules.isExcluded(key, profile)) return null
            val surface = display.trim()
            // The trimmed display is kept only when it normalizes back to the key, so it can
            // differ from the key only in what normalize changes.
            return if (normalize(surface) == key) Entry(key, surface, score!!, kind) else null
        }

        private fun build(
            id: String,
            language: String,
            name: String,
            observed: Long?,
            entries: Map<String, Entry>,
            minPrefixes: Map<Kind, Int>,
            source: String
        ): WordPack {
            val profile = languageOf(language) ?: LanguageProfile.ENGLISH
            // Each kind gets its own dictionary, built from "word<TAB>score" lines.
            val dictionaries = entries.values.groupBy { it.kind }.mapValues { (_, values) ->
                WordDictionary.parse(values.asSequence().map { "${it.word}\t${it.score}" }, profile)
            }
            // The maps are copied with toMap before being stored.
            return WordPack(id, language, name, observed, entries.toMap(), dictionaries, minPrefixes.toMap(), hex(sha256(source.encodeToByteArray())))
        }

        fun isoDate(epochDay: Long): String {
            // Works in years that start on March 1, so the leap day falls at the end of the year.
            // Eras are 400-year blocks of 146097 days. Example: day 0 gives era 4, day-of-era
            // 135080, year-of-era 369, day-of-year 306, mp 10, month 1, year 1970 and day 1, which
            // is 1970-01-01.
            var z = epochDay + 719_468
            val era = (if (z >= 0) z else z - 146_096) / 146_097
            val doe = z - era * 146_097
            val yoe = (doe - doe / 1_460 + doe / 36_524 - doe / 146_096) / 365
            var year = yoe + era * 400
            val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
            val mp = (5 * doy + 2) / 153
            val month = mp + if (mp < 10) 3 else -9
            if (month <= 2) year += 1
            return "${year.toString().padStart(4, '0')}-${month.toString().padStart(2, '0')}-${(doy - (153 * mp + 2) / 5 + 1).toString().padStart(2, '0')}"
        }

    }
}
