package dev.localtype.keyboard

/**
 * The picker's tabs: recently used emoji plus the emoji groups each tab shows.
 */
enum class EmojiTab(val glyph: String, val groups: List<String>) {
    RECENT("", emptyList()),
    SMILEYS("", listOf("Smileys & Emotion", "People & Body")),
    ANIMALS("", listOf("Animals & Nature")),
    FOOD("", listOf("Food & Drink")),
    TRAVEL("", listOf("Travel & Places")),
    ACTIVITIES("", listOf("Activities")),
    OBJECTS("", listOf("Objects")),
    SYMBOLS("", listOf("Symbols")),
    FLAGS("", listOf("Flags"))
}
