/*
 * Keeps a LearnedPairState on disk as a journal. Each change appends one record, and compaction
 * writes the whole state to a staging file that is atomically moved over the journal. load must
 * run first: it decodes the journal, migrates an optional legacy store when no journal exists, or
 * wipes everything when a forget marker exists. A failed write or delete leaves rewritePending or
 * clearPending set, so a later persist or flush redoes it in full.
 */
package dev.localtype.keyboard

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class LearnedPairJournalFile(
    private val file: File,
    private val legacy: Legacy? = null,
    private val compactFloorBytes: Long = DEFAULT_COMPACT_BYTES
) {
    interface Legacy {
        fun read(): Map<String, *>

        fun delete()
    }

    /**
     * Written in full and then moved over the journal, so an interrupted rewrite leaves the
     * previous journal readable; load discards any leftover.
     */
    private val staging = File(file.parentFile, "${file.name}.tmp")
    /**
     * If this sibling file exists at first load, stored pairs are wiped instead of read.
     */
    val forgetMarker = Companion.forgetMarker(file)
    private var state = LearnedPairState()
    private var loaded = false
    private var rewritePending = false
    private var clearPending = false
    private var legacyDeletePending = false
    /**
     * Size of the last compacted image; appends trigger compaction once the file grows past the
     * larger of the floor and twice this size.
     */
    private var compactBaselineBytes = 0L

    val forgetting: Boolean get() = clearPending

    init {
        require(compactFloorBytes > 0)
    }

    fun load(): LearnedPairState {
        if (!loaded && forgetMarker.exists()) {
            clear()
            return LearnedPairState()
        }
        if (!loaded) {
            staging.deleteIfPresent()
            if (file.exists()) {
                val decoded = LearnedPairJournal.decode(file.readBytes())
                state = decoded.state
                // A damaged decode makes the next persist or flush replace the file with a
                // compacted image.
                rewritePending = decoded.damaged
                // Taken from what compaction would produce, not from the file length, so a long
                // uncompacted journal is compacted on the first append.
                compactBaselineBytes =
                    LearnedPairJournal.compact(state.entries()).size.toLong()
            } else {
                // With no journal, legacy pairs are migrated and written at once, so the journal
                // exists before the legacy store is deleted.
                state = LearnedPairState.migrate(legacy?.read().orEmpty())
                rewrite()
            }
            loaded = true
            legacyDeletePending = legacy != null
        }
        // An IOException from the legacy delete is ignored here; its pending flag stays set, so a
        // later persist or flush retries it.
        try {
            deleteLegacy()
        } catch (e: IOException) {
        }
        return LearnedPairState(state.entries())
    }

    fun record(previous: String, next: String) {
        check(loaded) { "Load learned pairs before recording" }
        state.record(previous, next)
        persist(LearnedPairJournal.increment(previous, next))
    }

    fun remove(previous: String, next: String) {
        check(loaded) { "Load learned pairs before removing" }
        state.remove(previous, next)
        persist(LearnedPairJournal.remove(previous, next))
    }

    fun merge(entries: List<Triple<String, String, Int>>) {
        check(loaded) { "Load learned pairs before merging" }
        state.merge(entries)
        // Merge rebuilds every row, so it is written as a full rewrite instead of appended
        // records.
        rewritePending = true
        flush()
    }

    /**
     * Allowed before load; it marks the state loaded so later mutations pass their checks, and a
     * failed deletion leaves clearPending set for the next flush.
     */
    fun clear() {
        state.clear()
        loaded = true
        rewritePending = false
        clearPending = true
        legacyDeletePending = legacy != null
        flush()
    }

    fun flush() {
        if (clearPending) {
            deleteLegacy()
            staging.deleteIfPresent()
            file.deleteIfPresent()
            compactBaselineBytes = 0L
            clearPending = false
        }
        if (rewritePending) rewrite()
        deleteLegacy()
    }

    private fun persist(record: ByteArray) {
        // A pending clear must finish before anything is written; the record is not appended,
        // because the rewrite after deletion already contains it.
        if (clearPending) {
            rewritePending = true
            flush()
            return
        }
        if (rewritePending || !file.exists()) {
            rewritePending = true
            rewrite()
        } else {
            // Stays pending if the append fails, so the next flush rewrites the whole file.
            rewritePending = true
            FileOutputStream(file, true).use { output ->
                output.write(record)
                output.fd.sync()
            }
            rewritePending = false
            // With the default 256 KiB floor, a 10 KiB baseline compacts past 256 KiB and a 300
            // KiB baseline compacts past 600 KiB.
            if (file.length() > maxOf(compactFloorBytes, compactBaselineBytes * 2L)) {
                rewrite()
            }
        }
        deleteLegacy()
    }

    private fun rewrite() {
        // Set first, so a throw from any later step leaves the rewrite pending for a retry.
        rewritePending = true
        val bytes = LearnedPairJournal.compact(state.entries())
        val parent = file.parentFile
        if (parent != null && !parent.isDirectory && !parent.mkdirs()) {
            throw IOException("Cannot create learned-pair directory")
        }
        FileOutputStream(staging).use { output ->
            output.write(bytes)
            output.fd.sync()
        }
        Files.move(
            staging.toPath(),
            file.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
        compactBaselineBytes = bytes.size.toLong()
        rewritePending = false
    }

    private fun deleteLegacy() {
        if (!legacyDeletePending) return
        legacy?.delete()
        // Cleared only after delete returns, so a delete that throws is tried again later.
        legacyDeletePending = false
    }

    private fun File.deleteIfPresent() {
        if (exists() && !delete()) throw IOException("Cannot delete learned-pair file")
    }

    companion object {
        const val DEFAULT_COMPACT_BYTES = 256L * 1024L

        fun forgetMarker(file: File): File = File(file.parentFile, "${file.name}.forget")
    }
}
