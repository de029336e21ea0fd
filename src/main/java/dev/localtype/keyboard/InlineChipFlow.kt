/*
 * Lays out the visible children in wrapping lines: onMeasure measures each chip, gets positions
 * and total height from InlineRowRules.flow and keeps them in placed, and onLayout offsets those
 * positions by padding and mirrors them in RTL.
 */
package dev.localtype.keyboard

import android.content.Context
import android.view.ViewGroup

// Wrapping chip container; positions come from InlineRowRules.flow.
internal class InlineChipFlow(
    context: Context,
) : ViewGroup(context) {
    /**
     * Only an actual change triggers a new layout pass.
     */
    var gap = 0
        set(value) {
            if (field != value) {
                field = value
                requestLayout()
            }
        }
    /**
     * Written by onMeasure and read by onLayout, so layout uses the last measured positions.
     */
    private var placed = InlineRowRules.Flow(emptyList(), 0)

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        // Children without a fixed height are measured with an unspecified
        // height, so they size to their own content.
        val lanes = (
            MeasureSpec.getSize(widthMeasureSpec) -
                paddingLeft - paddingRight
        ).coerceAtLeast(0)
        val measured =
            (0 until childCount).map { getChildAt(it) }.filter { it.visibility != GONE }.map { chip ->
                val lp = chip.layoutParams
                chip.measure(
                    if (lp.width > 0) {
                        MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    } else {
                        // Zero, MATCH_PARENT and WRAP_CONTENT are not positive, so such chips are
                        // capped at the content width.
                        MeasureSpec.makeMeasureSpec(lanes, MeasureSpec.AT_MOST)
                    },
                    if (lp.height > 0) {
                        MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    } else {
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    },
                )
                chip.measuredWidth to chip.measuredHeight
            }
        placed = InlineRowRules.flow(measured, lanes, gap)
        // The height is the flowed height plus padding, clamped by the parent's spec.
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            resolveSize(placed.height + paddingTop + paddingBottom, heightMeasureSpec),
        )
    }

    override fun onLayout(
        changed: Boolean,
        l: Int,
        t: Int,
        r: Int,
        b: Int,
    ) {
        // Children are filtered as in onMeasure so they zip with placed.places in order. In RTL,
        // with content width 300, a chip 80 wide at x 0 lands at paddingLeft + 220.
        val width = r - l - paddingLeft - paddingRight
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        (0 until childCount).map { getChildAt(it) }.filter { it.visibility != GONE }.zip(placed.places).forEach { (chip, at) ->
            // in RTL, x positions are mirrored within the content width
            val x = paddingLeft + if (rtl) width - at.first - chip.measuredWidth else at.first
            val y = paddingTop + at.second
            chip.layout(x, y, x + chip.measuredWidth, y + chip.measuredHeight)
        }
    }
}
