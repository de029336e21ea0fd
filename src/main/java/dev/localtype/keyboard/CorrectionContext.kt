package dev.localtype.keyboard

/**
 * Prior and neural scores for offered candidates. Each side is normalized to zero for its
 * weakest available candidate and capped by the caller.
 */
class CorrectionContext private constructor(
    prior: Map<String, Float>,
    neural: Map<String, Float>,
) {
    /**
     * The map is copied here, so later changes to the caller's map do not reach this context.
     */
    private val prior = HashMap(prior).frozenMap()
    private val neural = HashMap(neural).frozenMap()

    fun priorScore(word: String): Float? = prior[word]

    fun neuralScore(word: String): Float? = neural[word]

    /**
     * The cap must not be negative, or coerceIn throws. Scores -2, -5 and -3 give a floor of -5,
     * so "-2" contributes 3, cut down to a cap of 2.
     */
    fun contribution(word: String, cap: Float, neural: Boolean): Float {
        // A zero cap skips the lookup. It returns the same result that clamping would give.
        if (cap == 0f) return 0f
        val values = if (neural) this.neural else prior
        // A word with no score on this side contributes zero.
        val score = values[word] ?: return 0f
        val floor = values.values.minOrNull() ?: return 0f
        return (score - floor).coerceIn(0f, cap)
    }

    companion object {
        /**
         * Both maps are empty, so every contribution from this context is zero.
         */
        val EMPTY = CorrectionContext(emptyMap(), emptyMap())

        /**
         * Keeps only finite prior and neural scores for words offered by the snapshot. Other
         * candidates get a zero contribution because neither side holds a score for them.
         */
        fun capture(
            snapshot: CorrectionSnapshot,
            prior: CorpusPrior? = null,
            previous: String? = null,
            neuralScores: List<CifgModel.Candidate> = emptyList(),
        ): CorrectionContext {
            val offered = snapshot.candidates.map { it.word }.toSet()
            // Prior scores need both a prior and a previous word. Without either, only neural
            // scores remain.
            val priorScores = if (prior != null && previous != null) {
                prior.followers(previous)
                    .filter { it.word in offered && it.logProbability.isFinite() }
                    .associate { it.word to it.logProbability }
            } else {
                emptyMap()
            }
            val neuralMap = neuralScores
                .filter { it.word in offered && it.logit.isFinite() }
                .associate { it.word to it.logit }
            return CorrectionContext(priorScores, neuralMap)
        }
    }
}
