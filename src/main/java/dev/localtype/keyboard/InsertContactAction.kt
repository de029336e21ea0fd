/*
 * Exposes the service's insertContact as a function taking a ContactBook choice.
 */
package dev.localtype.keyboard

internal class InsertContactAction(private val service: LocalTypeInputMethodService) : (ContactBook.Choice) -> Unit {
    override fun invoke(choice: ContactBook.Choice) = service.insertContact(choice)
}
