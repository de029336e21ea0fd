package dev.localtype.keyboard

import java.util.Locale

/**
 * The contacts as the panel offers them: which detail a field takes, which contacts a typed
 * prefix finds by the words of their names, and the text a picked detail inserts.
 */
object ContactBook {
    /** The detail a field takes: a number, an address, or a name anywhere else. */
    enum class Field { PHONE, EMAIL, TEXT }

    /** One detail of [contact] picked in the panel: its name, a number or an address. */
    data class Choice(val contact: Contact, val value: String)

    private val WORD = Regex("[\\p{L}\\p{N}][\\p{L}\\p{N}'\u2019-]*")

    /** The contacts with a name word that starts with [query], starred first, then by name; all for an empty query. */
    fun matches(contacts: List<Contact>, query: String): List<Contact> {
        val prefix = query.lowercase(Locale.ROOT)
        return contacts
            .filter { contact -> prefix.isEmpty() || words(contact.name).any { it.startsWith(prefix) } }
            .sortedWith(compareBy({ !it.starred }, { it.name.lowercase(Locale.ROOT) }))
    }

    /** Every word of every name, lower-cased. */
    fun nameWords(contacts: List<Contact>): Set<String> = contacts.flatMapTo(HashSet()) { words(it.name) }

    /** The text [choice] puts in: its value, and a space unless [after] goes on with a space or a mark. */
    fun inserted(choice: Choice, after: String?): String =
        if (after.isNullOrEmpty() || after[0].isLetterOrDigit()) choice.value + " " else choice.value

    private fun words(name: String): List<String> =
        WORD.findAll(name.lowercase(Locale.ROOT)).map { it.value }.toList()
}
