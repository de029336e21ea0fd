package dev.localtype.keyboard

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Turns two finger [Track]s into (or rejects them as) a [TwoFingerSwipe]. Pure and stateless, so
 * the policy can be unit tested with no Android in the loop.
 *
 * A gesture is accepted as a swipe only if every one of these agrees:
 *  1. Both moved a real distance ([MIN_TRAVEL]) — a held finger is not a swipe.
 *  2. Both moved in the *same* direction and that direction was clearly dominant
 *     ([AXIS_RATIO]). Horizontal wins over vertical only when clearly stronger, so a diagonal
 *     drag does nothing rather than guessing.
 *  3. Each finger's path was straight enough ([MIN_STRAIGHTNESS]) that it was a swipe, not a scroll.
 *  4. The fingers travelled similar distances ([MIN_AGREEMENT]) — a two-finger action, not one
 *     finger dragging while the other merely rests on the glass.
 *  5. Each finger moved fast enough ([MIN_SPEED]) and the whole thing took no longer than
 *     [MAX_DURATION_MS].
 *
 * Anything that is not a confident match is `null`.
 */
object GestureClassifier {

    const val MIN_TRAVEL = 2f
    /** Travel per second. */
    const val MIN_SPEED = 3f
    const val AXIS_RATIO = 2f
    const val MIN_STRAIGHTNESS = 0.8f
    const val MIN_AGREEMENT = 0.5f
    const val MAX_DURATION_MS = 800L
    /** Longest gap between two fingers landing for [pairs] to treat them as one gesture. */
    const val PAIR_WINDOW_MS = 250L
    /** Smallest distance between two landing fingers that [pairs] accepts. */
    const val MIN_SEPARATION = 0.6f

    /** Net displacement each finger needs before [activates] answers yes. */
    const val ACTIVATE = 0.8f

    /** A band's fingers have to have travelled in near-enough the same direction. */
    const val ACTIVATE_COS = 0.7071f

    /** Smallest step that is added to a [Track]'s counted path length. */
    const val PATH_STEP = 0.15f

    class Track(val startX: Float, val startY: Float) {
        private var counted = 0f
        private var anchorX = startX
        private var anchorY = startY

        /**
         * A non-finite start makes the track invalid from the outset, so classify and activates
         * reject it whatever it does later.
         */
        var valid = startX.isFinite() && startY.isFinite()
            private set
        var x = startX
            private set
        var y = startY
            private set

        val dx: Float get() = x - startX
        val dy: Float get() = y - startY
        val net: Float get() = hypot(dx, dy)

        fun add(nextX: Float, nextY: Float) {
            if (!valid) return
            // Invalid is permanent: one non-finite point discards the whole track rather than
            // leaving a NaN in its length.
            if (!nextX.isFinite() || !nextY.isFinite()) { valid = false; return }
            x = nextX; y = nextY
            // Counted as a polyline, not start-to-end, so a wandering path comes out longer than
            // its net displacement. Steps shorter than PATH_STEP wait until they add up to one.
            val step = hypot(nextX - anchorX, nextY - anchorY)
            // The anchor moves only when a step is counted. Two 0.1 moves in one direction add
            // nothing on the first point and 0.2 on the second.
            if (step >= PATH_STEP) { counted += step; anchorX = x; anchorY = y }
        }

        /**
         * The uncounted tail from the anchor is added here, so a short straight drag still has a
         * length equal to its net.
         */
        val length: Float get() = counted + hypot(x - anchorX, y - anchorY)
    }

    /**
     * Whether a second finger landing [gap] ms after the first, [dx] and [dy] away from it, pairs
     * with it as one gesture.
     */
    fun pairs(gap: Long, dx: Float, dy: Float): Boolean =
        gap in 0..PAIR_WINDOW_MS && dx.isFinite() && dy.isFinite() && hypot(dx, dy) >= MIN_SEPARATION

    /**
     * Whether both tracks, within [MAX_DURATION_MS], have each moved at least [ACTIVATE] and in
     * near-enough the same direction ([ACTIVATE_COS]).
     */
    fun activates(a: Track, b: Track, elapsed: Long): Boolean {
        if (!a.valid || !b.valid || elapsed !in 0..MAX_DURATION_MS) return false
        val na = a.net; val nb = b.net
        // ACTIVATE is positive, so passing here keeps na * nb above zero for the division below.
        // 0.7071 is about cos 45°, so displacements up to roughly 45° apart pass.
        if (na < ACTIVATE || nb < ACTIVATE) return false
        // Cosine of the angle between the two displacements: measured by direction, not distance,
        // so that careful and sloppy bands are called the same thing alike.
        return (a.dx * b.dx + a.dy * b.dy) / (na * nb) >= ACTIVATE_COS
    }

    fun classify(a: Track, b: Track, duration: Long): TwoFingerSwipe? {
        if (!a.valid || !b.valid) return null
        // Rejecting zero also keeps the speed division below finite.
        if (duration <= 0 || duration > MAX_DURATION_MS) return null

        val dirA = direction(a) ?: return null
        val dirB = direction(b) ?: return null
        // Both tracks now share one direction, and direction fixed its sign, so both travels below
        // are positive. Only their size is still in question.
        if (dirA != dirB) return null

        // Distance *in the direction of the gesture*, and negative if that finger went backwards.
        val travelA = travel(a, dirA)
        val travelB = travel(b, dirA)
        if (travelA < MIN_TRAVEL || travelB < MIN_TRAVEL) return null

        val smaller = min(travelA, travelB)
        val larger = max(travelA, travelB)
        // For example, travels of 6 and 2.5 fail, since 2.5 < 6 * 0.5.
        if (smaller < larger * MIN_AGREEMENT) return null

        if (straightness(a) < MIN_STRAIGHTNESS || straightness(b) < MIN_STRAIGHTNESS) return null

        val durationSec = duration / 1000f
        // For example, 2 units in 800 ms is 2.5 per second, below MIN_SPEED, so it is rejected.
        if (travelA / durationSec < MIN_SPEED || travelB / durationSec < MIN_SPEED) return null

        return dirA
    }

    /** The direction a finger moved, if it moved clearly along one axis. */
    fun direction(t: Track): TwoFingerSwipe? {
        // dx 3 and dy 1.5 is horizontal, while dx 3 and dy 2 is neither. The > 0 test stops a
        // track that never moved from passing both 0 >= 0 checks.
        val horizontal = abs(t.dx) >= AXIS_RATIO * abs(t.dy) && abs(t.dx) > 0f
        val vertical = abs(t.dy) >= AXIS_RATIO * abs(t.dx) && abs(t.dy) > 0f
        return when {
            horizontal -> if (t.dx < 0f) TwoFingerSwipe.LEFT else TwoFingerSwipe.RIGHT
            vertical -> if (t.dy < 0f) TwoFingerSwipe.UP else TwoFingerSwipe.DOWN
            else -> null
        }
    }

    /** How far the finger moved in the direction that was decided, negative if it went the wrong way. */
    private fun travel(t: Track, direction: TwoFingerSwipe): Float = when (direction) {
        TwoFingerSwipe.LEFT -> -t.dx
        TwoFingerSwipe.RIGHT -> t.dx
        TwoFingerSwipe.UP -> -t.dy
        TwoFingerSwipe.DOWN -> t.dy
    }

    private fun straightness(t: Track): Float {
        val len = t.length
        // A zero-length path scores 0 and fails MIN_STRAIGHTNESS. Otherwise net / length is 1 for
        // a straight drag and falls as the path wanders.
        return if (len <= 0f) 0f else t.net / len
    }
}
