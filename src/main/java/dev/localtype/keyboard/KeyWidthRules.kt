package dev.localtype.keyboard

/**
 * Decides the keyboard view's width and horizontal anchor from the one-handed
 * setting, the wide-keys setting and the window size, from values alone.
 */
object KeyWidthRules {
    /** Widest the centred keys may get. */
    const val MAX_KEYS_DP = 600

    /**
     * A window is wide only at this width or more and at least 480 dp tall.
     */
    const val WIDE_WINDOW_DP = 600

    enum class Side { FULL, CENTER, LEFT, RIGHT }

    /** Our whole keyboard-view's width (keys + rail) and horizontal anchor. */
    data class Placement(
        val widthDp: Int,
        val side: Side,
        val rail: Boolean,
    )

    /** One-handed wins; otherwise a wide window with centred wide keys is capped
     * to [MAX_KEYS_DP]; anything else stays full-width. */
    fun place(
        oneHanded: OneHanded,
        wide: WideKeys,
        widthDp: Int,
        heightDp: Int,
    ): Placement = when {
        /**
         * Checked first, so one-handed overrides the wide-keys setting.
         */
        OneHandedRules.applies(oneHanded, widthDp) -> Placement(
            widthDp = OneHandedRules.keysDp(oneHanded, widthDp),
            side = if (oneHanded == OneHanded.LEFT) Side.LEFT else Side.RIGHT,
            rail = true,
        )
        /**
         * The strict > keeps a window exactly 600 dp wide full-width. E.g. 900×500 gives 600
         * centred; 900×400 stays full because it is too short.
         */
        wide == WideKeys.CENTERED &&
            wideWindow(widthDp, heightDp) &&
            widthDp > MAX_KEYS_DP ->
            Placement(MAX_KEYS_DP, Side.CENTER, rail = false)
        else -> Placement(widthDp, Side.FULL, rail = false)
    }

    fun wideWindow(widthDp: Int, heightDp: Int): Boolean =
        widthDp >= WIDE_WINDOW_DP && heightDp >= 480
}
