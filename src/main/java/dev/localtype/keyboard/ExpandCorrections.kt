/*
 * Keeps a short list of word corrections for one field, in the order they were made, and hands the
 * list out as typed entries for expansion requests. An edit reaching a correction's end
 * invalidates it. Recording a correction in another field discards every entry from the previous
 * one.
 */
package dev.localtype.keyboard

/**
 * Recent corrections made in a field: where each starts, what was shown
 * and what the user had typed.
 */
class ExpandCorrections {
    private class Entry(
        /** The field this was typed into. */
        val identity: RecentWordCorrection.Identity,
        val start: Int,
        val shown: String,
        val typed: String,
    ) {
        /**
         * End is exclusive. A correction at 4 showing "the" spans 4..7, and edited(7) still drops
         * it because the check is end >= from.
         */
        val end get() = start + shown.length
    }

    private val entries = ArrayList<Entry>()
    /** Number of corrections retained. */
    val size get() = entries.size

    /**
     * Drops every entry ending at or after [from]; a null [from] drops them all.
     */
    fun edited(from: Int?) {
        if (entries.isEmpty()) return
        if (from == null) entries.clear() else entries.removeAll { it.end >= from }
    }

    fun clear() = entries.clear()

    /**
     * Records that [typed] was shown as [shown] at [start], after dropping
     * entries from other fields and entries ending at or after [start].
     */
    fun corrected(identity: RecentWordCorrection.Identity, start: Int, typed: String, shown: String) {
        // Stale entries are removed before validation. Even a correction that is then rejected
        // still clears other fields and anything ending at or after start.
        entries.removeAll { it.identity != identity || it.end >= start }
        if (start < 0 || shown.isEmpty()) return
        if (typed.isBlank() || typed == shown) return
        if (typed.length > MAX_WORD || shown.length > MAX_WORD) return
        // Both typed and shown must be single words without whitespace.
        if (typed.any(Char::isWhitespace) || shown.any(Char::isWhitespace)) return
        entries.add(Entry(identity, start, shown, typed))
        while (size > MAX) entries.removeAt(0)
    }

    /** The corrections remembered for [identity]. */
    fun typed(identity: RecentWordCorrection.Identity): List<ExpandRequest.Typed> =
        entries.filter { it.identity == identity }
            .map { ExpandRequest.Typed(it.start, it.shown, it.typed) }

    companion object {
        /** Longest typed or shown word that is remembered. */
        const val MAX_WORD = 64

        /** Most corrections remembered; the oldest are dropped first. */
        const val MAX = 10
    }
}
