/*
 * Result record pairing an optional suggestion with its two outcomes, margin, per-candidate
 * evidence and reasons.
 */
package dev.localtype.keyboard

data class CorrectionDecision(
    val policyVersion: String,
    val suggestion: String?,
    val automatic: CorrectionOutcome,
    val unchanged: CorrectionOutcome,
    val margin: Float,
    val evidence: List<CorrectionEvidence>,
    val reasons: List<String>,
    val lateAutomaticEligible: Boolean,
)
