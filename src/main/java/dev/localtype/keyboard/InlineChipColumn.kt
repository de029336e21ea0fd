package dev.localtype.keyboard

import android.content.Context
import android.graphics.Rect
import android.widget.FrameLayout
import android.widget.ScrollView

// Vertical counterpart of InlineChipRow: a ScrollView over a wrapping flow.
internal class InlineChipColumn(
    context: Context,
) : ScrollView(context) {
    // Exposed so InlineAutofill.attach can sync its children.
    val flow = InlineChipFlow(context)

    init {
        overScrollMode = OVER_SCROLL_NEVER
        // Full width and wrapped height, so the flow wraps chips into lines and the ScrollView
        // scrolls vertically.
        addView(flow, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }

    override fun onScrollChanged(
        l: Int,
        t: Int,
        oldl: Int,
        oldt: Int,
    ) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Chip positions in the viewport change on every scroll, so the clips are recomputed.
        clip()
    }

    override fun onLayout(
        changed: Boolean,
        l: Int,
        t: Int,
        r: Int,
        b: Int,
    ) {
        super.onLayout(changed, l, t, r, b)
        clip()
    }

    // Clips each chip to the part that lies inside the scrolled viewport.
    private fun clip() {
        for (i in 0 until flow.childCount) {
            val chip = flow.getChildAt(i)
            // chip.top is relative to the flow; adding flow.top gives its position in the scroll
            // content.
            val top = flow.top + chip.top
            val trim = (scrollY - top).coerceIn(0, chip.height)
            // E.g. scrollY 30, top 10, chip height 40, viewport 100: trim 20, keep 40, so the top
            // 20 px are clipped.
            val keep = (scrollY + height - top).coerceIn(0, chip.height)
            chip.clipBounds = Rect(0, trim, chip.width, keep)
        }
    }
}
