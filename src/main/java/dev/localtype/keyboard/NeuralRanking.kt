/*
 * Merges next-word candidates from a neural model, a fallback list, learned personal counts,
 * explicitly added words, shared words and context followers into a short ordered suggestion list.
 * Every source passes through eligibleWords, which normalizes words and applies the prefix, the
 * block list and the language rules. rankWithSources first builds neural-then-fallback choices. It
 * then either hands control to PersonalRanking when qualifying context followers exist, or places
 * at most one personal or shared word into the list. When the prefix is empty, backedLearned and
 * backedFollowers first drop common personal words that the neural list did not propose.
 */
package dev.localtype.keyboard

object NeuralRanking {
    /**
     * One suggestion. neural is true only for words that came from the neural list; personalSource
     * is set only for words that PersonalRanking.rank supplied from a non-neural source.
     */
    data class Choice(
        val word: String,
        val neural: Boolean,
        val personalSource: PersonalRanking.Source? = null,
    )

    const val COMMON_SCORE: Int = 76
    val SWEAR_COMPOUNDS: Set<String> = setOf("brainfuck", "shitz")
    const val PERSONAL_POLICY_ID: String = "personal-learning-v3-context3-slots1-once2-backed"
    /**
     * Default policy for rank: maxContext bounds the follower context lengths accepted in
     * rankWithSources (1..3), and both limits are handed on to PersonalRanking.rank.
     */
    val PERSONAL_POLICY: PersonalRanking.Policy = PersonalRanking.Policy(maxContext = 3, reservedSlots = 1)

    /**
     * Same ranking as rankWithSources with the English profile, keeping only the words in their
     * final order.
     */
    fun rank(
        neural: List<String>,
        fallback: List<String>,
        learned: List<Pair<String, Int>>,
        prefix: String,
        blocked: Set<String>,
        limit: Int = 3,
        added: List<String> = emptyList(),
        shared: List<String> = emptyList(),
        followers: List<PersonalFollower> = emptyList(),
        personalPolicy: PersonalRanking.Policy = PERSONAL_POLICY,
        backed: Boolean = true,
        common: (String) -> Boolean = { false },
    ): List<String> =
        rankWithSources(neural, fallback, learned, prefix, blocked, limit, added, shared, followers, personalPolicy, LanguageProfile.ENGLISH, backed, common).map { it.word }

