package dev.localtype.keyboard

/**
 * The *role* a key plays — never the action, which lives on the Key.
 */
enum class KeyStyle {
    CHARACTER,
    MODIFIER,
    ACCENT,
    SPACE,
}
