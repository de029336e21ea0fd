package dev.localtype.keyboard

// The chip views of one inline-suggestions response, kept parallel to their
// pinned flags. Indices whose draw failed are left out of the counts and of
// ordered().
class InlineAnswer<V : Any>(private val pinned: List<Boolean>) {
    /**
     * One slot per pinned flag, all null until drawn, so views, pinned and failed share indices.
     */
    private val views = ArrayList<V?>(pinned.map { null })

    // Per-index terminal failure: the draw callback delivered no view, or
    // giveUp() closed the index while it was still undrawn.
    private val failed = BooleanArray(pinned.size)

    /**
     * Indices still waiting for their draw are counted; only failed ones are left out.
     */
    val count: Int get() = failed.indices.count { !failed[it] }
    val unpinned: Int get() = failed.indices.count { !failed[it] && !pinned[it] }

    // Records an index's view, or marks it failed when none came; failed
    // and out-of-range indices are ignored.
    fun drawn(index: Int, view: V?) {
        // Once an index has failed, a late view for it is dropped.
        if (index !in pinned.indices || failed[index]) {
            return
        }
        if (view == null) failed[index] = true else views[index] = view
    }

    // Marks every index still without a view as failed; returns true if
    // any index was newly marked.
    fun giveUp(): Boolean {
        // Checked before the loop below, so the result reports only indices this call marks.
        val timedOut = failed.indices.any { views[it] == null && !failed[it] }
        failed.indices.forEach {
            if (views[it] == null) failed[it] = true
        }
        return timedOut
    }

    // The drawn views in InlineRowRules' order, with their pinned flags.
    fun ordered(): List<Pair<V, Boolean>> = InlineRowRules.order(pinned).mapNotNull { i ->
        views[i]?.let { it to pinned[i] }
    }
}
