package dev.localtype.keyboard

/**
 * Joins the learning of the user's own words. A [PersonalContextTrace] keeps the last words the
 * user completed here; [record] learns a word after the ones the text still shows of them (into
 * a [PersonalLearningState] or a [PersonalLearningStore]) and answers a receipt, which [undo]
 * hands back to take the word back. [generation] moves on whenever the own context is dropped or
 * a contribution is taken back, so a [WordPersistence.Request] sampled before no longer persists.
 */
internal class PersonalLearningCoordinator(
    private val record: (List<String>, String, LearningOrigin) -> Long?,
    private val undo: (Long) -> Boolean,
) {
    /** What one completion added: the learned receipt, if any, and the word's place in the trace. */
    class Contribution internal constructor(
        internal val receipt: Long?,
        internal val traced: PersonalContextTrace.Receipt?,
    )

    private val trace = PersonalContextTrace()
    private var completions = 0L

    var generation = 0L
        private set

    fun reset(reason: PersonalContextTrace.ResetReason) {
        trace.reset(reason)
        generation++
    }

    /** The user's own words that [contextBeforeWord] still ends with, oldest first. */
    fun context(contextBeforeWord: String): List<String> {
        val owned = trace.snapshot()
        val words = contextBeforeWord.trimEnd().split(WHITESPACE).map(AdaptiveNgramModel::normalize)
        var count = minOf(owned.size, words.size)
        while (count > 0 && words.takeLast(count) != owned.takeLast(count)) count--
        return owned.takeLast(count)
    }

    /**
     * The word after [tokenStart] is complete: [completedWord] as typed, [boundarySuccessor] as
     * it now stands. It joins the own context and is learned after it, once, when its literal
     * source is current, its provenance trusted, and it stands as typed or as its verified repair.
     */
    fun complete(
        tokenStart: String,
        completedWord: String,
        boundarySuccessor: String,
        origin: LearningOrigin,
        literalSourceCurrent: Boolean,
        trustedProvenance: Boolean,
        sentenceBoundary: Boolean = false,
    ): Contribution? {
        val context = context(tokenStart)
        val own = literalSourceCurrent && trustedProvenance &&
            (origin == LearningOrigin.VERIFIED_REPAIR ||
                AdaptiveNgramModel.normalize(completedWord) == AdaptiveNgramModel.normalize(boundarySuccessor))
        val traced = trace.appendVerifiedOwnCompletion(++completions, boundarySuccessor, ownOrigin(origin), own, sentenceBoundary)
        if (traced == null) {
            // The trace dropped its words.
            generation++
            return null
        }
        return Contribution(record(context, boundarySuccessor, origin), traced)
    }

    /** Learns [word] after the given [context], outside the trace. */
    fun repair(context: List<String>, word: String, allowed: Boolean, origin: LearningOrigin): Contribution? {
        if (!allowed) return null
        return record(context, word, origin)?.let { Contribution(it, null) }
    }

    /** Takes back what [contribution] learned and its word from the own context. */
    fun undo(contribution: Contribution?): Boolean {
        contribution ?: return false
        generation++
        contribution.traced?.let(trace::removeAfterVerifiedUndo)
        return contribution.receipt?.let(undo::invoke) ?: false
    }

    /** Whether a model answer for [contextBeforeWord] may persist: its slot words are all the user's own. */
    fun modelRequest(contextBeforeWord: String, allowed: Boolean): WordPersistence.Request =
        WordPersistence.Request(
            WordPersistence.modelContext(
                ModelSuggestionCache.keysFor(contextBeforeWord).firstOrNull().orEmpty(),
                context(contextBeforeWord),
                allowed,
            ),
            generation,
        )

    private fun ownOrigin(origin: LearningOrigin) = when (origin) {
        LearningOrigin.EXPLICIT_KEEP -> PersonalContextTrace.OwnOrigin.EXPLICIT_KEEP
        LearningOrigin.SUGGESTION_ACCEPT -> PersonalContextTrace.OwnOrigin.SUGGESTION_ACCEPT
        LearningOrigin.TYPED, LearningOrigin.VERIFIED_REPAIR -> PersonalContextTrace.OwnOrigin.FULLY_TYPED
    }

    private companion object {
        val WHITESPACE = Regex("\\s+")
    }
}
