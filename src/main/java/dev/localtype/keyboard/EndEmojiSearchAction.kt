/*
 * Exposes the service's endEmojiSearch as a no-argument function value.
 */
package dev.localtype.keyboard

internal class EndEmojiSearchAction(private val service: LocalTypeInputMethodService) : () -> Unit {
    override fun invoke() = service.endEmojiSearch()
}
