/*
 * Keeps saturating event counters and recent CPU timings for correction handling. Each Reason and
 * Revisit value has its own Long slot, indexed by enum ordinal, that counts up and stops at
 * Long.MAX_VALUE. Key-level timings and each Stage's timings go into separate ring buffers of
 * 1,024 samples. Summaries report the lifetime sample count together with the p95 and the maximum
 * of the retained window.
 */
package dev.localtype.keyboard

import kotlin.math.ceil
import kotlin.math.min

/** Operational counters and timings. Reasons are fixed enums and values saturate. */
class CorrectionDiagnostics {
    enum class Reason {
        ELIGIBLE,
        REVISITED,
        UNTRACED,
        RESTART,
        FIELD,
        MISSING_READ,
        COMMAND_REJECTED,
        UNVERIFIED,
        STALE,
        OFFERED,
        APPLIED,
        UNDONE,
        AUTOMATIC_CANDIDATE,
        NO_AUTOMATIC_CANDIDATE,
    }

    enum class Revisit {
        RESTART,
        SELECTION,
        UNDO,
        SELECTION_DELETE,
        APOSTROPHE,
        COMMIT_FAILED,
        INSERT,
        PROOFREAD,
        RECENT_REPAIR,
        TAP_INELIGIBLE,
        PRECONDITION,
        FALLBACK,
        UNSAFE_READ,
        UNVERIFIED,
        UNDONE,
        LETTER_PREFIX,
        BACKSPACE_PREFIX,
        SELECTION_NEGATIVE,
        SELECTION_NO_ANCHOR,
        SELECTION_READ_MISSING,
        SELECTION_READ_MISMATCH,
        SELECTION_UNKNOWN_RECEIPT,
        SELECTION_VERIFY_FAILED,
        SELECTION_READ_AGREES,
        SELECTION_REANCHORED,
        FIELD_START,
    }

    enum class Stage { POSITION, RECEIPT, FINALIZATION }

    /**
     * Indexed by ordinal and sized from entries at construction, so adding or reordering enum
     * values changes which slot each value uses.
     */
    private val counts = LongArray(Reason.entries.size)
    private val revisits = LongArray(Revisit.entries.size)
    private val keyCpu = CpuWindow()
    private val stages = Array(Stage.entries.size) { CpuWindow() }

    fun revisit(reason: Revisit) {
        // Stops at Long.MAX_VALUE instead of wrapping to a negative count.
        if (revisits[reason.ordinal] != Long.MAX_VALUE) revisits[reason.ordinal]++
    }

    fun revisitSnapshot(): Map<Revisit, Long> = Revisit.entries.associateWith { revisits[it.ordinal] }

    fun recordKeyCpu(nanos: Long) = keyCpu.record(nanos)

    fun keyCpuSummary(): Triple<Long, Long, Long> = keyCpu.summary()

    fun recordStageCpu(stage: Stage, nanos: Long) = stages[stage.ordinal].record(nanos)

    fun stageCpuSummary(stage: Stage): Triple<Long, Long, Long> = stages[stage.ordinal].summary()

    fun count(reason: Reason) {
        if (counts[reason.ordinal] != Long.MAX_VALUE) counts[reason.ordinal]++
    }

    fun snapshot(): Map<Reason, Long> = Reason.entries.associateWith { counts[it.ordinal] }

    /** Ring buffer of recent samples; summary is (total count, p95, max). */
    private class CpuWindow {
        private val samples = LongArray(1_024)
        private var count = 0L

        fun record(nanos: Long) {
            // count keeps rising past the buffer size, so the slot wraps and overwrites the oldest
            // sample; for example, the 1,025th record lands in slot 0. Negative durations are
            // stored as zero.
            samples[(count++ % samples.size).toInt()] = nanos.coerceAtLeast(0L)
        }

        fun summary(): Triple<Long, Long, Long> {
            // Until 1,024 samples exist, only the first count slots hold data; after that all
            // slots are used, out of time order, which sorting removes.
            val window = samples.take(min(count, samples.size.toLong()).toInt()).sorted()
            // Nearest rank: 1,024 samples give ceil(972.8) - 1 = 972, one sample gives index 0,
            // and none gives -1, which getOrNull turns into 0.
            val index = ceil(window.size * 0.95).toInt() - 1
            return Triple(count, window.getOrNull(index) ?: 0L, window.lastOrNull() ?: 0L)
        }
    }
}
