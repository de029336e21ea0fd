package dev.localtype.keyboard

/**
 * Exact-context slot memory: slots are keyed by the last [CONTEXT_WORDS]
 * words and by the last word alone, and a filled slot answers every later
 * keystroke-prefix question for the words it predicted. Slots saved with
 * `persist` go to the [Store] and are restored from it on construction.
 */
class ModelSuggestionCache(
    private val store: Store = NoOpStore,
    private val capacity: Int = DEFAULT_CAPACITY,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    interface Store {
        fun load(): Map<String, Entry>
        fun save(key: String, entry: Entry)
        fun remove(key: String)
        fun clear()
    }

    private object NoOpStore : Store {
        override fun load(): Map<String, Entry> = emptyMap()
        override fun save(key: String, entry: Entry) {}
        override fun remove(key: String) {}
        override fun clear() {}
    }

    companion object {
        const val CONTEXT_WORDS = 3
        const val MAX_WORDS = 8
        const val DEFAULT_CAPACITY = 400

        private val WORD = Regex("[\\p{L}][\\p{L}'’-]*")

        /**
         * Slot keys for the words before the word being typed, most
         * specific first: the last [CONTEXT_WORDS] words, then the last
         * word alone. Empty at a sentence start or when the context does
         * not end in a letter; only words after the last sentence-ending
         * character count.
         */
        fun keysFor(contextBeforeWord: String): List<String> {
            val trimmed = contextBeforeWord.trimEnd(' ', '\t')
            // A context ending at a sentence break has no slot, so nothing is stored or looked up
            // there.
            if (trimmed.isEmpty() || trimmed.last().let { it in ".!?\n" }) {
                return emptyList()
            }
            // Digits, commas or other trailing non-letters also yield no keys.
            if (!trimmed.last().isLetter()) return emptyList()
            // If there is no boundary the index is -1, so the whole context is scanned.
            val lastBoundary = trimmed.indexOfLast { it in ".!?\n" }
            val sinceBoundary = trimmed.substring(lastBoundary + 1)
            val words = WORD.findAll(sinceBoundary)
                .map { it.value.replace('’', '\'').lowercase() }
                .toList()
            if (words.isEmpty()) return emptyList()
            val wideKey = words.takeLast(CONTEXT_WORDS).joinToString(" ")
            val narrowKey = words.last()
            if (wideKey == narrowKey) return listOf(narrowKey)
            return listOf(wideKey, narrowKey)
        }
    }

    data class Entry(val words: List<String>, val storedAt: Long)

    /**
     * Access order is on, so reads with get() move a slot to the end and eviction drops the least
     * recently used slot.
     */
    private val entries = LinkedHashMap<String, Entry>(
        capacity,
        0.75f,
        true,
    )

    // Slots as saved to the store; persisted slots accumulate against
    // these, not against the in-memory ones.
    private val persisted = HashMap<String, Entry>()

    init {
        /**
         * Only the newest [capacity] stored slots are restored, and the oldest of them sit first
         * in line for eviction.
         */
        val stored = store.load()
        stored.entries
            .sortedBy { it.value.storedAt }
            .takeLast(capacity)
            .forEach {
                entries[it.key] = it.value
                persisted[it.key] = it.value
            }
    }

    val size: Int
        get() = entries.size

    /**
     * Completions for [prefix] from the slot that predicted this exact
     * position, matched from `beforeCursor` minus the current prefix.
     */
    fun lookup(beforeCursor: String, prefix: String): List<String>? {
        // This assumes beforeCursor ends with prefix.
        val base = beforeCursor.dropLast(prefix.length)
        val entry = keysFor(base).firstNotNullOfOrNull { entries[it] } ?: return null
        val filter = prefix.replace('’', '\'').lowercase()
        return entry.words.filter {
            // An empty prefix returns every word, and a word the user has already typed in full is
            // left out.
            filter.isEmpty() || (it.startsWith(filter) && it != filter)
        }
    }

    /** Whether the most specific slot for this position is filled. */
    fun hasEntryFor(beforeCursor: String, prefix: String): Boolean {
        val base = beforeCursor.dropLast(prefix.length)
        val key = keysFor(base).firstOrNull() ?: return false
        return entries.containsKey(key)
    }

    fun put(contextBeforeWord: String, words: List<String>, persist: Boolean) {
        if (words.isEmpty()) return
        val storeKeys = keysFor(contextBeforeWord)
        if (storeKeys.isEmpty()) return
        val now = clock()
        // The most specific slot speaks for this exact position and is
        // replaced outright; less specific slots accumulate vocabulary
        // from every position that shares the trailing word.
        storeKeys.forEachIndexed { index, key ->
            val stored = if (index == 0) {
                words
            } else {
                (words + (entries[key]?.words ?: emptyList())).distinct()
            }.take(MAX_WORDS)
            entries[key] = Entry(stored, now)
            if (persist) {
                // Persisted slots merge only with what was persisted, so unpersisted words never
                // reach the store.
                val persistedWords = if (index == 0) {
                    words
                } else {
                    (words + (persisted[key]?.words ?: emptyList())).distinct()
                }.take(MAX_WORDS)
                val entry = Entry(persistedWords, now)
                persisted[key] = entry
                store.save(key, entry)
            }
        }
        // One put adds up to two slots, and evicted slots are also removed from persisted and the
        // store.
        while (entries.size > capacity) {
            val eldest = entries.keys.first()
            entries.remove(eldest)
            persisted.remove(eldest)
            store.remove(eldest)
        }
    }

    fun clear() {
        entries.clear()
        persisted.clear()
        store.clear()
    }
}

/**
 * Slot results first, local vocabulary after, in the slot's order,
 * deduped case-insensitively.
 */
fun mergeCandidates(
    modelWords: List<String>,
    localWords: List<String>,
    limit: Int,
): List<String> {
    // The lowercase form is the key, so the first spelling seen is the one kept.
    val seen = HashSet<String>()
    return (modelWords + localWords)
        .filter { seen.add(it.lowercase()) }
        .take(limit)
}
