/*
 * Scores each snapshot candidate as its baseline plus two capped context contributions, ranks the
 * results and checks the leader against budget, length, score and margin rules. One ranking feeds
 * a suggested word, an automatic outcome (falling back to the legacy correction when contextual
 * automatic mode is off or the snapshot is ineligible) and a late-validation flag. Constructor
 * values come from fixed grids and are folded into the version carried by every decision.
 */
package dev.localtype.keyboard

import kotlin.math.sqrt

/** Conservative bounded scorer; [decide] is deterministic for one snapshot/context. */
data class CorrectionPolicy(
    val priorCap: Float = 0f,
    val neuralCap: Float = 0f,
    val winnerMargin: Float = 6f,
    val extraBudget: Float = 0f,
    val contextualAutomatic: Boolean = false,
    val reservedApplications: Int = 0,
    val reservedCorrect: Int = 0
) {
    init {
        // Caps, margin and budget must equal grid values from the companion lists, and
        // reservedCorrect may not exceed reservedApplications.
        require(priorCap in CAPS && neuralCap in CAPS)
        require(winnerMargin in MARGINS && extraBudget in BUDGETS)
        require(reservedApplications >= 0 && reservedCorrect in 0..reservedApplications)
    }

    /**
     * Defaults give "contextual-correction-v5:0.0:0.0:6.0:0.0:false:0:0", so any differing setting
     * changes the version.
     */
    val version: String = listOf(
        VERSION,
        priorCap, neuralCap, winnerMargin, extraBudget,
        contextualAutomatic, reservedApplications, reservedCorrect
    ).joinToString(":")

    /**
     * At 500 applications, 500 correct gives a Wilson bound near 0.992 and passes, while 499
     * correct gives about 0.989 and fails.
     */
    val lateAutomaticEligible: Boolean
        get() = contextualAutomatic && reservedApplications >= 500 &&
            wilsonLower(reservedCorrect, reservedApplications) >= 0.99

    fun decide(
        snapshot: CorrectionSnapshot,
        context: CorrectionContext = CorrectionContext.EMPTY
    ): CorrectionDecision {
        // The sort breaks score ties by word, which keeps the ranking deterministic.
        val evidence = snapshot.candidates.map { candidate ->
            val prior = context.contribution(candidate.word, priorCap, false)
            val neural = context.contribution(candidate.word, neuralCap, true)
            CorrectionEvidence(
                candidate,
                prior,
                neural,
                candidate.baselineScore + prior + neural
            )
        }.sortedWith(compareByDescending<CorrectionEvidence> { it.score }.thenBy { it.candidate.word })
        val best = evidence.firstOrNull()
        // The runner-up counts as at least 0, so 9 alone or against -3 gives margin 9, and 9
        // against 5 gives 4, below the default 6.
        val margin = best?.let { it.score - maxOf(0f, evidence.getOrNull(1)?.score ?: 0f) } ?: 0f
        val rejections = buildList {
            snapshot.guardReason?.let(::add)
            // extraBudget only widens the budget for normalized words of four or more characters.
            val budget = snapshot.autoBudget +
                if (snapshot.normalized.length >= 4) extraBudget else 0f
            if (best == null) add("no-candidate")
            best?.let {
                if (it.candidate.cost > budget) add("cost-budget")
                if (it.candidate.rareTarget && it.candidate.cost > 1f) add("rare-target-budget")
                if (!it.candidate.lengthAllowed) add("length-guard")
                if (it.score < 0f) add("unchanged-wins")
                if (margin < winnerMargin) add("winner-margin")
            }
        }
        // Ranking falls back to the legacy suggestion when no contextual candidate qualifies.
        val floor = best?.takeIf {
            snapshot.contextualEligible && it.score >= -15f
        }
        // Rank ignores rejections: it is the leader if the snapshot is eligible and the score is
        // at least -15, else the legacy word, possibly null.
        val rank = floor?.candidate?.word
            ?: snapshot.legacy?.word
        val contextual = snapshot.contextualEligible && best != null && rejections.isEmpty()
        // These gate reasons are reported only and do not change contextual.
        val effective = buildList {
            addAll(rejections)
            if (!contextualAutomatic) add("legacy-automatic-only")
            if (!lateAutomaticEligible) add("late-validation-gate")
        }
        val automatic = if (contextualAutomatic && snapshot.contextualEligible) {
            best?.candidate?.word?.takeIf { contextual }
        } else {
            snapshot.legacy?.takeIf { it.automatic }?.word
        }?.let { CorrectionOutcome(it, true) } ?: snapshot.unchanged
        return CorrectionDecision(
            version,
            rank,
            automatic,
            snapshot.unchanged,
            margin,
            frozenList(evidence),
            frozenList(effective),
            lateAutomaticEligible && contextual
        )
    }

    companion object {
        const val VERSION = "contextual-correction-v5"
        const val LEGACY_VERSION = "legacy-correction-v1"
        val CAPS = listOf(0f, 2f, 4f, 8f)
        val MARGINS = listOf(6f, 8f, 12f)
        val BUDGETS = listOf(0f, 0.25f, 0.5f)

        /**
         * Lower bound of the Wilson score interval with z near 1.96 and z2 its square; zero
         * applications gives 0.
         */
        fun wilsonLower(correct: Int, applications: Int): Double {
            require(applications >= 0 && correct in 0..applications)
            if (applications == 0) return 0.0
            val z = 1.959963984540054
            val n = applications.toDouble()
            val observed = correct / n
            val z2 = 3.8414588206941254
            return (observed + z2 / (2 * n) - z *
                sqrt(observed * (1 - observed) / n + z2 / (4 * n * n))) / (1 + z2 / n)
        }
    }
}
