package dev.localtype.keyboard

/**
 * Remembers how the user spells the capitals of a word. The language
 * model is handed lowercase keys only; the spelling to display is kept
 * beside it. Everything here is a pure state transition.
 */
object WordSpellings {

    /** Most spellings kept; beyond it the oldest entries are dropped. */
    const val MAX_WORDS = 1_512

    /**
     * What a completed word asks of the saved spellings. Equality lets
     * callers tell a no-op from a real change.
     */
    sealed interface Change {
        data class Record(val display: String) : Change
        data object Forget : Change
        data object Unchanged : Change
    }

    /**
     * Letters joined by single internal apostrophes: the only shape
     * [change] learns from.
     */
    private val LETTERS = Regex("\\p{L}+(?:['’]\\p{L}+)*")

    /**
     * A word as [added] accepts it and [decode] reads it back: letter
     * runs (with combining marks and zero-width non-joiners) joined by
     * apostrophes or hyphens, optionally ending in one apostrophe.
     * Never digits or symbols.
     */
    private val ADDED = Regex("\\p{L}[\\p{L}\\p{Mn}\u200c]*(?:['’-]\\p{L}[\\p{L}\\p{Mn}\u200c]*)*['’]?")

    /**
     * What one completed word asks the saved spellings to do. Caps lock
     * and anything that is not plain letters teach nothing.
     */
    fun change(raw: String, sentenceStart: Boolean, capsLock: Boolean, common: Boolean): Change {
        // Caps lock makes every letter a capital, which would otherwise read as an acronym and be
        // recorded.
        if (capsLock) return Change.Unchanged
        if (!LETTERS.matches(raw)) return Change.Unchanged
        val lower = raw.lowercase()
        return if (raw == lower) {
            // A lowercase word mid-sentence forgets any saved spelling;
            // at a sentence start it changes nothing.
            if (sentenceStart) Change.Unchanged else Change.Forget
        } else {
            // 2+ letters keeps a one-letter capital ("I") from
            // counting as an acronym.
            val letters = raw.filter { it.isLetter() }
            val acronym = letters.length >= 2 && letters.all { it.isUpperCase() }
            // A capital after the first letter.
            val camel = raw.drop(1).any { it.isUpperCase() }
            when {
                // Common words are never recorded.
                common -> Change.Unchanged
                // Acronyms and inner capitals are checked before sentenceStart, so "NASA" or
                // "iPhone" is learned even at the start of a sentence.
                acronym -> Change.Record(raw)
                camel -> Change.Record(raw)
                // A capital at a sentence start only marks the start.
                sentenceStart -> Change.Unchanged
                else -> Change.Record(raw)
            }
        }
    }

    /**
     * Records a word added by hand when it is one [ADDED] shape and its
     * spelling differs from the normalized key.
     */
    fun added(input: String): Change {
        val word = input.trim()
        if (!ADDED.matches(word)) return Change.Unchanged
        // A spelling identical to its key has nothing extra to show.
        if (word == AdaptiveNgramModel.normalize(word)) return Change.Unchanged
        return Change.Record(word)
    }

    /**
     * The spelling to show for [word], or null if none is saved. A
     * possessive whose bare word has a saved spelling shows that
     * spelling with the possessive trail attached.
     */
    fun display(spellings: Map<String, String>, word: String): String? {
        val key = AdaptiveNgramModel.normalize(word)
        spellings[key]?.let { return it }
        val trail = when {
            // For example, key "nasa's" with "nasa" saved as "NASA" shows "NASA's"; key "jones'"
            // looks up "jones".
            key.endsWith("'s") -> "'s"
            key.endsWith("s'") -> "'"
            else -> return null
        }
        return spellings[key.dropLast(trail.length)]?.let { it + trail }
    }

    /**
     * One line per entry, key then tab then display, in map order, so [decode] restores both the
     * entries and their age order.
     */
    fun encode(spellings: Map<String, String>): String =
        spellings.entries.joinToString("\n") { (word, display) -> "$word\t$display" }

    /**
     * Entries that fail validation are dropped rather than repaired;
     * beyond [MAX_WORDS] the oldest entries are dropped.
     */
    fun decode(text: String): LinkedHashMap<String, String> {
        val out = LinkedHashMap<String, String>()
        for (line in text.lineSequence()) {
            val parts = line.split('\t')
            // Blank lines, lines with an extra tab and empty displays are skipped.
            if (parts.size != 2 || parts[1].isEmpty()) continue
            // The key must be the normalized form of the display.
            if (AdaptiveNgramModel.normalize(parts[1]) != parts[0]) continue
            // Only shapes that [added] could have written are kept.
            if (ADDED.matches(parts[1])) out[parts[0]] = parts[1]
        }
        // The first key is the oldest, since encoding preserves insertion order.
        while (out.size > MAX_WORDS) out.remove(out.keys.first())
        return out
    }

    /**
     * Drops the oldest entries over the cap, sparing those [keep]
     * accepts as long as any other entry is left.
     */
    private fun trim(out: LinkedHashMap<String, String>, keep: (String) -> Boolean) {
        while (out.size > MAX_WORDS) {
            // Falls back to the oldest entry when every entry is kept, so the cap always holds.
            val drop = out.keys.firstOrNull { !keep(it) } ?: out.keys.first()
            out.remove(drop)
        }
    }

    /**
     * Applies a batch of changes to one copy; returns null when nothing
     * changed.
     */
    fun applyAll(
        spellings: Map<String, String>,
        changes: List<Pair<String, Change>>,
        keep: (String) -> Boolean = { false },
    ): Map<String, String>? {
        // Works on a copy; the caller's map is never modified.
        var next = LinkedHashMap(spellings)
        var changed = false
        for ((word, change) in changes) {
            val key = AdaptiveNgramModel.normalize(word)
            when (change) {
                is Change.Record -> {
                    // An identical spelling is skipped, so it is not moved to the newest position.
                    if (next[key] == change.display) continue
                    // LinkedHashMap keeps first-insertion position on
                    // overwrite, so re-teaching must remove to move.
                    next.remove(key)
                    next[key] = change.display
                    changed = true
                }
                Change.Forget -> {
                    if (next.remove(key) != null) changed = true else continue
                }
                Change.Unchanged -> {}
            }
        }
        trim(next, keep)
        // Trimming alone does not count as a change.
        return if (changed) next else null
    }

    /** Applies one change; returns the new map, or null for a no-op. */
    fun apply(
        spellings: Map<String, String>,
        word: String,
        change: Change,
        keep: (String) -> Boolean = { false },
    ): Map<String, String>? {
        val key = AdaptiveNgramModel.normalize(word)
        return when (change) {
            is Change.Record -> if (spellings[key] == change.display) {
                null
            } else {
                LinkedHashMap(spellings).also {
                    it.remove(key)
                    it[key] = change.display
                    // Runs after the insert, so the new entry counts toward the cap and, being
                    // last, is dropped only if nothing older is left.
                    trim(it, keep)
                }
            }
            Change.Forget -> if (spellings.containsKey(key)) {
                LinkedHashMap(spellings).also { it.remove(key) }
            } else null
            Change.Unchanged -> null
        }
    }

}
