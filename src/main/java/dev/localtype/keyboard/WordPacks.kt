package dev.localtype.keyboard

/**
 * The loaded word packs, queried together as one.
 *
 * The clock is the epoch day, used for the packs' recency weighting.
 */
class WordPacks private constructor(
    val packs: List<WordPack>,
    val epochDay: Long,
) {
    val isEmpty: Boolean get() = packs.isEmpty()

    fun at(epochDay: Long): WordPacks =
        if (packs.isEmpty() || epochDay == this.epochDay) this else WordPacks(packs, epochDay)

    operator fun contains(word: String): Boolean {
        if (packs.isEmpty()) return false
        val normalized = WordPack.normalize(word)
        return packs.any { it.contains(normalized) }
    }

    private fun entry(word: String): Pair<WordPack, WordPack.Entry>? {
        for (pack in packs) {
            val found = pack.entry(word)
            if (found != null) return pack to found
        }
        return null
    }

    /** Whether any pack holds the word. */
    fun offerOnly(word: String): Boolean = contains(word)

    /**
     * The display spelling of a pack word, or null if no pack holds it.
     */
    fun preferred(word: String): String? {
        if (packs.isEmpty()) return null
        val normalized = WordPack.normalize(word)
        entry(normalized)?.let { return it.second.display }
        // Retry without a trailing suffix and append the suffix to the result.
        var suffix = "'s"
        if (!normalized.endsWith("'s")) {
            if (!normalized.endsWith("'")) return null
            suffix = "'"
        }
        return entry(normalized.dropLast(suffix.length))?.second?.display?.let { it + suffix }
    }

    /**
     * The union of every pack's candidate set, by raw pack score, capped at
     * [POOL].
     */
    fun candidates(prefix: String): List<Pair<String, Int>> {
        if (packs.isEmpty()) return emptyList()
        val normalized = WordPack.normalize(prefix)
        if (normalized.count { it.isLetter() } < 3) return emptyList()
        val pooled = HashMap<String, Int>()
        for (pack in packs) {
            for ((token, score) in pack.candidates(normalized, epochDay, POOL)) {
                if (score > (pooled[token] ?: 0)) pooled[token] = score
            }
        }
        return pooled.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(POOL)
            .map { it.key to it.value }
    }

    /**
     * How far the word's pack score exceeds its dictionary score; zero when
     * no pack holds it or the dictionary score equals or outweighs it.
     */
    fun lift(word: String, dictionaryScore: Int): Int {
        val found = entry(word) ?: return 0
        return (found.first.score(found.second, epochDay) - dictionaryScore).coerceAtLeast(0)
    }

    /**
     * Pooled pack candidates that also appear among the first [slots] ranked words.
     */
    fun reserved(prefix: String, ranked: List<String>, slots: Int = 3): List<String> {
        if (packs.isEmpty()) return emptyList()
        val head = ranked.take(slots).mapTo(HashSet(), AdaptiveNgramModel::normalize)
        return candidates(prefix).map { it.first }.filter { it in head }
    }

    fun words(): Set<String> =
        if (packs.size == 1) packs[0].words else packs.flatMapTo(HashSet()) { it.words }

    fun describe(): String =
        if (packs.isEmpty()) "none" else packs.joinToString(",") { it.describe() }

    companion object {
        const val POOL = 8
        val EMPTY = WordPacks(emptyList(), 0)

        fun of(packs: List<WordPack>, epochDay: Long): WordPacks =
            if (packs.isEmpty()) EMPTY else WordPacks(packs.toList(), epochDay)
    }
}
