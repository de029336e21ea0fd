package dev.localtype.keyboard

object InactiveGaps {
    const val BELOW_STRIP_DP = 8

    // Dead band at the top and bottom of a cell: the drawn inset, at most a tenth of the cell.
    fun inset(cellHeight: Float, drawnInset: Float): Float =
        minOf(drawnInset.coerceAtLeast(0f), (cellHeight / 10f).coerceAtLeast(0f))

    fun accepts(y: Float, top: Float, bottom: Float, drawnInset: Float): Boolean {
        // A cell 40 tall with a drawn inset of 6 caps it to 4, accepting top+4 ≤ y < top+36; a
        // negative inset counts as 0 and a NaN y is rejected.
        val cappedInset = inset(bottom - top, drawnInset)
        return y.isFinite() && y >= top + cappedInset && y < bottom - cappedInset
    }
}
