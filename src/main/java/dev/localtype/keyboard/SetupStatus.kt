package dev.localtype.keyboard

/**
 * Whether the system lists the keyboard as enabled, and whether it is the selected input method.
 */
data class SetupStatus(val enabled: Boolean, val selected: Boolean) {
    /** Enabled and selected: the keyboard can be typed with. */
    val ready: Boolean get() = enabled && selected
}
