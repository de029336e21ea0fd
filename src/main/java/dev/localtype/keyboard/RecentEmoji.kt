package dev.localtype.keyboard

/**
 * Recently used emoji, most recent first. Pure rules over a small persisted
 * list: recording one moves it to the front, and the list is bounded so the
 * recent row can never grow without limit.
 *
 * Which emoji count as the same is decided by EmojiInventory.key.
 */
class RecentEmoji(private val store: EmojiChoiceStore) {
    /** Current list, most recent first. Replaced, never mutated in place. */
    var items: List<String> = store.recent().take(MAX)
        private set

    /** Remember a pick. Blank input is ignored. */
    fun record(emoji: String) {
        if (emoji.isBlank()) return
        val k = EmojiInventory.key(emoji)
        items = (listOf(emoji) + items.filter { EmojiInventory.key(it) != k }).take(MAX)
        store.setRecent(items)
    }

    /** Pull the persisted list again. */
    fun reload() {
        items = store.recent().take(MAX)
    }

    companion object {
        /** Capacity of the recent row. */
        const val MAX = 32

        /** Single-space encoding for the store. */
        fun encode(items: List<String>): String = items.joinToString(" ")
        fun decode(stored: String?): List<String> = stored.orEmpty().split(' ').filter { it.isNotEmpty() }
    }
}
