/*
 * Holds one candidate with its prior, neural and overall scores.
 */
package dev.localtype.keyboard

data class CorrectionEvidence(
    val candidate: CorrectionCandidate,
    val prior: Float,
    val neural: Float,
    val score: Float,
)
