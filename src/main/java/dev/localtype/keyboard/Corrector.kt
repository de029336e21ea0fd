package dev.localtype.keyboard

import kotlin.math.abs
import kotlin.math.min

/**
 * Turns the characters the user actually hit into the word they meant, using two signals:
 *
 * 1. The *key positions* of their taps — a tap near "s" is more likely meant for "a" than for
 *    "m", which is information plain spelling correction throws away.
 * 2. A weighted *Damerau–Levenshtein* edit distance, in which a slip onto a neighbouring key, a
 *    missed accent, and a transposed or doubled letter all cost less than an unrelated letter.
 *
 * The returned [Correction.automatic] flag is conservative: only a candidate that is cheap,
 * clearly ahead of the runner-up and not an offer-only pack word is marked for automatic commit.
 */
class Corrector(
    private val dictionary: () -> WordDictionary,
    private val isKnown: (String) -> Boolean = { false },
    private val lexicon: () -> Lexicon = { Lexicon.EMPTY },
    private val contextCount: (previous: String, word: String) -> Int = { _, _ -> 0 },
    private val blocked: (word: String) -> Boolean = { false },
    /** Has the user kept this word typed exactly as written? If yes we never second-guess it. */
    private val isKept: (word: String) -> Boolean = { false },
    /** Per-letter touch bias, or null when there is none. When present, touches are corrected
     *  before they are costed. */
    private val touchOffsets: () -> TouchOffsets? = { null },
    /** The active language. */
    private val language: () -> LanguageProfile = { LanguageProfile.ENGLISH },
    /** The language's optional whole-word pack. Pack words found by [packOffer] are never
     *  committed automatically. */
    private val packs: () -> WordPacks = { WordPacks.EMPTY },
) {
    // automatic false means the word may be offered but not committed.
    data class Correction(val word: String, val automatic: Boolean)

    /**
     * Cached candidate space for a dictionary, lexicon and key set. Rebuilt only when any of
     * those change.
     */
    private class Index(
        val words: WordDictionary,
        val known: Lexicon,
        val keys: Keys,
        val targets: Map<Int, List<Target>>,
    )

    /**
     * A frequency word with its letter mask precomputed. The mask lets rank() find, in a single
     * AND against each typed letter, which typed letters a candidate lacks.
     */
    private class Target(val word: String, val base: Float, keys: Keys) {
        val letters: Long = keys.mask(word)
    }

    @Volatile
    private var index: Index? = null

    /**
     * Recent answers, cleared whenever the dictionary, touch offsets, language or packs change.
     */
    private val memoLock = EngineLock()
    private var memoDictionary: WordDictionary? = null
    private var memoLanguage: LanguageProfile? = null
    private var memoPacks: WordPacks? = null

    /**
     * Commit/suggestion gate: only a correction the engine considers `automatic` ever replaces
     * the typed word.
     */
    fun correct(
        typed: String,
        touches: List<Touch?>? = null,
        previous: String? = null,
        sentenceStart: Boolean = false,
        afterComma: Boolean = false,
    ): String? = propose(typed, touches, previous, sentenceStart, afterComma)?.takeIf { it.automatic }?.word

    /**
     * Like [correct], but also offers a possessive suggestion or a proposal that is not
     * automatic.
     */
    fun suggest(
        typed: String,
        touches: List<Touch?>? = null,
        previous: String? = null,
        sentenceStart: Boolean = false,
        afterComma: Boolean = false,
    ): String? {
        val proposal = propose(typed, touches, previous, sentenceStart, afterComma)
        // Without an automatic correction, a possessive suggestion takes precedence.
        if (proposal == null || !proposal.automatic) {
            // The possessive is only consulted when there is no automatic correction.
            possessiveSuggestion(typed)?.let { return it }
        }
        return proposal?.word
    }

    fun possessiveSuggestion(typed: String): String? {
        if (!language().english) return null
        return PossessiveSuggestion.suggest(typed, dictionary(), lexicon(), isKnown, isKept, blocked)
    }

    /**
     * Tap-only strip correction. When completions are available and nothing was explicitly
     * selected, only a contraction or possessive may be offered.
     */
    fun suggestForStrip(
        typed: String,
        touches: List<Touch?>? = null,
        previous: String? = null,
        sentenceStart: Boolean = false,
        afterComma: Boolean = false,
        explicitSelection: Boolean = false,
        completionsAvailable: Boolean = false,
    ): String? {
        // With completions showing and nothing selected, an offer needs a contraction or
        // possessive. When one exists, the full suggestion runs and may return any proposal.
        if (!explicitSelection && completionsAvailable) {
            val lowered = typed.lowercase()
            if (contraction(lowered, previous, sentenceStart, afterComma) == null && possessiveSuggestion(typed) == null) {
                return null
            }
        }

        return suggest(typed, touches, previous, sentenceStart, afterComma)
    }

    /** English contractions, proposed ahead of ordinary correction. */
    private fun contraction(
        word: String,
        previous: String?,
        sentenceStart: Boolean,
        afterComma: Boolean,
    ): Correction? {
        if (!language().english) return null
        return Contractions.propose(word, previous, sentenceStart, afterComma)
    }

    /** The correction proposal, before the caller's confidence policy decides what to do with it. */
    fun propose(
        typed: String,
        touches: List<Touch?>? = null,
        previous: String? = null,
        sentenceStart: Boolean = false,
        afterComma: Boolean = false,
    ): Correction? {
        val currentDictionary = dictionary()
        val currentOffsets = touchOffsets()
        val currentLanguage = language()
        val currentPacks = packs()
        // Touches count only when there is exactly one per typed character. Otherwise the word is
        // costed from key centres.
        val usableTouches = touches?.takeIf { it.size == typed.length }
        // toList gives the key its own list, so a caller reusing its touch list cannot change a
        // stored key.
        val key = MemoKey(typed, usableTouches?.toList(), previous, sentenceStart, afterComma)
        val remembered = memoLock.withLock {
            // Objects are compared by identity, so any new dictionary, offsets, language or packs
            // object clears every remembered answer. The revision also catches offsets changed in
            // place.
            if (!memoIsFor(currentDictionary, currentOffsets, currentLanguage, currentPacks)) {
                memo.clear()
                memoDictionary = currentDictionary
                memoOffsets = currentOffsets
                memoOffsetsRevision = currentOffsets?.revision ?: 0L
                memoLanguage = currentLanguage
                memoPacks = currentPacks
            }
            // A remembered null answer is still an answer.
            if (memo.containsKey(key)) Remembered(memo[key]) else null
        }
        // The wrapper tells a remembered null answer apart from no entry at all.
        if (remembered != null) return remembered.answer
        val calibratedTouches = compensatedTouches(typed, usableTouches, currentOffsets)
        val recent = previous?.lowercase()
        val computed = computeProposal(
            typed = typed,
            touches = calibratedTouches,
            previous = recent,
            sentenceStart = sentenceStart,
            afterComma = afterComma,
            keys = keysFor(currentLanguage),
            wordPacks = currentPacks,
        )
        // The proposal is computed outside the lock, so two threads may compute the same key. The
        // later write replaces the earlier one.
        // The answer is kept only while the state it was computed for is still the current one.
        memoLock.withLock {
            if (memoIsFor(currentDictionary, currentOffsets, currentLanguage, currentPacks)) memo[key] = computed
        }
        return computed
    }

    /** Whether the remembered answers belong to this state; call it holding [memoLock]. */
    private fun memoIsFor(
        dictionary: WordDictionary,
        offsets: TouchOffsets?,
        language: LanguageProfile,
        packs: WordPacks,
    ): Boolean =
        memoDictionary === dictionary &&
            memoOffsets === offsets &&
            memoOffsetsRevision == (offsets?.revision ?: 0L) &&
            memoLanguage === language &&
            memoPacks === packs

    fun forgetRecentAnswers() {
        // Clearing the remembered dictionary also keeps an answer still being computed from
        // being stored after this clear.
        memoLock.withLock { memo.clear(); memoDictionary = null }
    }

    private data class MemoKey(
        val typed: String,
        val touches: List<Touch?>?,
        val previous: String?,
        val sentenceStart: Boolean,
        val afterComma: Boolean,
        val policyVersion: String = "legacy-correction-v1",
    )

    private class Remembered(val answer: Correction?)

    private val memo = LruCache<MemoKey, Correction?>(64)
    private var memoOffsets: TouchOffsets? = null
    private var memoOffsetsRevision = 0L

    /** Builds the candidate index ahead of the first proposal. */
    fun prepare(words: WordDictionary, known: Lexicon) {
        // The result is discarded; the call only fills the cached index.
        targetsByLength(words, known, keysFor(language()))
    }

    /** Dictionary words that are not weak, most frequent first, grouped by bare length. */
    private fun targetsByLength(words: WordDictionary, known: Lexicon, keys: Keys): Map<Int, List<Target>> {
        // The index is reused only for the very same dictionary, lexicon and keys objects. Any new
        // instance rebuilds it from scratch.
        index?.let { if (it.words === words && it.known === known && it.keys === keys) return it.targets }
        val targets = words.allWords()
            .filter { !isWeak(it, words, known) }
            .sortedByDescending { words.score(it) }
            .map { Target(it, words.score(it).toFloat(), keys) }
            .groupBy { keys.language.bareLength(it.word) }
        // Because the field is volatile, a reader sees either the previous index or this complete
        // one.
        index = Index(words, known, keys, targets)
        return targets
    }

    /**
     * Diagnostic snapshot: the proposal, the reason a word would be left alone, or the ranked
     * candidates with their parts of the score.
     */
    fun candidates(
        typed: String,
        touches: List<Touch?>? = null,
        previous: String? = null,
        sentenceStart: Boolean = false,
        afterComma: Boolean = false,
    ): CorrectionSnapshot {
        // Unlike propose, the snapshot also drops touch lists with a non-finite coordinate.
        val usableTouches = touches?.takeIf {
            it.size == typed.length && it.all { touch ->
                touch == null || (touch.x.isFinite() && touch.y.isFinite())
            }
        }?.toList()
        val proposal = propose(typed, usableTouches, previous, sentenceStart, afterComma)
        val normalized = typed.replace('’', '\'').lowercase()
        val recent = previous?.lowercase()
        val words = dictionary()
        val known = lexicon()
        val weak = words.contains(normalized) &&
            isWeak(normalized, words, known)
        val likelyProperNoun = typed.firstOrNull()?.isUpperCase() == true && !sentenceStart
        val intrinsicBudget = if (likelyProperNoun || weak) {
            1f
        } else {
            autoBudget(normalized.length)
        }
        val possessiveBase = if (normalized.endsWith("'s")) {
            normalized.dropLast(2)
        } else if (
            normalized.endsWith("s'") &&
            !words.contains(normalized.dropLast(2) + "'s")
        ) {
            normalized.dropLast(1)
        } else {
            null
        }

        val guardReason = when {
            normalized.length < 2 ||
                normalized.any {
                    !it.isLetter() && it != '\'' && it !in language().dropped
            } -> "invalid-word"
            typed.drop(1).any { it.isUpperCase() } -> "capitalization"
            isKept(normalized) -> "kept"
            blocked(normalized) -> "excluded"
            contraction(
                word = normalized,
                previous = recent,
                sentenceStart = sentenceStart,
                afterComma = afterComma,
            ) != null -> "contraction"
            (isKnown(normalized) ||
                known.contains(normalized) ||
                packs().contains(normalized) ||
                (words.contains(normalized) && !weak)) -> "known-or-learned"
            possessiveBase != null && possessiveBase.isNotEmpty() && (
                isKnown(possessiveBase) ||
                    known.contains(possessiveBase) ||
                    packs().contains(possessiveBase) ||
                    (
                        words.contains(possessiveBase) &&
                            !isWeak(possessiveBase, words, known)
                    )
                ) -> "possessive"
            // Weak words and likely names stop the snapshot here, while propose still ranks them
            // with a budget of 1.
            weak -> "weak-word"
            likelyProperNoun -> "likely-name"
            else -> null
        }
        if (guardReason != null) {
            return CorrectionSnapshot(
                typed = typed,
                normalized = normalized,
                candidates = emptyList(),
                legacy = proposal,
                autoBudget = intrinsicBudget,
                contextualEligible = false,
                guardReason = guardReason,
            )
        }

        val calibratedTouches = compensatedTouches(normalized, usableTouches, touchOffsets())
        val keys = keysFor(language())
        // Three earlier bigram occurrences add 12 points; four or more reach the cap of 16.
        val contextScore = { word: String ->
            recent?.let { previousWord ->
                minOf(contextCount(previousWord, word) * CONTEXT_WEIGHT, CONTEXT_CAP).toFloat()
            } ?: 0f
        }
        val budget = intrinsicBudget + SUGGEST_EXTRA_COST
        // Up to 16 candidates are pooled instead of propose's 2, so more of the field is visible.
        val ranked = rank(
            word = normalized,
            touches = calibratedTouches,
            budget = budget,
            words = words,
            known = known,
            contextFor = contextScore,
            contextBound = if (recent == null) 0f else CONTEXT_CAP.toFloat(),
            keys = keys,
            poolSize = SnapshotPoolSize,
        )

        // Each candidate shows its touch-aware cost beside a cost from key centres alone, so the
        // effect of the touches can be read off.
        return CorrectionSnapshot(
            typed = typed,
            normalized = normalized,
            candidates = ranked.map { scored ->
                CorrectionCandidate(
                    scored.word,
                    scored.cost,
                    cost(
                        normalized,
                        scored.word,
                        touches = null,
                        limit = Float.MAX_VALUE,
                        keys = keys,
                    ),
                    usableTouches?.count { it != null } ?: 0,
                    baseScore(scored.word, words, known),
                    contextScore(scored.word),
                    scored.score,
                    normalized.length - scored.word.count { it != '\'' } <=
                        if (normalized.length >= 8) 2 else 1,
                    scored.word !in words,
                )
            },
            legacy = proposal,
            autoBudget = intrinsicBudget,
            contextualEligible = true,
            guardReason = null,
        )
    }

    /** A weak word is one the dictionary holds but neither the lexicon nor its score backs. */
    private fun isWeak(word: String, words: WordDictionary, known: Lexicon): Boolean =
        known.size > 0 && word !in known && words.score(word) < WEAK_SCORE

    private fun baseScore(candidate: String, words: WordDictionary, known: Lexicon): Float {
        // A word with a positive dictionary score uses it, and a lexicon-only word gets 36.
        // Anything else scores 0.
        val score = words.score(candidate)
        return when {
            score > 0 -> score.toFloat()
            candidate in known -> RARE_WORD_BASE
            else -> 0f
        }
    }

    /**
     * Could [candidate] have been meant by [word] from its first letter: same or neighbouring
     * first key, a swap of the first two letters, or the same letter once accents are folded.
     */
    private fun couldStartAs(word: String, candidate: String, keys: Keys): Boolean {
        val first = word[0]
        val candidateFirst = candidate[0]
        // "ehllo" reaches "hello" through the swap of its first two letters, and "jello" reaches
        // it through the neighbouring first key.
        return first == candidateFirst ||
            keys.areNeighbors(first, candidateFirst) ||
            (word.length > 1 && word[1] == candidateFirst) ||
            (candidate.length > 1 && candidate[1] == first) ||
            (keys.folds && keys.language.fold(first) == keys.language.fold(candidateFirst))
    }

    private fun computeProposal(
        typed: String,
        touches: List<Touch?>?,
        previous: String?,
        sentenceStart: Boolean,
        afterComma: Boolean,
        keys: Keys,
        wordPacks: WordPacks,
    ): Correction? {
        val normalized = typed.replace('’', '\'')
        val word = normalized.lowercase()
        // Single characters are never corrected.
        if (word.length < 2) return null
        // Anything other than letters, apostrophes and the language's droppable characters is
        // not a word we could correct.
        if (word.any { !it.isLetter() && it != '\'' && it !in keys.language.dropped }) {
            return null
        }
        // Capitals after the first letter mark an intentional identifier — iPhone, McDonald's.
        if (typed.drop(1).any { it.isUpperCase() }) return null
        if (isKept(word)) return null  // the user typed this on purpose — leave it exactly as is
        contraction(word, previous, sentenceStart, afterComma)?.let {
            // A blocked contraction ends the proposal with null rather than falling through to
            // ordinary correction.
            return it.takeUnless { blocked(it.word) }
        }

        val words = dictionary()
        val known = lexicon()
        // Words the device or user already knows are never "corrected" into something else.
        if (isKnown(word) || word in known || word in wordPacks) return null

        // A possessive of a word that is already known is left alone.
        val possessiveBase = when {
            word.endsWith("'s") -> word.dropLast(2)
            // "dogs'" counts as the possessive of "dogs" only if the dictionary lacks "dog's".
            // Otherwise it goes on to correction.
            word.endsWith("s'") && word.dropLast(2) + "'s" !in words -> word.dropLast(1)
            else -> null
        }
        if (
            possessiveBase != null &&
            possessiveBase.isNotEmpty() &&
            (
                isKnown(possessiveBase) ||
                    possessiveBase in known ||
                    possessiveBase in wordPacks ||
                    (possessiveBase in words && !isWeak(possessiveBase, words, known))
                )
        ) {
            return null
        }

        // A weak dictionary word may be corrected, but only automatically and only by a
        // candidate clearly better known than itself.
        val weak = word in words && isWeak(word, words, known)
        // Strong dictionary words are never corrected; only weak ones continue.
        if (word in words && !weak) return null

        // A capitalised form that is not at a sentence start is likely a name, so it gets the
        // smallest budget.
        val likelyProperNoun = typed.first().isUpperCase() && !sentenceStart
        // An unknown seven-letter word gets 2.4 for automatic commit and 3.0 for a suggestion.
        val budget = if (likelyProperNoun || weak) 1f else autoBudget(word.length)
        // Suggestions may cost a little more than an automatic correction.
        val frequencyBudget = if (likelyProperNoun || weak) budget else budget + SUGGEST_EXTRA_COST
        // Only the best candidate and the runner-up are needed, for the margin check.
        val candidates = rank(
            word = word,
            touches = touches,
            budget = frequencyBudget,
            words = words,
            known = known,
            contextFor = { candidate ->
                previous?.let { minOf(contextCount(it, candidate) * CONTEXT_WEIGHT, CONTEXT_CAP).toFloat() } ?: 0f
            },
            contextBound = if (previous == null) 0f else CONTEXT_CAP.toFloat(),
            keys = keys,
            poolSize = 2,
        )
        val best = candidates.firstOrNull()
        if (best == null || best.score < SUGGEST_MIN_SCORE) {
            // A weak word never gets a pack offer; it stays as typed.
            return if (weak) null else packOffer(word, touches, frequencyBudget, keys, wordPacks)
        }

        // Without a runner-up, the margin check always passes.
        val runnerUp = candidates.getOrNull(1)?.score ?: Float.NEGATIVE_INFINITY
        // For a weak word scoring 30, the candidate's base must be at least 50.
        val clearlyBetter = !weak || baseScore(best.word, words, known) - words.score(word) >= WEAK_MARGIN
        // The candidate may not be more than one letter shorter (two for long words).
        val withinEditCap = word.length - best.word.count { it != '\'' } <= if (word.length >= 8) 2 else 1
        // A candidate with base 60 and cost 1.2 scores 60 - 28 * 1.2 = 26.4, which clears
        // AUTO_MIN_SCORE 0. It still needs a 6-point lead over the runner-up.
        val automatic = best.cost <= budget &&
            best.score >= AUTO_MIN_SCORE &&
            best.score - runnerUp >= AUTO_MARGIN &&
            clearlyBetter &&
            withinEditCap &&
            !wordPacks.offerOnly(best.word)
        // A weak word is either replaced automatically or left alone, never offered as a
        // suggestion.
        if (weak && !automatic) return null
        return Correction(best.word, automatic)
    }

    private fun rank(
        word: String,
        touches: List<Touch?>?,
        budget: Float,
        words: WordDictionary,
        known: Lexicon,
        contextFor: (String) -> Float,
        contextBound: Float,
        keys: Keys,
        poolSize: Int,
    ): List<Scored> {
        val out = ArrayList<Scored>(3)

        // The cheapest way to read each typed character as a different character, or to drop
        // it, found once per word. A typed character the candidate lacks costs at least this.
        val substitution = FloatArray(word.length) { i ->
            val intended = word[i]
            // Dropping the character is the starting price. With a touch, each reading as another
            // letter depends on where the finger landed.
            var best = extraCost(word, i, keys)
            for (candidate in keys.letters) {
                if (candidate != intended) best = minOf(best, substitution(intended, touches?.getOrNull(i), candidate, keys))
            }
            best
        }
        // A character outside the alphabet gets bit zero, which rankLowerBound skips, so the bound
        // never overstates the cost.
        val typedBits = LongArray(word.length) { keys.bit(word[it]) }

        // Further from the typed word's bare length than the budget allows, the length
        // difference alone already costs too much.
        val bareLength = keys.language.bareLength(word)
        // Each inserted or deleted character costs at least 0.5. A budget of 3.0 would allow 3.0 /
        // 0.5 = 6 letters of length difference, capped here at 3; a budget of 1 allows 2.
        val maxLengthDelta = (budget / MIN_INSERT_OR_DELETE).toInt().coerceAtMost(3)

        val targets = targetsByLength(words, known, keys)
        for (length in (bareLength - maxLengthDelta)..(bareLength + maxLengthDelta)) {
            for (target in targets[length].orEmpty()) {
                // The limit only shrinks as this loop runs, because bases fall and the weakest
                // kept score only rises. The break below depends on that.
                val limit = rankAffordable(out, poolSize, budget, contextBound, target.base)
                if (limit < 0f) break // targets are ordered by falling base, so later ones cannot enter either
                val candidate = target.word
                if (candidate == word) continue
                // The first-letter check prunes before the expensive cost() table is filled.
                if (!couldStartAs(word, candidate, keys)) continue
                // Skip when the typed letters the candidate lacks already cost more than the limit.
                if (rankLowerBound(word, typedBits, substitution, target.letters) > limit) continue
                offerIfCheaper(out, word, touches, keys, contextFor, poolSize, candidate, target.base, limit)
            }
        }

        // Words known only to the lexicon are reached through the typed word's one-edit
        // neighbours, at a cost of at most one.
        if (known.size > 0) {
            for (candidate in oneEditNeighbors(word, keys)) {
                // Dictionary words were already tried in the length loop. Only words known solely
                // to the lexicon are added here.
                if (candidate in known && candidate !in words) {
                    // A lexicon-only word scores from RARE_WORD_BASE and may cost at most 1,
                    // whatever the budget.
                    val tunnelLimit = minOf(rankAffordable(out, poolSize, budget, contextBound, RARE_WORD_BASE), 1f)
                    if (tunnelLimit >= 0f) {
                        offerIfCheaper(out, word, touches, keys, contextFor, poolSize, candidate, RARE_WORD_BASE, tunnelLimit)
                    }
                }
            }
        }
        return out
    }

    /**
     * The cheapest pack word within [budget], offered but never committed automatically.
     */
    private fun packOffer(
        word: String,
        touches: List<Touch?>?,
        budget: Float,
        keys: Keys,
        wordPacks: WordPacks,
    ): Correction? {
        if (wordPacks.isEmpty) return null
        val targets = packTargets(wordPacks, keys)
        val bareLength = keys.language.bareLength(word)
        val maxLengthDelta = (budget / MIN_INSERT_OR_DELETE).toInt().coerceAtMost(3)
        val substitution = FloatArray(word.length) { i ->
            val intended = word[i]
            var best = extraCost(word, i, keys)
            for (candidate in keys.letters) {
                if (candidate != intended) best = minOf(best, substitution(intended, touches?.getOrNull(i), candidate, keys))
            }
            best
        }
        // The cheapest word wins; on a tie the first one found is kept.
        var favourite: String? = null
        var limit = budget
        for (length in (bareLength - maxLengthDelta)..(bareLength + maxLengthDelta)) {
            for (target in targets[length].orEmpty()) {
                val candidate = target.word
                if (candidate == word || !couldStartAs(word, candidate, keys) || blocked(candidate)) continue
                // This is the same lower bound as rankLowerBound, taken against the pack word's
                // mask.
                var bound = 0f
                for (i in word.indices) {
                    val bit = keys.bit(word[i])
                    if (bit != 0L && target.letters and bit == 0L) bound += substitution[i]
                }
                if (bound > limit) continue
                val price = cost(word, candidate, touches, limit, keys)
                // Only a strictly cheaper word replaces the favourite, though the first word found
                // may cost exactly the budget. Words are tried shorter lengths first and
                // alphabetically within a length, so ties go to the earliest in that order.
                if (price < limit || (price == limit && favourite == null)) {
                    favourite = candidate
                    // The limit tightens to the best price so far, letting cost() prune later
                    // words sooner.
                    limit = price
                }
            }
        }
        return favourite?.let { Correction(it, automatic = false) }
    }

    private fun packTargets(wordPacks: WordPacks, keys: Keys): Map<Int, List<Target>> {
        // The cache is matched by the identity of the underlying packs and keys.
        packIndex?.let { if (it.packs.packs === wordPacks.packs && it.keys === keys) return it.targets }
        // All pack words share RARE_WORD_BASE, which packOffer ignores: it picks by cost alone.
        val targets = wordPacks.words().asSequence().sorted().map { Target(it, RARE_WORD_BASE, keys) }.toList()
            .groupBy { keys.language.bareLength(it.word) }
        packIndex = PackIndex(wordPacks, keys, targets)
        return targets
    }

    /** Builds the pack index ahead of the first proposal. */
    fun preparePacks(wordPacks: WordPacks) {
        if (!wordPacks.isEmpty) packTargets(wordPacks, keysFor(language()))
    }

    private class PackIndex(val packs: WordPacks, val keys: Keys, val targets: Map<Int, List<Target>>)

    @Volatile
    private var packIndex: PackIndex? = null

    /**
     * A lower bound on the cost of reaching a target: every typed letter the target lacks must at
     * least be read as another letter or dropped.
     */
    private fun rankLowerBound(word: String, bits: LongArray, substitution: FloatArray, target: Long): Float {
        var bound = 0f
        for (i in word.indices) {
            val bit = bits[i]
            // A zero bit is a character outside the alphabet; it is not counted.
            if (bit != 0L && target and bit == 0L) bound += substitution[i]
        }
        return bound
    }

    /**
     * The most a target with this base may cost and still enter the pool, capped by [budget].
     * Negative when it cannot enter at all.
     */
    private fun rankAffordable(out: ArrayList<Scored>, poolSize: Int, budget: Float, contextBound: Float, base: Float): Float {
        // Until the pool is full, a candidate only has to reach SUGGEST_MIN_SCORE. After that it
        // must beat the weakest score still kept.
        val kept = if (out.size < poolSize) SUGGEST_MIN_SCORE else out[poolSize - 1].score
        // A candidate enters only if base + context - COST_WEIGHT * cost is at least the score it
        // must beat. So its cost may be at most (base + contextBound - kept) / COST_WEIGHT. For
        // base 100, no context and a pool not yet full (kept -15), that is 115 / 28 ≈ 4.1, then
        // capped by the budget.
        return minOf(budget, (base + contextBound - kept) / COST_WEIGHT)
    }

    /**
     * Adds [candidate] to the pool when its cost stays within [limit], keeping the pool sorted by
     * score and at most [poolSize] long.
     *
     * @param limit the most this candidate may cost.
     */
    private fun offerIfCheaper(
        out: ArrayList<Scored>,
        word: String,
        touches: List<Touch?>?,
        keys: Keys,
        contextFor: (String) -> Float,
        poolSize: Int,
        candidate: String,
        base: Float,
        limit: Float,
    ) {
        if (blocked(candidate) || out.any { it.word == candidate }) return
        val price = cost(word, candidate, touches, limit, keys)
        if (price > limit) return
        val score = base + contextFor(candidate) - COST_WEIGHT * price
        out.add(Scored(candidate, price, score))
        out.sortWith(compareByDescending<Scored> { it.score }.thenBy { it.word })
        if (out.size > poolSize) out.removeAt(out.lastIndex)
    }

    private data class Scored(val word: String, val cost: Float, val score: Float)

    // --- Cost model -----------------------------------------------------------

    /**
     * Every string one deletion, transposition, substitution or insertion away from [word].
     */
    private fun oneEditNeighbors(word: String, keys: Keys): Sequence<String> = sequence {
        val letters = keys.letters

        /**
         * Duplicates are possible: deleting either letter of "ll" gives the same string.
         * offerIfCheaper skips words already pooled.
         */
        for (i in word.indices) yield(word.removeRange(i, i + 1))                           // deletion

        for (i in 0..word.length - 2) {                                                    // transposition
            // Equal neighbours are skipped, since swapping them gives the word back.
            if (word[i] != word[i + 1]) yield("${word.substring(0, i)}${word[i + 1]}${word[i]}${word.substring(i + 2)}")
        }

        for (i in word.indices) for (letter in letters) {
            if (letter != word[i]) yield("${word.substring(0, i)}$letter${word.substring(i + 1)}") // substitution
        }

        for (i in 0..word.length) for (letter in letters) {
            yield(word.substring(0, i) + letter + word.substring(i))                          // insertion
        }
    }

    /** The active language's keys: letters, their geometry and which of them are neighbours. */
    internal class Keys(val language: LanguageProfile) {
        val letters: CharArray = language.letters
        val geometry: LetterGeometry =
            if (language === LanguageProfile.ENGLISH) LetterGeometry.QWERTY else language.geometry
        val folds: Boolean = language.folds.isNotEmpty()
        private val slot: IntArray
        private val neighbors: Array<BooleanArray>

        init {
            val highest = letters.maxOf { it }
            // The slot table is indexed by character code up to the highest letter. slot() maps
            // larger codes to -1.
            val table = IntArray(highest.code + 1) { -1 }
            // Each letter takes one bit of a Long mask.
            require(letters.size <= 64) { "${language.code}: more than 64 letters" }
            for ((position, letter) in letters.withIndex()) table[letter.code] = position
            slot = table
            // A pair whose distance is unknown never counts as neighbours.
            neighbors = Array(letters.size) { i ->
                BooleanArray(letters.size) { j ->
                    (geometry.distance(keyOf(letters[i]), keyOf(letters[j])) ?: Float.MAX_VALUE) <= NEIGHBOR_DISTANCE
                }
            }
        }

        private fun slot(c: Char): Int = if (c.code < slot.size) slot[c.code] else -1

        /** The key [c] is typed on: itself, or the base letter it folds to when it has no key. */
        fun keyOf(c: Char): Char = if (geometry.center(c) == null) language.folds[c] ?: c else c

        fun bit(c: Char): Long {
            val position = slot(c)
            // Characters outside the alphabet give 0, so they add nothing to a mask.
            return if (position < 0) 0L else 1L shl position
        }

        fun mask(word: String): Long {
            var mask = 0L
            for (c in word) mask = mask or bit(c)
            return mask
        }

        fun areNeighbors(a: Char, b: Char): Boolean {
            val first = slot(a)
            val second = slot(b)
            return first >= 0 && second >= 0 && neighbors[first][second]
        }
    }

    companion object {
        /** A missed apostrophe or droppable character is close to free. */
        private const val MISSED_APOSTROPHE = 0.1f

        /** Reading a letter as an accented form of the same base letter. */
        private const val ACCENT = MISSED_APOSTROPHE

        /**
         * Extra typed key: a repeat of the previous letter, a neighbour of an adjacent letter, or
         * any other key.
         */
        private const val EXTRA_REPEAT = 0.5f
        private const val EXTRA_NEIGHBOR = 0.7f
        private const val EXTRA_KEY = 1.0f

        private fun extraCost(typed: String, index: Int, keys: Keys): Float = when {
            // A droppable character typed where the candidate has none costs only 0.1.
            typed[index] in keys.language.dropped -> MISSED_APOSTROPHE
            else -> extraKey(typed, index, keys)
        }

        private fun extraKey(typed: String, index: Int, keys: Keys): Float {
            val character = typed[index]
            return when {
                // In "helllo" the third l repeats the one before it and costs 0.5. A key next to
                // an adjacent typed letter costs 0.7, and any other extra key costs 1.0.
                index > 0 && typed[index - 1] == character -> EXTRA_REPEAT
                index > 0 && keys.areNeighbors(character, typed[index - 1]) ||
                    index < typed.lastIndex && keys.areNeighbors(character, typed[index + 1]) -> EXTRA_NEIGHBOR
                else -> EXTRA_KEY
            }
        }

        /**
         * Substitution grows with the squared distance between the touch and the intended key,
         * from SUBSTITUTE_BASE up to SUBSTITUTE_MAX.
         */
        private const val SUBSTITUTE_BASE = 0.3f
        private const val SUBSTITUTE_PER_SQUARED_KEY = 0.4f
        private const val SUBSTITUTE_MAX = 1.5f

        /** The least an insertion or deletion can cost; bounds how far word lengths may differ. */
        private const val MIN_INSERT_OR_DELETE = 0.5f

        /** A letter missing from the typed word; cheaper when it doubles the letter before it. */
        private const val MISSED_KEY = 1.0f
        private const val MISSED_DOUBLE = 0.6f

        /** Two adjacent letters typed in the wrong order. */
        private const val SWAP = 0.6f

        private const val ONE_EDIT_COST = 1.0f

        /** Base score of a word known only to the lexicon or a pack. */
        private const val RARE_WORD_BASE = 36f

        /** Keys at most this far apart count as neighbours. */
        private const val NEIGHBOR_DISTANCE = 1.5f

        /** What a unit of edit cost is worth against the frequency score. */
        private const val COST_WEIGHT = 28f

        /** Dictionary words scoring below this are weak when a lexicon is present. */
        private const val WEAK_SCORE = 50
        /** How much better known a candidate must be before a weak word is replaced. */
        private const val WEAK_MARGIN = 20f
        /** How far the best candidate must lead the runner-up to be committed automatically. */
        private const val AUTO_MARGIN = 6f
        /** The lowest score an automatic correction may have. */
        private const val AUTO_MIN_SCORE = 0f
        /** Each bigram occurrence adds CONTEXT_WEIGHT to a candidate's score, up to CONTEXT_CAP. */
        private const val CONTEXT_WEIGHT = 4
        private const val CONTEXT_CAP = 16
        /** Extra cost a suggestion may carry beyond the automatic budget. */
        private const val SUGGEST_EXTRA_COST = 0.6f
        /** The lowest score a candidate may have to be proposed at all. */
        private const val SUGGEST_MIN_SCORE = -15f
        /** How many candidates a snapshot ranks. */
        private const val SnapshotPoolSize = 16

        /**
         * Budget for a word this long. Longer words afford more slip; short words afford almost
         * none.
         */
        fun autoBudget(length: Int): Float = when {
            // A budget of 1.2 covers one near-key slip (0.7) but not two.
            length <= 3 -> 1.2f
            length <= 7 -> 2.4f
            else -> 3.4f
        }

        // --- Geometry -----------------------------------------------------------

        private class Scratch {
            /**
             * Sized for words up to 23 characters; fit() grows the arrays for longer input.
             */
            var table = Array(24) { FloatArray(24) }
            var extra = FloatArray(24)
            var typedBare = CharArray(24)
            var fromKnown = BooleanArray(24)
            var fromX = FloatArray(24)
            var fromY = FloatArray(24)
            var missed = FloatArray(24)
            var candidateBare = CharArray(24)
            var toKnown = BooleanArray(24)
            var toX = FloatArray(24)
            var toY = FloatArray(24)
            var toAccent = FloatArray(24)

            fun fit(rows: Int, columns: Int): Scratch {
                // Grow rows and columns independently, never shrinking either.
                if (table.size < rows || table[0].size < columns) {
                    table = Array(maxOf(rows, table.size)) { FloatArray(maxOf(columns, table[0].size)) }
                }
                // These arrays are indexed by typed positions (rows - 1) and by candidate
                // positions (columns - 1), so one length covering both is enough.
                val length = maxOf(rows, columns)
                if (extra.size < length) {
                    extra = FloatArray(length)
                    typedBare = CharArray(length)
                    fromKnown = BooleanArray(length)
                    fromX = FloatArray(length)
                    fromY = FloatArray(length)
                    missed = FloatArray(length)
                    candidateBare = CharArray(length)
                    toKnown = BooleanArray(length)
                    toX = FloatArray(length)
                    toY = FloatArray(length)
                    toAccent = FloatArray(length)
                }
                return this
            }
        }

        /**
         * Each thread has its own scratch, so concurrent cost() calls never share a table.
         */
        private val scratch = ThreadLocalValue(::Scratch)
        private val keysByLanguage = HashMap<LanguageProfile, Keys>()
        private val keysLock = EngineLock()
        private val englishKeys: Keys by lazy { Keys(LanguageProfile.ENGLISH) }

        private fun substitution(typed: Char, touch: Touch?, intended: Char, keys: Keys): Float {
            if (typed == intended) return 0f
            // Languages with folds take the accent-aware path for every substitution.
            if (keys.folds) return accentedSubstitution(typed, touch, intended, keys)
            // With neither a touch nor a key centre, the price is SUBSTITUTE_MAX / 1.5 = 1.0, the
            // same flat cost the edit table uses.
            val from = touch ?: keys.geometry.center(typed) ?: return SUBSTITUTE_MAX / 1.5f
            val to = keys.geometry.center(intended) ?: return SUBSTITUTE_MAX / 1.5f
            return slip(from.x - to.x, from.y - to.y)
        }

        private fun accentedSubstitution(typed: Char, touch: Touch?, intended: Char, keys: Keys): Float {
            val language = keys.language
            // Letters sharing a base letter differ only by an accent, so they cost ACCENT (0.1)
            // whatever the distance.
            if (language.fold(typed) == language.fold(intended)) return ACCENT
            val intendedKey = keys.keyOf(intended)
            // A letter without a key of its own is reached through its base key plus an accent.
            val from = touch ?: keys.geometry.center(keys.keyOf(typed)) ?: return SUBSTITUTE_MAX / 1.5f
            val to = keys.geometry.center(intendedKey) ?: return SUBSTITUTE_MAX / 1.5f
            return slip(from.x - to.x, from.y - to.y) + if (intendedKey == intended) 0f else ACCENT
        }

        /**
         * For dx = 1 and dy = 0 the slip costs 1 * 0.4 + 0.3 = 0.7. Once dx² + dy² reaches 3, it
         * stays at SUBSTITUTE_MAX, 1.5.
         */
        private fun slip(dx: Float, dy: Float) =
            min((dx * dx + dy * dy) * SUBSTITUTE_PER_SQUARED_KEY + SUBSTITUTE_BASE, SUBSTITUTE_MAX)

        /** True when [a] and [b] sit on neighbouring keys in the active language. */
        fun areNeighbors(a: Char, b: Char, language: LanguageProfile = LanguageProfile.ENGLISH): Boolean =
            keysFor(language).areNeighbors(a, b)

        /** Edit cost of reading [typed] as [candidate], with touches corrected by [touchOffsets]. */
        fun typingCost(
            typed: String,
            candidate: String,
            touches: List<Touch>? = null,
            limit: Float = Float.MAX_VALUE,
            touchOffsets: TouchOffsets? = null,
            language: LanguageProfile = LanguageProfile.ENGLISH,
        ): Float = cost(
            typed,
            candidate,
            compensatedTouches(typed, touches?.takeIf { it.size == typed.length }, touchOffsets),
            limit,
            keysFor(language),
        )

        /** Keys for [language]; English keys are built once, others are cached per language. */
        private fun keysFor(language: LanguageProfile): Keys =
            if (language === LanguageProfile.ENGLISH) {
                englishKeys
            } else {
                // Other languages are built and inserted under the lock, so the map is never
                // changed by two threads at once.
                keysLock.withLock { keysByLanguage.getOrPut(language) { Keys(language) } }
            }

        private fun compensatedTouches(
            typed: String,
            touches: List<Touch?>?,
            offsets: TouchOffsets?,
        ): List<Touch?>? {
            // Without offsets or touches, the list is returned unchanged; a missing touch stays
            // null.
            if (offsets == null || touches == null) return touches
            return touches.mapIndexed { index, touch ->
                touch?.let { offsets.correctedTouch(typed[index], it) }
            }
        }

        /**
         * Weighted Damerau-Levenshtein distance where the cost of replacing a character depends on
         * how far its key is from where the user touched. Returns Float.MAX_VALUE once the cost
         * must exceed [limit].
         */
        private fun cost(
            typed: String,
            candidate: String,
            touches: List<Touch?>?,
            limit: Float,
            keys: Keys,
        ): Float {
            val m = typed.length
            val n = candidate.length
            val language = keys.language
            // Each unit of bare-length difference needs at least one insertion or deletion at 0.5.
            // With limit 1.0, a difference of three (1.5) is rejected before the table is filled.
            if (
                abs(language.bareLength(typed) - language.bareLength(candidate)) *
                MIN_INSERT_OR_DELETE > limit
            ) return Float.MAX_VALUE

            // The table is per thread and only ever grows, so cells beyond (m, n) may hold values
            // from earlier words. Every cell read below is written earlier in this same call.
            val work = scratch.get().fit(m + 1, n + 1)
            val dropped = language.dropped
            for (i in 0 until m) {
                val source = typed[i]
                work.extra[i] = extraCost(typed, i, keys)
                work.typedBare[i] = language.fold(source)
                // A recorded touch replaces the typed key's centre. A character with neither
                // leaves fromKnown false, and its substitutions fall back to 1.
                val touch = touches?.getOrNull(i) ?: keys.geometry.center(keys.keyOf(source))
                work.fromKnown[i] = touch != null
                if (touch != null) {
                    work.fromX[i] = touch.x
                    work.fromY[i] = touch.y
                }
            }
            for (j in 0 until n) {
                val intended = candidate[j]
                // A droppable character in the candidate costs almost nothing to have skipped.
                work.missed[j] = if (intended in dropped) MISSED_APOSTROPHE else missedKey(candidate, j)
                work.candidateBare[j] = language.fold(intended)
                val intendedKey = keys.keyOf(intended)
                val to = keys.geometry.center(intendedKey)
                work.toKnown[j] = to != null
                if (to != null) {
                    work.toX[j] = to.x
                    work.toY[j] = to.y
                }
                work.toAccent[j] = if (intendedKey != intended) ACCENT else 0f
            }
            val d = work.table

            d[0][0] = 0f
            // Row 0 skips the candidate's first j letters, each at its missed-key price.
            for (j in 1..n) d[0][j] = d[0][j - 1] + work.missed[j - 1]
            var previousMinimum = 0f
            for (i in 1..m) {
                val insertion = work.extra[i - 1]
                // Column 0 treats every typed character so far as an extra key.
                d[i][0] = d[i - 1][0] + insertion
                var rowMinimum = d[i][0]
                for (j in 1..n) {
                    // Exact match is free, and the same base letter after folding costs ACCENT.
                    // Otherwise the price is the slip from touch to key, plus ACCENT when the
                    // intended letter has no key of its own. Without positions it is a flat 1.
                    val substitution = when {
                        typed[i - 1] == candidate[j - 1] -> 0f
                        work.typedBare[i - 1] == work.candidateBare[j - 1] -> ACCENT
                        work.fromKnown[i - 1] && work.toKnown[j - 1] ->
                            slip(
                                work.fromX[i - 1] - work.toX[j - 1],
                                work.fromY[i - 1] - work.toY[j - 1],
                            ) + work.toAccent[j - 1]
                        else -> 1f
                    }
                    var best = min(
                        d[i - 1][j] + insertion,
                        min(
                            d[i][j - 1] + work.missed[j - 1],
                            d[i - 1][j - 1] + substitution,
                        ),
                    )
                    // A swap is considered only for two different letters, since swapping a
                    // doubled letter changes nothing. "teh" read as "the" costs SWAP, 0.6, instead
                    // of two substitutions.
                    if (i > 1 && j > 1 && typed[i - 1] == candidate[j - 2] &&
                        typed[i - 2] == candidate[j - 1] && typed[i - 1] != typed[i - 2]
                    ) {
                        best = min(best, d[i - 2][j - 2] + SWAP)
                    }
                    d[i][j] = best
                    rowMinimum = minOf(rowMinimum, best)
                }
                // Stop once neither this row nor a swap reaching back over it can stay within the limit.
                if (rowMinimum > limit && previousMinimum + SWAP > limit) return Float.MAX_VALUE
                // Edit costs are never negative, so no later cell can fall below these minima.
                previousMinimum = rowMinimum
            }
            // Without pruning, the full cost is returned even when it exceeds limit. Callers
            // compare it against limit themselves.
            return d[m][n]
        }

        private fun missedKey(candidate: String, index: Int): Float =
            when {
                // "dont" read as "don't" costs only 0.1 for the missing apostrophe.
                candidate[index] == '\'' -> MISSED_APOSTROPHE
                // "leter" read as "letter" costs 0.6 for the missing second t, not 1.0.
                index > 0 && candidate[index - 1] == candidate[index] -> MISSED_DOUBLE
                else -> MISSED_KEY
            }
    }
}
