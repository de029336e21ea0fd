/*
 * Loads a quantized one-layer CIFG language model from a single checksummed byte array and uses it
 * to predict and rank next words while the user types. The companion's load validates the header,
 * size and checksum, then walks the blob in file order to find each matrix's offset and scales,
 * and hands those offsets to the constructor, which builds token lookup tables and a
 * spelling-sorted list of offerable ids. A Session holds cell and projected-output state, and
 * advance steps only the tokens past the longest prefix it has already read. The resulting output
 * vector is dotted with embedding rows to score either every token, a spelling range, or a short
 * list of words.
 */
package dev.localtype.keyboard

import java.nio.charset.CharacterCodingException
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.tanh

/**
 * A one-layer CIFG (coupled input and forget gate) language model over a word
 * vocabulary: the LSTM with its input gate tied to the forget gate (i = 1 - f).
 *
 * Weights are signed bytes with one float scale per row, read in place from the file
 * blob. The output layer is tied to the embedding table, so a token's logit is the dot
 * product of the projected hidden state with its embedding row.
 *
 * Completion is a sorted range query over the offerable spellings, never a scan. A
 * [Session] carries the recurrent state across keystrokes: when the new context extends
 * what it already read, only the new tokens are stepped; otherwise it replays from the
 * start.
 *
 * [load] rejects any file whose magic, version, shape, size, checksum or vocabulary is off.
 */
