package dev.localtype.keyboard

import dev.localtype.keyboard.AdaptiveNgramModel.PriorWeights
import java.io.BufferedReader
import java.io.Reader
import java.security.MessageDigest

/**
 * Encoder + parser for the prediction log — the on-disk form of [LogRecord].
 *
 * Tab-delimited, one record per line, tag-first. Tab and newline are the framing, so every free-text
 * value escapes `\` `TAB` `CR` `LF` `,` and U+0002. Format version: [VERSION].
 */
object PredictionLogCodec {

    const val VERSION = 1

    const val FLAVOR = "llm"

    const val SNAP_UNLOGGED = "unlogged"
    const val SNAP_SAME = "same"
    const val SNAP_REBUILD = "rebuild"
    const val SNAP_FILE = "file"
    const val SNAP_PROCESS = "process"

    const val SNAP_PARTIAL_SUFFIX = "-partial"

    /** The `prior` header value when no prior is recorded. */
    const val PRIOR_NONE = "none"

    /** The `neural` header value when no neural asset is recorded. */
    const val NEURAL_NONE = "none"

    const val MAGIC_KEY = "localtype-log"

    /** Sentence-start sentinel; escaped as `\s`. */
    private const val START = '\u0002'

    /** The header keys a log carries. */
    val HEADER_KEYS = listOf(
        "app",
        "code",
        "flavor",
        "sdk",
        "file",
        "dict",
        "contextScope",
        "contextChars",
        "keyChars",
        "candidates",
        "prior",
        "priorWeights",
        "seeds",
        "neural",
        "correctionPolicy",
        "autocorrect",
        "webAutocorrect",
        "addedWords",
        "vocabulary",
        "vocabularyPolicy",
        "newsBoost",
        "personalLearning",
    )

    /** Header-key groups that [sameRanking] requires to be equal on both sides. */
    internal val CORRECTION_KEYS = listOf("correctionPolicy", "autocorrect", "webAutocorrect")
    internal val VOCABULARY_KEYS = listOf("vocabulary", "vocabularyPolicy", "newsBoost")

    /**
     * SHA-256 over the shipped seed tables: each phrase and sentence starter LF-terminated, the two
     * lists separated by a NUL line.
     */
    val SHIPPED_SEEDS: String by lazy {
        seedsDigest(AdaptiveNgramModel.DEFAULT_SEED_PHRASES, AdaptiveNgramModel.DEFAULT_SENTENCE_STARTERS)
    }

    /** The `neural` header entry: the asset's SHA-256, or [NEURAL_NONE] when there is none. */
    fun neuralHeader(sha256: String?): Map<String, String> {
        // The same lowercase 64-hex form that Field records require.
        require(sha256 == null || sha256.matches(SHA256)) { "invalid neural asset SHA-256" }
        return mapOf("neural" to (sha256 ?: NEURAL_NONE))
    }

    /** The recorded asset's digest — null when absent or [NEURAL_NONE]. */
    fun neuralDigest(header: Map<String, String>): String? = header["neural"].takeUnless { it == null || it == NEURAL_NONE }

    /**
     * True when two headers describe the same ranking: same prior, same neural digest, and equal
     * correction, vocabulary, added-words and personal-learning entries.
     */
    fun sameRanking(header: Map<String, String>, current: Map<String, String>) =
        samePrior(header, current) &&
            neuralDigest(header) == neuralDigest(current) &&
            (CORRECTION_KEYS + VOCABULARY_KEYS).all { header[it] == current[it] } &&
            header["addedWords"] == current["addedWords"] && header["personalLearning"] == current["personalLearning"]

    /** True when the header was written by the build with [versionCode]. */
    fun sameBuild(header: Map<String, String>, versionCode: Int) = header["code"] == versionCode.toString()

    /** The correction header entries: the policy name and the two autocorrect settings. */
    fun correctionHeader(policy: String, autocorrect: Boolean, webAutocorrect: Boolean): Map<String, String> {
        // The shape the reader's grammar accepts, guarded here at the source.
        require(policy.isNotBlank() && policy.length <= 80)
        // A tab or line break would split the header line it is written into.
        require(policy.all { it != '\n' && it != '\r' && it != '\t' })
        return mapOf(
            "correctionPolicy" to policy,
            "autocorrect" to bit(autocorrect),
            "webAutocorrect" to bit(webAutocorrect),
        )
    }

    /** A word a repair record may carry: 1 to 80 chars matching [AdaptiveNgramModel.WORD_REGEX]. */
    internal fun repairWord(word: String) = word.length in 1..80 && word.matches(AdaptiveNgramModel.WORD_REGEX)

