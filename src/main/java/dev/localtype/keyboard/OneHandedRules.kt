package dev.localtype.keyboard

/** One-handed mode's width and side rules. */
object OneHandedRules {
    /** The rail in dp. */
    const val RAIL_DP = 56

    /** The narrowest width in dp at which one-handed mode applies. */
    const val MIN_WIDTH_DP = 320

    /** The widest the keys region may be in dp while one-handed. */
    const val MAX_KEYS_DP = 400

    /** Whether the rail is drawn at all. */
    fun applies(mode: OneHanded, widthDp: Int): Boolean = mode != OneHanded.OFF &&
        widthDp >= MIN_WIDTH_DP

    /** The width the keys region gets: the width less the rail, capped. */
    fun keysDp(mode: OneHanded, widthDp: Int): Int =
        if (applies(mode, widthDp)) (widthDp - RAIL_DP).coerceAtMost(MAX_KEYS_DP) else widthDp

    /** Turns one-handed mode on (to the right) or off. */
    fun toggled(mode: OneHanded): OneHanded =
        if (mode == OneHanded.OFF) OneHanded.RIGHT else OneHanded.OFF

    /** Moves the keyboard to the other side; OFF stays OFF. */
    fun swapped(mode: OneHanded): OneHanded = when (mode) {
        // Exhaustive over OneHanded, so a new mode must be given its swap here before this
        // compiles.
        OneHanded.OFF -> OneHanded.OFF
        OneHanded.LEFT -> OneHanded.RIGHT
        OneHanded.RIGHT -> OneHanded.LEFT
    }
}
