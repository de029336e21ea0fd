package dev.localtype.keyboard

// 1 edit: apostrophe insertions first, then for each position a deletion,
// the substitutions and a transposition with the next letter, then
// insertions of every letter at every position.
internal fun oneEditNeighbors(word: String, keys: Corrector.Keys): Sequence<String> = sequence {
    // an apostrophe between any two letters
    for (i in 1 until word.length) yield(word.substring(0, i) + "'" + word.substring(i))
    // per position: deletion, substitutions, then swap with the next character
    for (i in word.indices) {
        yield(word.removeRange(i, i + 1))
        for (c in keys.letters) {
            // Skips yielding the word itself, though the swap below still can when adjacent
            // letters match, as in "aa".
            if (c != word[i]) yield(word.substring(0, i) + c + word.substring(i + 1))
        }
        if (i < word.length - 1) {
            val chars = word.toCharArray()
            chars[i] = word[i + 1]
            chars[i + 1] = word[i]
            yield(String(chars))
        }
    }
    // Inclusive range so a letter can also be appended after the last one; an empty word yields
    // only single letters.
    for (i in 0..word.length) {
        for (c in keys.letters) yield(word.substring(0, i) + c + word.substring(i))
    }
}
