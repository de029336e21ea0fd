/*
 * Recognises a three-step space gesture: a manual space commit, then a period commit within
 * intervalMs whose text ends in ". ", then a consume call within intervalMs more. committed
 * records the steps and consume checks the last one, with generation and snapshots matching
 * throughout. Every call to either resets pending state, so the steps must arrive back to back.
 */
package dev.localtype.keyboard

class ProofreadSpaceGesture(
    private val intervalMs: Long = 700,
) {
    private data class Tap(
        val time: Long,
        val generation: Long,
        val receipt: VerifiedWordTransaction.Snapshot,
    )

    private var first: Tap? = null
    private var period: Tap? = null

    fun reset() {
        first = null
        period = null
    }

    fun consume(
        time: Long,
        generation: Long,
        current: VerifiedWordTransaction.Snapshot?,
    ): Boolean {
        val expected = period ?: return false
        // Clearing before the check means a recorded period is consumed at most once, even when
        // the check fails.
        reset()
        return time - expected.time in 0..<intervalMs &&
            generation == expected.generation &&
            current == expected.receipt
    }

    fun committed(
        time: Long,
        generation: Long,
        initial: VerifiedWordTransaction.Snapshot?,
        receipt: VerifiedWordTransaction.Snapshot?,
        madePeriod: Boolean,
        automaticSpace: Boolean,
    ) {
        val priorFirst = first
        reset()
        // A non-collapsed selection in either snapshot aborts with nothing pending.
        if (initial == null || receipt == null ||
            !initial.selection.collapsed || !receipt.selection.collapsed
        ) return
        if (madePeriod) {
            if (automaticSpace || priorFirst == null ||
                priorFirst.generation != generation ||
                priorFirst.receipt != initial ||
                time - priorFirst.time !in 0..<intervalMs ||
                !receipt.before.endsWith(". ")
            ) return
            period = Tap(time, generation, receipt)
        } else {
            if (automaticSpace || !receipt.before.endsWith(' ')) return
            first = Tap(time, generation, receipt)
        }
    }
}
