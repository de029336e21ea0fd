/*
 * Filters and summarizes learned-memory rows for display and for forgetting, as pure functions
 * over the caller's list. shown and words normalize the trimmed query through start, then match it
 * against the word slot and, when it holds a real word, the previous slot. forget normalizes the
 * whole word and collects every pair that mentions it.
 */
package dev.localtype.keyboard

/**
 * Pure interpretation of learned-memory rows for user inspection.
 * Rows are triples of (previous token, word, uses).
 * The \u0002 and \u0003 markers in the previous slot are not words; \u0003 rows mark kept spellings.
 */
object LearnedWords {
    data class Shown(
        val rows: List<Triple<String, String, Int>>,
        val matching: Int,
    )

    data class Word(
        val word: String,
        val uses: Int,
    )

    data class Forget(
        val word: String,
        val pairs: List<Pair<String, String>>,
        val keepsSpelling: Boolean,
    )

    fun shown(
        pairs: List<Triple<String, String, Int>>,
        query: String,
        limit: Int,
    ): Shown {
        val start = start(query)
        val matching =
            if (start.isEmpty()) {
                pairs
            } else {
                pairs.filter { (previous, word, _) ->
                    word.startsWith(start) || (isWord(previous) && previous.startsWith(start))
                }
            }
        /**
         * matching counts every hit while rows keeps only the first limit, so the caller can
         * report how many were cut; an empty query matches every row, marker rows included.
         */
        return Shown(matching.take(limit), matching.size)
    }

    fun words(
        pairs: List<Triple<String, String, Int>>,
        query: String,
        limit: Int,
    ): List<Word> {
        val start = start(query)
        // An empty query lists nothing here, whereas shown lists every row.
        if (start.isEmpty()) return emptyList()

        val uses = HashMap<String, Int>()
        fun promote(
            word: String,
            count: Int,
        ) {
            // Negative counts add zero, so rows for one word with uses 3 and -2 total 3.
            uses[word] = (uses[word] ?: 0) + count.coerceAtLeast(0)
        }
        for ((previous, word, frequency) in pairs) {
            // Kept-spelling rows add no uses and list no word.
            if (previous == AddedWords.CONTEXT) continue
            if (word.startsWith(start)) promote(word, frequency)
            // A matching previous word is listed even when it has no uses of its own.
            if (isWord(previous) && previous.startsWith(start)) {
                // The check keeps an existing count from being reset to zero.
                if (!uses.containsKey(previous)) uses[previous] = 0
            }
        }
        // Ties in uses are ordered alphabetically before limit is applied.
        return uses
            .map { (word, count) ->
                Word(word, count)
            }.sortedWith(compareByDescending<Word> { it.uses }.thenBy { it.word })
            .take(limit)
    }

    fun forget(
        entries: List<Triple<String, String, Int>>,
        word: String,
    ): Forget {
        val key = AdaptiveNgramModel.normalize(word)
        return Forget(
            word = key,
            pairs =
                entries
                    .filter { (previous, target, _) ->
                        previous != AddedWords.CONTEXT &&
                            (previous == key || target == key)
                    }.map { (previous, target, _) -> previous to target },
            keepsSpelling =
                entries.any { (previous, target, support) ->
                    previous == AddedWords.CONTEXT && target == key && support > 0
                },
        )
    }

    private fun start(query: String): String = AdaptiveNgramModel.normalize(query.trim())

    private fun isWord(previous: String): Boolean =
        previous != AdaptiveNgramModel.START &&
            previous != AddedWords.CONTEXT
}
