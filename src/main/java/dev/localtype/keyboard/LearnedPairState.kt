/*
 * Holds learned word pairs as rows keyed by the previous word, each row mapping followers to
 * counts capped at MAX_COUNT, with limits on both rows and followers. touch keeps rows in recency
 * order, so past MAX_PREVIOUS_WORDS the oldest row goes, except the AddedWords.CONTEXT row. A row
 * that is full decays its counts or evicts its weakest follower. entries flattens the table to
 * triples that the constructor replays through restore, and merge and migrate rebuild state the
 * same way.
 */
package dev.localtype.keyboard

class LearnedPairState(entries: List<Triple<String, String, Int>> = emptyList()) {
    private val rows = linkedMapOf<String, MutableMap<String, Int>>()

    init {
        entries.forEach { (previous, next, count) -> restore(previous, next, count) }
    }

    /**
     * Rows come out least recent first, with followers sorted by word, so replaying them through
     * the constructor keeps the row order.
     */
    fun entries(): List<Triple<String, String, Int>> = rows.flatMap { (previous, followers) ->
        followers.entries.sortedBy { it.key }.map { (next, count) ->
            Triple(previous, next, count)
        }
    }

    /**
     * Example: a full row of 64 holding ten counts of 1 loses those ten when halved, so the new
     * word enters at count 1 without an eviction.
     */
    fun record(previous: String, next: String) {
        require(validWord(previous) && validWord(next))
        val followers = touch(previous)
        val limit = followerLimit(previous)
        if (next !in followers && followers.size >= limit) {
            // Halve every count and drop those that reach zero before making room.
            val iterator = followers.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val decayed = entry.value / 2
                if (decayed == 0) iterator.remove() else entry.setValue(decayed)
            }
            // Rows never exceed their limit, so one removal makes room.
            if (followers.size >= limit) evictWeakest(followers)
        }
        followers[next] = minOf((followers[next] ?: 0) + 1, MAX_COUNT)
    }

    fun remove(previous: String, next: String) {
        val followers = rows[previous] ?: return
        followers.remove(next)
        if (followers.isEmpty()) rows.remove(previous)
    }

    fun clear() = rows.clear()

    /**
     * Sets the count instead of adding to it; when the row overflows, its weakest follower goes,
     * which may be the one just restored.
     */
    fun restore(previous: String, next: String, count: Int) {
        if (!validWord(previous) || !validWord(next) || count <= 0) return
        val followers = touch(previous)
        followers[next] = minOf(count, MAX_COUNT)
        if (followers.size > followerLimit(previous)) evictWeakest(followers)
    }

    /**
     * Local followers keep their slots. Only incoming followers not held locally fill the rest,
     * best counts first, and then each local pair is restored with the higher of the two counts.
     * Example: with a limit of 64 and 60 local followers, at most 4 new ones join. Incoming
     * AddedWords.CONTEXT rows are ignored.
     */
    fun merge(incoming: List<Triple<String, String, Int>>) {
        val current = entries()
        val localRows: MutableMap<String, MutableSet<String>> = current
            .groupBy({ it.first }, { it.second })
            .mapValuesTo(HashMap()) { (_, values) -> values.toHashSet() }
        val incomingRows = linkedMapOf<String, MutableMap<String, Int>>()
        incoming.forEach { (previous, next, count) ->
            if (previous != AddedWords.CONTEXT &&
                validWord(previous) &&
                validWord(next) &&
                count > 0
            ) {
                val followers = incomingRows.getOrPut(previous, ::HashMap)
                // Duplicate incoming pairs keep their highest capped count.
                followers[next] = maxOf(followers[next] ?: 0, minOf(count, MAX_COUNT))
            }
        }
        rows.clear()
        incomingRows.forEach { (previous, followers) ->
            val localFollowers = localRows[previous].orEmpty()
            val limit = followerLimit(previous) - localFollowers.size
            followers.entries
                .filterNot { it.key in localFollowers }
                .sortedWith(
                    compareByDescending<Map.Entry<String, Int>> { it.value }
                        .thenBy { it.key }
                )
                .take(maxOf(limit, 0))
                .forEach { restore(previous, it.key, it.value) }
        }
        // Restoring local pairs last leaves local rows as the most recently touched.
        current.forEach { (previous, next, count) ->
            val incomingCount = incomingRows[previous]?.get(next) ?: 0
            restore(previous, next, maxOf(count, incomingCount))
        }
    }

    // The "\u0003" row gets a larger follower limit and is never evicted as a whole.
    private fun followerLimit(previous: String): Int =
        if (previous == AddedWords.CONTEXT) AddedWords.MAX_WORDS else MAX_FOLLOWERS

    /**
     * Removing and reinserting the row moves it to the end; past MAX_PREVIOUS_WORDS, the oldest
     * row other than AddedWords.CONTEXT is dropped.
     */
    private fun touch(previous: String): MutableMap<String, Int> {
        val existing = rows.remove(previous)
        val followers = existing ?: HashMap()
        rows[previous] = followers
        if (rows.size > MAX_PREVIOUS_WORDS) {
            rows.keys.first { it != AddedWords.CONTEXT }.let(rows::remove)
        }
        return followers
    }

    private fun evictWeakest(followers: MutableMap<String, Int>) {
        // The lowest count loses, and on a tie the word that sorts last loses; from a:1, b:1, c:3
        // it removes b.
        val weakest = followers.entries
            .minWithOrNull(
                compareBy<Map.Entry<String, Int>> { it.value }
                    .thenByDescending { it.key }
            ) ?: return
        followers.remove(weakest.key)
    }

    companion object {
        const val MAX_COUNT = 100
        const val MAX_PREVIOUS_WORDS = 1024
        const val MAX_FOLLOWERS = 64
        const val MAX_WORD_BYTES = 64 * 1024
        private const val LEGACY_SEPARATOR = '\u001F'

        fun validWord(word: String): Boolean {
            // The round trip rejects strings with unpaired surrogates, which do not survive UTF-8
            // encoding.
            val bytes = word.encodeToByteArray()
            return word.isNotEmpty() &&
                bytes.size <= MAX_WORD_BYTES &&
                bytes.decodeToString() == word
        }

        /**
         * Legacy keys join previous and next with LEGACY_SEPARATOR; sorting before building makes
         * the rows appear in word order.
         */
        fun migrate(preferences: Map<String, *>): LearnedPairState =
            LearnedPairState(
                preferences.mapNotNull { (key, value) ->
                    val separator = key.indexOf(LEGACY_SEPARATOR)
                    val count = value as? Int ?: return@mapNotNull null
                    // Skips non-Int values and keys with no separator or with nothing before or
                    // after it; indexOf takes the first separator, so next may contain more of
                    // them.
                    if (separator <= 0 || separator >= key.lastIndex || count <= 0) {
                        return@mapNotNull null
                    }
                    val previous = key.substring(0, separator)
                    val next = key.substring(separator + 1)
                    if (validWord(previous) && validWord(next)) {
                        Triple(previous, next, minOf(count, MAX_COUNT))
                    } else {
                        null
                    }
                }.sortedWith(
                    compareBy<Triple<String, String, Int>> { it.first }
                        .thenBy { it.second }
                )
            )
    }
}
