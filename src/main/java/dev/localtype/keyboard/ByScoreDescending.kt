package dev.localtype.keyboard

/** Orders words by dictionary score, highest first. */
internal class ByScoreDescending(private val dictionary: WordDictionary) : Comparator<String> {
    /**
     * Arguments are swapped (right before left) so higher scores sort first.
     */
    override fun compare(left: String, right: String): Int =
        compareValues(dictionary.score(right), dictionary.score(left))
}