class CifgModel private constructor(
    val vocabSize: Int,
    val embedDim: Int,
    val hidden: Int,
    /** The whole file; weights are read from it in place. */
    private val blob: ByteArray,
    private val embeddingAt: Int,
    private val embeddingScale: FloatArray,
    private val wxAt: Int,
    private val wxScale: FloatArray,
    private val wrAt: Int,
    private val wrScale: FloatArray,
    private val projAt: Int,
    private val projScale: FloatArray,
    private val bias: FloatArray,
    private val tokens: Array<String>,
) {
    /**
     * Capacity twice the vocabulary so filling it in init does not trigger rehashing; load rejects
     * duplicate tokens, so each spelling keeps exactly one id.
     */
    private val idByToken: HashMap<String, Int> = HashMap(tokens.size * 2)

    /**
     * Emojis by presentation-stripped spelling, first row kept where several tokens strip
     * to the same key. Feeds the fallback of [idOf]: an emoji written as ⚠️ maps to the
     * row for ⚠ instead of `<unk>`.
     */
    private val emojiByKey: HashMap<String, Int> = HashMap()

    /** Ids that may ever be offered, in id order. */
    private val offerable: IntArray

    /** The same ids in spelling order, with the spellings kept parallel for binary search. */
    private val bySpelling: IntArray
    /**
     * Sorted by String natural order, the same order lowerBound compares with, so every spelling
     * sharing a prefix forms one contiguous run.
     */
    private val spellings: Array<String>

    val offerableCount: Int get() = offerable.size

    val bosId: Int get() = BOS_ID
    val unkId: Int get() = UNK_ID

    // ------------------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------------------

    init {
        // index is already incremented when an emoji key is stored, hence index - 1 for that
        // token's own id.
        var index = 0
        for (token in tokens) {
            idByToken[token] = index++
            if (CifgTokenizer.isEmoji(token)) {
                val key = CifgTokenizer.stripPresentation(token)
                // The first token to claim a stripped key keeps it; later tokens stripping to the
                // same key are ignored.
                if (key !in emojiByKey) emojiByKey[key] = index - 1
            }
        }
        val offerableIds = ArrayList<Int>()
        for (id in tokens.indices) if (isOfferable(tokens[id])) offerableIds.add(id)
        offerable = offerableIds.toIntArray()
        // Offerable ids in id order serve the empty-prefix scan, and the spelling-sorted copy
        // serves prefix range queries.
        val sorted = offerableIds.sortedBy { tokens[it] }.toIntArray()
        bySpelling = sorted
        spellings = Array(sorted.size) { tokens[sorted[it]] }
    }

    /** A token spelling as an id; unknown spellings are [unkId]. */
    fun idOf(token: String): Int {
        // Exact spellings win over the emoji fallback, so a token present in both forms maps to
        // its own row.
        idByToken[token]?.let { return it }
        // Emojis fall back to their presentation-stripped spelling before giving up.
        if (CifgTokenizer.isEmoji(token)) {
            emojiByKey[CifgTokenizer.stripPresentation(token)]?.let { return it }
        }
        return UNK_ID
    }

    fun token(id: Int): String = tokens[id]

    /**
     * Encodes [beforeCursor] to ids, BOS first. The partial word at the cursor is not
     * encoded but returned as the prefix.
     */
    fun encode(beforeCursor: String): Encoded {
        val state = CifgTokenizer.context(beforeCursor)
        // One slot more than the tokens, because slot 0 holds BOS and token i goes to slot i + 1.
        val ids = IntArray(state.tokens.size + 1)
        ids[0] = BOS_ID
        for (i in state.tokens.indices) ids[i + 1] = idOf(state.tokens[i])
        return Encoded(ids, state.prefix)
    }

    class Encoded(val ids: IntArray, val prefix: String)

    data class Candidate(val word: String, val id: Int, val logit: Float)

    // ------------------------------------------------------------------------------
    // Inference
    // ------------------------------------------------------------------------------

    /**
     * The recurrent state for one context, advanced one token at a time. Reusable:
     * [advance] keeps the state when the new context extends what was read and steps only
     * the tail. Scratch buffers are allocated once per session.
     */
    fun newSession(): Session = Session()

    inner class Session private constructor(
        private val gates: FloatArray,
        private val hiddenOut: FloatArray,
    ) {
        /**
         * Each top-level session gets its own gate scratch of three blocks (forget, output,
         * candidate) and hidden scratch, both hidden wide.
         */
        constructor() : this(FloatArray(hidden * 3), FloatArray(hidden))

        /**
         * The memory carried from step to step; reset zeroes it together with out.
         */
        private val cell = FloatArray(hidden)

        /** The hidden state projected to embedding width; logits are its dot products with embedding rows. */
        private val out = FloatArray(embedDim)

        // The ids read so far, compared against the next advance.
        private var read = IntArray(64)
        /**
         * Only read[0 until readCount] is meaningful; the array may be longer after growth.
         */
        private var readCount = 0

        /** Recurrent steps run by the last advance or append. */
        var lastSteps = 0
            private set

        // Reused ranking buffers, top-K descending by score, ties to the lower id.
        private var topIds = IntArray(8)
        private var topScores = FloatArray(8)

        /** A session with its own state that shares this one's gate and hidden scratch buffers. */
        internal fun newBeamSlot(): Session = Session(gates, hiddenOut)

        /** A new session at the same state, continuing independently. */
        fun fork(): Session {
            // Starts from fresh scratch buffers, so the fork and this session can step
            // independently.
            val other = newSession()
            copyStateTo(other)
            return other
        }

        /**
         * gates and hiddenOut are not copied: step overwrites both before reading them, so only
         * cell, out and the read history define the state.
         */
        internal fun copyStateTo(target: Session) {
            cell.copyInto(target.cell)
            out.copyInto(target.out)
            // Grows the target's history exactly to readCount when it is too short; append and
            // advance grow it again later if needed.
            if (target.read.size < readCount) target.read = IntArray(readCount)
            read.copyInto(target.read, endIndex = readCount)
            target.readCount = readCount
            target.lastSteps = lastSteps
        }

        internal fun append(id: Int) {
            // Doubles the history when full, so a long run of appends reallocates only
            // occasionally.
            if (readCount == read.size) read = read.copyOf(read.size * 2)
            step(id)
            read[readCount++] = id
            lastSteps = 1
        }

        fun reset() {
            cell.fill(0f)
            out.fill(0f)
            // lastSteps is left as it was; advance sets it after replaying.
            readCount = 0
        }

        /**
         * Advances so the state corresponds to [ids]. When everything the session last read
         * is a prefix of [ids], only the rest is stepped; otherwise it replays from the start.
         */
        fun advance(ids: IntArray) {
            // Length of the common prefix between the new ids and the history, e.g. read [1,5,9]
            // against ids [1,5,9,12] gives 3.
            val shared = min(ids.size, readCount).let { limit ->
                var i = 0
                while (i < limit && ids[i] == read[i]) i++
                i
            }
            // A diverged or shortened context cannot be undone through a recurrence:
            // replay from the start.
            var from = shared
            // With read [1,5,9] and ids [1,5,7], shared is 2, below readCount 3, so the state is
            // reset and all three ids are stepped, giving lastSteps 3; the [1,5,9,12] case steps
            // only id 12, giving lastSteps 1.
            if (from < readCount) {
                reset()
                from = 0
            }
            // Sized to ids exactly, so every index written in the loop below fits.
            if (read.size < ids.size) read = read.copyOf(ids.size)
            for (i in from until ids.size) {
                step(ids[i])
                read[i] = ids[i]
            }
            readCount = ids.size
            lastSteps = ids.size - from
        }

        // ---- the step ----

        private fun step(token: Int) {
            // The recurrent input is out, the projected hidden state of width embedDim, so the
            // recurrent matrix has embedDim rows just like the input matrix.
            val e = embedDim
            val h = hidden
            val gateWidth = 3 * h
            // Each step starts its gate sums from the biases, which also clears the previous
            // step's sums.
            bias.copyInto(gates, endIndex = gateWidth)
            val emb = embeddingAt + token * e
            val embScale = embeddingScale[token]
            // Stage 1 — input and recurrent products for the three gate blocks
            // (forget, output, candidate), accumulated onto the bias.
            for (i in 0 until e) {
                // Dequantizes one embedding element with its token's row scale, then folds in row
                // i's scale of the input matrix, so the inner loop multiplies raw bytes only.
                val nodei = blob[emb + i].toFloat() * embScale * wxScale[i]
                // Reads the previous step's out; stage 4 overwrites out, so it must come after
                // this stage.
                val nodeh = out[i] * wrScale[i]
                val wxBase = wxAt + i * gateWidth
                val wrBase = wrAt + i * gateWidth
                // Gate j covers forget for j below h, output for h to 2h, and candidate for 2h to
                // 3h.
                for (j in 0 until gateWidth) {
                    gates[j] += blob[wxBase + j].toFloat() * nodei + blob[wrBase + j].toFloat() * nodeh
                }
            }
            // Stage 2 — the coupling: the cell keeps f of its memory and writes 1 - f of
            // the candidate.
            for (j in 0 until h) {
                // One sigmoid sets both gates: f keeps old memory and 1 - f admits the tanh
                // candidate, e.g. f = 0.75 keeps three quarters of the cell.
                val forget = sigmoid(gates[j])
                val memory = cell[j] * forget + (1f - forget) * tanh(gates[h * 2 + j])
                cell[j] = memory
                // Stage 3 — the output gate.
                hiddenOut[j] = sigmoid(gates[h + j]) * tanh(memory)
            }
            // Stage 4 — the projection back to embedding width, one quantized row at a
            // time.
            out.fill(0f)
            // Each projection row j is dequantized by projScale[j] applied to hiddenOut[j] once,
            // and the bytes are then accumulated across out.
            for (j in 0 until h) {
                val nodej = hiddenOut[j] * projScale[j]
                val projBase = projAt + j * e
                for (i in 0 until e) out[i] += blob[projBase + i].toFloat() * nodej
            }
        }

        // ---- logits and ranking ----

        /** Fills [into] with the logit of every token, four vocabulary rows at a time. */
        fun logits(into: FloatArray) {
            // into may be larger than the vocabulary; only its first vocabSize slots are written.
            require(into.size >= vocabSize)
            val e = embedDim
            // Four vocabulary rows per load of out[i].
            var id = 0
            // Full blocks of four rows; for a vocabulary of 10, ids 0 to 7 are done here and 8 and
            // 9 by the loop below.
            while (id <= vocabSize - 4) {
                var base0 = embeddingAt + id * e
                var base1 = base0 + e
                var base2 = base1 + e
                var base3 = base2 + e
                var l0 = 0f
                var l1 = 0f
                var l2 = 0f
                var l3 = 0f
                for (i in 0 until e) {
                    val outValue = out[i]
                    l0 += blob[base0 + i].toFloat() * outValue
                    l1 += blob[base1 + i].toFloat() * outValue
                    l2 += blob[base2 + i].toFloat() * outValue
                    l3 += blob[base3 + i].toFloat() * outValue
                }
                into[id] = l0 * embeddingScale[id]
                into[id + 1] = l1 * embeddingScale[id + 1]
                into[id + 2] = l2 * embeddingScale[id + 2]
                into[id + 3] = l3 * embeddingScale[id + 3]
                id += 4
            }
            while (id < vocabSize) {
                // Up to three leftover rows are scored one at a time.
                into[id] = score(id)
                id++
            }
        }

        /** The top [limit] offerable words starting with [prefix], ranked by the model alone. */
        fun topWords(prefix: String, limit: Int = 3): List<Candidate> {
            require(limit > 0)
            // The ranking buffers only grow; a smaller limit reuses the larger arrays with only
            // the first limit slots in use.
            if (topIds.size < limit) {
                topIds = IntArray(limit)
                topScores = FloatArray(limit)
            }
            var size = 0
            if (prefix.isEmpty()) {
                // With no prefix every offerable id is a candidate, scanned in id order.
                for (id in offerable) size = offer(id, score(id), size, limit)
            } else {
                // Starts at the first spelling at or after the prefix and stops at the first that
                // does not start with it, e.g. prefix "th" visits "than" through "thy" and stops
                // before "to".
                var index = lowerBound(prefix)
                while (index < spellings.size && spellings[index].startsWith(prefix)) {
                    val id = bySpelling[index]
                    size = offer(id, score(id), size, limit)
                    index++
                }
            }
            // Only the first size slots are valid; fewer than limit matches give a shorter list.
            return List(size) { Candidate(tokens[topIds[it]], topIds[it], topScores[it]) }
        }

        /** One keystroke: advance, then rank by the model. */
        fun predict(beforeCursor: String, limit: Int = 3): List<Candidate> {
            // advance reuses the state from the previous keystroke when the new context extends
            // it, so typing one more word usually costs one step.
            val encoded = encode(beforeCursor)
            advance(encoded.ids)
            return topWords(encoded.prefix, limit)
        }

        /**
         * Scores at most 16 given words as the next word after [contextBeforeWord].
         * Duplicates are scored once; words that are unknown or not offerable are dropped.
         */
        fun scoreWords(contextBeforeWord: String, candidates: List<String>): List<Candidate> {
            // The cap is checked before the empty case, so more than 16 words fails even though
            // nothing is scored yet.
            require(candidates.size <= 16) { "at most 16 correction words" }
            if (candidates.isEmpty()) return emptyList()
            // The trailing space ends the context at a word boundary, so by encode's contract its
            // last word is encoded rather than held back as the prefix.
            advance(encode(contextBeforeWord + " ").ids)
            return candidates.distinct().mapNotNull { word ->
                idByToken[word]?.takeIf { isOfferable(word) }
                    ?.let { Candidate(word, it, score(it)) }
            }
        }

        /** The logit of one vocabulary row under the current state. */
        internal fun score(id: Int): Float {
            // The same dequantized dot product as one row of logits: bytes times out, then times
            // the row's scale.
            var accumulator = 0f
            val row = embeddingAt + id * embedDim
            for (i in 0 until embedDim) accumulator += out[i] * blob[row + i]
            return accumulator * embeddingScale[id]
        }

        /** Keeps the best [count] ranked ids, descending, ties to the lower id. */
        private fun offer(id: Int, score: Float, size: Int, count: Int): Int {
            var current = size
            // With a full buffer, a candidate that does not beat the last entry is dropped at
            // once; otherwise the last slot is given up to make room.
            if (current == count) {
                if (!ahead(score, id, topScores[count - 1], topIds[count - 1])) return size
                current = count - 1
            }
            var slot = current
            // Insertion step: entries the candidate beats shift down one slot, e.g. scores [5,3,2]
            // with a new 4 at count 3 become [5,4,3].
            while (slot > 0 && ahead(score, id, topScores[slot - 1], topIds[slot - 1])) {
                topScores[slot] = topScores[slot - 1]
                topIds[slot] = topIds[slot - 1]
                slot--
            }
            topScores[slot] = score
            topIds[slot] = id
            // Size grows by one until it reaches count, then stays there.
            return if (size == count) size else size + 1
        }

        /**
         * A strict total order: equal scores are broken by the smaller id, so the ranking does not
         * depend on the order candidates were offered.
         */
        private fun ahead(score: Float, id: Int, otherScore: Float, otherId: Int): Boolean =
            score > otherScore || (score == otherScore && id < otherId)
    }

    /** The index of the first spelling not less than [key]. */
    private fun lowerBound(key: String): Int {
        // Binary search over the half-open range [low, high); a key greater than every spelling
        // yields spellings.size.
        var low = 0
        var high = spellings.size
        while (low < high) {
            val mid = (low + high) ushr 1
            if (spellings[mid] < key) low = mid + 1 else high = mid
        }
        return low
    }

    // ------------------------------------------------------------------------------
    // File format v1
    //
    // Little-endian and strict:
    //   bytes  0..3   magic "LTCF"
    //   bytes  4..7   format version (1)
    //   bytes  8..11  vocabulary size     V
    //   bytes 12..15  embedding width     E
    //   bytes 16..19  hidden width        H
    //   bytes 20..23  vocabulary byte length (the table below)
    //   per matrix, in read order (embedding V x E, input E x 3H, recurrent E x 3H,
    //   projection H x E):
    //     one float scale per row
    //     [rows x cols] signed bytes, row-major
    //     zero padding so the next array starts four-byte aligned
    //   3H float gate biases
    //   vocabulary table: V newline-terminated UTF-8 lines in id order
    //   last four bytes: CRC-32 of everything before them
    // ------------------------------------------------------------------------------

    companion object {
        const val FORMAT_VERSION = 1

        /**
         * Bounds on the declared shape, checked before any size arithmetic relies on it.
         */
        private const val MAX_VOCAB = 1 shl 20
        private const val MAX_WIDTH = 1 shl 14
        private const val HEADER_BYTES = 24

        /**
         * Positions within the special tokens, which load requires at the head of every
         * vocabulary.
         */
        private const val BOS_ID = 1
        private const val UNK_ID = 3

        private val MAGIC = byteArrayOf(0x4C, 0x54, 0x43, 0x46) // "LTCF"

        /**
         * Written as 1 / (e^-x + 1), which tends to 0 for very negative x rather than failing.
         */
        private fun sigmoid(x: Float): Float = 1f / (exp(-x) + 1f)

        /** Offerable words: letters only, single letters limited to real one-letter words. */
        fun isOfferable(token: String): Boolean = isOfferable(token, LanguageProfile.ENGLISH.oneLetterWords)

        /**
         * A one-letter token is offerable only when it is in the given set; longer tokens need
         * only match the word pattern.
         */
        fun isOfferable(token: String, oneLetterWords: Set<String>): Boolean =
            token.matches(AdaptiveNgramModel.WORD_REGEX) &&
                (token.length >= 2 || token in oneLetterWords)

        // ------------------------------------------------------------------------------
        // Loading
        // ------------------------------------------------------------------------------

        @Throws(CharacterCodingException::class)
        fun load(blob: ByteArray): CifgModel {
            // The header plus the trailing four-byte checksum is the smallest blob that can be
            // read at all.
            require(blob.size >= HEADER_BYTES + 4) { "${blob.size} bytes is too short for a CIFG model" }
            for (i in MAGIC.indices) {
                require(blob[i] == MAGIC[i]) { "not a LocalType CIFG model" }
            }
            val header = ByteReader(blob, littleEndian = true)
            val version = header.getInt(4)
            require(version == FORMAT_VERSION) { "format version $version, expected $FORMAT_VERSION" }
            val vocab = header.getInt(8)
            val embedDim = header.getInt(12)
            val hidden = header.getInt(16)
            val textBytes = header.getInt(20)
            // textBytes must be positive because even the special tokens need at least one
            // newline-terminated line.
            require(vocab >= CifgTokenizer.SPECIALS.size && vocab <= MAX_VOCAB &&
                embedDim in 1..MAX_WIDTH && hidden in 1..MAX_WIDTH && textBytes > 0
            ) { "implausible shape: vocabulary $vocab, embedding $embedDim, hidden $hidden, vocabulary bytes $textBytes" }

            // Worked size for V=4, E=2, H=1: embedding 16+8+0 = 24, each gate matrix 8+6+2 = 16,
            // projection 4+2+2 = 8, biases 12, so the blob holds 24+24+32+8+12 = 100 bytes plus
            // textBytes plus 4.
            val expected: Long = HEADER_BYTES +
                tensorBytes(vocab, embedDim) + tensorBytes(embedDim, 3 * hidden) +
                tensorBytes(embedDim, 3 * hidden) + tensorBytes(hidden, embedDim) +
                12L * hidden + textBytes + 4
            // An exact size match means every offset computed below lies inside the blob.
            require(blob.size.toLong() == expected) { "${blob.size} bytes, expected $expected for that shape" }
            // The CRC covers everything but its own four bytes and is compared as a 32-bit int
            // with the stored value.
            require(crc32(blob, 0, blob.size - 4).toInt() == header.getInt(blob.size - 4)) {
                "checksum mismatch: the file is damaged"
            }

            var at = HEADER_BYTES
            // Reads rows little-endian floats at the cursor and moves the cursor past them.
            fun scales(rows: Int): FloatArray {
                val out = FloatArray(rows)
                for (i in out.indices) out[i] = header.getFloat(at + i * 4)
                at += rows * 4
                return out
            }
            // Records where a byte matrix starts and skips its bytes and alignment padding without
            // copying.
            fun tensor(rows: Int, cols: Int): Int {
                val offset = at
                at += rows * cols + padding(rows.toLong() * cols).toInt()
                return offset
            }

            // These calls must stay in file order, because each one advances the shared cursor at.
            val embeddingScale = scales(vocab)
            val embeddingAt = tensor(vocab, embedDim)
            val wxScale = scales(embedDim)
            val wxAt = tensor(embedDim, 3 * hidden)
            val wrScale = scales(embedDim)
            val wrAt = tensor(embedDim, 3 * hidden)
            val projScale = scales(hidden)
            val projAt = tensor(hidden, embedDim)
            // The 3H biases are plain floats, so the same float reader is reused for them.
            val bias = scales(3 * hidden)

            // After the last matrix and the biases, the cursor sits at the start of the vocabulary
            // table.
            val text = blob.decodeToString(at, at + textBytes)
            val lines = text.split('\n')
            // Every line ends with a newline, so splitting V lines gives V + 1 pieces with an
            // empty last one, e.g. "a\nb\n" splits into "a", "b" and "".
            require(lines.size == vocab + 1 && lines.last().isEmpty()) {
                "${lines.size - 1} vocabulary lines for $vocab rows"
            }
            val tokens = Array(vocab) { lines[it] }
            require(tokens.take(CifgTokenizer.SPECIALS.size) == CifgTokenizer.SPECIALS) {
                "the vocabulary must start with ${CifgTokenizer.SPECIALS}"
            }
            require(tokens.toHashSet().size == vocab) { "the vocabulary has duplicate tokens" }

            return CifgModel(
                vocab, embedDim, hidden, blob,
                embeddingAt, embeddingScale, wxAt, wxScale, wrAt, wrScale,
                projAt, projScale, bias, tokens,
            )
        }

        private fun tensorBytes(rows: Int, cols: Int): Long =
            4L * rows + rows.toLong() * cols + padding(rows.toLong() * cols)

        /**
         * Bytes needed to reach the next multiple of four, e.g. 6 needs 2 and 8 needs 0; the outer
         * modulo turns 4 into 0.
         */
        private fun padding(bytes: Long): Long = (4 - bytes % 4) % 4
    }
}
