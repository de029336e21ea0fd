/*
 * Tracks a skin tone for each emoji plus a default tone, both loaded from the store when
 * constructed and again on reload. choose updates both in memory and writes them to the store.
 * Lookups use the emoji's own tone first, then the default.
 */
package dev.localtype.keyboard

/** Skin-tone choice per emoji, with the last chosen tone as the default for the rest. */
class EmojiTones(private val store: EmojiChoiceStore) {
    private val chosen = HashMap(store.tones())
    var defaultTone: Int = valid(store.defaultTone())
        private set

    fun reload() {
        chosen.clear()
        chosen.putAll(store.tones())
        defaultTone = valid(store.defaultTone())
    }

    fun toneFor(emoji: EmojiInventory.Emoji): Int =
        if (emoji.tones.isEmpty()) 0 else valid(chosen[emoji.value] ?: defaultTone)

    fun display(emoji: EmojiInventory.Emoji): String = emoji.variant(toneFor(emoji))

    fun choose(emoji: EmojiInventory.Emoji, tone: Int) {
        // Only toned emoji take a tone; the chosen tone also becomes the default.
        if (emoji.tones.isEmpty() || tone !in 0..5) return
        chosen[emoji.value] = tone
        defaultTone = tone
        store.setTone(emoji.value, tone, tone)
    }

    /**
     * Any tone outside 0..5, whether stored or remembered, reads as 0.
     */
    private fun valid(tone: Int): Int = if (tone in 0..5) tone else 0
}
