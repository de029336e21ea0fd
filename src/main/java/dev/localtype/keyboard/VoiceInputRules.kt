package dev.localtype.keyboard

/** When the keyboard offers voice input. */
object VoiceInputRules {
    /**
     * Only with the setting on and a route to take, and never in a sensitive field, a field
     * without a text class, or one that doesn't get the letters.
     */
    fun offered(
        setting: Boolean,
        route: VoiceRoute,
        sensitive: Boolean,
        nullField: Boolean,
        letters: Boolean,
    ): Boolean = setting && route != VoiceRoute.NONE && !sensitive && !nullField && letters
}
