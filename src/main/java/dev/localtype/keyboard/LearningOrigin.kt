/*
 * Declares four fixed learning origin constants that carry no data or behavior.
 */
package dev.localtype.keyboard

enum class LearningOrigin {
    TYPED,
    EXPLICIT_KEEP,
    SUGGESTION_ACCEPT,
    VERIFIED_REPAIR
}
