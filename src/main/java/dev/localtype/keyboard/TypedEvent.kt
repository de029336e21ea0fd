package dev.localtype.keyboard

/**
 * Equality compares all seven fields, including both flags.
 */
data class TypedEvent(
    val contextBeforeSeparator: String,
    val typedRaw: String?,
    val committed: String,
    val sep: Char,
    val learned: Boolean,
    val typedVerified: Boolean,
    /** Previous word, or null if none. */
    val prev: String?,
)
