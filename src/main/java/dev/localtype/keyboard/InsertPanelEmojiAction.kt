/*
 * Exposes the service's insertPanelEmoji as a function taking the emoji string.
 */
package dev.localtype.keyboard

internal class InsertPanelEmojiAction(private val service: LocalTypeInputMethodService) : (String) -> Unit {
    override fun invoke(emoji: String) = service.insertPanelEmoji(emoji)
}
