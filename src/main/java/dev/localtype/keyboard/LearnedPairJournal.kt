/*
 * Encodes learned-pair events as framed binary records and rebuilds a LearnedPairState from a
 * stream of them. Increment and remove produce one frame each, and compact turns a list of entries
 * into consecutive SET frames that carry absolute counts. Decode walks the bytes and checks each
 * frame's magic, complemented length and CRC-32. It applies valid payloads to a fresh state in
 * stream order and reports whether anything was skipped and how many records were applied.
 */
package dev.localtype.keyboard

import java.nio.charset.CharacterCodingException

/**
 * Self-delimiting records for learned bigrams.  Increment and remove journal
 * single events; compaction writes absolute SET records.  Decoding validates
 * every frame, skips damaged ones and resumes at the next magic.
 */
object LearnedPairJournal {
    private const val INCREMENT = 1
    private const val SET = 2
    private const val REMOVE = 3
    /**
     * Largest payload: the operation byte, two length-prefixed words of up to 65536 bytes each,
     * and the SET count.
     */
    private const val MAX_PAYLOAD_BYTES = 1 + 4 + 65536 + 4 + 65536 + 4
    /**
     * Smallest payload: the operation byte and two length prefixes, each followed by a one-byte
     * word, with no count, so an INCREMENT of two one-byte words is exactly 11 bytes.
     */
    private const val MIN_PAYLOAD_BYTES = 1 + 4 + 1 + 4 + 1
    private const val HEADER_BYTES = 12
    /**
     * The 12-byte header plus the trailing 4-byte CRC.
     */
    private const val FRAME_OVERHEAD_BYTES = 16
    private val MAGIC = byteArrayOf('L'.code.toByte(), 'T'.code.toByte(), 'P'.code.toByte(), '1'.code.toByte())

    fun increment(previous: String, next: String): ByteArray = frame(INCREMENT, previous, next)

    fun remove(previous: String, next: String): ByteArray = frame(REMOVE, previous, next)

    fun compact(entries: List<Triple<String, String, Int>>): ByteArray {
        val out = ByteWriter()
        entries.forEach { (previous, next, count) ->
            require(count in 1..LearnedPairState.MAX_COUNT)
            out.write(frame(SET, previous, next, count))
        }
        return out.toByteArray()
    }

    fun decode(bytes: ByteArray): DecodeResult {
        val state = LearnedPairState()
        var damaged = false
        var records = 0
        var offset = 0
        while (offset < bytes.size) {
            // If there is no magic, or too few bytes remain for a header, the scan advances one
            // byte so it can resynchronise at the next magic.
            if (!bytes.matchesMagic(offset) || bytes.size - offset < HEADER_BYTES) {
                damaged = true
                offset += 1
                continue
            }
            val length = ByteReader(bytes, offset + MAGIC.size, 4).getInt()
            val inverted = ByteReader(bytes, offset + 8, 4).getInt()
            // The stored complement must match the length, so a corrupted length field is rejected
            // instead of skipping a wrong span.
            if (length !in MIN_PAYLOAD_BYTES..MAX_PAYLOAD_BYTES || inverted.inv() != length) {
                damaged = true
                offset += 1
                continue
            }
            // For an 11-byte payload the frame spans 12 + 11 + 4 = 27 bytes.
            val total = HEADER_BYTES + length + 4
            if (bytes.size - offset < total) {
                damaged = true
                // A frame that reaches past the end is treated as a truncated tail, and scanning
                // stops.
                break
            }
            val payloadOffset = offset + HEADER_BYTES
            val expected = crc32(bytes, payloadOffset, length).toInt()
            val actual = ByteReader(bytes, payloadOffset + length, 4).getInt()
            if (expected != actual || !decodePayload(bytes, payloadOffset, length, state)) {
                damaged = true
            } else {
                records += 1
            }
            // Once its header checks out, a frame is skipped whole, even when its CRC or payload
            // fails.
            offset += total
        }
        return DecodeResult(state, damaged, records)
    }

    /**
     * Builds one record: magic, payload length, inverted payload length,
     * payload and the CRC-32 of the payload.
     */
    private fun frame(operation: Int, previous: String, next: String, count: Int = 0): ByteArray {
        require(LearnedPairState.validWord(previous) && LearnedPairState.validWord(next))
        val payload = ByteWriter().apply {
            writeByte(operation)
            writeWord(previous)
            writeWord(next)
            if (operation == SET) writeInt(count)
        }.toByteArray()
        val out = ByteWriter(payload.size + FRAME_OVERHEAD_BYTES)
        out.write(MAGIC)
        out.writeInt(payload.size)
        out.writeInt(payload.size.inv())
        out.write(payload)
        out.writeInt(crc32(payload).toInt())
        return out.toByteArray()
    }

    private fun ByteWriter.writeWord(word: String) {
        val bytes = word.encodeToByteArray()
        writeInt(bytes.size)
        write(bytes)
    }

    private fun ByteArray.matchesMagic(offset: Int): Boolean {
        if (size - offset < MAGIC.size) return false
        return MAGIC.indices.all { this[offset + it] == MAGIC[it] }
    }

    /**
     * Any Underflow or IllegalArgumentException thrown while reading or applying the payload makes
     * it invalid without aborting the decode.
     */
    private fun decodePayload(bytes: ByteArray, offset: Int, size: Int, state: LearnedPairState): Boolean = try {
        val reader = ByteReader(bytes, offset, size)
        val operation = reader.get().toInt() and 0xff
        val previous = reader.readWord()
        val next = reader.readWord()
        val count = if (operation == SET) reader.getInt() else 0
        // The payload must be fully consumed, the operation must be one of the three known codes
        // and a SET count must be in range. Otherwise the state is left untouched.
        val valid = reader.remaining() == 0 && operation in INCREMENT..REMOVE &&
            (operation != SET || count in 1..LearnedPairState.MAX_COUNT)
        if (valid) {
            when (operation) {
                INCREMENT -> state.record(previous, next)
                SET -> state.restore(previous, next, count)
                REMOVE -> state.remove(previous, next)
            }
        }
        valid
    } catch (_: ByteReader.Underflow) {
        false
    } catch (_: IllegalArgumentException) {
        false
    }

    private fun ByteReader.readWord(): String {
        val length = getInt()
        require(length in 1..LearnedPairState.MAX_WORD_BYTES && length <= remaining())
        val bytes = ByteArray(length).also { get(it) }
        val word = try {
            bytes.decodeToString(throwOnInvalidSequence = true)
        } catch (_: CharacterCodingException) {
            // Rethrown as IllegalArgumentException so that decodePayload's catch treats malformed
            // UTF-8 like any other bad word.
            throw IllegalArgumentException("invalid UTF-8")
        }
        require(LearnedPairState.validWord(word))
        return word
    }

    data class DecodeResult(
        val state: LearnedPairState,
        val damaged: Boolean,
        val records: Int,
    )
}
