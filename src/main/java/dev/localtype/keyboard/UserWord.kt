/*
 * Holds one user dictionary entry: a word and its locale, both nullable.
 */
package dev.localtype.keyboard

class UserWord(val word: String?, val locale: String?)
