/*
 * Exposes the service's askForContacts as a no-argument function value.
 */
package dev.localtype.keyboard

internal class AskForContactsAction(private val service: LocalTypeInputMethodService) : () -> Unit {
    override fun invoke() = service.askForContacts()
}
