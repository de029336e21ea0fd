package dev.localtype.keyboard

/**
 * Heights of the strip behind the word suggestions, each with the text size of the suggested words.
 */
enum class StripHeight(val dp: Int, val wordSp: Int) {
    STANDARD(48, 17),
    TALLER(56, 19),
    TALLEST(64, 21),
    ;

    companion object {
        const val MIN_WORD_SP = 12

        /** The height with the given name, or [STANDARD]. */
        fun of(name: String?): StripHeight = entries.firstOrNull { it.name == name } ?: STANDARD
    }
}
