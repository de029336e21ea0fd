package dev.localtype.keyboard

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

// The keyboard-bar autofill strip: a HorizontalScrollView around a plain
// LinearLayout.
internal class InlineChipRow(
    context: Context,
) : HorizontalScrollView(context) {
    // Exposed so InlineAutofill.attach can sync the row's children.
    val chips = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }

    init {
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        // Wrapped width lets the row scroll; full height lets the vertical centering apply.
        addView(chips, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    override fun onScrollChanged(
        l: Int,
        t: Int,
        oldl: Int,
        oldt: Int,
    ) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Scrolling moves chips relative to the viewport, so the clips are recomputed.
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
        // Layout can move or resize chips, so the clips are recomputed.
        clip()
    }

    // Clips each chip to the part that lies inside the scrolled viewport.
    private fun clip() {
        for (i in 0 until chips.childCount) {
            val chip = chips.getChildAt(i)
            val trim = (scrollX - chip.left).coerceIn(0, chip.width)
            // E.g. scrollX 50, chip left 20, chip width 100, row width 200: trim 30, keep 100, so
            // the left 30 px are clipped.
            val keep = (scrollX + width - chip.left).coerceIn(0, chip.width)
            chip.clipBounds = Rect(trim, 0, keep, chip.height)
        }
    }
}
