package dev.localtype.keyboard

/**
 * Splits a run of lowercase letters typed without a space into two words,
 * when at least one half is already a strong dictionary word.
 */
class MultiwordCorrection(private val dictionary: WordDictionary) {
    data class Offer(
        val text: String,
        val unusualPairs: Set<String>,
        val separatorLetter: Char?,
        /** Neither half was changed by a contraction or a repair. */
        val exact: Boolean = false,
        /** The context judge gave the word pair a finite score. */
        val knownPair: Boolean = false,
    ) {
        /** An exact, context-backed split that swallowed one letter as the
         *  space and leaves no one-letter word. */
        val oneSlip: Boolean
            get() = exact && knownPair && separatorLetter != null &&
                text.split(' ').all { it.length >= 2 }
    }

    // Letter adjacencies seen in dictionary words: ASCII pairs in a flat
    // table, all others packed into one int per pair.
    private val asciiPairs = BooleanArray(ASCII * ASCII)
    private val otherPairs = HashSet<Int>()

    /**
     * Every adjacent letter pair of every dictionary word is recorded once, here; pairs are never
     * added later.
     */
    init {
        for (word in dictionary.allWords()) {
            for (i in 1 until word.length) remember(word[i - 1], word[i])
        }
    }

    /** Letter pairs in [word] that no dictionary word contains. */
    fun unusualPairs(word: String): Set<String> {
        val unusual = HashSet<String>()
        for (i in 1 until word.length) {
            if (!known(word[i - 1], word[i])) unusual.add(word.substring(i - 1, i + 1))
        }
        return unusual
    }

    private fun remember(a: Char, b: Char) {
        // Example: "ab" sets index 97 * 128 + 98 = 12514. A Char is 16 bits, so the shifted code
        // and the second code never overlap in the packed int.
        if (a.code < ASCII && b.code < ASCII) asciiPairs[a.code * ASCII + b.code] = true
        else otherPairs.add(a.code shl 16 or b.code)
    }

    private fun known(a: Char, b: Char): Boolean =
        if (a.code < ASCII && b.code < ASCII) asciiPairs[a.code * ASCII + b.code]
        else otherPairs.contains(a.code shl 16 or b.code)

    fun suggest(
        raw: String,
        /** When true, no split is offered. */
        disabled: Boolean,
        /** Score for the second word following the first; null when
         *  there is no judgement. */
        context: (prev: String, word: String) -> Float? = { _, _ -> null },
        /** Words that must not appear in a split. */
        blocked: (String) -> Boolean = { false },
        /** Only halves that are already strong words; [repair] is never asked. */
        exactOnly: Boolean = false,
        /** Spelling corrections for a half that isn't a strong word. */
        repair: (String) -> List<String>,
    ): Offer? {
        if (disabled) return null
        if (raw.length !in 5..24) return null
        if (!raw.all { it in 'a'..'z' }) return null
        // A word that is already strong on its own is not split.
        if (strong(raw)) return null

        fun allowed(word: String) = !blocked(word) && !SuggestionWordRules.isExcluded(word)

        // Repair calls are capped per suggestion.
        var repairs = 0
        // The Boolean is true when the half was changed, by contraction or repair. At most 8
        // repair calls, each giving up to 3 words.
        fun resolve(word: String): List<Pair<String, Boolean>> = if (strong(word)) {
            // A strong half may still be rewritten by an automatic contraction.
            val contracted = Contractions.propose(word, null, false)?.takeIf { it.automatic }?.word
            val resolved = contracted ?: word
            if (allowed(resolved)) listOf(resolved to (contracted != null)) else emptyList()
        } else if (!exactOnly && word.length >= 3 && repairs < 8) {
            repairs++
            repair(word).take(3).distinct()
                .filter { strong(it) && allowed(it) }
                .map { it to true }
        } else emptyList()

        data class Candidate(
            val text: String,
            val score: Float,
            val separator: Char?,
            val exact: Boolean,
            val knownPair: Boolean,
        )
        val cands = mutableListOf<Candidate>()
        // Starting at 1 keeps the left half non-empty, and raw[at] is always in range.
        for (at in 1 until raw.length) {
            // skip == 1 reads raw[at] as a bottom-row letter hit instead of the space bar.
            for (skip in 0 until 2) {
                // The skipped letter belongs to neither half and is reported as the separator.
                if (skip == 1 && raw[at] !in "zxcvbnm") continue
                val l = raw.substring(0, at)
                val r = raw.substring(at + skip)
                // Neither half is resolved unless one is already strong, which keeps repair calls
                // down.
                if (r.isEmpty() || !(strong(l) || strong(r))) continue
                val left = resolve(l)
                val right = resolve(r)
                for (a in left) for (b in right) {
                    val n = (if (a.second) 1 else 0) + (if (b.second) 1 else 0)
                    val judged = context(a.first, b.first)?.takeIf { it.isFinite() }
                    // Pairs the context can't judge get the floor score.
                    val fit = (judged ?: -12f).coerceIn(-12f, 0f) * 8f
                    val score = dictionary.score(a.first) + dictionary.score(b.first) -
                        n * 40 - skip * 20 + fit
                    // Only a limited number of repaired splits are kept.
                    if (n != 0 && cands.count { !it.exact } >= 16) continue
                    cands.add(
                        Candidate(
                            text = a.first + " " + b.first,
                            score = score,
                            separator = raw[at].takeIf { skip == 1 },
                            exact = n == 0,
                            knownPair = judged != null,
                        ),
                    )
                }
            }
        }
        // Splits that needed no change win over repaired ones.
        val exact = cands.filter { it.exact }
        // A repaired split is used only when no exact split exists, whatever its score.
        val pool = exact.ifEmpty { cands }
        val best = pool
            .maxWithOrNull(compareBy<Candidate> { it.score }.thenBy { it.text })
            ?: return null
        // The pairs are taken from the unsplit input.
        return Offer(best.text, unusualPairs(raw), best.separator, best.exact, best.knownPair)
    }

    // A word counts as strong at a dictionary score of 40 or more.
    private fun strong(word: String) = dictionary.score(word) >= 40

    companion object {
        private const val ASCII = 128

        /** Whether [split] should be shown rather than the single-word correction [single]. */
        fun preferred(split: Offer?, single: String?): Boolean =
            split != null && (single == null || split.oneSlip)
    }
}
