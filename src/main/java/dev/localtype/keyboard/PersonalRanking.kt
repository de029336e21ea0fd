/*
 * Merges neural suggestions with personal and legacy follower evidence into a candidate list.
 * Every word goes through normalizeCandidate, so only normalized words that start with the prefix
 * and pass the allowed predicate survive. Evidence is ranked and deduplicated per word, then fills
 * a quota of reserved slots. To make room, neural words with no evidence behind them are dropped,
 * starting from the end.
 */
package dev.localtype.keyboard

object PersonalRanking {
    data class LegacyFollower(val word: String, val observations: Int, val lastObserved: Long = 0L)

    /**
     * maxContext caps which follower context lengths count; reservedSlots is the evidence quota
     * used only when all three word slots are requested.
     */
    data class Policy(val maxContext: Int = 1, val reservedSlots: Int = 1) {
        init {
            require(maxContext == 1 || maxContext == 3)
            require(reservedSlots in 1..2)
        }
    }

    enum class Source { NEURAL, PERSONAL, LEGACY }
    data class Candidate(val word: String, val source: Source)

    fun rank(
        neural: List<String>,
        followers: List<PersonalFollower>,
        legacy: List<LegacyFollower>,
        prefix: String = "",
        wordSlots: Int = 3,
        policy: Policy = Policy(),
        oneLetterWords: Set<String> = LanguageProfile.ENGLISH.oneLetterWords,
        allowed: (String) -> Boolean
    ): List<Candidate> {
        require(wordSlots in 0..3)
        val normalizedPrefix = AdaptiveNgramModel.normalize(prefix)
        /**
         * Neural words are filtered before dedup and truncation, so rejected words never take a
         * slot.
         */
        val trustedNeural = neural.mapNotNull {
            normalizeCandidate(oneLetterWords, normalizedPrefix, allowed, it)
        }.distinct().take(wordSlots)
        val evidence = (followers
            .filter {
                it.contextLength in 1..policy.maxContext &&
                    PersonalFollower.qualifies(it.observations, it.explicitObservations, it.contextLength)
            }
            .mapNotNull { normalizeCandidate(oneLetterWords, normalizedPrefix, allowed, it.word)?.let { w ->
                Evidence(w, it.observations.coerceAtMost(100), it.lastObserved, Source.PERSONAL)
            } } +
            legacy.filter { it.observations >= 2 }
                .mapNotNull { normalizeCandidate(oneLetterWords, normalizedPrefix, allowed, it.word)?.let { w -> Evidence(w, it.observations.coerceAtMost(100), it.lastObserved, Source.LEGACY) } })
            .sortedWith(compareByDescending<Evidence> { it.count }.thenByDescending { it.recent }.thenBy { it.word }.thenBy { it.source.ordinal })
            .distinctBy { it.word }
        /**
         * With fewer than three slots, at most one goes to evidence, e.g. wordSlots 2 gives 1 and
         * wordSlots 0 gives 0.
         */
        val targetEvidence = if (wordSlots == 3) policy.reservedSlots else minOf(1, wordSlots)
        val existingEvidence = evidence.count { it.word in trustedNeural }
        /**
         * Evidence already present in the neural list counts toward the quota. For example,
         * reservedSlots 2 with one evidence word already neural selects one more.
         */
        val selectedEvidence = evidence.filterNot { it.word in trustedNeural }.take((targetEvidence - existingEvidence).coerceAtLeast(0))
        val neuralSlots = trustedNeural.toMutableList()
        val backed = evidence.map { it.word }.toSet()
        // Drop neural words without personal backing, last first, until the selected evidence fits.
        while (neuralSlots.size > wordSlots - selectedEvidence.size) {
            val removable = neuralSlots.indexOfLast { it !in backed }
            // Neural words that appear anywhere in evidence are never removed.
            if (removable < 0) break
            neuralSlots.removeAt(removable)
        }
        /**
         * Neural words come first in their order, then the selected evidence in rank order.
         */
        return neuralSlots.map { Candidate(it, Source.NEURAL) } + selectedEvidence.map { Candidate(it.word, it.source) }
    }

    private data class Evidence(val word: String, val count: Int, val recent: Long, val source: Source)
    private fun normalizeCandidate(oneLetterWords: Set<String>, prefix: String, allowed: (String) -> Boolean, value: String): String? {
        val word = AdaptiveNgramModel.normalize(value)
        return word.takeIf {
            // A word is kept only if it has 1 to 128 characters, at most 512 UTF-8 bytes, and two
            // or more characters unless listed in oneLetterWords.
            it.length in 1..128 &&
                it.encodeToByteArray().size <= 512 &&
                WordRule.STORED.matches(it) &&
                (it.length >= 2 || it in oneLetterWords) &&
                it.startsWith(prefix) &&
                allowed(it)
        }
    }
}
