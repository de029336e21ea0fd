package dev.localtype.keyboard

import kotlin.math.abs

/**
 * Pure decisions for the motor accessibility settings, kept out of the view so each
 * can be reasoned about without an Android canvas.
 */
object MotorRules {
    /** Largest shift applied to a key, in key widths and heights, either way. */
    const val MAX_AIM_SHIFT = 0.35f

    /** Margin past a key, as a fraction of its width and height, within which a finger still stays on it. */
    const val STEADY_MARGIN = 0.35f

    /**
     * True when a fresh touch lands within the window after the last lift, so it is
     * taken as an unwanted repeat rather than a deliberate one.
     */
    fun ignoresRepeat(windowMs: Int, lastLift: Long?, downTime: Long): Boolean =
        windowMs > 0 && lastLift != null && downTime >= lastLift && downTime - lastLift < windowMs

    /** Frame progress of a hold, [0,1]. A 0 ms wait fires at once. */
    fun progress(since: Long, now: Long, ms: Int): Float =
        if (ms > 0) ((now - since).toFloat() / ms).coerceIn(0f, 1f) else 1f

    /**
     * Whether a tap types when the finger lifts: never while dwelling, always without
     * a hold, otherwise only once the hold is ready.
     */
    fun typesOnLift(settings: MotorSettings, ready: Boolean): Boolean =
        when {
            // Dwell is checked first, so it overrides any hold time; a dwelling tap never types on
            // lift.
            settings.dwell -> false
            // A zero or negative hold counts as no hold, so the tap types at once.
            settings.holdMs <= 0 -> true
            else -> ready
        }

    /**
     * How long a key must be held before it acts: the hold time on top of [base].
     * While dwelling only Shift gets a delay, twice the dwell time; other keys get none.
     */
    fun holdDelay(settings: MotorSettings, base: Long, shift: Boolean): Long? =
        when {
            // While dwelling, base is ignored and only Shift waits, e.g. dwellMs 600 gives 1200
            // ms; null means no delay at all.
            settings.dwell -> if (shift) 2L * settings.dwellMs else null
            else -> settings.holdMs + base
        }

    /** Whether holding Shift locks it: with repeat filtering or a timed mode on. */
    fun shiftHoldLocks(settings: MotorSettings): Boolean =
        settings.ignoreRepeatMs > 0 || settings.timed

    /**
     * Offset to apply to a key, in key widths and heights, clamped to [MAX_AIM_SHIFT].
     * Null unless enough samples exist and both offsets are finite.
     */
    fun shift(count: Int, dx: Float, dy: Float): AimShift? {
        // Non-finite offsets are refused here because coerceIn would pass NaN straight through.
        if (count < MIN_AIM_SAMPLES || !dx.isFinite() || !dy.isFinite()) return null
        return AimShift(
            dx.coerceIn(-MAX_AIM_SHIFT, MAX_AIM_SHIFT),
            dy.coerceIn(-MAX_AIM_SHIFT, MAX_AIM_SHIFT),
        )
    }

    /** Measurements needed before a shift is used. */
    const val MIN_AIM_SAMPLES = 12

    /**
     * Whether a finger on a key still counts while it drifts. Allows a margin past the
     * key of [STEADY_MARGIN] of the key width sideways and of the cell height vertically.
     */
    fun staysOn(cell: Box, x: Float, y: Float, keyWidth: Float): Boolean {
        // The sideways margin follows the key width rather than the cell width, e.g. a key width
        // of 100 allows 35 past each side.
        val dx = keyWidth * STEADY_MARGIN
        val dy = cell.height * STEADY_MARGIN
        return x >= cell.left - dx && x <= cell.right + dx &&
            y >= cell.top - dy && y <= cell.bottom + dy
    }

    /**
     * Decide which shifted box one touch means. A single containing box wins; among
     * several, the nearest shifted centre; with none, the nearest shifted box edge.
     * Distances are normalised by key width and height so differently sized keys are
     * weighed alike. Returns [raw] when it is out of range or no target has a shift.
     */
    fun aim(x: Float, y: Float, targets: List<AimTarget>, raw: Int): Int {
        if (raw !in targets.indices || targets.isEmpty() ||
            targets.none { it.shift != null }
        ) {
            // With no shift anywhere, the plain hit stands.
            return raw
        }
        // Shifts are in key units: dx 0.2 on a key width of 100 moves the box 20. Indices match
        // targets.
        val shifted = targets.mapIndexed { i, t ->
            val dx = (t.shift?.dx ?: 0f) * t.keyWidth
            val dy = (t.shift?.dy ?: 0f) * t.box.height
            Box(t.box.left + dx, t.box.top + dy, t.box.right + dx, t.box.bottom + dy)
        }

        // Squared distance in key units; a non-positive size counts as 1.
        fun weight(i: Int, gx: Float, gy: Float): Float {
            // This guards the division below against a zero or negative size.
            val width = targets[i].keyWidth.takeIf { it > 0f } ?: 1f
            val height = targets[i].box.height.takeIf { it > 0f } ?: 1f
            val nx = gx / width
            val ny = gy / height
            return nx * nx + ny * ny
        }

        val inside = shifted.indices.filter { shifted[it].contains(x, y) }
        if (inside.size == 1) return inside[0]
        if (inside.size > 1) {
            // On a tie the lower index wins, since <= keeps a.
            return inside.reduce { a, b ->
                if (weight(a, x - shifted[a].centerX, y - shifted[a].centerY).compareTo(
                        weight(b, x - shifted[b].centerX, y - shifted[b].centerY)
                    ) <= 0
                ) a else b
            }
        }
        // Here targets is non-empty, so reduce cannot throw. Ties again keep the lower index.
        return shifted.indices.reduce { a, b ->
            val ga = shifted[a]
            val gb = shifted[b]
            // The gap is zero on an axis the touch already spans, e.g. a box from 100 to 200 with
            // x 230 gives a gap of 30.
            val da = weight(a, maxOf(0f, ga.left - x, x - ga.right), maxOf(0f, ga.top - y, y - ga.bottom))
            val db = weight(b, maxOf(0f, gb.left - x, x - gb.right), maxOf(0f, gb.top - y, y - gb.bottom))
            if (da.compareTo(db) <= 0) a else b
        }
    }

    /**
     * Whether two keys sit in the same row: their centres lie within one and a half
     * heights of the shorter key (at least 1) of each other.
     */
    fun nearRows(a: Box, b: Box): Boolean =
        abs(a.centerY - b.centerY) <= minOf(a.height, b.height).coerceAtLeast(1f) * 1.5f
}
