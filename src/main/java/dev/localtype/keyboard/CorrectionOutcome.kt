package dev.localtype.keyboard

/** The result of a correction pass: whether the word changed, and the final word. */
data class CorrectionOutcome(
    val word: String,
    val changed: Boolean
)
