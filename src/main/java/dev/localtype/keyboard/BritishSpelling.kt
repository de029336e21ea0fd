/*
 * Holds a word-to-British map parsed from tab-separated lines and rewrites single words through
 * it, keeping possessive endings and the input's capitalisation.
 */
package dev.localtype.keyboard

/**
 * Offline en-GB spelling: maps words to their British surface form, loaded
 * from tab-separated `spelling<TAB>british` lines.
 */
class BritishSpelling private constructor(private val british: Map<String, String>) {
    /** The British surface for [word], case preserved; [word] itself otherwise. */
    fun of(word: String): String {
        if (word.isEmpty()) return word
        val lower = word.lowercase()
        // Lookup uses the lowercased word, so only lowercase keys can match; with color→colour,
        // Color's splits into color plus 's and becomes Colour's.
        val (base, suffix) = when {
            lower in british -> lower to ""
            lower.endsWith("\u2019s") -> lower.dropLast(2) to word.takeLast(2)
            lower.endsWith("'s") -> lower.dropLast(2) to word.takeLast(2)
            else -> return word
        }
        val replacement = british[base] ?: return word
        val cased = when {
            word == lower -> replacement
            // All-caps words of two or more characters get an all-caps replacement, while
            // capitalised ones get only their first letter raised.
            word.length > 1 && word.uppercase() == word -> replacement.uppercase()
            word[0].isUpperCase() && replacement.isNotEmpty() ->
                replacement[0].uppercaseChar() + replacement.substring(1)
            else -> replacement
        }
        return cased + suffix
    }

    val size: Int get() = british.size

    companion object {
        const val ASSET: String = "spellings_en_gb.txt"
        val EMPTY = BritishSpelling(emptyMap())

        fun distinct(words: List<String>): List<String> {
            val seen = HashSet<String>()
            // Keeps the first of each case-insensitive duplicate and every empty string, in input
            // order.
            return words.filter { it.isEmpty() || seen.add(it.lowercase()) }
        }

        fun parse(lines: Sequence<String>): BritishSpelling {
            val map = HashMap<String, String>()
            for (line in lines) {
                if (line.isEmpty() || line.startsWith("#")) continue
                val tab = line.indexOf('\t')
                // Skips lines whose tab is first or last; any later tab stays in the British
                // value, and a repeated key keeps the last value.
                if (tab <= 0 || tab == line.lastIndex) continue
                val us = line.substring(0, tab)
                val british = line.substring(tab + 1)
                if (us != british) map[us] = british
            }
            return BritishSpelling(map)
        }
    }
}
