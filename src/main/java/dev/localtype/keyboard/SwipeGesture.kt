package dev.localtype.keyboard

import kotlin.math.hypot

/**
 * Accumulates the continuous path for a swipe-to-type gesture and decides when one is in progress.
 * Coordinates are in key-width units, clamped to 0..10 on x and 0..3 on y; y differences are scaled by
 * [aspect] so distances are measured in the same units on both axes.
 *
 * The gesture is "live" once it has travelled far enough to be a swipe rather than a tap; taps never
 * become live, so the same touch stream can be forwarded as a tap when no swipe materializes.
 */
class SwipeGesture(val aspect: Float) {
    data class Point(val x: Float, val y: Float, val time: Float)

    val points = ArrayList<Point>()
    var active = false
        private set
    private var distance = 0f
    var cancelled = false
        private set

    /**
     * Inputs must be finite with nondecreasing [time] in milliseconds, at most 8000; coordinates are
     * clamped to the 10×3 board. Duplicate coordinates are retained so the decoder sees actual input
     * timing; when the buffer reaches [MAX_POINTS], every other point is dropped.
     * Invalid input is terminal for this gesture.
     */
    fun add(rawX: Float, rawY: Float, time: Float) {
        if (cancelled) return
        // Aspect is checked on every point. Time must never go backwards, and the first point's
        // time must be at least 0.
        if (!rawX.isFinite() || !rawY.isFinite() || !time.isFinite() ||
            aspect !in 0.5f..3f || time < (points.lastOrNull()?.time ?: 0f) ||
            time > 8_000f
        ) {
            // This flag is never cleared, so later points are ignored and finish() returns null.
            cancelled = true
            return
        }
        val x = rawX.coerceIn(0f, 10f)
        val y = rawY.coerceIn(0f, 3f)
        // Length is added before thinning, so dropping points never shortens it.
        points.lastOrNull()?.let { last ->
            distance += hypot(x - last.x, (y - last.y) * aspect)
        }
        // Keeping even indices takes 2048 down to 1024, plus the new point makes 1025. Index 0
        // survives, so the start never moves.
        if (points.size == MAX_POINTS) {
            val kept = points.filterIndexed { index, _ -> index % 2 == 0 }
            points.clear(); points += kept
        }
        points += Point(x, y, time)
        val start = points.first()
        // Once set, moved is never cleared for this gesture.
        if (hypot(x - start.x, (y - start.y) * aspect) >= 0.2f) moved = true
        // All three are needed: 40 ms, 0.9 key of path and 0.8 key net from the start. Going out
        // 0.5 and back gives a length of 1.0 but a net of 0, so the touch stays a tap. Once set,
        // active is never cleared.
        if (!active && time >= 40f && distance >= 0.9f &&
            hypot(x - start.x, (y - start.y) * aspect) >= 0.8f
        ) {
            active = true
        }
    }

    /** The path if it was ever live and not cancelled, else null. */
    fun finish(): SwipePath? =
        if (active && !cancelled) SwipePath(
            FloatArray(points.size) { points[it].x },
            FloatArray(points.size) { points[it].y },
            FloatArray(points.size) { points[it].time },
            aspect,
        ) else null

    /**
     * True once the touch has moved at least a fifth of a key from where it started. Unlike [active]
     * this trips well before a swipe is committed.
     */
    var moved = false
        private set

    companion object {
        const val MAX_POINTS = 2048
    }
}