    /**
     * The digest of a seed set: seed phrases then sentence starters, each term LF-terminated, the two
     * groups separated by one NUL line. A term holding a newline or NUL is rejected.
     */
    fun seedsDigest(seedPhrases: List<String>, sentenceStarters: List<String>): String {
        val bytes = buildString {
            for (term in seedPhrases + sentenceStarters) {
                // Every term is checked before anything is appended, so an invalid term fails
                // before any digest is computed.
                require('\n' !in term && '\u0000' !in term) { "a seed phrase or starter holds a newline or NUL" }
            }
            for (phrase in seedPhrases) append(phrase).append('\n')
            // The NUL line separates the two groups, so moving a term between them changes the
            // digest. Phrases `[a]` with no starters hash `a\n\0\n`, while starters `[a]` with no
            // phrases hash `\0\na\n`.
            append('\u0000').append('\n')
            for (starter in sentenceStarters) append(starter).append('\n')
        }.toByteArray(Charsets.UTF_8)
        // The output is lowercase two-digit hex per byte, 64 chars in all, the same form SHA256
        // accepts.
        return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }

    /**
     * The header's `prior` entry plus the `priorWeights` and `seeds` companions: the prior's digest
     * (or [PRIOR_NONE]), its three coefficients, and the seed-table digest.
     */
    fun priorHeader(
        sha256: String?,
        weights: PriorWeights,
        seeds: String = SHIPPED_SEEDS,
    ): Map<String, String> = linkedMapOf(
        "prior" to (sha256 ?: PRIOR_NONE),
        "priorWeights" to "${weights.weight},${weights.floor},${weights.fade}",
        "seeds" to seeds,
    )

    /** The recorded prior's digest — null for absent, empty and the [PRIOR_NONE] spelling. */
    fun priorDigest(header: Map<String, String>): String? =
        header["prior"]?.takeIf { it.isNotEmpty() && it != PRIOR_NONE }

    /**
     * The recorded prior coefficients: [PriorWeights.DEFAULT] when the key is absent, null when the
     * value is unreadable.
     */
    fun priorWeights(header: Map<String, String>): PriorWeights? {
        // An empty value splits into one empty part that fails toFloatOrNull, so the result is
        // null, not DEFAULT.
        val raw = header["priorWeights"] ?: return PriorWeights.DEFAULT
        // Exactly three floats; anything else is unreadable.
        val parts = raw.split(',').map { it.toFloatOrNull() ?: return null }
        // `1,2` and `1,2,3,4` both parse as floats but are unreadable.
        if (parts.size != 3) return null
        return runCatching { PriorWeights(parts[0], parts[1], parts[2]) }.getOrNull() // the constructor may reject the values
    }

    /**
     * True when both headers carry the same prior digest and, when there is a prior, the same
     * coefficients and seed digest.
     */
    fun samePrior(header: Map<String, String>, current: Map<String, String>): Boolean {
        val recorded = priorDigest(header)
        if (recorded != priorDigest(current)) return false
        if (recorded == null) return true // no prior on either side
        return header["priorWeights"] == current["priorWeights"] && header["seeds"] == current["seeds"]
    }

    /**
     * Escape one free-text field: `\`, tab, LF, CR, `,` and U+0002 become two-character sequences;
     * a value without them is returned as is.
     */
    fun escape(s: String): String {
        // When nothing needs escaping, the same string is returned with no copy.
        if (s.none { it == '\\' || it == '\t' || it == '\n' || it == '\r' || it == ',' || it == START }) return s
        val out = StringBuilder(s.length + 8)
        for (ch in s) {
            when (ch) {
                '\\' -> out.append("\\\\")
                '\t' -> out.append("\\t")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                ',' -> out.append("\\,")
                // The sentinel never appears raw on disk; it is stored as `\s`.
                START -> out.append("\\s")
                else -> out.append(ch)
            }
        }
        return out.toString()
    }

