package dev.localtype.keyboard

internal object InlineRowRules {
    const val MAX_CHIPS = 6

    /** Stable order: pinned chips lead. */
    fun order(pinned: List<Boolean>): List<Int> =
        pinned.indices.sortedBy { !pinned[it] }

    data class Flow(val places: List<Pair<Int, Int>>, val height: Int)

    /**
     * Pack measured {width, height} chips left to right with the given gap,
     * wrapping when the next chip would cross the right edge.
     */
    fun flow(sizes: List<Pair<Int, Int>>, width: Int, gap: Int): Flow {
        val places = ArrayList<Pair<Int, Int>>(sizes.size)
        var x = 0
        var y = 0
        var rowHeight = 0
        for ((w, h) in sizes) {
            // x > 0 keeps a chip wider than the row on its own line instead of wrapping before it.
            // With width 100 and gap 8, chips 60 and 50 sit at x 0, then wrap to y = h + 8.
            if (x > 0 && x + w > width) {
                y += rowHeight + gap
                x = 0
                rowHeight = 0
            }
            places.add(x to y)
            x += w + gap
            rowHeight = maxOf(rowHeight, h)
        }
        return Flow(places, if (sizes.isEmpty()) 0 else y + rowHeight)
    }

    /**
     * Show when there is a chip and either there are no word slots, some chip is unpinned, or
     * nothing has been typed.
     */
    fun shows(chips: Int, unpinned: Int, wordSlots: Boolean, typed: Boolean): Boolean =
        chips > 0 && (!wordSlots || unpinned > 0 || !typed)
}
