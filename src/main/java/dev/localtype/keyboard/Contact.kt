/*
 * Immutable value record of a contact's name, phones, emails and starred flag, unstarred by
 * default.
 */
package dev.localtype.keyboard

data class Contact(
  val name: String,
  val phones: List<String>,
  val emails: List<String>,
  val starred: Boolean = false,
)
