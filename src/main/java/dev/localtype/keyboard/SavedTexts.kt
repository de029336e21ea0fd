package dev.localtype.keyboard

/**
 * Texts the user wants at hand — saved entries and code→text shortcuts.
 *
 * 50 entries max, 5,000 characters each max — generous for a saying, an
 * address, or a block of code, and firm enough that this never becomes a
 * document store. Insertion order is body order.
 * A shortcut is by construction under 25 characters for the same reason —
 * this store expands a saying, never an essay.
 *
 * The store has no Android imports: persistence goes through [Store].
 */
class SavedTexts(private val store: Store) {

    /** One saved text and its optional shortcut code. */
    data class Entry(val text: String, val code: String? = null)

    sealed class Change {
        class Saved(val text: String) : Change()
        class Removed(val text: String, val index: Int, val code: String? = null) : Change()
    }

    enum class CodeResult { SET, CLEARED, INVALID, TAKEN, NOT_SAVED }

    interface Store {
        fun load(): List<Entry>
        fun save(entries: List<Entry>)
    }

    /** Current entries in body order. */
    var items: List<String> = emptyList()
        private set

    /** text → code, for the texts that have one. Codes are unique. */
    var codes: Map<String, String> = emptyMap()
        private set

    /** Shortcut → full text: the reverse of [codes]. */
    val shortcuts: Map<String, String> get() = codes.entries.associate { (text, code) -> code to text }

    // The Store contract is "return whatever it holds", not "return what you
    // wrote": a hand-edited or older store can carry blank or oversize texts and
    // duplicates, and those are dropped here.
    private val loaded: List<Entry> = store.load()
        .filter { fits(it.text) }
        .distinctBy { it.text }
        .take(MAX)

    init {
        items = loaded.map(Entry::text)
        // Mirror the invariants above for codes: valid AND unique — a broken
        // store can carry either problem, and an expansion must be one code,
        // one answer.
        val seen = mutableMapOf<String, String>()
        for (e in loaded) {
            val c = e.code?.let(::normalizeCode) ?: continue
            if (!validCode(c) || c in seen.values) continue
            seen[e.text] = c
        }
        codes = seen
    }

    /** The words of the saved texts. Cached until the entries change. */
    private var wordsNow: Set<String>? = null
    val words: Set<String>
        get() = wordsNow ?: SavedWords.of(items).also { wordsNow = it }

    // The last change, for one-step undo. Removals also remember that text's shortcut.
    var lastChange: Change? = null
        private set

    var onChange: (() -> Unit)? = null

    /**
     * Save [text] to the top (dup → moves to top). False on blank or over
     * [MAX_CHARS]: refusing beats storing a paragraph as if it were a saying.
     */
    fun save(text: String): Boolean {
        if (!fits(text)) return false
        update(listOf(text) + items.filterNot { it == text }, Change.Saved(text))
        return true
    }

    /** Drop [text] — no-op if it is not saved. [undo] restores it. */
    fun remove(text: String) {
        val i = items.indexOf(text)
        if (i < 0) return
        val code = codes[text]
        codes = codes - text
        update(items.filterIndexed { j, _ -> j != i }, Change.Removed(text, i, code))
    }

    /** Restore the most recent removal. One level deep. */
    fun undo(): Boolean {
        val c = lastChange as? Change.Removed ?: return false
        val list = items.filterNot { it == c.text }.toMutableList()
        list.add(c.index.coerceAtMost(list.size), c.text)
        if (c.code != null && c.code !in codes.values) codes = codes + (c.text to c.code)
        // The step stays consumed: undoing the undo is re-saving by hand.
        update(list, null)
        return true
    }

    /**
     * Merge an imported export: existing texts keep their place, new ones are
     * capped at [MAX] — an oversize export can never erase what the user has.
     * Blank and [MAX_CHARS]-exceeding texts are skipped (same bound as [save] —
     * imports are not a backdoor), as are shortcuts that are invalid or already
     * taken by a different text in this store. Returns the count merged.
     */
    fun merge(incoming: List<Entry>): Int {
        val list = items.toMutableList()
        var merged = 0
        var shortcutMap = codes
        for (e in incoming) {
            if (!fits(e.text) || e.text in list) continue
            if (list.size >= MAX) break
            list.add(e.text)
            merged++
            val code = e.code?.let(::normalizeCode) ?: continue
            if (!validCode(code) || code in shortcutMap.values) continue
            shortcutMap = shortcutMap + (e.text to code)
        }
        if (merged == 0) return 0
        codes = shortcutMap
        update(list, null)
        return merged
    }

