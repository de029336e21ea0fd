package dev.localtype.keyboard

/** Reasons a swipe is refused. */
enum class SwipeRefusal {
    /**
     * Each value reaches callers through SwipeStart.Refused.
     */
    FIELD,
    WORD_START,
    SELECTION,
    LANGUAGE,
}
