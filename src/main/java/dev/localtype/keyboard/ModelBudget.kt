package dev.localtype.keyboard

import kotlin.collections.ArrayDeque

/**
 * Decides whether a proactive model call may run, from battery and thermal
 * state plus a sliding one-minute budget of admitted calls. The clock is
 * injectable so the gating can be checked without a device.
 */
internal class ModelBudget(
    private val clock: () -> Long = System::currentTimeMillis,
) {
    data class PowerState(
        /** Device power saving is on. */
        val powerSave: Boolean,
        /** Battery level 0..100, negative when unknown. */
        val batteryPercent: Int,
        /** Plugged in / charging. Charging lifts the low-battery stop. */
        val charging: Boolean,
        /** Thermal status is severe. */
        val thermalSevere: Boolean,
    )

    private val recent = ArrayDeque<Long>()

    /**
     * Null when a proactive keyboard call may proceed; otherwise a short reason
     * for diagnostics. [lookahead] callers are held back earlier, once
     * [MAX_LOOKAHEAD_PER_MINUTE] calls fall in the window.
     */
    fun blockReason(power: PowerState, lookahead: Boolean): String? {
        trim()
        return when {
            power.thermalSevere -> "thermal"
            power.powerSave -> "power saver"
            !power.charging && power.batteryPercent in 0 until LOW_BATTERY_PERCENT ->
                "low battery"
            recent.size >= MAX_PER_MINUTE -> "per-minute cap"
            lookahead && recent.size >= MAX_LOOKAHEAD_PER_MINUTE -> "lookahead cap"
            else -> null
        }
    }

    /** Record one admitted proactive call against the budget. */
    fun record() {
        recent.addLast(clock())
        trim()
    }

    private fun trim() {
        val oldest = clock() - WINDOW_MS
        while (recent.isNotEmpty() && recent.first() < oldest) recent.removeFirst()
    }

    companion object {
        /** Hard ceiling on proactive calls per rolling minute. */
        const val MAX_PER_MINUTE = 10

        /** Look-ahead callers may only use this much of the budget. */
        const val MAX_LOOKAHEAD_PER_MINUTE = 6
        const val LOW_BATTERY_PERCENT = 20
        const val WINDOW_MS = 60_000L
    }
}
