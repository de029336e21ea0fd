package dev.localtype.keyboard

/**
 * The picker's tabs: recently used emoji plus the emoji groups each tab shows.
 */
enum class EmojiTab(val glyph: String, val groups: List<String>) {
    RECENT("\uD83D\uDD58", emptyList()),
    SMILEYS("\uD83D\uDE00", listOf("Smileys & Emotion", "People & Body")),
    ANIMALS("\uD83D\uDC3B", listOf("Animals & Nature")),
    FOOD("\uD83C\uDF54", listOf("Food & Drink")),
    TRAVEL("\uD83D\uDE97", listOf("Travel & Places")),
    ACTIVITIES("\u26BD", listOf("Activities")),
    OBJECTS("\uD83D\uDCA1", listOf("Objects")),
    SYMBOLS("\uD83D\uDD23", listOf("Symbols")),
    FLAGS("\uD83D\uDEA9", listOf("Flags"))
}
