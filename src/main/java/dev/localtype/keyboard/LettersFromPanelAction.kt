/*
 * Exposes the service's lettersFromPanel as a no-argument function value.
 */
package dev.localtype.keyboard

internal class LettersFromPanelAction(private val service: LocalTypeInputMethodService) : () -> Unit {
    override fun invoke() = service.lettersFromPanel()
}
