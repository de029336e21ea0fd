/*
 * Exposes the service's insertTextEffect as a function taking the effect string.
 */
package dev.localtype.keyboard

internal class InsertTextEffectAction(private val service: LocalTypeInputMethodService) : (String) -> Unit {
    override fun invoke(effect: String) = service.insertTextEffect(effect)
}
