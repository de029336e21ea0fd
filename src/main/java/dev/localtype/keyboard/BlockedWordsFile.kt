/*
 * Stores the blocked-word set through a Disk, reading a missing file as empty and raising an error
 * on one that does not decode.
 */
package dev.localtype.keyboard

/** Persistence for the blocked-word lexicon. */
class BlockedWordsFile(
    private val disk: Disk,
    private val language: LanguageProfile,
) {
    interface Disk {
        fun read(maxBytes: Int): ByteArray?
        fun write(bytes: ByteArray)
    }

    fun load(): Set<String> =
        disk.read(BlockedWords.MAX_BYTES)?.let {
            BlockedWords.decode(it, language) ?: error("Invalid blocked-word file")
        } ?: emptySet()

    fun save(words: Set<String>): Set<String> {
        disk.write(BlockedWords.encode(words, language))
        // Rereads the file after writing and fails unless the decoded set equals the one saved.
        return load().also { verified -> check(verified == words) { "Blocked-word write did not verify" } }
    }
}
