package dev.localtype.keyboard

/**
 * Placement of the alternates popup, as pure arithmetic over horizontal pixels.
 *
 * A run is placed to the right of the anchor key when it fits there, otherwise
 * to its left with mirrored column order. When it fits on neither side, the
 * side with more room wins and the column count shrinks to that room.
 */
object PopupGeometry {

    data class Placement(
        /** Left edge of the horizontal band containing every row. */
        val originX: Float,
        /** Whether columns run right-to-left from [originX]. */
        val mirrored: Boolean,
        /** Columns per row. */
        val columns: Int,
    )

    /**
     * @param maxColumns the most columns a row may have.
     * @param cellWidth width of one cell in pixels.
     */
    fun place(
        anchorCenterX: Float,
        viewWidth: Float,
        count: Int,
        maxColumns: Int,
        cellWidth: Float,
    ): Placement {
        /**
         * At least one column even when count is 0, so column(), the coerceIn ranges and the band
         * width always have a valid divisor and bounds.
         */
        val columns = minOf(count, maxColumns).coerceAtLeast(1)
        val cell = cellWidth / 2
        val runLeft = anchorCenterX - cell
        val runRight = anchorCenterX + cell
        /**
         * Whole cells from the run's left edge, clamped to the view, to the right edge. With
         * viewWidth 1000, cellWidth 100 and anchor 900, fitsRight is 150/100 = 1 and fitsLeft is
         * 950/100 = 9.
         */
        val fitsRight = ((viewWidth - runLeft.coerceAtLeast(0f)) / cellWidth).toInt()
        val fitsLeft = (runRight.coerceAtMost(viewWidth) / cellWidth).toInt()
        return when {
            columns <= fitsRight -> placeRight(runLeft, columns)
            columns <= fitsLeft -> placeLeft(runRight, cellWidth, viewWidth, columns)
            // On a tie the band goes to the right.
            fitsRight >= fitsLeft ->
                placeRight(runLeft, fitsRight.coerceIn(1, columns))
            else -> placeLeft(runRight, cellWidth, viewWidth, fitsLeft.coerceIn(1, columns))
        }
    }

    private fun placeRight(runLeft: Float, columns: Int) =
        Placement(runLeft.coerceAtLeast(0f), false, columns)

    private fun placeLeft(
        runRight: Float,
        cellWidth: Float,
        viewWidth: Float,
        columns: Int,
    ): Placement {
        val width = columns * cellWidth
        return Placement(
            (runRight - width).coerceIn(0f, (viewWidth - width).coerceAtLeast(0f)),
            mirrored = true,
            columns = columns,
        )
    }

    /**
     * Maps a run index to its column within a row, reversed when mirrored.
     */
    fun column(index: Int, columns: Int, mirrored: Boolean): Int {
        val cell = index % columns
        return if (mirrored) columns - 1 - cell else cell
    }

    /**
     * Maps a pointer to the run index of the cell under it, clamped to the
     * run's last entry. Rows stack upward from the bottom of the band.
     *
     * [reachableTop] is the highest pixel the pointer can reach. When a
     * multi-row band starts above it, the rows share the reachable height
     * between the band's bottom and [reachableTop], so every row stays
     * selectable.
     */
    fun indexAt(
        x: Float,
        y: Float,
        placement: Placement,
        originY: Float,
        columns: Int,
        rows: Int,
        cellWidth: Float,
        cellHeight: Float,
        count: Int,
        reachableTop: Float = Float.NEGATIVE_INFINITY,
    ): Int {
        // The cell is counted from the band's left edge, then mirrored back to run order like
        // column().
        val cell = ((x - placement.originX) / cellWidth).toInt().coerceIn(0, columns - 1)
        val screenColumn = if (placement.mirrored) columns - 1 - cell else cell
        val bottom = originY + rows * cellHeight
        val clipped = bottom - reachableTop
        val rowCellHeight = if (
            rows > 1 &&
            originY < reachableTop &&
            clipped > 0f
        ) {
            // With rows 3, a bottom of 300 and reachableTop 60, each row gets 80 px instead of
            // cellHeight.
            clipped / rows
        } else {
            cellHeight
        }
        val row = ((bottom - y) / rowCellHeight).toInt().coerceIn(0, rows - 1)
        return (row * columns + screenColumn).coerceAtMost(count - 1)
    }
}
