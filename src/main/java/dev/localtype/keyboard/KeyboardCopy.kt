/*
 * Holds one keyboard's personal data and turns it into line-based, tab-separated text and back.
 * encode writes a header row with the format number, then app and made rows, then "part" rows that
 * switch the current section, each followed by its data rows, and finally an "end" row holding the
 * number of rows written before it. decode checks the size, header and format first, then reads
 * line by line, keeping the current part and language in local variables so each data row lands in
 * the right group; the last line must be the matching end row. Fields go through escape on the way
 * out and fields on the way in, so any field within the length limit comes back unchanged.
 * learnedWord is a separate check that combines several word rules.
 */
package dev.localtype.keyboard

/**
 * A plain-text, tab-separated backup of one keyboard's personal data.
 */
data class KeyboardCopy(
    val versionName: String,
    val versionCode: Int,
    val made: String,
    val settings: Settings? = null,
    val words: List<Words>? = null,
    val saved: List<Saved>? = null,
    val learned: Learned? = null,
) {
    /** User preferences. */
    data class Settings(
        val values: List<Setting>,
        val tones: List<Tone> = emptyList(),
        val defaultTone: Int? = null,
    )
    /**
     * In decode the type is only ever 'b', 'i' or 's', taken from a one-character row tag under
     * the settings part.
     */
    data class Setting(val type: Char, val key: String, val value: String)
    data class Tone(val base: String, val tone: Int)

    /**
     * Added and blocked words for one language, written under a "part, words, language" row.
     */
    data class Words(
        val language: String,
        val added: List<Added>,
        val blocked: List<String>,
    )

    /** One added word with an optional display form. */
    data class Added(val word: String, val display: String? = null)

    /**
     * The code, when present, is written as an optional third column and read back with getOrNull.
     */
    data class Saved(val text: String, val code: String? = null)

    /**
     * Languages, sites and emoji are decoded only if a learned, sites or empty-named part row was
     * seen.
     */
    data class Learned(
        val languages: List<LearnedLanguage>,
        val sites: List<Site> = emptyList(),
        val emoji: List<String> = emptyList(),
    )

    /**
     * The pairs, contexts and spellings of one language, filled from rows that follow a "part,
     * learned, language" row.
     */
    data class LearnedLanguage(
        val language: String,
        val pairs: List<Pair>,
        val contexts: List<Context>,
        val spellings: List<Spelling>,
    )

    /**
     * This nested Pair shadows kotlin.Pair inside the class, which is why decode names kotlin.Pair
     * explicitly for its word-group tuples.
     */
    data class Pair(val previous: String, val next: String, val count: Int)

    /** The context words are encoded joined by spaces. */
    data class Context(
        val context: List<String>,
        val word: String,
        val observations: Int,
        val explicit: Int,
        val observed: Long,
    )
    /**
     * Written as a three-field "spelling" row.
     */
    data class Spelling(val word: String, val display: String)
    /**
     * Written as a four-field "site" row; a count or day that fails to parse drops the row on
     * decode.
     */
    data class Site(val host: String, val count: Int, val day: Long)

    /**
     * Outcomes of decode: a parsed copy, a format number above FORMAT, a copy that fails a
     * structural check, or text without a valid header.
     */
    sealed interface Read {
        data class Ok(val copy: KeyboardCopy) : Read
        data class Newer(val format: Int) : Read
        data object Damaged : Read
        data object NotACopy : Read
    }

    /**
     * A null words list counts as zero, as do the learned lists in pairCount.
     */
    val addedCount: Int get() = words.orEmpty().sumOf { it.added.size }
    val blockedCount: Int get() = words.orEmpty().sumOf { it.blocked.size }
    val pairCount: Int get() = learned?.languages.orEmpty().sumOf { it.pairs.size }

    companion object {
        const val FORMAT = 1
        const val HEADER = "localtype-copy"
        /**
         * Upper bound on lines in decode, header and end row included.
         */
        const val MAX_LINES = 1_200_000
        /**
         * 32 shl 20 is 33,554,432; decode compares it with the string length in chars.
         */
        const val MAX_BYTES = 32 shl 20
        /**
         * 32 * 1024 is 32,768 chars per field, measured before unescaping.
         */
        private const val MAX_FIELD_UNITS = 32 * 1024
        /**
         * A context row is kept only if it has between one and this many words.
         */
        private const val MAX_CONTEXT_WORDS = 3

        /** Render a copy as tab-separated rows, ending with a row count. */
        fun encode(copy: KeyboardCopy): String {
            // Rows are collected in a list so the end row can read size, the count of rows added
            // before it.
            val rows = buildList {
                add(row(HEADER, FORMAT.toString()))
                add(row("app", copy.versionName, copy.versionCode.toString()))
                add(row("made", copy.made))
                copy.settings?.let { settings ->
                    add(row("part", "settings"))
                    settings.values.forEach { add(row(it.type.toString(), it.key, it.value)) }
                    settings.tones.forEach { add(row("tone", it.base, it.tone.toString())) }
                    settings.defaultTone?.let { add(row("tones", it.toString())) }
                }
                // A bare "part, words" row lets decode tell an empty word list apart from a null
                // one, since it sets sawWords even when no language rows follow.
                if (copy.words != null) add(row("part", "words"))
                copy.words?.forEach { words ->
                    add(row("part", "words", words.language))
                    words.added.forEach {
                        add(
                            if (it.display == null) row("added", it.word) else row("added", it.word, it.display),
                        )
                    }
                    words.blocked.forEach { add(row("blocked", it)) }
                }
                copy.saved?.let { saved ->
                    add(row("part", "saved"))
                    saved.forEach {
                        add(if (it.code == null) row("text", it.text) else row("text", it.text, it.code))
                    }
                }
                copy.learned?.let { learned ->
                    add(row("part", "learned"))
                    learned.languages.forEach { language ->
                        add(row("part", "learned", language.language))
                        language.pairs.forEach {
                            add(row("pair", it.previous, it.next, it.count.toString()))
                        }
                        language.contexts.forEach {
                            add(
                                row(
                                    "context",
                                    it.context.joinToString(" "),
                                    it.word,
                                    it.observations.toString(),
                                    it.explicit.toString(),
                                    it.observed.toString(),
                                ),
                            )
                        }
                        language.spellings.forEach { add(row("spelling", it.word, it.display)) }
                    }
                    // The sites and emoji part rows are written even when their lists are empty,
                    // so the section order in the text stays fixed.
                    add(row("part", "sites"))
                    learned.sites.forEach {
                        add(row("site", it.host, it.count.toString(), it.day.toString()))
                    }
                    add(row("part", "emoji"))
                    learned.emoji.forEach { add(row("emoji", it)) }
                }
                // For a copy with only header, app and made rows this writes "end" with 3; decode
                // then sees 4 lines and requires the last to hold 4 - 1.
                add(row("end", size.toString()))
            }
            // The trailing newline matters because decode counts one line per newline and adds one
            // only when the text lacks a final newline.
            return rows.joinToString("\n", postfix = "\n")
        }

        /** Parse a copy; rows that don't fit their part are skipped. */
        fun decode(text: String): Read {
            // Rejects oversized input before any scanning or splitting work.
            if (text.length > MAX_BYTES) return Read.Damaged
            if (!text.startsWith("$HEADER\t")) return Read.NotACopy
            // The header line is cut at the first newline, or runs to the end if there is none,
            // and a Windows line ending is stripped.
            val header = text.substring(0, text.indexOf('\n').let {
                if (it < 0) text.length else it
            }).removeSuffix("\r")
            // A header field with a bad escape or too many chars makes the text not a copy, rather
            // than damaged.
            val fields = fields(header) ?: return Read.NotACopy
            if (fields.size != 2) return Read.NotACopy
            val format = fields[1].toIntOrNull() ?: return Read.NotACopy
            // A higher format may have rows this code can't read, so it is reported separately and
            // not parsed.
            if (format > FORMAT) return Read.Newer(format)
            if (format < FORMAT) return Read.Damaged
            // Examples: "a\nb\n" gives 2, and "a\nb" also gives 2, because the unterminated last
            // line is added.
            val expected = text.count { it == '\n' } + if (text.endsWith('\n')) 0 else 1
            // Fewer than 2 lines means there is room for no end row after the header.
            if (expected > MAX_LINES || expected < 2) return Read.Damaged

            // These defaults remain when the app or made rows are missing, and decode still
            // returns Ok.
            var app = ""
            var code = 0
            var made = ""
            // part and locale are set by each "part" row and decide where the following data rows
            // go.
            var part = ""
            var locale = ""
            var sawWords = false
            var sawLearnedGroup = false
            var sawSettings = false
            val settings = mutableListOf<Setting>()
            var tones = mutableListOf<Tone>()
            var defaultTone: Int? = null
            // Linked maps keep languages in the order their first part row appeared, and that
            // order is kept in the result.
            val wordGroups = linkedMapOf<String, kotlin.Pair<MutableList<Added>, MutableList<String>>>()
            val savedGroup = mutableListOf<Saved>()
            var sawSaved = false
            val learnedGroups =
                linkedMapOf<String, Triple<MutableList<Pair>, MutableList<Context>, MutableList<Spelling>>>()
            val sites = mutableListOf<Site>()
            val emoji = mutableListOf<String>()
            var count = 0
            var position = 0
            // Each pass takes one line; after the last line without a newline, position passes the
            // length and the loop ends.
            while (position < text.length) {
                var end = text.indexOf('\n', position)
                if (end < 0) end = text.length
                // A single carriage return before the newline is removed so CRLF text reads like
                // LF text.
                val finalCarriageReturn = end > position && text[end - 1] == '\r'
                val sourceLine = text.substring(position, if (finalCarriageReturn) end - 1 else end)
                position = end + 1
                // The header was already checked above, so the first line is only counted.
                if (count++ == 0) continue
                // One malformed field anywhere makes the whole copy damaged, unlike rows that
                // merely don't fit, which are skipped.
                val f = fields(sourceLine) ?: return Read.Damaged
                // The line count must equal the number in the end row plus one; blank lines inside
                // still count toward it.
                if (count == expected) {
                    if (
                        f.size != 2 || f[0] != "end" || f[1].toIntOrNull() != count - 1
                    ) return Read.Damaged
                    continue
                }
                // A blank line gives an empty field list and carries no data.
                if (f.isEmpty()) continue
                val tag = f[0]
                when {
                    tag == "app" && f.size == 3 -> {
                        app = f[1]
                        // A version code that isn't an integer becomes 0 instead of failing the
                        // copy.
                        code = f[2].toIntOrNull() ?: 0
                    }
                    tag == "made" && f.size == 2 -> made = f[1]
                    tag == "part" && f.size >= 2 -> {
                        part = f[1]
                        // Part rows without a third field, such as sites or emoji, reset the
                        // language to empty.
                        locale = f.getOrElse(2) { "" }
                        when {
                            part == "words" -> {
                                sawWords = true
                                // A repeated part row for the same language keeps the existing
                                // group, so its rows merge into it.
                                if (locale.isNotEmpty() && wordGroups[locale] == null) {
                                    wordGroups[locale] = kotlin.Pair(mutableListOf(), mutableListOf())
                                }
                            }
                            part == "saved" -> sawSaved = true
                            part == "settings" -> sawSettings = true
                            part == "learned" -> {
                                sawLearnedGroup = true
                                if (locale.isNotEmpty() && learnedGroups[locale] == null) {
                                    learnedGroups[locale] = Triple(
                                        mutableListOf(),
                                        mutableListOf(),
                                        mutableListOf(),
                                    )
                                }
                            }
                            // An empty part name also marks learned data, so sites and emoji can
                            // be kept without a learned part row.
                            part == "sites" || part.isEmpty() -> sawLearnedGroup = true
                        }
                    }
                    // A settings row is a one-letter type tag plus key and value, for example "b,
                    // key, value".
                    part == "settings" && tag.length == 1 && tag[0] in "bis".toCharArray() &&
                        f.size == 3 -> settings += Setting(tag[0], f[1], f[2])
                    part == "settings" && tag == "tone" && f.size == 3 -> {
                        f[2].toIntOrNull()?.let { tones += Tone(f[1], it) }
                    }
                    part == "settings" && tag == "tones" && f.size == 2 -> {
                        defaultTone = f[1].toIntOrNull()
                    }
                    part == "words" && tag == "added" && f.size in 2..3 -> {
                        // Rows under a part with no language, or with one whose group was never
                        // made, find no group and are dropped.
                        wordGroups[locale]?.first?.add(Added(f[1], f.getOrNull(2)))
                    }
                    part == "words" && tag == "blocked" && f.size == 2 -> {
                        wordGroups[locale]?.second?.add(f[1])
                    }
                    part == "saved" && tag == "text" && f.size in 2..3 -> {
                        savedGroup += Saved(f[1], f.getOrNull(2))
                    }
                    part == "learned" && tag == "pair" && f.size == 4 -> {
                        // A count that isn't an integer drops just this pair.
                        val count = f[3].toIntOrNull()
                        if (count != null) learnedGroups[locale]?.first?.add(Pair(f[1], f[2], count))
                    }
                    part == "learned" && tag == "context" && f.size == 6 -> {
                        // Splitting drops empty pieces, so "a  b" gives two words, and a field of
                        // only spaces gives none and fails the size check.
                        val words = f[1].split(' ').filter { it.isNotEmpty() }
                        val observations = f[3].toIntOrNull()
                        val explicit = f[4].toIntOrNull()
                        val observed = f[5].toLongOrNull()
                        if (
                            words.size in 1..MAX_CONTEXT_WORDS && observations != null && explicit != null &&
                                observed != null
                        ) {
                            learnedGroups[locale]?.second?.add(
                                Context(words, f[2], observations, explicit, observed),
                            )
                        }
                    }
                    part == "learned" && tag == "spelling" && f.size == 3 -> {
                        learnedGroups[locale]?.third?.add(Spelling(f[1], f[2]))
                    }
                    part == "sites" && tag == "site" && f.size == 4 -> {
                        val count = f[2].toIntOrNull()
                        val day = f[3].toLongOrNull()
                        if (count != null && day != null) sites += Site(f[1], count, day)
                    }
                    // Emoji rows are only used if the learned result is built at all, which
                    // depends on sawLearnedGroup.
                    part == "emoji" && tag == "emoji" && f.size == 2 -> emoji += f[1]
                    else -> Unit
                }
            }
            // Every learned language, including one with no rows, becomes a LearnedLanguage, in
            // first-seen order.
            val learned = if (sawLearnedGroup) {
                Learned(
                    learnedGroups.map { (language, groups) ->
                        LearnedLanguage(language, groups.first, groups.second, groups.third)
                    },
                    sites,
                    emoji,
                )
            } else null
            return Read.Ok(
                KeyboardCopy(
                    versionName = app,
                    versionCode = code,
                    made = made,
                    settings = if (!sawSettings) {
                        null
                    } else Settings(settings, tones, defaultTone)
                    ,
                    words = if (sawWords) {
                        wordGroups.map { (language, groups) ->
                            Words(language, groups.first, groups.second)
                        }
                    } else null,
                    saved = if (sawSaved) savedGroup else null,
                    learned = learned,
                ),
            )
        }

        /**
         * Whether a learned word from a copy may be accepted: it has a valid
         * size, is already normalized, matches the stored word rule, is long
         * enough when it follows another word, and is not excluded from
         * suggestions.
         */
        fun learnedWord(word: String, language: LanguageProfile, follower: Boolean): Boolean =
            PersonalLearningCodec.validWordSize(word) &&
                AdaptiveNgramModel.normalize(word) == word &&
                WordRule.STORED.matches(word) &&
                (!follower || word.length >= 2 || word in language.oneLetterWords) &&
                !SuggestionWordRules.isExcluded(word, language)

        /**
         * Every field is escaped before joining, so a tab inside a field can never split it when
         * read back.
         */
        private fun row(vararg fields: String): String = fields.joinToString("\t") { escape(it) }

        private fun escape(s: String): String {
            // Returns the string as is when it has no backslash or control char, which is the
            // common case.
            if (s.none { it == '\\' || it < '\u0020' || it == '\u007F' }) return s
            return buildString(s.length + 8) {
                for (c in s) {
                    when {
                        c == '\\' -> append("\\\\")
                        c == '\t' -> append("\\t")
                        c == '\n' -> append("\\n")
                        c == '\r' -> append("\\r")
                        // Other control chars become two lowercase hex digits, for example char 1
                        // as "\x01" and DEL as "\x7f".
                        c < '\u0020' || c == '\u007F' -> {
                            append("\\x")
                            append(c.code.toString(16).padStart(2, '0'))
                        }
                        else -> append(c)
                    }
                }
            }
        }

        private fun fields(line: String): List<String>? {
            // An empty line gives no fields, where split would have given one empty field.
            if (line.isEmpty()) return emptyList()
            val out = ArrayList<String>(4)
            for (field in line.split('\t')) {
                // The limit applies to the escaped text, so a field near the limit may decode
                // shorter.
                if (field.length > MAX_FIELD_UNITS) return null
                if ('\\' !in field) {
                    out += field
                    continue
                }
                out += buildString(field.length) {
                    var i = 0
                    while (i < field.length) {
                        val c = field[i]
                        if (c != '\\') {
                            append(c)
                            i++
                            continue
                        }
                        // An unknown escape letter, or a backslash at the end of a field where
                        // getOrNull is null, makes the line invalid.
                        when (field.getOrNull(i + 1)) {
                            '\\' -> {
                                append('\\')
                                i += 2
                            }
                            't' -> {
                                append('\t')
                                i += 2
                            }
                            'n' -> {
                                append('\n')
                                i += 2
                            }
                            'r' -> {
                                append('\r')
                                i += 2
                            }
                            'x' -> {
                                // Up to two chars after "\x" are taken, clamped to the field end,
                                // so a short escape is caught by the length check below.
                                val hex = field.substring(
                                    minOf(i + 2, field.length),
                                    minOf(i + 4, field.length),
                                )
                                if (
                                    hex.length != 2 ||
                                    hex.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }
                                ) return null
                                val code = hex.toInt(16)
                                // Only control characters may be written as hex escapes.
                                if (code >= 0x20 && code != 0x7F) return null
                                append(code.toChar())
                                i += 4
                            }
                            else -> return null
                        }
                    }
                }
            }
            return out
        }

    }
}
