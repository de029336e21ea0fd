package dev.localtype.keyboard

/**
 * The typed words before the cursor, captured once together with the editor generation and the
 * field snapshot, so a search is judged against the words as they were at capture time.
 */
class ExpandRequest private constructor(
    /** Editor generation at capture. */
    val generation: Long,
    /** The field snapshot captured at tap time. */
    val snapshot: VerifiedWordTransaction.Snapshot,
    /** The run of words being replaced, exactly as the field shows it. */
    val run: String,
    /** The spaces after the run, up to the cursor. */
    val trailing: String,
    /** [typed] as the search sees it ([searchForm]). */
    val short: String,
    /** The run as typed: a pending correction's typed form stands in for the word it shows. */
    val typed: String,
    /** The end of the line before the run, at most [CONTEXT_CHARS] characters. */
    val context: String,
    /** Whether the run opens a sentence. */
    val sentenceStart: Boolean,
) {
    /** Everything this request replaces: the run and its trailing spaces. */
    val replaced: String get() = run + trailing

    /** [searchForm] of [typed]; a sentence opener that is [listed] keeps its capital. */
    fun shortWith(listed: (String) -> Boolean): String = searchForm(typed, sentenceStart, listed)

    /** Whether the editor is still exactly where this request was captured. */
    fun matches(generation: Long, current: VerifiedWordTransaction.Snapshot?): Boolean =
        this.generation == generation && current == snapshot

    /**
     * Choices ready to show: the results whose inserted text passes [allows], without echoes.
     * Order is the engine's.
     */
    fun choose(found: List<InitialsSearch.Result>, excluded: (String) -> Boolean): List<InitialsSearch.Result> =
        InitialsSearch.withoutEchoes(found.filter { allows(it.inserted, excluded) })

    /**
     * The choices to show when the request was looked up twice: the first list's leading rows, then
     * the alternative list's best result that differs from them, then the rest of the first list
     * without that result.
     */
    fun choose(
        found: List<InitialsSearch.Result>,
        alternative: List<InitialsSearch.Result>,
        excluded: (String) -> Boolean,
    ): List<InitialsSearch.Result> {
        val first = choose(found, excluded)
        // The alternative offers at most one row, placed right after the first list's leading rows.
        // Later rows never repeat its inserted form.
        val leads = first.take(ALTERNATIVE_PLACE)
        val lead = choose(alternative, excluded).firstOrNull { alt ->
            leads.none { it.inserted == alt.inserted }
        } ?: return first
        return leads + lead + first.drop(ALTERNATIVE_PLACE).filter { it.inserted != lead.inserted }
    }

    /** The request's own cohesion gate, judged against its search form. */
    fun allows(sentence: String, excluded: (String) -> Boolean): Boolean =
        allowed(sentence, short, excluded)

    /**
     * A reader that passes on the snapshot [read] returns only while its text after the cursor is
     * still the one captured; otherwise it yields null.
     */
    fun sameAfter(
        read: () -> VerifiedWordTransaction.Snapshot?,
    ): () -> VerifiedWordTransaction.Snapshot? = {
        read()?.takeIf { it.after == snapshot.after }
    }

    /** The replacement this request applies for [sentence], fixed relative to the captured end. */
    fun replacement(sentence: String): WordEdits.Replacement =
        WordEdits.Replacement(replaced.length, 0, sentence + trailing)

    /** What capture found in the text before the cursor. */
    sealed interface Capture {
        class Found(val request: ExpandRequest) : Capture
        data object TooLong : Capture
        /** The selection is not the expected one, or the snapshot was not freshly read. */
        data object Stale : Capture
        /** The selection is not collapsed, or the cursor sits inside a word. */
        data object NotAtEnd : Capture
        /** No word before the cursor. */
        data object Nothing : Capture
    }

    companion object {
        /** Characters of the preceding line kept as search context. */
        const val CONTEXT_CHARS = 300

        const val LIMIT = 400

        /** Most [steps] one request may carry. */
        const val MAX_STEPS = 24

        /** Most chunks one request may carry. */
        const val MAX_CHUNKS = 10

        /** The number of leading rows [ExpandRequest.choose] keeps ahead of the alternative's lead. */
        const val ALTERNATIVE_PLACE = 2

        /** Narrowest width, in dp, one shown choice may get. */
        const val CHOICE_MIN_DP = 80

        /** Width, in dp, of the dismiss control beside the choices. */
        const val DISMISS_DP = 48

        /** Shortest opener that may be kept capitalized as a listed name. */
        const val NAME_MIN = 3

        /**
         * Capture the request from [snapshot], or explain why there is none. A word the user already
         * fixed is searched in its typed form when [corrected] holds a revision for it.
         */
        fun capture(
            generation: Long,
            snapshot: VerifiedWordTransaction.Snapshot?,
            corrected: List<Typed> = emptyList(),
            expected: EditorEditState.Selection? = null,
            /** Whether the snapshot came from a fresh read. */
            resynced: Boolean = true,
        ): Capture {
            if (snapshot == null) return Capture.Nothing
            if (!snapshot.selection.collapsed) return Capture.NotAtEnd
            // Without an expected selection, only a fresh read may be captured.
            if (expected == null && !resynced) return Capture.Stale
            if (expected != null && expected != snapshot.selection) return Capture.Stale
            val before = snapshot.before
            // Text right after the cursor: either the cursor is inside a word or there is nothing to take.
            if (snapshot.after.firstOrNull()?.isWhitespace() == false) {
                return if (before.isNotEmpty() && runChar(before, before.length)) Capture.NotAtEnd
                else Capture.Nothing
            }
            val end = before.dropLastWhile { it == ' ' }.length
            val trailing = before.substring(end)
            val chunks = chunksEndingAt(before, end)
            if (chunks.isEmpty()) return Capture.Nothing
            // With only part of the text before the cursor, a run reaching the start of that text, or one
            // continuing a number across `.`, `,`, `:` or `/`, is not taken.
            if (!snapshot.beforeComplete) {
                var edge = chunks.first().first - 1
                while (edge >= 0 && before[edge] == ' ') edge--
                if (edge < 0 || before[edge] in ".,:/" && Character.isDigit(before.codePointAt(chunks.first().first))) {
                    return Capture.Nothing
                }
            }
            val shown = chunks.map { asTyped(before, it, snapshot.selection.end - before.length, corrected) }
            // Too long an input is trimmed from its left, whole chunks at a time, down to what one
            // request can carry.
            var start = 0
            while (
                start < chunks.size - 1 &&
                (chunks.size - start > MAX_CHUNKS || shown.drop(start).sumOf { steps(it) } > MAX_STEPS)
            ) {
                start++
            }
            val kept = chunks[start].first
            val replacedRun = before.substring(kept, end)
            val typed = buildString {
                for (i in start..chunks.lastIndex) {
                    if (i > start) append(before, chunks[i - 1].last + 1, chunks[i].first)
                    append(shown[i])
                }
            }
            if (steps(typed) > MAX_STEPS) return Capture.TooLong
            if (steps(typed) == 0) return Capture.Nothing
            val beforeWords = before.substring(0, kept)
            val starts = sentenceStart(beforeWords)
            val context = beforeWords.substringAfterLast('\n')
                .trim().takeLast(CONTEXT_CHARS)
            return Capture.Found(
                ExpandRequest(generation, snapshot, replacedRun, trailing, searchForm(typed, starts), typed, context, starts),
            )
        }

        // The word in [range], or the typed form of a revision that starts on it and shows exactly it.
        private fun asTyped(
            before: String,
            range: IntRange,
            base: Int,
            corrected: List<Typed>,
        ): String {
            val word = before.substring(range.first, range.last + 1)
            // A revision counts only when its typed form is one non-blank chunk without whitespace.
            return corrected.firstOrNull {
                it.start - base == range.first && it.shown == word &&
                    it.typed.isNotBlank() && it.typed.none(Char::isWhitespace)
            }?.typed ?: word
        }

        /**
         * The form of [run] the search uses. A capitalized sentence opener is folded to lower case,
         * unless another capital follows inside it, or it is a [listed] all-letter word of at least
         * [NAME_MIN] characters in a run of several words.
         */
        fun searchForm(
            run: String,
            sentenceStart: Boolean,
            listed: (String) -> Boolean = { false },
        ): String {
            val words = run.split(' ')
            val count = words.count { it.isNotEmpty() }
            return words
                .mapIndexed { i, w ->
                    when {
                        w == "i" || LONE_I.matches(w) -> "I" + w.substring(1)
                        i == 0 && sentenceStart && w.isNotEmpty() && w[0].isUpperCase() &&
                            w.drop(1).none { it.isUpperCase() } &&
                            !(count > 1 && w.length >= NAME_MIN && w[0] != 'I' &&
                                w.all { it.isLetter() } && listed(w.lowercase())) ->
                            w[0].lowercaseChar() + w.substring(1)
                        else -> w
                    }
                }
                .joinToString(" ")
        }

        /**
         * Whether [sentence] keeps to the typed words: every word of it that was not typed must not be
         * [excluded].
         */
        fun allowed(sentence: String, typed: String, excluded: (String) -> Boolean): Boolean {
            val typedWords = words(typed).toSet()
            return words(sentence).none { it !in typedWords && excluded(it) }
        }

        fun words(text: String): List<String> = WORD.findAll(text).map { it.value.replace('’', '\'').lowercase() }.toList()

        /** How many of [found] choices fit a row [rowDp] wide, at most three. */
        fun shownChoices(rowDp: Int, fontScale: Float, found: Int): Int {
            var shown = found.coerceAtMost(3)
            val width = rowDp - DISMISS_DP
            while (shown > 1 && width / shown < CHOICE_MIN_DP * fontScale.coerceAtLeast(1.0f)) shown--
            return shown
        }

        private val WORD = Regex("[\\p{L}][\\p{L}\\p{M}'\u2019]*")

        private val LONE_I = Regex("i['\u2019]\\p{L}+")

        /**
         * Whether a run after [preceding] opens a sentence: nothing before it, a line break after the
         * last text, or a last character that ends a sentence.
         */
        fun sentenceStart(preceding: String): Boolean {
            if (preceding.isBlank()) return true
            val text = preceding.trimEnd()
            if ('\n' in preceding.substring(text.length)) return true
            val trimmed = text.trimEnd('"', '\'', ')', ']', '\u201D', '\u2019')
            return trimmed.isEmpty() || trimmed.last() in ".!?\u2026"
        }

        /**
         * Search effort in steps: one per letter and one per run of digits; `.`, `,`, `:` and `/`
         * neither count nor end a run of digits.
         */
        fun steps(run: String): Int {
            var weight = 0
            var inNumber = false
            var i = 0
            while (i < run.length) {
                val c = run.codePointAt(i)
                when {
                    Character.isDigit(c) -> {
                        if (!inNumber) weight++
                        inNumber = true
                    }
                    Character.isLetter(c) -> {
                        weight++
                        inNumber = false
                    }
                    c == '.'.code || c == ','.code || c == ':'.code || c == '/'.code -> {
                        i += Character.charCount(c)
                        continue
                    }
                    else -> inNumber = false
                }
                i += Character.charCount(c)
            }
            return weight
        }

        /**
         * The space-separated chunks ENDING at [endIndex], each as its UTF-16 range, oldest first.
         * Scanning stops at the first chunk without any step or at anything but spaces between chunks.
         */
        private fun chunksEndingAt(before: String, endIndex: Int): List<IntRange> {
            val out = mutableListOf<IntRange>()
            var end = endIndex
            while (true) {
                var start = end
                while (start > 0 && runChar(before, start)) {
                    start -= Character.charCount(before.codePointBefore(start))
                }
                if (start == end || steps(before.substring(start, end)) == 0) break
                out.add(0, start until end)
                end = start
                while (end > 0 && before[end - 1] == ' ') end--
                if (end == start || end == 0 || !runChar(before, end)) break
            }
            return out
        }

        // Whether the character before [index] belongs to a run: a letter, digit or mark, or a
        // separator between two digits.
        private fun runChar(text: String, index: Int): Boolean {
            val c = text.codePointBefore(index)
            if (Character.isLetterOrDigit(c) ||
                Character.getType(c) == Character.NON_SPACING_MARK.toInt() ||
                Character.getType(c) == Character.COMBINING_SPACING_MARK.toInt()
            ) {
                return true
            }
            val ch = c.toChar()
            if (ch in "'\u2019-") return true
            if (ch in ".,:/") {
                val next = if (index < text.length) text.codePointAt(index) else -1
                val previous = if (index >= 2) text.codePointBefore(index - 1) else -1
                return next >= 0 && Character.isDigit(next) && previous >= 0 && Character.isDigit(previous)
            }
            return false
        }

        /**
         * Looks [typed] up with listed names keeping their capital; when that form differs from the
         * plain search form, the plain form is looked up too as the alternative.
         */
        fun search(
            index: InitialsSearch,
            typed: String,
            sentenceStart: Boolean,
            context: String,
            n: Int,
            options: InitialsSearch.Options,
            deadlineNanos: Long = Long.MAX_VALUE,
            cancelled: () -> Boolean = { false },
        ): Searched {
            val plain = searchForm(typed, sentenceStart)
            val named = searchForm(typed, sentenceStart, index::isListedName)
            val found = index.expand(named, context, n, options, deadlineNanos, cancelled)
                ?: return Searched(null, emptyList())
            val alternative =
                if (named != plain) index.expand(plain, context, n, options, deadlineNanos, cancelled) else null
            return Searched(found, alternative ?: emptyList())
        }

        class Searched(
            val found: List<InitialsSearch.Result>?,
            val alternative: List<InitialsSearch.Result>,
        )
    }

    /** A revision: the word [shown] at [start] was typed as [typed]. */
    class Typed(val start: Int, val shown: String, val typed: String)
}
