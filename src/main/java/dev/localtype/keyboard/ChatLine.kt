package dev.localtype.keyboard

/** One line of a chat conversation. */
data class ChatLine(
    /** Author of the line. */
    val kind: Kind,
    val text: String,
    /** Optional model label for the line. */
    val model: String? = null,
) {
    /**
     * Nothing requires a model label to appear only on MODEL lines.
     */
    enum class Kind { PERSON, MODEL, NOTE }
}
