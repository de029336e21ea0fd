/*
 * Finds where the trailing stretch of a swipe path, measured with aspect-scaled y, begins.
 */
package dev.localtype.keyboard

import kotlin.math.hypot

object SwipeTrail {
    const val LENGTH = 5f

    fun start(points: List<SwipeGesture.Point>, aspect: Float, length: Float = LENGTH): Int {
        var distance = 0f
        for (index in points.lastIndex downTo 1) {
            distance += hypot(
                points[index].x - points[index - 1].x,
                (points[index].y - points[index - 1].y) * aspect,
            )
            // Points 2 apart with length 5 return lastIndex - 3; shorter paths return 0.
            if (distance >= length) return index - 1
        }
        return 0
    }
}
