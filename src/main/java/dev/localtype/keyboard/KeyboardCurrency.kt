/*
 * Chooses whether the pound sign comes first; FOLLOW_SPELLING defers to the british flag.
 */
package dev.localtype.keyboard

enum class KeyboardCurrency {
    FOLLOW_SPELLING,
    DOLLAR,
    POUND;

    fun poundFirst(british: Boolean): Boolean = when (this) {
        FOLLOW_SPELLING -> british
        DOLLAR -> false
        POUND -> true
    }

    companion object {
        /**
         * Unknown or null names give FOLLOW_SPELLING.
         */
        fun of(name: String?): KeyboardCurrency = entries.firstOrNull { it.name == name }
            ?: FOLLOW_SPELLING
    }
}