    /** Remove everything. Not undoable. */
    fun clear() {
        if (items.isEmpty()) return
        update(emptyList(), null)
    }

    /**
     * Set, change, or clear the shortcut for a saved text. Empty clears. Codes
     * are normalized, validated, unique within this store, and capped at
     * [MAX_CODE] characters.
     */
    fun setCode(text: String, code: String): CodeResult {
        if (text !in items) return CodeResult.NOT_SAVED
        val normalized = normalizeCode(code)
        if (normalized.isEmpty()) {
            if (text in codes) {
                codes = codes - text
                update(items, null)
            }
            return CodeResult.CLEARED
        }
        if (!validCode(normalized)) return CodeResult.INVALID
        if (codes[text] == normalized) return CodeResult.SET
        if (normalized in codes.values) return CodeResult.TAKEN
        codes = codes + (text to normalized)
        update(items, null)
        return CodeResult.SET
    }

    /**
     * The full text [typed] is a shortcut for, or null. Compares normalized
     * forms, so "Addr" finds the shortcut "addr".
     */
    fun expansion(typed: String): String? {
        if (codes.isEmpty()) return null
        val code = normalizeCode(typed)
        return codes.entries.firstOrNull { it.value == code }?.key
    }

    /**
     * The longest shortcut word-boundedly spelled at the end of [before],
     * returned with its written length. Comparison is case-insensitive, as in
     * [expansion].
     */
    fun expansionEnding(before: String): Pair<String, Int>? {
        if (codes.isEmpty()) return null
        val end = before.lowercase()
        return codes.entries
            .filter { (_, code) ->
                end.endsWith(code) &&
                    (end.length == code.length || !end[end.length - code.length - 1].isLetterOrDigit())
            }
            .maxByOrNull { (_, code) -> code.length }
            ?.let { (text, code) -> text to code.length }
    }

    /** Whether [word] is one of the shortcuts. */
    fun isCode(word: String): Boolean {
        val codes = codes
        return codes.isNotEmpty() && normalizeCode(word) in codes.values
    }

    fun forgetLastChange() {
        lastChange = null
    }

    /** The [copies] that are not saved yet. */
    fun unsaved(copies: List<String>): List<String> = copies.filter { it !in items }

    private fun update(next: List<String>, change: Change?) {
        items = next.take(MAX)
        wordsNow = null
        // Erasing text erases its shortcut with it: nothing outlives what the
        // user removed.
        if (codes.isNotEmpty()) codes = codes.filterKeys { it in items }
        lastChange = change
        store.save(items.map { Entry(it, codes[it]) })
        onChange?.invoke()
    }

    companion object {
        const val MAX = 50
        /** Chars: enough for a real address, a saying, or a block of code — never an essay. */
        const val MAX_CHARS = 5_000
        /** Shortcut length cap. */
        const val MAX_CODE = 24
        /** Word cap for shortcuts. More belongs in the saved text itself. */
        const val MAX_CODE_WORDS = 3
        /** Minimum shortcut length. */
        const val MIN_CODE = 2
        /** Extra chars taken in [preview] before trimming back by grapheme. */
        private const val CUT_SLACK = 64

        /** A saveable text: non-blank and under the cap. One definition, every entry point. */
        fun fits(text: String): Boolean = text.isNotBlank() && text.length <= MAX_CHARS

        /** The comparison form codes are stored in and looked up by. */
        fun normalizeCode(code: String): String =
            code.trim().lowercase().split(CODE_SPACES).joinToString(" ")

        fun validCode(code: String): Boolean =
            code.length in MIN_CODE..MAX_CODE &&
                code.split(' ').let { it.size <= MAX_CODE_WORDS && it.all { w -> w.isNotEmpty() && w.all(Char::isLetter) } }

        /**
         * A text as the strip shows it: trimmed, [WHITESPACE] matches replaced
         * by single spaces, capped to [maxChars].
         */
        fun preview(text: String, maxChars: Int): String {
            val one = text.trim().replace(WHITESPACE, " ")
            if (one.length <= maxChars) return one
            var cut = one.take(maxChars + CUT_SLACK)
            // Budget in graphemes: drop back by cluster until within the cap,
            // so a family/diacritic cluster is never broken (read-only display).
            while (cut.length > maxChars) cut = TypingRules.dropLastGrapheme(cut)
            return cut.trimEnd()
        }

        private val CODE_SPACES = Regex(" +")
        private val WHITESPACE = Regex("\\s+")
    }
}
