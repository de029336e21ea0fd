/*
 * Exposes the service's openPasswordManager as a no-argument function returning Unit.
 */
package dev.localtype.keyboard

internal class OpenPasswordManagerAction(private val service: LocalTypeInputMethodService) : () -> Unit {
    override fun invoke() {
        service.openPasswordManager()
    }
}
