/*
 * Bundles one candidate word with its cost, frequency, context and score figures, plus two flags.
 */
package dev.localtype.keyboard

data class CorrectionCandidate(
    val word: String,
    val cost: Float,
    val centerCost: Float,
    val touchCount: Int,
    val frequency: Float,
    val learnedContext: Float,
    val baselineScore: Float,
    val lengthAllowed: Boolean,
    val rareTarget: Boolean,
)
