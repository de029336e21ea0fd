/*
 * Exposes the service's copyTextEffect as a function taking the effect string.
 */
package dev.localtype.keyboard

internal class CopyTextEffectAction(private val service: LocalTypeInputMethodService) : (String) -> Unit {
    override fun invoke(effect: String) = service.copyTextEffect(effect)
}
