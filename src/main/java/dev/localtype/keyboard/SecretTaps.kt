package dev.localtype.keyboard

/**
 * Counts quick taps: [needed] taps, each within [gapMs] of the last one,
 * complete the sequence. The window slides from the LAST tap; the time is
 * passed in, never read here — this class has no Android.
 */
class SecretTaps(
    private val needed: Int = 5,
    private val gapMs: Long = 1500L,
) {
    private var count = 0
    private var last = Long.MIN_VALUE

    /** Returns the taps still missing: 0 means open now. */
    fun tap(nowMs: Long): Int {
        count = if (last == Long.MIN_VALUE || nowMs - last > gapMs) 1 else count + 1
        last = nowMs
        return (needed - count).coerceAtLeast(0).also {
            if (it == 0) {
                count = 0
                last = Long.MIN_VALUE
            }
        }
    }
}
