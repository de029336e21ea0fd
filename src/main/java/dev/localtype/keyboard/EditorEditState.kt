/*
 * Maintains one expected selection that start, edit and select move, and pushes each new value
 * onto a history that drops its oldest entries past capacity. acknowledge and verify compare
 * editor reports against that expectation: a match returns OWN and resets the verification count,
 * a match against an older history entry returns DELAYED, and anything else goes through
 * unexplained. unexplained records a Cause and wipes all state through uncertain. Until start or
 * select sets an expectation again, every report is UNEXPLAINED.
 */
package dev.localtype.keyboard

/**
 * Tracks the selection the keyboard expects after its own edits, so selection
 * updates reported by the editor can be told apart from changes made elsewhere.
 * Recent expected selections are kept in a bounded history to recognize
 * delayed reports.
 */
class EditorEditState(
    private val capacity: Int = 64,
) {
    enum class Acknowledgement { OWN, UNCHANGED, UNEXPLAINED, DELAYED }
    enum class Cause { NONE, NEGATIVE, NO_ANCHOR, READ_MISSING, READ_MISMATCH, UNKNOWN_RECEIPT, VERIFY_FAILED }

    data class Selection(val start: Int, val end: Int) {
        /**
         * A negative start never counts as collapsed, even when start equals end.
         */
        val collapsed: Boolean get() = start >= 0 && start == end
    }

    init {
        require(capacity > 0)
    }

    var generation = 0L
        private set
    var expected: Selection? = null
        private set
    private var acknowledged: Selection? = null
    private var confirmed: Selection? = null
    private var verifications = 0
    var lastCause = Cause.NONE
        private set
    private val history = ArrayDeque<Selection>()
    val maxVerifications = 6

    fun start(start: Int, end: Int, retainHistory: Boolean = false) {
        generation += 1
        if (!retainHistory) history.clear()
        // Negative offsets leave no expectation, so the next acknowledge fails with NO_ANCHOR.
        val selection = Selection(start, end).takeIf { start >= 0 && end >= 0 }
        expected = selection
        acknowledged = selection
        confirmed = selection
        verifications = 0
        // Only start skips a duplicate tail entry; edit and select always append.
        if (selection != null && history.lastOrNull() != selection) history.addLast(selection)
        while (history.size > capacity) history.removeFirst()
    }

    fun edit(before: Int, after: Int, inserted: Int) {
        require(before >= 0 && after >= 0 && inserted >= 0)
        val current = expected ?: return
        // The caret is rebuilt from the lower end of the selection, so any selected span
        // collapses. For example, expected (10,12) with before 2 and inserted 5 gives 10-2+5 = 13,
        // which becomes (13,13).
        val origin = minOf(current.start, current.end)
        val mapped = origin - before + inserted
        // A caret mapped before the start of the text cannot be trusted, so all tracking is
        // dropped.
        if (mapped < 0) {
            uncertain()
            return
        }
        val next = Selection(mapped, mapped)
        expected = next
        history.addLast(next)
        while (history.size > capacity) history.removeFirst()
    }

    fun select(start: Int, end: Int) {
        val selection = Selection(start, end).takeIf { start >= 0 && end >= 0 }
        expected = selection
        if (selection != null) history.addLast(selection)
        while (history.size > capacity) history.removeFirst()
    }

    fun acknowledge(
        start: Int,
        end: Int,
        observed: Selection? = null,
    ): Acknowledgement {
        val notification = Selection(start, end)
        val anchor = expected
        if (start < 0 || end < 0) return unexplained(notification, observed, Cause.NEGATIVE)
        if (anchor == null) return unexplained(notification, observed, Cause.NO_ANCHOR)
        if (observed != null && observed != anchor) {
            // indexOf returns -1 when confirmed is null or absent, so in that case any history
            // entry passes the ordering check.
            val delayed = notification in history &&
                observed in history &&
                history.indexOf(notification) >= history.indexOf(confirmed) &&
                history.indexOf(observed) >= history.indexOf(confirmed)
            return if (delayed) {
                Acknowledgement.DELAYED
            } else {
                unexplained(
                    notification,
                    observed,
                    Cause.READ_MISMATCH,
                )
            }
        }
        // Even when the read-back matches the anchor, the notification must itself be in the
        // history to count as OWN.
        if ((notification == anchor && notification in history) ||
            (observed == anchor && notification in history)
        ) {
            acknowledged = notification
            confirmed = observed ?: notification
            verifications = 0
            return Acknowledgement.OWN
        }
        // A repeat of the last accepted report changes no state.
        if (notification == acknowledged) return Acknowledgement.UNCHANGED
        return unexplained(
            notification,
            observed,
            if (observed == null) Cause.READ_MISSING else Cause.UNKNOWN_RECEIPT,
        )
    }

    fun verify(observed: Selection?): Acknowledgement {
        val current = expected ?: return unexplained(Selection(-1, -1), observed, Cause.NO_ANCHOR)
        if (observed == current) {
            acknowledged = current
            confirmed = current
            verifications = 0
            return Acknowledgement.OWN
        }
        // The counter only grows while observed is in the history. Five calls in a row return
        // DELAYED, and the sixth falls through to VERIFY_FAILED. A null observed is never in the
        // history, so it fails at once.
        if (observed in history && ++verifications < maxVerifications) return Acknowledgement.DELAYED
        verifications = 0
        val unknown = observed ?: Selection(-1, -1)
        return unexplained(unknown, observed, Cause.VERIFY_FAILED)
    }

    private fun unexplained(
        notification: Selection,
        observed: Selection?,
        cause: Cause,
    ): Acknowledgement {
        lastCause = cause
        uncertain()
        // The cleared state is reseeded only when the report and the read-back agree. From verify
        // this holds for any non-negative observed, because observed is passed as the
        // notification.
        if (notification.start >= 0 && notification.end >= 0 && notification == observed) {
            expected = observed
            acknowledged = observed
            confirmed = observed
        }
        return Acknowledgement.UNEXPLAINED
    }

    fun uncertain() {
        history.clear()
        expected = null
        acknowledged = null
        confirmed = null
        verifications = 0
    }
}
