/*
 * Groups dictionary words by the letter path a swipe would trace. Each word is folded and
 * collapsed, dropped if nothing remains or the layout lacks a key for one of its letters, then
 * filed under its path in first-seen order. Each group's words are ranked by score, and groups are
 * bucketed by first and last key for swipe lookup.
 */
package dev.localtype.keyboard

import java.text.Normalizer

/**
 * Words grouped by their path signature: lowercased, accents and non-letters
 * dropped, repeated letters collapsed, so c'est == cest == "cest".
 */
class GestureIndex(
    words: Iterable<Pair<String, Int>>,
    val layout: GestureLayout = GestureLayout.QWERTY,
) {
    class Group(val keys: ByteArray, val words: Array<String>, val scores: IntArray)

    companion object {
        private const val LETTERS = 26
        private val MARKS = Regex("\\p{Mn}+")

        fun fold(word: String): String {
            val lower = word.lowercase()
            val plain = Normalizer.normalize(lower, Normalizer.Form.NFD).replace(MARKS, "")
            return plain.filter { it in 'a'..'z' }
        }

        fun path(word: String): String {
            val s = fold(word)
            val sb = StringBuilder(s.length)
            // Skips a letter equal to the one before, so "book" becomes "bok".
            for (c in s) if (sb.isEmpty() || sb.last() != c) sb.append(c)
            return sb.toString()
        }
    }

    val groups: Array<Group>
    private val byPath: Map<String, Int>
    private val buckets: Array<IntArray>

    init {
        val folded = LinkedHashMap<String, MutableList<Pair<String, Int>>>()
        for ((w, s) in words) {
            val p = path(w)
            if (p.isEmpty()) continue
            if (p.any { layout.x[it - 'a'].isNaN() }) continue // letters the layout has no key for
            folded.getOrPut(p) { mutableListOf() }.add(w to s)
        }
        groups = folded.map { (p, list) ->
            val ranked = list.sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
            Group(
                p.map { (it - 'a').toByte() }.toByteArray(),
                Array(ranked.size) { ranked[it].first },
                IntArray(ranked.size) { ranked[it].second },
            )
        }.toTypedArray()
        // Indices match groups because both walk folded in insertion order.
        byPath = folded.keys.withIndex().associate { (i, p) -> p to i }

        // Group indices bucketed by first and last key: 26 x 26 buckets.
        val lists = Array(LETTERS * LETTERS) { ArrayList<Int>() }
        // Paths are never empty and keys are 0..25, so first() is safe and the index stays below
        // 676.
        for ((i, g) in groups.withIndex()) lists[g.keys.first() * LETTERS + g.keys.last()] += i
        buckets = Array(LETTERS * LETTERS) { lists[it].toIntArray() }
    }

    val wordCount: Int get() = groups.sumOf { it.words.size }

    fun bucket(first: Int, last: Int): IntArray = buckets[first * LETTERS + last]

    /** -1 if `word` isn't in the dictionary. */
    fun groupOf(word: String): Int {
        val g = byPath[path(word)] ?: return -1
        // A shared path is not enough: the exact spelling must be one of the group's words.
        return if (word in groups[g].words) g else -1
    }
}
