/*
 * Exposes the service's startEmojiSearch as a no-argument function value.
 */
package dev.localtype.keyboard

internal class StartEmojiSearchAction(private val service: LocalTypeInputMethodService) : () -> Unit {
    override fun invoke() = service.startEmojiSearch()
}
