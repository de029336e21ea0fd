package dev.localtype.keyboard

/**
 * The rules of the saved-texts exception, in one place: a word that is in the
 * store may not be predicted.
 *
 * Both seams ask HERE, so the two Latin IMEs cannot drift.
 */
object SavedWords {

    /**
     * Minimum length of a saved word for a longer word that starts or ends
     * with it to count as held.
     */
    private const val GROWN_CHARS = 4

    /** The store's own words, split by the scorers' own word rule. */
    fun of(texts: Collection<String>): Set<String> =
        texts.flatMapTo(HashSet()) { text ->
            AdaptiveNgramModel.WORD_REGEX.findAll(text).map { AdaptiveNgramModel.normalize(it.value) }
        }

    /**
     * Whether the context word [previous] is held by [saved]; not when it is
     * the user's own [ownPrevious], always when [saved] is unknown.
     */
    fun blocks(previous: String?, ownPrevious: String?, saved: Set<String>?): Boolean {
        if (previous == null) return false
        val context = AdaptiveNgramModel.normalize(previous)
        if (ownPrevious != null && AdaptiveNgramModel.normalize(ownPrevious) == context) return false
        return saved == null || holds(context, saved)
    }

    /**
     * Whether any word of the key readings [keys] is held by [saved]; true
     * when [saved] is unknown, false for no keys.
     */
    fun inKeys(keys: List<String>, saved: Set<String>?): Boolean =
        keys.isNotEmpty() && (saved == null || keys.any { words ->
            words.split(' ').any { holds(AdaptiveNgramModel.normalize(it), saved) }
        })

    /**
     * Identity or GROWTH — a longer word that starts or ends with a saved word
     * of at least [GROWN_CHARS] characters counts as held too.
     */
    private fun holds(word: String, saved: Set<String>): Boolean =
        word in saved || saved.any { s ->
            s.length >= GROWN_CHARS && s.length < word.length && (word.startsWith(s) || word.endsWith(s))
        }
}
