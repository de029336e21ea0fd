package dev.localtype.keyboard

/** What a key does, independent of how it's labelled. */
sealed interface KeyAction {
    /**
     * An empty value marks a spacer key (isSpacer), so a blank gap in a row is a Text key typing
     * nothing.
     */
    data class Text(val value: String) : KeyAction
    data object Backspace : KeyAction
    data object Shift : KeyAction
    data object Space : KeyAction
    data object Enter : KeyAction
    data object ToSymbols : KeyAction
    data object ToLetters : KeyAction
    data object ToMoreSymbols : KeyAction
    /** Switch to the layout for the current field type. */
    data object ToFieldLayout : KeyAction
    /** System keyboard picker. */
    data object SwitchKeyboard : KeyAction
    /** Start voice input. */
    data object Voice : KeyAction
}