    /** Reverse [escape]; null if an escape is dangling or not one of its six sequences. */
    fun unescape(s: String): String? {
        if (s.indexOf('\\') < 0) return s
        val out = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val ch = s[i]
            // A backslash with nothing after it falls through to the branch below and makes the
            // value unreadable.
            if (ch == '\\' && i + 1 < s.length) {
                out.append(
                    when (s[i + 1]) {
                        't' -> '\t'
                        'n' -> '\n'
                        'r' -> '\r'
                        's' -> START
                        '\\' -> '\\'
                        ',' -> ','
                        else -> return null
                    },
                )
                i += 2
            } else if (ch == '\\') {
                return null
            } else {
                out.append(ch)
                i++
            }
        }
        return out.toString()
    }

    /** Encode one record to its line, tag first. */
    fun encode(r: LogRecord): String {
        // Offer, the longest record, has 14 fields.
        val f = ArrayList<String>(14)
        f.add(r.tag)
        when (r) {
            is LogRecord.Snapshot -> {
                f.add(escape(r.reason))
                f.add(r.rows.toString())
            }

            is LogRecord.Unigram -> {
                f.add(escape(r.word))
                f.add(r.count.toString())
            }

            is LogRecord.Bigram -> {
                f.add(escape(r.prev))
                f.add(escape(r.next))
                f.add(r.count.toString())
            }

            // The end marker is the tag alone, which decodes with count(1).
            LogRecord.SnapshotEnd -> { }

            is LogRecord.Dropped -> f.add(r.blocks.toString())

            is LogRecord.Field -> {
                f.add(r.seq.toString())
                f.add(bit(r.restart))
                f.add(bit(r.autocorrect))
                f.add(bit(r.profanity))
                f.add(r.model.toString())
                f.add(bit(r.emoji))
                // Optional suffix: the field's neural asset digest, omitted when absent.
                r.neuralSha256?.let {
                    // The decoder accepts only 64 lowercase hex chars in the eighth field, so the
                    // same check runs before writing.
                    require(SHA256.matches(it)) { "invalid field neural asset SHA-256" }
                    f.add(it)
                }
            }

            is LogRecord.Word -> {
                f.add(r.wid.toString())
                f.add(r.fieldSeq.toString())
                f.add(escape(r.sentence))
                f.add(bit(r.cut))
                f.add(bit(r.ss))
                f.add(escape(r.prev))
                f.add(bit(r.revisit))
            }

            is LogRecord.Offer -> {
                f.add(r.wid.toString())
                f.add(r.p.toString())
                f.add(escape(r.prefix))
                f.add(escape(r.mode.toString()))
                f.add(escape(r.branch.toString()))
                f.add(bit(r.shown))
                // Words are escaped but `:` is not, so a word may hold colons. The decoder splits
                // each item at its last colon, because the count never contains one. Example:
                // `x:y` with count 3 is written `x:y:3`.
                f.add(r.ranked.joinToString(",") { (w, c) -> "${escape(w)}:$c" })
                f.add(encodeList(r.slots))
                f.add(escape(r.src3))
                f.add(r.model.toString())
                f.add(r.dict.toString())
                f.add(r.us.toString())
                f.add(r.rus.toString())
            }

            is LogRecord.Tap -> {
                f.add(r.wid.toString())
                f.add(r.p.toString())
                f.add(r.idx.toString())
                f.add(escape(r.word))
                f.add(escape(r.src.toString()))
                f.add(bit(r.ps))
            }

            is LogRecord.Typed -> {
                f.add(r.wid.toString())
                f.add(escape(r.typed))
                f.add(escape(r.committed))
                f.add(escape(r.sep.toString()))
                f.add(bit(r.corrected))
                f.add(bit(r.learned))
                f.add(bit(r.ps))
            }

            is LogRecord.Repair -> {
                // These are the same checks the FIX decoder applies, so every line written here
                // decodes back. Invalid input fails here with IllegalArgumentException instead.
                require(
                    r.wid > 0 &&
                        repairWord(r.original) &&
                        repairWord(r.replacement) &&
                        r.outcome in "OPJU" &&
                        (!r.learned || r.outcome == 'P') &&
                        (r.prev.isEmpty() || r.prev == START.toString() || repairWord(r.prev)),
                )
                f.add(r.wid.toString())
                f.add(escape(r.original))
                f.add(escape(r.replacement))
                f.add(r.outcome.toString())
                f.add(bit(r.learned))
                // The predecessor: empty, the sentence-start sentinel, or a repair word.
                f.add(escape(r.prev))
            }

            is LogRecord.Abandon -> {
                f.add(r.wid.toString())
                f.add(escape(r.why.toString()))
            }

            is LogRecord.Revisit -> f.add(r.wid.toString())

            is LogRecord.Mutation -> {
                f.add(r.fieldSeq.toString())
                f.add(escape(r.word))
                f.add(escape(r.prev))
            }

            is LogRecord.FieldEnd -> {
                f.add(r.seq.toString())
                f.add(r.dup.toString())
                f.add(r.stale.toString())
                f.add(r.single.toString())
                f.add(r.unverifiedShort.toString())
                f.add(r.unverifiedForeign.toString())
                f.add(r.unknown.toString())
                f.add(r.revisit.toString())
                f.add(r.x.toString())
            }
        }
        return f.joinToString("\t")
    }

    /** Encode a block: one LF-terminated [encode] line per record, nothing around them. */
    fun encodeBlock(records: List<LogRecord>): String =
        buildString { for (r in records) append(encode(r)).append('\n') }

    /** Decoder accounting: corrupt lines vs. well-formed records this build doesn't know (forward-compat). */
    class DecodeStats(var malformed: Int = 0, var unknown: Int = 0) {
        val total get() = malformed + unknown
    }

    /** Structural fence violation. */
    private class MalformedLine : RuntimeException() {
        /**
         * Returning this skips stack capture, which keeps the cost low since the exception is
         * thrown per bad line as ordinary control flow.
         */
        override fun fillInStackTrace(): Throwable = this
    }

    /**
     * These must match the tags decodeFields handles, or a broken line of that kind is counted as
     * unknown instead of malformed.
     */
    private val TAGS = setOf("SNAP", "U", "B", "END", "DROP", "F", "W", "O", "T", "Y", "A", "R", "X", "EF", "FIX")

    /** SHA-256 asset key. */
    private val SHA256 = Regex("[0-9a-f]{64}")

    /**
     * Decode one line to a [LogRecord], or null when malformed or unknown; [stats], when given,
     * counts which of the two it was.
     */
    fun decode(line: String, stats: DecodeStats? = null): LogRecord? {
        // An empty line splits to `[""]`, whose tag is not in TAGS, so without this check it would
        // count as unknown rather than malformed.
        if (line.isEmpty()) {
            stats?.let { it.malformed += 1 }
            return null
        }
        val fields = line.split('\t')
        var r: LogRecord? = null
        try {
            r = decodeFields(fields)
        } catch (ignored: MalformedLine) {
            // counted below
        }
        if (r == null) {
            // fields[0] always exists because split returns at least one element. A known tag with
            // a broken shape is malformed; any other tag is counted as unknown.
            stats?.let { if (fields[0] in TAGS) it.malformed += 1 else it.unknown += 1 }
        }
        return r
    }

    /** Decode a line's fields; throws [MalformedLine] when a known tag's shape is broken, null for an unknown tag. */
    private fun decodeFields(fields: List<String>): LogRecord? {
        val p = Fields(fields)
        val tag = fields[0]
        return when (tag) {
            "SNAP" -> {
                p.count(3)
                LogRecord.Snapshot(p.str(1), p.int(2))
            }

            "U" -> {
                p.count(3)
                LogRecord.Unigram(p.str(1), p.int(2))
            }

            "B" -> {
                p.count(4)
                LogRecord.Bigram(p.str(1), p.str(2), p.int(3))
            }

            "END" -> {
                p.count(1)
                LogRecord.SnapshotEnd
            }

            "DROP" -> {
                p.count(2)
                LogRecord.Dropped(p.int(1))
            }

            "F" -> {
                // 8 = digest-carrying, 7 = digest-free.
                if (fields.size != 7 && fields.size != 8) throw MalformedLine()
                val neuralSha256 = if (fields.size == 8) {
                    // An eighth field that is not a lowercase SHA-256 makes the whole line
                    // malformed.
                    p.str(7).also { if (!SHA256.matches(it)) throw MalformedLine() }
                } else {
                    null
                }
                LogRecord.Field(p.int(1), p.bool(2), p.bool(3), p.bool(4), p.int(5), p.bool(6), neuralSha256)
            }

            "W" -> {
                p.count(8)
                LogRecord.Word(
                    p.int(1),
                    p.int(2),
                    p.str(3),
                    p.bool(4),
                    p.bool(5),
                    p.str(6),
                    p.bool(7),
                )
            }

            "O" -> {
                p.count(14)
                LogRecord.Offer(
                    p.int(1),
                    p.int(2),
                    p.str(3),
                    p.char(4),
                    p.char(5),
                    p.bool(6),
                    p.ranked(7),
                    p.list(8),
                    p.str(9),
                    p.int(10),
                    p.int(11),
                    p.int(12),
                    p.int(13),
                )
            }

            "T" -> {
                p.count(7)
                LogRecord.Tap(
                    p.int(1),
                    p.int(2),
                    p.int(3),
                    p.str(4),
                    p.char(5),
                    p.bool(6),
                )
            }

            "Y" -> {
                p.count(8)
                LogRecord.Typed(
                    p.int(1),
                    p.str(2),
                    p.str(3),
                    p.char(4),
                    p.bool(5),
                    p.bool(6),
                    p.bool(7),
                )
            }

            "FIX" -> {
                p.count(7)
                val r = LogRecord.Repair(
                    p.int(1),
                    p.str(2),
                    p.str(3),
                    p.char(4),
                    p.bool(5),
                    p.str(6),
                )
                // The encoder's Repair checks are applied again to what was read, so a line that
                // is well shaped but out of range counts as malformed.
                if (!(
                        r.wid > 0 &&
                            repairWord(r.original) &&
                            repairWord(r.replacement) &&
                            r.outcome in "OPJU" &&
                            (!r.learned || r.outcome == 'P') &&
                            (r.prev.isEmpty() || r.prev == START.toString() || repairWord(r.prev))
                        )
                ) {
                    throw MalformedLine()
                }
                r
            }

            "A" -> {
                p.count(3)
                LogRecord.Abandon(p.int(1), p.char(2))
            }

            "R" -> {
                p.count(2)
                LogRecord.Revisit(p.int(1))
            }

            "EF" -> {
                p.count(10)
                LogRecord.FieldEnd(p.int(1), p.int(2), p.int(3), p.int(4), p.int(5), p.int(6), p.int(7), p.int(8), p.int(9))
            }

            "X" -> {
                p.count(4)
                LogRecord.Mutation(p.int(1), p.str(2), p.str(3))
            }

            else -> null // well-formed but not ours (forward-compat)
        }
    }

    // Field-level helpers, used only through the decoder. Any structural breach is a private
    // control-flow exception.
    private class Fields(private val fields: List<String>) {
        fun count(n: Int) {
            if (fields.size != n) throw MalformedLine()
        }

        fun str(i: Int): String = unescape(fields[i]) ?: throw MalformedLine()

        fun int(i: Int): Int = canonicalInt(fields[i]) ?: throw MalformedLine()

        fun bool(i: Int): Boolean = when (fields[i]) {
            "1" -> true
            "0" -> false
            else -> throw MalformedLine()
        }

        /**
         * Both an empty value and one that unescapes to more than one char are malformed. `\,` is
         * accepted and gives a single comma.
         */
        fun char(i: Int): Char = str(i).singleOrNull() ?: throw MalformedLine()

        fun list(i: Int): List<String> {
            val f = fields[i]
            // An empty field is the empty list. A list holding one empty string also encodes as an
            // empty field.
            return if (f.isEmpty()) {
                emptyList()
            } else {
                splitList(f).map { unescape(it) ?: throw MalformedLine() }
            }
        }

        fun ranked(i: Int): List<Pair<String, Int>> {
            val f = fields[i]
            return if (f.isEmpty()) {
                emptyList()
            } else {
                splitList(f).map { item ->
                    val colon = item.lastIndexOf(':')
                    if (colon < 0) throw MalformedLine()
                    (unescape(item.substring(0, colon)) ?: throw MalformedLine()) to
                        (canonicalInt(item.substring(colon + 1)) ?: throw MalformedLine())
                }
            }
        }

        // Only the exact Int.toString form: no leading zeros, no plus sign, no overflow.
        private fun canonicalInt(value: String): Int? =
            value.toIntOrNull()?.takeIf { it.toString() == value }

        /** Split a comma-joined field honoring `\,`. */
        private fun splitList(field: String): List<String> {
            val out = ArrayList<String>()
            val cur = StringBuilder()
            var i = 0
            while (i < field.length) {
                val ch = field[i]
                if (ch == ',') {
                    out.add(cur.toString())
                    cur.setLength(0)
                    i += 1
                } else if (ch == '\\' && i + 1 < field.length) {
                    // The escape pair is copied whole, so a `\,` never reads as a separator.
                    // Unescaping happens only after the split, since doing it first would turn
                    // `\,` into a bare comma. Example: member `a\` encodes as `a\\`, and `a\\,b`
                    // still splits into `a\\` and `b`.
                    cur.append(ch).append(field[i + 1])
                    i += 2
                } else {
                    cur.append(ch)
                    i += 1
                }
            }
            // The last member is always added, so `a,` splits into `a` and an empty member.
            out.add(cur.toString())
            return out
        }
    }

    /**
     * Emit the file header: the `#magic=VERSION` first line, then one `#key=value` per remaining
     * entry. Keys holding `=`, `#`, tab or line breaks, and values holding tab or line breaks, are rejected.
     */
    fun encodeHeader(fields: Map<String, String>): String {
        val out = StringBuilder().append('#').append(MAGIC_KEY).append('=').append(VERSION).append('\n')
        for ((key, value) in fields) {
            // The version line is always written first from VERSION, so a caller's own magic entry
            // cannot override or repeat it.
            if (key == MAGIC_KEY) continue
            // A key holding `=` would be cut at that character by parseHeader, and tab or line
            // breaks would break the one-entry-per-line framing.
            require(key.isNotEmpty() && key.all { it != '=' && it != '#' && it != '\n' && it != '\r' && it != '\t' }) {
                "bad header key: $key"
            }
            require(value.all { it != '\n' && it != '\r' && it != '\t' }) { "bad header value for $key" }
            out.append('#').append(key).append('=').append(value).append('\n')
        }
        return out.toString()
    }

    /**
     * Read a header's entries (leading `#` lines) up to the first other line. Call on a fresh reader.
     * Tolerates a missing version line; [read] refuses one.
     */
    fun readHeader(reader: Reader): Map<String, String> {
        val br = reader as? BufferedReader ?: BufferedReader(reader)
        val out = LinkedHashMap<String, String>()
        while (true) {
            val line = br.readLine() ?: break
            // The first non-`#` line has already been read at this point and is dropped, so the
            // reader cannot go on to yield records; read keeps that line instead.
            if (!line.startsWith('#')) break
            parseHeader(line)?.let { (key, value) -> out[key] = value }
        }
        return out
    }

    /**
     * One header line as an entry, null for a line that isn't `#key=value` with a non-empty key
     * (a lone `#`, a leading `=`, a line without `=`).
     */
    fun parseHeader(line: String): Pair<String, String>? {
        if (!line.startsWith('#')) return null
        val eq = line.indexOf('=')
        // eq is never 0 because the line starts with `#`; eq == 1 means an empty key. Splitting at
        // the first `=` lets values contain `=`: `#a=b=c` gives `a` and `b=c`.
        if (eq <= 1) return null
        return line.substring(1, eq) to line.substring(eq + 1)
    }

    /** Read a whole stream into its header entries and the lazy record sequence. */
    fun read(reader: Reader, stats: DecodeStats = DecodeStats()): Pair<Map<String, String>, Sequence<LogRecord>> {
        val br = reader as? BufferedReader ?: BufferedReader(reader)
        val header = LinkedHashMap<String, String>()
        var pending: String? = null
        while (true) {
            val line = br.readLine() ?: break
            if (line.startsWith('#')) {
                // A '#' line that isn't key=value counts as malformed; duplicate keys keep the last value.
                val entry = parseHeader(line)
                // These counts go into the same stats the records use, so a bad header line shows
                // up in total.
                if (entry == null) stats.malformed++ else header[entry.first] = entry.second
            } else {
                // readLine has consumed this first record line, so it is held and decoded first by
                // the sequence.
                pending = line
                break
            }
        }
        val version = header[MAGIC_KEY]
        // The version is checked eagerly, before any record is decoded. A missing or different
        // version fails with IllegalArgumentException.
        require(version == VERSION.toString()) {
            "not a typing log I can read: #$MAGIC_KEY=${version ?: "missing"}"
        }
        val first = pending
        val records = sequence {
            var line = first
            while (line != null) {
                decode(line, stats)?.let { yield(it) }
                line = br.readLine()
            }
        }
        // One-shot: the records are read from the same reader, so the sequence can be iterated only once.
        return header to records.constrainOnce()
    }

    /** Block fingerprint: SHA-256 over each row's UTF-8 bytes plus one LF each, lowercase hex. */
    fun blockHash(rows: List<String>): String {
        val sha = MessageDigest.getInstance("SHA-256")
        for (row in rows) {
            sha.update(row.toByteArray(Charsets.UTF_8))
            // Every row gets a trailing LF, the last one too, so hashing encode lines gives the
            // digest of encodeBlock's text. An empty list hashes empty input.
            sha.update('\n'.code.toByte())
        }
        return sha.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * These are the only two spellings Fields.bool accepts.
     */
    private fun bit(b: Boolean) = if (b) "1" else "0"

    /** Comma-join, escaping each member (so a `,` inside one doesn't read as a separator). */
    private fun encodeList(items: List<String>) = items.joinToString(",") { escape(it) }
}
