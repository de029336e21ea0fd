package dev.localtype.keyboard

import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * A word -> [0, MAX_SCORE] relative-likelihood dictionary.
 *
 * Parsed from frequency lists (`word\tcount`) with add-one smoothing and
 * log-scaling against the largest count.
 *
 * When the language folds, [completions] consults a second index keyed by
 * [LanguageProfile.fold] so unaccented fragments find words written with
 * accent marks. The first index stays on real spelling.
 */
class WordDictionary private constructor(
    // Parallel sorted arrays for binary-search lookup
    private val sortedWords: Array<String>,
    private val sortedScores: IntArray,
    // Pre-sorted by score descending; backs empty-prefix suggestions
    private val byFrequency: List<String>,
    private val folded: Folded? = null,
) {
    /**
     * keys holds every folded spelling in sorted order; positions[i] is the index in sortedWords
     * of the word behind keys[i].
     */
    private class Folded(val language: LanguageProfile, val keys: Array<String>, val positions: IntArray)

    val size: Int get() = sortedWords.size

    fun score(word: String): Int {
        val i = sortedWords.asList().binarySearch(word)
        return if (i >= 0) sortedScores[i] else 0
    }

    operator fun contains(word: String): Boolean = sortedWords.asList().binarySearch(word) >= 0

    fun allWords(): List<String> = sortedWords.asList()

    /** Top completions of [prefix], ranked by score — ties stay in alphabetical order. */
    fun completions(prefix: String, limit: Int): List<Pair<String, Int>> {
        if (prefix.isEmpty()) {
            return byFrequency.take(limit).map { it to score(it) }
        }
        folded?.let { return foldedCompletions(it, prefix, limit) }
        // A missing prefix yields minus the insertion point minus one; from that point every word
        // with the prefix sits in one contiguous run.
        var i = sortedWords.asList().binarySearch(prefix)
        if (i < 0) i = -i - 1
        val out = mutableListOf<Pair<String, Int>>()
        while (i < sortedWords.size && sortedWords[i].startsWith(prefix)) {
            out.add(sortedWords[i] to sortedScores[i])
            i++
        }
        // The sort is stable, so equal scores keep the alphabetical order of the scan.
        return out.sortedByDescending { it.second }.take(limit)
    }

    /**
     * Does [word] complete [prefix], either literally or with the language's folding
     * applied to the typed characters?
     */
    fun completesPrefix(word: String, prefix: String): Boolean {
        if (word.startsWith(prefix)) return true
        val language = folded?.language ?: return false
        return foldedMatch(language, word, prefix)
    }

    /**
     * Walks [prefix] through [word], skipping the language's dropped characters and letting
     * a typed base letter stand for a word letter that folds to it.
     */
    private fun foldedMatch(language: LanguageProfile, word: String, prefix: String): Boolean {
        var i = 0
        for (ch in prefix) {
            // Dropped characters in the word are skipped unless they are exactly the typed
            // character.
            while (i < word.length && word[i] != ch && word[i] in language.dropped) i++
            if (i >= word.length) return false
            val c = word[i]
            // Only an unaccented typed letter may stand for a different word letter; a typed
            // letter that fold changes must match exactly.
            if (c != ch && (language.fold(ch) != ch || language.fold(c) != ch)) return false
            i++
        }
        return true
    }

    private fun foldedCompletions(folded: Folded, prefix: String, limit: Int): List<Pair<String, Int>> {
        val language = folded.language
        val key = language.fold(prefix)
        // Folded keys are sorted, so the folded prefix selects one contiguous run, as in the
        // literal search.
        var i = folded.keys.asList().binarySearch(key)
        if (i < 0) i = -i - 1
        val out = mutableListOf<Pair<String, Int>>()
        while (i < folded.keys.size && folded.keys[i].startsWith(key)) {
            val index = folded.positions[i]
            val word = sortedWords[index]
            // The folded key only narrows the range; the word must still match what was typed.
            if (foldedMatch(language, word, prefix)) out.add(word to sortedScores[index])
            i++
        }
        // Score first, then alphabet.
        return out
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
            .take(limit)
    }

    companion object {
        const val MAX_SCORE = 100
        val EMPTY = WordDictionary(emptyArray(), IntArray(0), emptyList())

        fun parse(lines: Sequence<String>, language: LanguageProfile = LanguageProfile.ENGLISH): WordDictionary {
            // Lowercasing can merge rows; distinctBy keeps the first row's count for each word.
            val rows = lines
                .filter { it.isNotBlank() && !it.startsWith('#') }
                .mapNotNull { line ->
                    val tab = line.indexOf('\t')
                    // Rejects lines with no tab and lines with an empty word.
                    if (tab <= 0) return@mapNotNull null
                    val count = line.substring(tab + 1).trim().toLongOrNull() ?: return@mapNotNull null
                    line.substring(0, tab).lowercase() to count
                }
                .distinctBy { it.first }
                .toList()
            // Also guards maxOf, which throws on an empty list.
            if (rows.isEmpty()) return EMPTY

            val maxLog = ln(rows.maxOf { it.second } + 1.0)
            // Example: a top count of 999 gives maxLog = ln 1000; count 9 scores ln 10 / ln 1000 ×
            // 100 ≈ 33, the top word 100, a zero count 0.
            val scored = rows.map { (word, count) ->
                word to if (maxLog == 0.0) 0 else (ln(count + 1.0) / maxLog * MAX_SCORE).roundToInt()
            }

            val sorted = scored.sortedBy { it.first }
            val sortedWords = sorted.map { it.first }.toTypedArray()
            val sortedScores = sorted.map { it.second }.toIntArray()
            val byFrequency = scored.sortedByDescending { it.second }.map { it.first }

            val folded = if (!language.folding) null else {
                // Ties on the folded key fall back to index, so words sharing a key stay in
                // alphabetical order.
                val order = sortedWords.indices.sortedWith(compareBy({ language.fold(sortedWords[it]) }, { it }))
                Folded(language, Array(order.size) { language.fold(sortedWords[order[it]]) }, order.toIntArray())
            }

            return WordDictionary(sortedWords, sortedScores, byFrequency, folded)
        }
    }
}
