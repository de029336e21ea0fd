/*
 * Counts reported outcomes down from expected and calls onDone exactly once, with false if any
 * report said the text stayed.
 */
package dev.localtype.keyboard

/**
 * Tallies the outcomes of a group of deletions and reports, once the last one is in,
 * whether all of them went.
 */
class DeleteTally(expected: Int, private val onDone: (allGone: Boolean) -> Unit) {

    init {
        // A count of zero or less throws here, because onDone could never fire.
        require(expected > 0)
    }

    private var left = expected
    private var allGone = true

    /**
     * One deletion came back; [gone] is whether it reported the text as gone.
     * Reports after the last expected one are ignored.
     */
    fun report(gone: Boolean) {
        val done = synchronized(this) {
            if (left == 0) return
            if (!gone) allGone = false
            --left == 0
        }
        if (done) onDone(allGone)
    }
}
