/*
 * Sizes a frame whose first child is the keyboard body and whose later children fill the same box.
 * The keys are measured first and squeezed to the offered width if they overrun it. Their result
 * then fixes the frame's height, unless pinnedHeight is positive, and its minimum width. Each
 * other visible child gets that exact box, except the rail, which gets only the width the keys
 * leave.
 */
package dev.localtype.keyboard

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import kotlin.math.max

/**
 * Keeps the keyboard body beside the side rail when Android gives the input view
 * more width than the keys may use.
 */
@SuppressLint("ViewConstructor")
internal class KeyArea(context: Context) : FrameLayout(context) {

    var rail: View? = null

    /**
     * The exact height to measure at; 0 or less uses the keys' own measured height.
     */
    var pinnedHeight: Int = 0
        set(value) {
            // Skipping equal values avoids a needless layout pass.
            if (field == value) return
            field = value
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val keys = getChildAt(0)
        // With no keys child yet, the frame measures as a plain FrameLayout.
        if (keys == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        measureChild(keys, widthMeasureSpec, heightMeasureSpec)
        val available = View.MeasureSpec.getSize(widthMeasureSpec)
        // With a width limit, keys wider than it are remeasured at exactly that width, so keys at
        // 450 in an offered 400 become 400.
        if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED &&
            keys.measuredWidth > available
        ) {
            keys.measure(
                View.MeasureSpec.makeMeasureSpec(available, View.MeasureSpec.EXACTLY),
                getChildMeasureSpec(heightMeasureSpec, 0, keys.layoutParams.height),
            )
        }

        val height = pinnedHeight.takeIf { it > 0 } ?: keys.measuredHeight
        // Width never drops below the offered size: keys at 360 in an offered 400 give 400,
        // leaving the rail 40.
        val width = when (View.MeasureSpec.getMode(widthMeasureSpec)) {
            View.MeasureSpec.UNSPECIFIED -> keys.measuredWidth
            else -> max(keys.measuredWidth, View.MeasureSpec.getSize(widthMeasureSpec))
        }
        val exactWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
        val exactHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        for (index in 1 until childCount) {
            val child = getChildAt(index).takeIf { it.visibility != View.GONE } ?: continue
            if (child === rail) {
                // The rail takes whatever width the keys leave.
                child.measure(
                    View.MeasureSpec.makeMeasureSpec(
                        width - keys.measuredWidth,
                        View.MeasureSpec.EXACTLY,
                    ),
                    exactHeight,
                )
            } else {
                child.measure(exactWidth, exactHeight)
            }
        }

        setMeasuredDimension(width, height)
    }
}
