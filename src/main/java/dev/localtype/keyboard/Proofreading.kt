/*
 * Finds the last sentence before the cursor and compares the words of an original and a corrected
 * sentence. target walks back to a newline or to sentence punctuation followed by whitespace. diff
 * builds a longest-common-subsequence table over whitespace-split words and marks each corrected
 * word as kept or changed. changedCount adds dropped words to that count.
 */
package dev.localtype.keyboard

object Proofreading {
    data class Target(val start: Int, val sentence: String, val trailing: String)
    data class Segment(val text: String, val changed: Boolean)

    fun target(beforeCursor: String): Target? {
        val trimmedEnd = beforeCursor.trimEnd()
        if (trimmedEnd.count(Char::isLetter) < 2) return null
        val end = trimmedEnd.length
        val trailing = beforeCursor.substring(end)
        /**
         * Starting at end - 2 skips the last character, so this sentence's own final period isn't
         * taken as its boundary, and it keeps cursor + 1 in range.
         */
        var cursor = end - 2
        while (cursor >= 0) {
            val character = trimmedEnd[cursor]
            if (character == '\n' ||
                (character in ".!?" && trimmedEnd[cursor + 1].isWhitespace())
            ) {
                cursor++
                break
            }
            cursor--
        }
        // No sentence boundary found: the sentence starts at the beginning
        if (cursor < 0) cursor = 0
        while (cursor < end && trimmedEnd[cursor].isWhitespace()) cursor++
        val sentence = trimmedEnd.substring(cursor)
        return if (sentence.count(Char::isLetter) >= 2) {
            Target(cursor, sentence, trailing)
        } else {
            null
        }
    }

    fun diff(original: String, corrected: String): List<Segment> {
        val oldWords = original.split(Regex("\\s+")).filter(String::isNotEmpty)
        val newWords = corrected.split(Regex("\\s+")).filter(String::isNotEmpty)
        // lengths[i][j] is the common-subsequence length of oldWords from i and newWords from j;
        // the extra row and column stay zero.
        val lengths = Array(oldWords.size + 1) { IntArray(newWords.size + 1) }
        for (i in oldWords.indices.reversed()) {
            for (j in newWords.indices.reversed()) {
                lengths[i][j] = if (oldWords[i] == newWords[j]) {
                    lengths[i + 1][j + 1] + 1
                } else {
                    maxOf(lengths[i + 1][j], lengths[i][j + 1])
                }
            }
        }
        val output = mutableListOf<Segment>()
        var i = 0
        var j = 0
        while (j < newWords.size) {
            if (i < oldWords.size && oldWords[i] == newWords[j]) {
                output += Segment(newWords[j], false)
                i++
                j++
            } else if (i < oldWords.size && lengths[i + 1][j] >= lengths[i][j + 1]) {
                i++
            } else {
                output += Segment(newWords[j], true)
                j++
            }
        }
        return output
    }

    fun changedCount(original: String, corrected: String): Int {
        val substitutions = diff(original, corrected).count(Segment::changed)
        val originalWords = original.split(Regex("\\s+")).count(String::isNotEmpty)
        val correctedWords = corrected.split(Regex("\\s+")).count(String::isNotEmpty)
        // E.g. "a b c" to "a x": diff marks x as changed (1), plus 3 - 2 = 1 dropped word, giving
        // 2.
        return substitutions + maxOf(0, originalWords - correctedWords)
    }
}
