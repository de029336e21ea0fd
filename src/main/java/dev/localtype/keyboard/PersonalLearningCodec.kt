package dev.localtype.keyboard

import java.nio.charset.CharacterCodingException

internal object PersonalLearningCodec {
    private const val MAGIC = 0x4c54504c
    private const val VERSION = 1
    const val MAX_WORD_UNITS = 128
    const val MAX_WORD_BYTES = 512
    const val MAX_ENTRIES = 8192
    const val MAX_BYTES = 16 * 1024 * 1024

    fun encode(
        entries: List<PersonalLearningState.Entry>,
        oneLetterWords: Set<String> = LanguageProfile.ENGLISH.oneLetterWords,
    ): ByteArray {
        validate(entries, oneLetterWords)
        val out = ByteWriter()
        out.writeInt(MAGIC)
        out.writeInt(VERSION)
        out.writeInt(entries.size)

        entries.forEach { entry ->
            out.writeInt(entry.context.size)
            entry.context.forEach { out.writeWord(it) }
            out.writeWord(entry.word)
            out.writeInt(entry.observations)
            out.writeInt(entry.explicitObservations)
            out.writeLong(entry.lastObserved)
        }
        val payload = out.toByteArray()
        // Leave room for the trailing 4-byte checksum.
        require(payload.size <= MAX_BYTES - 4)
        out.writeInt(crc32(payload).toInt())
        return out.toByteArray()
    }

    fun decode(
        bytes: ByteArray,
        oneLetterWords: Set<String> = LanguageProfile.ENGLISH.oneLetterWords,
    ): List<PersonalLearningState.Entry> {
        // 16 bytes is the smallest snapshot: magic, version, count and checksum, four bytes each,
        // with zero entries.
        require(bytes.size in 16..MAX_BYTES)
        val payloadSize = bytes.size - 4
        // Masked to an unsigned 32-bit value before it is compared with crc32.
        val storedChecksum = ByteReader(bytes, payloadSize, 4).getInt().toLong() and 0xffffffffL
        // The checksum is verified before any parsing, so corrupted bytes never reach the entry
        // reader.
        require(crc32(bytes, 0, payloadSize) == storedChecksum)
        return try {
            val input = ByteReader(bytes, 0, payloadSize)
            require(input.getInt() == MAGIC)
            require(input.getInt() == VERSION)
            val count = input.getInt()
            require(count in 0..MAX_ENTRIES)
            val entries = ArrayList<PersonalLearningState.Entry>(count)
            repeat(count) {
                val contextSize = input.getInt()
                require(contextSize in 1..3)
                entries += PersonalLearningState.Entry(
                    context = List(contextSize) { input.word() },
                    word = input.word(),
                    observations = input.getInt(),
                    explicitObservations = input.getInt(),
                    lastObserved = input.getLong(),
                )
            }
            // Trailing bytes after the last entry are rejected.
            require(input.remaining() == 0)
            // Decoded entries pass the same checks as encode, so anything accepted can be encoded
            // again.
            validate(entries, oneLetterWords)
            entries
        } catch (_: ByteReader.Underflow) {
            throw IllegalArgumentException("Invalid personal learning snapshot")
        } catch (_: CharacterCodingException) {
            throw IllegalArgumentException("Invalid personal learning snapshot")
        }
    }

    fun validWordSize(word: String): Boolean =
        word.length in 1..MAX_WORD_UNITS &&
            word.encodeToByteArray().size <= MAX_WORD_BYTES

    private fun validate(
        entries: List<PersonalLearningState.Entry>,
        oneLetterWords: Set<String>,
    ) {
        require(entries.size <= MAX_ENTRIES)
        entries.forEach { entry ->
            require(entry.context.size in 1..3 &&
                validWordSize(entry.word) &&
                entry.context.all(::validWordSize) &&
                entry.observations in 1..100 &&
                entry.explicitObservations in 0..entry.observations &&
                entry.lastObserved >= 0L)
        }
        // Entries must survive a restore round trip unchanged.
        val restored = PersonalLearningState(oneLetterWords = oneLetterWords).also {
            // If restore drops, merges or alters any entry, the size or set comparison below
            // fails; the size check also catches duplicates that toSet collapses.
            it.restore(entries)
        }.entries()
        require(
            restored.size == entries.size &&
                restored.toSet() == entries.toSet(),
        )
    }

    private fun ByteWriter.writeWord(word: String) {
        val bytes = word.encodeToByteArray()
        writeInt(bytes.size)
        write(bytes)
    }

    private fun ByteReader.word(): String {
        val size = getInt()
        // Bounding the length by the remaining bytes keeps a corrupt size from forcing a large
        // allocation; zero-length words are rejected.
        require(size in 1..MAX_WORD_BYTES && size <= remaining())
        val bytes = ByteArray(size)
        get(bytes)
        // Invalid UTF-8 throws instead of silently becoming replacement characters.
        return bytes.decodeToString(throwOnInvalidSequence = true)
    }

}
