package dev.localtype.keyboard

/**
 * Packs alternates into rows when their measured width exceeds the space
 * available.
 *
 * Greedy and order-preserving: a candidate is never reordered or moved
 * across a row boundary.
 */
object PopupRows {

    /**
     * [widths] measured cell widths in run order; [available] px per row.
     * Returns consecutive index ranges, one per row. A single entry wider
     * than [available] gets a row of its own.
     */
    fun pack(widths: List<Int>, available: Int): List<IntRange> {
        val rows = mutableListOf<IntRange>()
        var rowStart = 0
        var rowWidth = 0
        widths.forEachIndexed { index, width ->
            if (index > rowStart && rowWidth + width > available) {
                rows += rowStart until index
                rowStart = index
                rowWidth = 0
            }
            rowWidth += width
        }
        // Empty input yields no rows; otherwise the open tail always becomes the last row.
        if (widths.isNotEmpty()) rows += rowStart until widths.size
        return rows
    }
}
