/*
 * Decides whether learned words may be stored: each check requires the allowed flag, and Request
 * binds a decision to the generation it was sampled under.
 */
package dev.localtype.keyboard

/**
 * Pure boundaries for conversation-derived continuation learning and blocked training.
 * Every predicate fails closed, and a request sampled under an earlier generation cannot
 * persist afterward.
 */
object WordPersistence {
    const val LOG_POLICY_ID =
        "personal-learning-v3-context3-slots1-once2-backed-owned-context-v1"

    data class Request(val mayPersist: Boolean, val generation: Long) {
        /**
         * A Request sampled at generation 4 returns false once the current generation is 5, even
         * if mayPersist is true.
         */
        fun persists(currentGeneration: Long): Boolean =
            mayPersist && generation == currentGeneration
    }

    /**
     * With a previous word, ownPrevious must be non-null and equal to it after normalizing.
     */
    fun pair(
        allowed: Boolean,
        verified: Boolean,
        previous: String?,
        ownPrevious: String?,
    ): Boolean = this.verified(allowed, verified) &&
        (previous == null || ownPrevious != null &&
            AdaptiveNgramModel.normalize(previous) == AdaptiveNgramModel.normalize(ownPrevious))

    fun modelContext(
        context: String,
        owned: List<String>,
        allowed: Boolean,
    ): Boolean {
        if (!allowed) return false
        val words = context.trim().split(Regex("\\s+")).filter(String::isNotEmpty)
        // Words must fit the stored-log shape and match owned's trailing words in order; context
        // "a b" against owned [x, a, b] passes.
        return words.isNotEmpty() && words.size <= owned.size &&
            words.all(WordRule.STORED::matches) &&
            words.map { AdaptiveNgramModel.normalize(it) } ==
            owned.takeLast(words.size).map { AdaptiveNgramModel.normalize(it) }
    }

    fun field(allowed: Boolean, suggestions: Boolean, requestedSuggestions: Boolean, addressBar: Boolean): Boolean =
        allowed && suggestions && (requestedSuggestions || addressBar)

    fun verified(allowed: Boolean, verified: Boolean): Boolean = allowed && verified
}