    fun rankWithSources(
        neural: List<String>,
        fallback: List<String>,
        learned: List<Pair<String, Int>>,
        prefix: String,
        blocked: Set<String>,
        limit: Int = 3,
        added: List<String> = emptyList(),
        shared: List<String> = emptyList(),
        followers: List<PersonalFollower> = emptyList(),
        personalPolicy: PersonalRanking.Policy = PERSONAL_POLICY,
        language: LanguageProfile = LanguageProfile.ENGLISH,
        backed: Boolean = true,
        common: (String) -> Boolean = { false },
    ): List<Choice> {
        require(limit >= 0)
        if (limit == 0) return emptyList()
        val neuralWords = eligibleWords(neural, prefix, blocked, language)
        // The top three neural words are never displaced by personal suggestions.
        val protected = neuralWords.take(3).toSet()
        // The backed filters apply only when the normalized prefix is empty, so a typed prefix
        // keeps every learned word and follower as given.
        val personalSources = if (backed && AdaptiveNgramModel.normalize(prefix).isEmpty()) {
            backedLearned(learned, neuralWords, common)
        } else {
            learned
        }
        val personalFollowers = if (backed && AdaptiveNgramModel.normalize(prefix).isEmpty()) {
            backedFollowers(followers, neuralWords, common)
        } else {
            followers
        }
        val personalWords = personalSources.map(Pair<String, Int>::first)
        val personalEligible = eligibleWords(personalWords, prefix, blocked, language).toSet()
        val added = if (prefix.isEmpty()) {
            null
        } else {
            // Passing an empty unoffered set lets an explicitly added word through even if the
            // language's unoffered list contains it.
            eligibleWords(added, prefix, blocked, language, unoffered = emptySet()).firstOrNull { it !in protected }
        }
        // Highest count wins; ties go to the alphabetically first word.
        val trusted = added ?: personalSources.asSequence()
            .map { AdaptiveNgramModel.normalize(it.first) to it.second }
            .filter { (word, count) -> count >= 2 && word in personalEligible && word !in protected }
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
            .firstOrNull()
            ?.first
        // The shared list is consulted only when nothing trusted was found and the prefix is
        // non-empty; the parameter is shadowed from here on.
        val shared = trusted ?: shared.takeIf { prefix.isNotEmpty() }
            ?.let { eligibleWords(it, prefix, blocked, language) }
            ?.firstOrNull { it !in protected }
        val neuralChoices = neuralWords.map { Choice(it, true) }
        val fallbackChoices = eligibleWords(fallback, prefix, blocked, language).map { Choice(it, false) }
        // Neural words keep their order ahead of fallback words, and a fallback duplicate of a
        // neural word is dropped.
        val choices = (neuralChoices + fallbackChoices).distinctBy { it.word }.take(limit).toMutableList()
        val contextual = personalFollowers.filter { follower ->
            follower.contextLength in 1..personalPolicy.maxContext &&
                PersonalFollower.qualifies(follower.observations, follower.explicitObservations, follower.contextLength) &&
                eligibleWords(listOf(follower.word), prefix, blocked, language).isNotEmpty()
        }
        // When contextual followers qualify and no added word exists, PersonalRanking decides the
        // whole result, and the trusted or shared word chosen above is not inserted.
        if (contextual.isNotEmpty() && added == null) {
            val selected = PersonalRanking.rank(
                neural = choices.map(Choice::word),
                followers = contextual,
                legacy = personalSources.map { PersonalRanking.LegacyFollower(it.first, it.second) },
                prefix = prefix,
                wordSlots = minOf(limit, 3),
                policy = personalPolicy,
                oneLetterWords = language.oneLetterWords,
            ) { word -> eligibleWords(listOf(word), prefix, blocked, language).isNotEmpty() }
            // Neural picks reuse their existing Choice objects so that neural stays true; every
            // other pick is rebuilt with its personal source.
            return selected.map { candidate ->
                if (candidate.source == PersonalRanking.Source.NEURAL) {
                    choices.first { it.word == candidate.word }
                } else {
                    Choice(candidate.word, false, candidate.source)
                }
            }
        }
        // With limit 3 and choices [a,b,c], shared "d" gives [a,b,d], while shared "b" stays at
        // its position but is marked non-neural.
        if (shared != null) {
            val duplicate = choices.indexOfFirst { it.word == shared }
            when {
                duplicate >= 0 -> choices[duplicate] = Choice(shared, false)
                choices.size == limit -> {
                    choices.removeAt(choices.lastIndex)
                    choices += Choice(shared, false)
                }
                else -> choices += Choice(shared, false)
            }
        }
        return choices
    }

    /**
     * Returns learned unchanged when there are no neural words. Otherwise it keeps a word only if
     * the neural list proposed it or common rejects it. For example, with neural [the,to] and
     * common("okay") true, ("okay",3) is dropped.
     */
    fun backedLearned(
        learned: List<Pair<String, Int>>,
        neuralWords: List<String>,
        common: (String) -> Boolean,
    ): List<Pair<String, Int>> {
        if (neuralWords.isEmpty()) return learned
        val supported = neuralWords.toSet()
        return learned.filter { (word, _) ->
            val normalized = AdaptiveNgramModel.normalize(word)
            normalized in supported || !common(normalized)
        }
    }

    /**
     * Same test as backedLearned, except that followers with a context length of at least 2 or any
     * explicit observation are always kept.
     */
    fun backedFollowers(
        followers: List<PersonalFollower>,
        neuralWords: List<String>,
        common: (String) -> Boolean,
    ): List<PersonalFollower> {
        if (neuralWords.isEmpty()) return followers
        val supported = neuralWords.toSet()
        return followers.filter { follower ->
            follower.contextLength >= 2 ||
                follower.explicitObservations > 0 ||
                AdaptiveNgramModel.normalize(follower.word).let { it in supported || !common(it) }
        }
    }

    /**
     * Normalizes the prefix, the blocked words and each source word before comparing them. The
     * result keeps the source order with duplicates removed, and an empty normalized prefix
     * matches every word.
     */
    fun eligibleWords(
        source: List<String>,
        prefix: String,
        blocked: Set<String>,
        language: LanguageProfile = LanguageProfile.ENGLISH,
        unoffered: Set<String> = SuggestionWordRules.forLanguage(language),
    ): List<String> {
        val normalizedPrefix = AdaptiveNgramModel.normalize(prefix)
        val normalizedBlocked = blocked.mapTo(HashSet(), AdaptiveNgramModel::normalize)
        return source.asSequence()
            .map(AdaptiveNgramModel::normalize)
            .filter { word ->
                CifgModel.isOfferable(word, language.oneLetterWords) &&
                    word.startsWith(normalizedPrefix) &&
                    word !in normalizedBlocked &&
                    word !in unoffered
            }
            .filterNot { word -> SuggestionWordRules.isExcluded(word, language) }
            .distinct()
            .toList()
    }

}
