package dev.localtype.keyboard

/**
 * The motor-accessibility filters. Each is independently switchable and any subset
 * may be on. Saved values outside the offered choices fall back to 0 ([choice]).
 */
data class MotorSettings(
    /** Ignore repeats of one key that happen within this many ms. 0 = off. */
    val ignoreRepeatMs: Int = 0,
    /** Wait this long on a key before it fires, 0 = fire at once. */
    val holdMs: Int = 0,
    /** Dwell time in ms. 0 = off. */
    val dwellMs: Int = 0,
    /** Let a finger drift a little past its key and still count on it. */
    val steadyKeys: Boolean = false,
    /** Shift key hit areas by where touches actually land. */
    val aimFromTouches: Boolean = false,
) {
    /**
     * Any positive dwell time turns dwell on; the hold time then has no effect.
     */
    val dwell: Boolean get() = dwellMs > 0
    /** The hold time in effect: none while dwelling. */
    val effectiveHoldMs: Int get() = if (dwell) 0 else holdMs

    /** Ignoring repeats or dwelling keeps input to one finger. */
    val oneFinger: Boolean get() = ignoreRepeatMs > 0 || dwell
    /** Gliding across keys comes with dwell. */
    val gliding: Boolean get() = dwell
    /** Any fixed-time filter on. */
    val timed: Boolean get() = dwell || holdMs > 0

    /**
     * This is false only when every filter is off, as in OFF.
     */
    val any: Boolean get() = ignoreRepeatMs > 0 || holdMs > 0 || dwell || steadyKeys || aimFromTouches

    companion object {
        val OFF = MotorSettings()
        /**
         * All choices are in ms, and 0 comes first to mean off.
         */
        val REPEAT_CHOICES = listOf(0, 150, 300, 500, 1000)
        /** Hold lengths; these top out lower than dwell. */
        val HOLD_CHOICES = listOf(0, 100, 200, 400, 600)
        /** Dwell lengths, up to 1.2 seconds. */
        val DWELL_CHOICES = listOf(0, 400, 600, 900, 1200)
        /**
         * An exact match is required, so a saved 250 or a negative value becomes 0 and turns that
         * filter off.
         */
        fun choice(saved: Int, choices: List<Int>): Int = if (saved in choices) saved else 0
    }
}
