/*
 * Names the panels the keyboard can switch to.
 */
package dev.localtype.keyboard

enum class KeyboardPanel { EMOJI, SAVED, TOOLS, ARROWS, CONTACTS, PASSWORDS, SYMBOLS, TEXT_EFFECTS }
