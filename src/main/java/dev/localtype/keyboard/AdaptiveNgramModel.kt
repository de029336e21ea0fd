package dev.localtype.keyboard

import kotlin.math.roundToInt

/**
 * A small adaptive bigram model that learns from the words the user accepts
 * and types.
 */
class AdaptiveNgramModel(
    private val learningStore: LearningStore = NoOpLearningStore,
    seedPhrases: List<String> = DEFAULT_SEED_PHRASES,
    dictionary: WordDictionary = WordDictionary.EMPTY,
    sentenceStarters: List<String> = DEFAULT_SENTENCE_STARTERS,
    prior: CorpusPrior? = null,
    val priorWeights: PriorWeights = PriorWeights.DEFAULT,
    vocabulary: CurrentVocabulary = CurrentVocabulary.EMPTY,
    /**
     * Characters that may open a sentence; they are skipped when looking for
     * the end of the previous sentence.
     */
    private val openingMarks: String = "",
    /**
     * One-letter words this language keeps. Any other one-letter word is
     * never suggested or learned.
     */
    private val oneLetterWords: Set<String> = LanguageProfile.ENGLISH.oneLetterWords,
    /** Words the model never learns or suggests. */
    private val excluded: (String) -> Boolean = { false },
    /** The language's notion of a word and of where one ends. */
    private val wordRule: WordRule = WordRule.DEFAULT,
    packs: WordPacks = WordPacks.EMPTY,
) {
    /** Extra candidates consulted at every prediction; see [CurrentVocabulary]. */
    var vocabulary: CurrentVocabulary = vocabulary

    /** Word packs consulted at every prediction. */
    var packs: WordPacks = packs

    /**
     * The dictionary: a source of candidates and the check a word must pass
     * to complete the typed prefix.
     */
    @Volatile
    var dictionary: WordDictionary = dictionary

    /** Follower probabilities that add a bonus to predictions after a known word. */
    @Volatile
    var prior: CorpusPrior? = prior

    private val starters = sentenceStarters

    private val unigrams = HashMap<String, Int>()
    private val bigrams = HashMap<String, HashMap<String, Int>>()

    // Counts that came from seed phrases and sentence starters rather than
    // from the user, so they can be subtracted from the user's own.
    private val seeded = HashMap<String, Int>()
    private val seededFollowers = HashMap<String, HashMap<String, Int>>()

    init {
        seedPhrases.forEach(::learnPhrase)
        seedStarters()
        replayLearned()
    }

    /**
     * Records each sentence starter after [START], earlier entries of the
     * list more often than later ones.
     */
    private fun seedStarters() {
        starters.forEachIndexed { index, word ->
            repeat((starters.size - index) / 6 + STARTER_WEIGHT) {
                recordTransition(START, normalize(word), countWord = false)
            }
        }
    }

    fun predict(beforeCursor: String, limit: Int = 3): List<String> =
        predictScored(beforeCursor, limit).map { (word) -> word }

    /** Like [predict], but also returns each word's score. */
    fun predictScored(beforeCursor: String, limit: Int = 3): List<Pair<String, Int>> {
        require(limit > 0)

        val prefix = normalize(activePrefix(beforeCursor))
        val previous = lastCompletedWord(beforeCursor) ?: if (isSentenceStart(beforeCursor)) START else null
        val dictionary = dictionary
        val candidates = HashMap<String, Int>()

        // The prior's bonus for each follower of the previous word.
        val prior = prior
        val bonuses = if (prior != null && previous != null) priorBonuses(prior, previous) else emptyMap()

        /**
         * Scores each proposed word once, whatever proposed it. Excluded
         * words, stray one-letter words and words that do not complete the
         * typed prefix are skipped.
         */
        fun consider(proposed: Sequence<String>) {
            for (word in proposed) {
                if (excluded(word)) continue
                if (word.length < 2 && word !in oneLetterWords) continue
                if (prefix.isNotEmpty() && !dictionary.completesPrefix(word, prefix)) continue
                if (word in candidates) continue
                val bigramCount = previous?.let { bigrams[it]?.get(word) } ?: 0
                val dictionaryScore = dictionary.score(word)
                var score = dictionaryScore + (unigrams[word] ?: 0) * UNIGRAM_WEIGHT +
                    bigramCount * CONTEXT_WEIGHT
                score += bonuses[word] ?: 0
                candidates[word] = score
            }
        }

        if (previous != null) {
            consider(bigrams[previous]?.keys.orEmpty().asSequence())
        }
        consider(bonuses.keys.asSequence())

        consider(dictionary.completions(prefix, DICTIONARY_POOL).map { (word) -> word }.asSequence())

        if (prefix.isNotEmpty()) {
            consider(unigrams.keys.asSequence())
        }

        // Current vocabulary words get their lift on top of the ordinary score.
        vocabulary.candidates(prefix, previous).forEach { (word) ->
            consider(sequenceOf(word))
            candidates[word]?.let { seen ->
                candidates[word] = seen + vocabulary.predictionLift(word, dictionary.score(word), previous)
            }
        }

        // Likewise for words from the loaded packs.
        packs.candidates(prefix).forEach { (word) ->
            consider(sequenceOf(word))
            candidates[word]?.let { seen ->
                candidates[word] = seen + packs.lift(word, dictionary.score(word))
            }
        }

        return candidates.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(limit)
            .map { (word, score) -> word to score }
    }

    fun accept(previousWord: String?, selectedWord: String, persist: Boolean = true) {
        val next = normalizeWord(selectedWord) ?: return
        val previous = previousWord?.let(::normalizeWord)
        if (excluded(next) || (previous != null && excluded(previous))) return
        // A word with no known previous word is recorded after START.
        recordTransition(previous ?: START, next)
        if (persist) learningStore.record(previous ?: START, next)
    }

    /**
     * Learn the word just finished before a separator, if it is a dictionary
     * word, already known, or kept by [isKept].
     */
    fun learnTypedWord(
        beforeSeparator: String,
        persist: Boolean,
        isKept: (String) -> Boolean = { false },
    ): Boolean {
        val next = learnableWord(beforeSeparator, isKept) ?: return false
        accept(previousWord = lastCompletedWord(beforeSeparator), selectedWord = next, persist = persist)
        return true
    }

    /** Would [learnTypedWord] take this just-finished word? */
    fun learnable(beforeSeparator: String, isKept: (String) -> Boolean = { false }): Boolean =
        learnableWord(beforeSeparator, isKept) != null

    private fun learnableWord(beforeSeparator: String, isKept: (String) -> Boolean): String? {
        val next = normalizeWord(activePrefix(beforeSeparator)) ?: return null
        if (excluded(next)) return null
        val previous = lastCompletedWord(beforeSeparator)
        if (previous != null && excluded(previous)) return null
        if (next.length < 2 && next !in oneLetterWords) return null
        if (!dictionary.contains(next) && !knows(next) && !isKept(next)) return null
        return next
    }

    fun clearLearned(seedPhrases: List<String> = DEFAULT_SEED_PHRASES) {
        learningStore.clear()
        unigrams.clear()
        bigrams.clear()
        seeded.clear()
        seededFollowers.clear()
        seedPhrases.forEach(::learnPhrase)
        seedStarters()
    }

    fun pairCount(previous: String, word: String): Int =
        bigrams[normalize(previous)]?.get(normalize(word)) ?: 0

    /** Count of every observed follower of [previous]. Empty for a null [previous]. */
    fun correctionCounts(previous: String?): Map<String, Int> =
        previous?.let { bigrams[normalize(it)]?.toMap() } ?: emptyMap()

    /** Follower counts of [previous] beyond the seeded ones, highest first. */
    fun learnedFollowers(previous: String): List<Pair<String, Int>> {
        val context = normalize(previous)
        val seededCounts = seededFollowers[context]
        return bigrams[context].orEmpty().asSequence()
            .map { (word, count) -> word to (count - (seededCounts?.get(word) ?: 0)).coerceAtLeast(0) }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
            .toList()
    }

    /** Transitions after [previous], net of the seeded ones (never negative). */
    fun ownCountAfter(previous: String): Int =
        ((bigrams[previous]?.values?.sum() ?: 0) - (seeded[previous] ?: 0)).coerceAtLeast(0)

    /** The prior's positive bonus for each follower of [previous]. */
    private fun priorBonuses(prior: CorpusPrior, previous: String): Map<String, Int> {
        val view = prior.followers(previous)
        if (view.isEmpty()) return emptyMap()
        val own = ownCountAfter(previous)
        return HashMap<String, Int>(view.size * 2).apply {
            view.forEach { follower ->
                val bonus = priorBonus(follower.logProbability, own, priorWeights)
                if (bonus > 0) put(follower.word, bonus)
            }
        }
    }

    fun knows(word: String): Boolean = word in unigrams

    fun isAddedWord(word: String): Boolean =
        bigrams[ADDED_WORDS_CONTEXT]?.containsKey(normalize(word)) == true

    /** Added words starting with [prefix], most counted first. */
    fun addedWords(prefix: String): List<String> {
        val key = normalize(prefix)
        if (key.isEmpty()) return emptyList()
        return bigrams[ADDED_WORDS_CONTEXT].orEmpty().keys.filter { it.startsWith(key) }
            .sortedWith(compareByDescending<String> { unigrams[it] ?: 0 }.thenBy { it })
    }

    fun countWord(word: String) {
        val key = normalizeWord(word) ?: return
        if (excluded(key)) return
        unigrams[key] = (unigrams[key] ?: 0) + 1
    }

    fun tables(): Tables = Tables(
        unigrams = HashMap(unigrams),
        bigrams = bigrams.flatMap { (previous, followers) ->
            followers.map { (next, count) -> Triple(previous, next, count) }
        },
    )

    fun isSentenceStart(beforeCursor: String): Boolean =
        isSentenceStart(beforeCursor, openingMarks, wordRule)

    fun activePrefix(beforeCursor: String): String = wordRule.activePrefix(beforeCursor)

    fun lastCompletedWord(beforeCursor: String): String? =
        lastCompletedWord(beforeCursor, wordRule)

    private fun replayLearned() {
        restoreLearned(learningStore.entries())
    }

    /** Replay persisted counts, clamped to [MAX_REPLAY_COUNT] per transition. */
    fun restoreLearned(entries: List<Triple<String, String, Int>>) {
        entries.forEach { (previous, next, count) ->
            val replay = count.coerceIn(0, MAX_REPLAY_COUNT)
            repeat(replay) {
                unigrams[next] = (unigrams[next] ?: 0) + 1
                bigrams.getOrPut(previous) { HashMap() }[next] = (bigrams.getOrPut(previous) { HashMap() }[next] ?: 0) + 1
            }
        }
    }

    private fun learnPhrase(phrase: String) {
        val words = wordRule.word.findAll(phrase).map { normalize(it.value) }.toList()
        words.zipWithNext().forEach { (previous, next) ->
            // Seed transitions go to the seeded tables and leave word counts alone.
            repeat(SEED_WEIGHT) { recordTransition(previous, next, countWord = false) }
        }
    }

    /**
     * Counts [next] after [previous]. Without [countWord] the transition is
     * seed data and is also tracked in the seeded tables.
     */
    private fun recordTransition(previous: String?, next: String, countWord: Boolean = true) {
        if (countWord) unigrams[next] = (unigrams[next] ?: 0) + 1
        if (previous == null) return
        bigrams.getOrPut(previous) { HashMap() }[next] = (bigrams.getOrPut(previous) { HashMap() }[next] ?: 0) + 1
        if (!countWord) {
            seeded[previous] = (seeded[previous] ?: 0) + 1
            seededFollowers.getOrPut(previous) { HashMap() }[next] =
                (seededFollowers.getOrPut(previous) { HashMap() }[next] ?: 0) + 1
        }
    }

    private fun normalizeWord(word: String): String? =
        wordRule.word.find(word)?.value?.let { normalize(it) }

    /** Persistence for learned transitions, stored as per-transition counts. */
    interface LearningStore {
        fun entries(): List<Triple<String, String, Int>>

        fun record(previous: String, next: String)

        fun clear()
    }

    private object NoOpLearningStore : LearningStore {
        override fun entries(): List<Triple<String, String, Int>> = emptyList()
        override fun clear() = Unit
        override fun record(previous: String, next: String) = Unit
    }

    data class PriorWeights(
        val weight: Float = 20f,
        val floor: Float = -10f,
        val fade: Float = 16f,
    ) {
        init {
            require(weight >= 0f && floor < 0f && fade > 0f) { "bad prior weights $this" }
        }

        companion object {
            val DEFAULT = PriorWeights()
        }
    }

    data class Tables(
        val unigrams: Map<String, Int>,
        val bigrams: List<Triple<String, String, Int>>,
    )

    companion object {
        val WORD_REGEX = Regex("[\\p{L}][\\p{L}'\u2019-]*")
        private val PREFIX_REGEX = Regex("[\\p{L}][\\p{L}'\u2019-]*\\z")
        const val START = "\u0002"
        /** The context row holding the words the user added. */
        const val ADDED_WORDS_CONTEXT = "\u0003"
        private const val MAX_REPLAY_COUNT = 12
        private const val SEED_WEIGHT = 2
        private const val STARTER_WEIGHT = 2
        private const val UNIGRAM_WEIGHT = 6
        private const val CONTEXT_WEIGHT = 40
        private const val DICTIONARY_POOL = 48

        val DEFAULT_SENTENCE_STARTERS = listOf(
            "I", "Hi", "Thanks", "Yes", "No", "The", "Ok", "Sounds", "Just", "What",
            "Can", "Hey", "Sorry", "Good", "How", "Is", "Do", "Are", "We", "Let's",
        )

        val DEFAULT_SEED_PHRASES = listOf(
            "thank you very much", "thank you so much", "thanks a lot",
            "how are you doing", "I will be there", "I am on my way",
            "see you soon", "see you later", "good morning", "good night",
            "sounds good to me", "please let me know", "can we talk later",
            "what do you think", "that makes sense", "have a great day",
            "looking forward to it", "I will check and get back to you",
            "this looks great", "I think so", "no problem", "on my way",
            "running late", "happy birthday", "talk to you later",
            "what time is it", "are you free", "love you", "miss you",
            "I'm sorry", "just wanted to", "as soon as possible",
        )

        /**
         * The prior's bonus for a follower with [logProbability], fading as
         * the user's own count after the same word grows.
         */
        fun priorBonus(logProbability: Float, ownCount: Int, weights: PriorWeights = PriorWeights.DEFAULT): Int {
            val fraction = (logProbability - weights.floor).coerceIn(0f, -weights.floor)
            return (weights.weight * fraction * weights.fade / (weights.fade + ownCount.coerceAtLeast(0))).roundToInt()
        }

        fun normalize(word: String): String = word.replace('\u2019', '\'').lowercase()

        fun activePrefix(beforeCursor: String): String =
            PREFIX_REGEX.find(beforeCursor)?.value.orEmpty()

        /**
         * True when [beforeCursor], without its active prefix and any trailing
         * [openingMarks], is empty or ends in a sentence terminator.
         */
        fun isSentenceStart(
            beforeCursor: String,
            openingMarks: String = "",
            rule: WordRule = WordRule.DEFAULT,
        ): Boolean {
            val withoutPrefix = beforeCursor.dropLast(rule.activePrefix(beforeCursor).length).trimEnd(' ', '\t')
            val last = withoutPrefix.lastOrNull()
            val stripped =
                if (openingMarks.isEmpty() || last == null || last !in openingMarks) {
                    withoutPrefix
                } else {
                    var end = withoutPrefix.length
                    while (end > 0 && withoutPrefix[end - 1] in openingMarks) end--
                    withoutPrefix.subSequence(0, end).toString().trimEnd(' ', '\t')
                }
            return stripped.isEmpty() || stripped.last() in ".!?\n\u2026\u061F"
        }

        fun lastCompletedWord(beforeCursor: String, rule: WordRule = WordRule.DEFAULT): String? {
            val withoutPrefix = beforeCursor.dropLast(rule.activePrefix(beforeCursor).length).trimEnd(' ', '\t')
            if (withoutPrefix.isEmpty() || !rule.ends(withoutPrefix.last())) return null
            return rule.word.findAll(withoutPrefix).lastOrNull()?.value?.let(::normalize)
        }

        fun fromTables(
            tables: Tables,
            dictionary: WordDictionary,
            prior: CorpusPrior? = null,
            seedPhrases: List<String> = emptyList(),
            sentenceStarters: List<String> = emptyList(),
            priorWeights: PriorWeights = PriorWeights.DEFAULT,
        ): AdaptiveNgramModel {
            val model = AdaptiveNgramModel(NoOpLearningStore, emptyList(), dictionary, emptyList(), prior, priorWeights)
            model.unigrams.putAll(tables.unigrams)
            tables.bigrams.forEach { (previous, next, count) ->
                model.bigrams.getOrPut(previous) { HashMap() }[next] = count
            }
            // Take the seeded counts from a model built from the given seeds,
            // so they can be told apart from the restored counts.
            if (seedPhrases.isNotEmpty() || sentenceStarters.isNotEmpty()) {
                val seeds = AdaptiveNgramModel(
                    NoOpLearningStore, seedPhrases, WordDictionary.EMPTY, sentenceStarters,
                )
                model.seeded.putAll(seeds.seeded)
                seeds.seededFollowers.forEach { (previous, followers) ->
                    model.seededFollowers[previous] = HashMap(followers)
                }
            }
            return model
        }
    }
}
