/*
 * Holds the fixed inputs for one CorrectionPolicy.decide call: at most 16 candidates with distinct
 * words, plus an unchanged outcome for the typed text.
 */
package dev.localtype.keyboard

/** Everything fixed before the correction boundary; ordered and bounded. */
class CorrectionSnapshot(
    val typed: String,
    val normalized: String,
    candidates: List<CorrectionCandidate>,
    val legacy: Corrector.Correction?,
    val autoBudget: Float,
    val contextualEligible: Boolean,
    val guardReason: String?
) {
    /**
     * Copying into a new ArrayList keeps later changes to the caller's list out of the snapshot.
     */
    val candidates: List<CorrectionCandidate> = frozenList(ArrayList(candidates))
    val unchanged: CorrectionOutcome = CorrectionOutcome(typed, false)
    init {
        require(candidates.size <= MAX_CANDIDATES)
        require(candidates.map(CorrectionCandidate::word).distinct().size == candidates.size)
    }

    companion object {
        const val MAX_CANDIDATES = 16
    }
}
