package dev.localtype.keyboard

import java.io.IOException
import kotlin.math.roundToInt

/**
 * The bundled language-model prior (`corpus_prior.bin`).
 *
 * Two tables behind one artifact:
 * - a word-bigram table `log P(w2 | w1)` keyed by the previous word
 * - a unigram table `log P(w)`
 *
 * Both lookups binary-search the sorted vocabulary. Every log-probability is read from a
 * quantized 256-entry level table built once at load.
 *
 * Wire layout:
 *
 * ```
 * magic:u32 | version:u16 | reserved:u16 | metadataLen:u32 | metadata (UTF-8)
 * vocabSize:u32 | per word: len:u8 + UTF-8 bytes        (sorted ascending, unique)
 * unigram: base:f32 step:f32 | codes[V]:u8              (by word index)
 * contexts: count:u32 | level base:f32 step:f32
 *           | per context: word:u16 followerCount:u8   (ascending word index)
 * followers: per follower: word:u16 code:u8             (codes descending within a context)
 * checksum:u32 crc32 over all preceding bytes
 * ```
 */
class CorpusPrior private constructor(
    private val words: Array<String>,
    private val unigramCodes: ByteArray,
    private val unigramLevels: FloatArray,
    private val offsets: IntArray,
    private val followerWords: ShortArray,
    private val followerCodes: ByteArray,
    private val followerLevels: FloatArray,
    val metadata: String,
    /** sha256 of the buffer, set when loaded through [read]. */
    val sha256: String?,
) {
    data class Follower(val word: String, val logProbability: Float)

    val size: Int get() = words.size

    /** Contexts with at least one observed follower. */
    val contexts: Int

    /**
     * A word counts as a context only when its offset range is non-empty; offsets has one more
     * entry than words, so index + 1 is always in range.
     */
    init {
        var observed = 0
        for (index in words.indices) {
            if (offsets[index + 1] > offsets[index]) observed += 1
        }
        contexts = observed
    }

    /**
     * Followers of [previous] ranked by descending conditional probability, or empty for
     * contexts the corpus never observed.
     *
     * The `\u0002` sentinel reads the [SENTENCE_START] row.
     */
    fun followers(previous: String): List<Follower> {
        // A name that is absent from the vocabulary gets no row. A vocabulary word with no
        // followers yields an empty range, so the result is empty either way.
        val row = indexOf(if (previous == AdaptiveNgramModel.START) SENTENCE_START else previous)
        if (row < 0) return emptyList()
        val start = offsets[row]
        val end = offsets[row + 1]
        // Rows are stored with codes non-increasing, so this order is already ranked; equal codes
        // keep their stored order.
        return (start until end).map { index ->
            Follower(
                word = words[followerWords[index].toInt() and 0xFFFF],
                logProbability = followerLevels[followerCodes[index].toInt() and 0xFF],
            )
        }
    }

    /** `log P(word)`, or null out of vocabulary. */
    fun logUnigram(word: String): Float? {
        val index = indexOf(word)
        // The sentence-start token is a context row, not a word.
        if (index < 0 || word == SENTENCE_START) return null
        // Bytes are signed in Kotlin, so the mask maps each code onto 0..255 before indexing the
        // level table.
        return unigramLevels[unigramCodes[index].toInt() and 0xFF]
    }

    /**
     * Unlike logUnigram, this is true for SENTENCE_START when it is in the vocabulary.
     */
    operator fun contains(word: String): Boolean = indexOf(word) >= 0

    /** All vocabulary words in ascending order. */
    fun allWords(): List<String> = words.asList()

    /** Binary search over natural string ordering; -1 when absent. */
    private fun indexOf(word: String): Int = words.binarySearch(word).let { if (it < 0) -1 else it }

    companion object {
        const val ASSET = "corpus_prior.bin"

        /** The sentence-start context token; [followers] maps the `\u0002` sentinel onto it. */
        const val SENTENCE_START = "<s>"

        private const val MAGIC = 0x4C54_4350 // "LTCP"
        private const val VERSION = 1

        /** Follower counts ride on one unsigned byte. */
        private const val MAX_FOLLOWERS = 255

        // ---------------------------------------------------------------------------------
        // Reading
        // ---------------------------------------------------------------------------------

        fun read(bytes: ByteArray): CorpusPrior {
            // Rejects buffers too small to hold a header and the trailing checksum before anything
            // is read.
            if (bytes.size < 32) throw IOException("corpus prior: too short")
            val body = bytes.size - 4
            val reader = ByteReader(bytes)
            // The checksum covers every byte before the last four; the mask compares the stored
            // value as unsigned.
            if (crc32(bytes, 0, body) != reader.getInt(body).toLong() and 0xFFFFFFFFL) {
                throw IOException("corpus prior: checksum mismatch")
            }
            // The digest covers the whole buffer, including the checksum.
            val digest = hex(sha256(bytes))
            // Running past the end surfaces as one IOException type, so callers need to handle
            // only that.
            return try {
                parse(reader, body, digest)
            } catch (underflow: ByteReader.Underflow) {
                throw IOException("corpus prior: truncated", underflow)
            } catch (bounds: IndexOutOfBoundsException) {
                throw IOException("corpus prior: truncated", bounds)
            }
        }

        private fun parse(buffer: ByteReader, end: Int, sha256: String): CorpusPrior {
            // The limit keeps parsing out of the checksum, and the final remaining() == 0 check
            // requires the body to be consumed exactly.
            buffer.limit(end)
            ensure(buffer.getInt() == MAGIC) { "not a corpus prior" }
            val version = buffer.getShort().toInt() and 0xFFFF
            ensure(version == VERSION) { "unknown version $version" }
            buffer.getShort() // reserved
            val metadataLength = buffer.getInt()
            ensure(metadataLength in 0..buffer.remaining()) { "bad metadata length" }
            val metadata = ByteArray(metadataLength).also(buffer::get).decodeToString()

            val vocabSize = buffer.getInt()
            // Follower and context indices are u16, so at most 65536 words (indices 0..65535) are
            // addressable.
            ensure(vocabSize in 1..65536) { "bad word count $vocabSize" }
            val words = Array(vocabSize) {
                ByteArray(buffer.get().toInt() and 0xFF).also(buffer::get).decodeToString()
            }
            // Strictly ascending order, using the same String ordering as binarySearch, makes
            // lookups valid and rejects duplicate words.
            for (index in 1 until vocabSize) {
                ensure(words[index - 1] < words[index]) { "words out of order at $index" }
            }

            val unigramBase = buffer.getFloat()
            val unigramStep = buffer.getFloat()
            val unigramCodes = ByteArray(vocabSize).also(buffer::get)

            val contextCount = buffer.getInt()
            // Each word has at most one context row.
            ensure(contextCount in 0..vocabSize) { "bad context count $contextCount" }
            val followerBase = buffer.getFloat()
            val followerStep = buffer.getFloat()
            val counts = IntArray(vocabSize)
            var lastSlot = -1
            repeat(contextCount) {
                val slot = buffer.getShort().toInt() and 0xFFFF
                val count = buffer.get().toInt() and 0xFF
                // Strictly increasing slots forbid duplicate rows. Words without a row keep a
                // count of zero.
                ensure(slot in (lastSlot + 1)..<vocabSize) { "contexts out of order" }
                ensure(count in 1..MAX_FOLLOWERS) { "bad follower count" }
                counts[slot] = count
                lastSlot = slot
            }
            val offsets = IntArray(vocabSize + 1)
            // Prefix sums: counts [2, 0, 3] give offsets [0, 2, 2, 5], and row i spans offsets[i]
            // until offsets[i + 1].
            for (index in 0 until vocabSize) offsets[index + 1] = offsets[index] + counts[index]
            val total = offsets[vocabSize]
            val followerWords = ShortArray(total)
            val followerCodes = ByteArray(total)
            // Follower blocks arrive in ascending context order, which matches walking word
            // indices.
            for (index in 0 until vocabSize) {
                for (slot in offsets[index] until offsets[index + 1]) {
                    val word = buffer.getShort()
                    ensure(word.toInt() and 0xFFFF < vocabSize) { "follower out of range" }
                    followerWords[slot] = word
                    val code = buffer.get()
                    followerCodes[slot] = code
                    // Codes may repeat but never rise within a row.
                    if (slot > offsets[index]) {
                        ensure((code.toInt() and 0xFF) <= (followerCodes[slot - 1].toInt() and 0xFF)) {
                            "followers out of order"
                        }
                    }
                }
            }
            ensure(buffer.remaining() == 0) { "trailing bytes" }
            return CorpusPrior(
                words,
                unigramCodes,
                levels(unigramBase, unigramStep),
                offsets,
                followerWords,
                followerCodes,
                levels(followerBase, followerStep),
                metadata,
                sha256,
            )
        }

        /**
         * Code c maps to base + c * step; for example, base -12 and step 0.05 span -12 to 0.75.
         */
        private fun levels(base: Float, step: Float): FloatArray =
            FloatArray(256) { base + it * step }

        private fun ensure(condition: Boolean, message: () -> String) {
            if (!condition) throw IOException("corpus prior: ${message()}")
        }

        // ---------------------------------------------------------------------------------
        // Writing
        // ---------------------------------------------------------------------------------

        /**
         * Builds a prior from follower tables.
         *
         * [followers] maps a context word to `(follower, value)` pairs; values are quantized
         * onto a single shared level table (min → max in 256 steps). The built prior's
         * unigram levels are all zero.
         */
        fun of(
            followers: Map<String, List<Pair<String, Float>>>,
            metadata: String = "{}",
        ): CorpusPrior {
            // The vocabulary is the union of context and follower words; the sorted set removes
            // duplicates.
            val words = (followers.keys + followers.values.flatten().map { it.first })
                .toSortedSet().toTypedArray()

            fun quantize(logs: List<Float>): Pair<Float, Float> {
                val min = logs.minOrNull() ?: 0f
                // An empty or constant input gives step 0, so every code decodes to the base.
                val step = if (logs.isEmpty() || logs.max() == min) 0f else (logs.max() - min) / 255f
                return min to step
            }
            fun code(log: Float, base: Float, step: Float): Byte =
                (if (step == 0f) 0 else ((log - base) / step).roundToInt()).toByte()

            val (followerBase, followerStep) = quantize(followers.values.flatten().map { it.second })
            val offsets = IntArray(words.size + 1)
            for (index in words.indices) {
                val count = followers[words[index]]?.size ?: 0
                offsets[index + 1] = offsets[index] + count
            }
            val totalFollowers = offsets[words.size]
            val followerWords = ShortArray(totalFollowers)
            val followerCodes = ByteArray(totalFollowers)
            followers.forEach { (word, pairs) ->
                val start = offsets[words.binarySearch(word)]
                pairs.sortedByDescending { it.second }.forEachIndexed { rank, (follower, probability) ->
                    followerWords[start + rank] = words.binarySearch(follower).toShort()
                    followerCodes[start + rank] = code(probability, followerBase, followerStep)
                }
            }

            return CorpusPrior(
                words,
                ByteArray(words.size),
                levels(0f, 0f),
                offsets,
                followerWords,
                followerCodes,
                levels(followerBase, followerStep),
                metadata,
                sha256 = null,
            )
        }
    }
}
