/*
 * Reads each letter of the typed input as the first letter of a word and builds whole sentences
 * with a beam search driven by the language model's next-token scores. The constructor files every
 * letter-initial vocabulary token under its folded first code point in four filtered banks, and
 * keeps a spelling index for whole-word readings. expand parses the input into steps, then moves
 * beams of slots from position to position: each slot holds a model session, a score, a pending
 * token and an immutable word path. A whole-word reading jumps straight to the beam at its end.
 * The final beam is closed with a sentence mark, normalized by length, rendered and filtered.
 * Slots are recycled through a per-search pool, and one logits buffer is shared by the whole
 * search.
 */
package dev.localtype.keyboard

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow

/**
 * Expands typed initials into sentences with a beam search over the language model.
 * Each letter stands for a word starting with it; the sentence is closed by a
 * period, question mark or exclamation mark.
 */
class InitialsSearch(
    private val model: CifgModel,
    /** Proper names; these can be kept out of the initial readings with [Options.blockNames]. */
    private val names: Set<String> = emptySet(),
) {
    /**
     * One finished sentence; score is the log probability of its words plus the log mass of ending
     * there, divided by the word count raised to alpha.
     */
    data class Result(
        val text: String,
        val score: Double,
        /** As shown to the user. */
        val display: String = text,
        /** As written into the editor: name slots filled with their letter, no slot mark. */
        val inserted: String = text,
        /** Name slots in the sentence. */
        val slots: Int = 0,
        /** True if at least one word was read from an initial. */
        val expanded: Boolean = true,
        /** True if every word was read from an initial or as a spelled word. */
        val spelled: Boolean = false,
    )

    /** Knobs of one search. */
    data class Options(
        /** Beam width in partial sentences. */
        val beam: Int = 32,
        /** Exponent on the sentence length the score is divided by; 0 keeps the raw log probability. */
        val alpha: Double = 0.0,
        /** Dedupe beams, compare spellings by their spelled key and drop results the grammar does not match. */
        val fixes: Boolean = false,
        /** A single-piece chunk may also be read as the word it was typed as. */
        val asTyped: Boolean = false,
        /** Capital letters in a chunk open name slots. */
        val nameSlots: Boolean = false,
        /** Capitalize the first word of the sentence. */
        val capitalizeFirst: Boolean = true,
        /** Drop results that only echo the typed words. */
        val dropEchoes: Boolean = false,
        /** Listed names are never read from an initial. */
        val blockNames: Boolean = false,
        /** A capitalized chunk is read as one whole word. */
        val spelledNames: Boolean = false,
        /** Single-character tokens other than a-z are never read from an initial. */
        val plainSingles: Boolean = false,
    ) {
        init {
            // A zero width would make Beam.offer call last() on an empty batch, because a batch of
            // size zero already counts as full.
            require(beam > 0 && alpha >= 0.0)
        }

        /**
         * With alpha 0.5 the score is divided by the square root of the word count, so a four-word
         * sentence at log probability -12 scores -6.
         */
        companion object {
            /** The keyboard paths' preset. */
            val KEYBOARD = Options(
                beam = 32, alpha = 0.5,
                fixes = true,
                asTyped = true, nameSlots = true, dropEchoes = true,
                blockNames = true, spelledNames = true, plainSingles = true,
            )
        }
    }

    /** Vocabulary ids by folded spelling without apostrophes - first one seen wins. */
    private val bySpelling = HashMap<String, Int>()

    /**
     * Fed to the model for number steps; the typed digits are kept as the shown literal.
     */
    private val num = model.idOf("<num>")

    /** Sentence marks the result may close with. */
    private val marks: List<Int> = listOf(".", "?", "!").map { model.idOf(it) }

    /** Every token that can end a sentence; their mass is the score of the ending. */
    private val endings: List<Int> =
        (marks + listOf("\u2026", "</s>").map { model.idOf(it) }).filter { it != model.unkId }

    /** Word ids by initial code point, one map per combination of [NO_NAMES] and [NO_ODD_SINGLES]. */
    private val byInitial: List<Map<Int, IntArray>>

    init {
        // The final mark is picked from these ids, so each of them must be a real vocabulary
        // token.
        require(model.unkId !in marks) { "initials search requires period, question and exclamation tokens" }

        // Index is the bit mask of excluded groups: 0 keeps all, 1 drops listed names, 2 drops odd
        // singles and 3 drops both.
        val modes = List(4) { HashMap<Int, MutableList<Int>>() }
        for (id in 0 until model.vocabSize) {
            val token = model.token(id)
            // Skipped so that codePointAt(0) is never called on an empty token.
            if (token.isEmpty()) continue
            if (!Character.isLetter(token.codePointAt(0))) continue
            if (token in CifgTokenizer.PUNCT || CifgTokenizer.isEmoji(token)) continue

            // Bucketed by the folded first code point, so the key lines up with the letters parse
            // reads from folded input.
            val folded = ExpandGrammar.fold(token)
            // Exact, case-sensitive membership in the name set.
            val isName = token in names
            // A single character other than a-z
            val oddSingle = token.codePointCount(0, token.length) == 1 &&
                    token[0] !in 'a'..'z'
            // A token goes into every mode whose bits do not exclude it; a listed name lands only
            // in modes 0 and 2.
            for (mode in modes.indices) {
                if (isName && (mode and NO_NAMES) != 0) continue
                if (oddSingle && (mode and NO_ODD_SINGLES) != 0) continue
                modes[mode].getOrPut(folded.codePointAt(0)) { ArrayList() }.add(id)
            }

            // Ids are visited in ascending order, so the lowest id claims a spelling; a token with
            // an apostrophe is keyed without it.
            bySpelling.putIfAbsent(folded.replace("'", ""), id)
        }

        // Each bucket becomes a read-only IntArray for the inner search loop.
        byInitial = modes.map { mode -> mode.mapValues { it.value.toIntArray() } }
    }

    /** Whether [word] is in the name list. */
    fun isListedName(word: String): Boolean = word in names

    /** The word lists by initial that [options] allow. */
    private fun banks(options: Options): Map<Int, IntArray> = byInitial[
        (if (options.blockNames) NO_NAMES else 0) or
                (if (options.plainSingles) NO_ODD_SINGLES else 0),
    ]

    /**
     * requireNotNull never fails here, because with no deadline and no cancel check the search
     * always runs to the end.
     */
    fun expand(
        short: String,
        context: String = "",
        n: Int = 5,
        beam: Int = 32,
        alpha: Double = 0.0,
    ): List<Result> = requireNotNull(expand(short, context, n, Options(beam = beam, alpha = alpha)))

    /**
     * Initials in, sentences out, best first. Returns null when [deadlineNanos]
     * passes or [cancelled] answers true before the search is done.
     */
    fun expand(
        short: String,
        context: String,
        n: Int,
        options: Options,
        deadlineNanos: Long = Long.MAX_VALUE,
        cancelled: () -> Boolean = { false },
    ): List<Result>? {
        require(n > 0)
        // Inputs that are too long yield no results instead of a search.
        if (short.length > MAX_SHORT_CHARS) return emptyList()
        val steps = parse(short, options)
        // Input with no letter or number pieces yields no steps and no results.
        if (steps.isEmpty()) return emptyList()

        val beamWidth = options.beam
        // Freed slots from every beam of this search, reused so their sessions are not allocated
        // again.
        val pool = ArrayDeque<Slot>()
        // Position i holds sentences that cover the first i steps; the last entry holds complete
        // readings.
        val beams = arrayOfNulls<Beam>(steps.size + 1)
        // Fresh slots get their sessions from root.session.newBeamSlot, so every session is tied
        // to this root.
        val root = Slot(model.newSession())

        // Checked once per expanded slot, so a long search can be abandoned partway through.
        fun stop(): Boolean = System.nanoTime() > deadlineNanos || cancelled()

        // The beam of a position, made on first use
        fun at(position: Int): Beam =
            beams[position] ?: Beam(beamWidth, pool, root.session).also { beams[position] = it }

        root.session.append(model.bosId)
        // Only the last 62 context tokens are kept, after the begin-of-sentence token.
        for (token in CifgTokenizer.tokenize(context).takeLast(62)) {
            root.session.append(model.idOf(token))
        }
        // The root starts alone with score 0 and no path.
        at(0).slots += root

        // One logits buffer for the whole search
        val buf = FloatArray(model.vocabSize)
        // Picked once, since the bank depends only on the options.
        val bank = banks(options)
        for ((position, step) in steps.withIndex()) {
            val beam = beams[position] ?: continue
            // The beam is taken out before its slots are processed; the beam for the next position
            // is made fresh.
            beams[position] = null
            // Sorts, dedupes when fixes is on and trims to the width, recycling what falls off.
            beam.settle(options.fixes, true)
            val next = at(position + 1)
            // For example, a five-letter chunk parsed at steps 3 to 7 has a whole reading with end
            // 8, so its word offers go to beam 8 while the letters advance one beam at a time.
            val whole = step.whole
            // A whole word covers the letters up to its end
            val wide = if (whole == null) next else at(whole.end)
            // An initial without vocabulary words contributes nothing; steps with initial -1
            // always hit this case.
            val ids = bank[step.initial] ?: NO_IDS
            for (pick in beam.slots) {
                // Slots are sorted by score: once both beams are full of better ones, none of the rest can enter
                if (next.beats(pick.score) && wide.beats(pick.score)) break
                if (stop()) return null
                // Adding buf[id] to base gives the log probability of the path extended by id.
                val base = pick.scoreNext(buf)
                if (whole != null) {
                    for (id in whole.ids) {
                        // A whole reading counts as spelled unless it fell back to the unknown
                        // token for input that does not look like a name.
                        wide.offer(
                            pick, id, whole.shown(id, model.unkId), base + buf[id],
                            Reading.WHOLE, id != model.unkId || whole.nameLike,
                        )
                    }
                }
                // A number feeds the num token and shows its digits; a name slot feeds the unknown
                // token and shows the capital plus the slot mark; otherwise every bank word of the
                // initial is offered.
                if (step.number != null) {
                    next.offer(pick, num, step.number, base + buf[num], Reading.WHOLE, true)
                } else if (step.slot != null) {
                    next.offer(pick, model.unkId, step.slot, base + buf[model.unkId], Reading.SLOT)
                } else {
                    for (id in ids) next.offer(pick, id, null, base + buf[id])
                }
            }
            // Must run before the recycling below, because it copies each parent's session and
            // links to its path, and recycle clears that path and hands the parent back to the
            // pool.
            next.saveParents()
            // A whole-word target beam gains batch entries over several steps, so its slots can
            // exceed the width until it is settled at its own position.
            if (wide !== next) wide.saveParents()
            for (slot in beam.slots) beam.recycle(slot)
            beam.slots.clear()
        }

        val beam = beams.last() ?: return emptyList()
        // With fixes, duplicates are dropped but nothing is trimmed, since the grammar check may
        // still reject results; without fixes, the beam is only trimmed to the width.
        beam.settle(options.fixes, !options.fixes)

        val best = ArrayList<Result>()
        // Stays negative infinity until n distinct results are found.
        var tail = Double.NEGATIVE_INFINITY
        for (pick in beam.slots) {
            // A result never scores above its slot, because base subtracts the log partition and
            // end is at most 0, so once slots fall below the tail the rest can be skipped.
            if (pick.score < tail) break
            val path = pick.path ?: continue
            if (stop()) return null
            // Feeds the slot's last word, leaving buf with the distribution after the full
            // sentence.
            val base = pick.scoreNext(buf)

            // The mark with the highest logit closes the text.
            val mark = model.token(marks.maxBy { buf[it] })
            // Log of the total probability of ending the sentence here
            val top = endings.maxOf { buf[it] }.toDouble()
            // A log-sum-exp over the ending tokens: if they hold probabilities 0.2 and 0.1 after
            // the sentence, base plus end adds ln 0.3.
            val end = top + ln(endings.sumOf { exp(buf[it] - top) })
            // For example, five words with alpha 0.5 divide the score by about 2.24.
            val norm = if (options.alpha == 0.0) 1.0 else path.length.toDouble().pow(options.alpha)

            val text = path.render(mark, capitalize = true, fill = false)
            // Sentences with a slot mark skip the grammar check.
            if (options.fixes && SLOT_MARK !in text && !ExpandGrammar.matches(short, text)) continue
            val display = if (options.capitalizeFirst) text else path.render(mark, capitalize = false, fill = false)
            best += Result(
                text = text,
                score = (base + end) / norm,
                display = display,
                inserted = path.render(mark, options.capitalizeFirst, fill = true),
                slots = path.slots,
                expanded = path.expanded,
                spelled = path.spelled,
            )
            // Without length normalization no later slot can beat n distinct results found so far
            if (options.alpha == 0.0 && !options.dropEchoes && best.size == n &&
                best.distinctBy { it.text }.size == n
            ) {
                // The weakest of the n results becomes the cutoff for the remaining slots.
                tail = best.minOf { it.score }
            }
        }
        // distinctBy keeps the first of each text, which is the best scored after the sort.
        val uniques = best.sortedByDescending { it.score }.distinctBy { it.text }
        // Echoes are dropped before take, so n counts only the results that remain.
        return (if (options.dropEchoes) withoutEchoes(uniques) else uniques).take(n)
    }

    /** A space-separated part of the input and the letter pieces read from it. */
    private class Chunk(val raw: String, val pieces: List<String>)

    /**
     * A raw chunk is folded and split again, and only the first sub-part that yields any pieces is
     * kept; chunks with no pieces are dropped.
     */
    private fun chunks(short: String): List<Chunk> = short
        .split(ExpandGrammar.SPACE).filter { it.isNotEmpty() }
        .mapNotNull { raw ->
            ExpandGrammar.SPACE.split(ExpandGrammar.fold(raw)).firstNotNullOfOrNull { part ->
                ExpandGrammar.PIECE.findAll(part).map { it.value }.toList().takeIf { it.isNotEmpty() }
            }?.let { Chunk(raw, it) }
        }

    /** One step per letter or number of the input; a step may also carry a whole-word reading. */
    private fun parse(short: String, options: Options): List<Step> {
        val chunks = chunks(short)
        val steps = ArrayList<Step>()
        for (chunk in chunks) {
            val pieces = chunk.pieces
            val sole = pieces.size == 1

            // For example, a chunk typed as "Anna" becomes one whole step covering only its own
            // position, read as its typed token and its spelled-key match, or as the unknown token
            // shown as typed.
            if (options.spelledNames && sole && !isNumber(pieces[0]) && typedAsName(chunk.raw)) {
                val key = if (options.fixes) ExpandGrammar.spelledKey(pieces[0]) else letters(pieces[0])
                val fromTyping = model.idOf(pieces[0]).takeIf { it != model.unkId }
                val fromSpelled = bySpelling[key]
                var ids = listOfNotNull(fromTyping, fromSpelled).distinct()
                if (ids.isEmpty()) ids = listOf(model.unkId)
                steps += Step(whole = Whole(ids.toIntArray(), chunk.raw, true, steps.size + 1))
                continue
            }

            // The typed chunk becomes the shown literal of whole readings only when it is a single
            // piece.
            val prose = if (options.asTyped && sole) chunk.raw else null
            // Keep the typed form unless it is plain lowercase ASCII
            val keepTyped = prose != null && !(prose == prose.lowercase() && prose.all { it.code < 0x80 })

            // Letters of the raw chunk, used only if they line up one to one with the pieces' letters
            var capitals = if (options.nameSlots) chunk.raw.codePoints().filter { Character.isLetter(it) }.toArray() else null
            val letterCount = pieces.filter { !isNumber(it) }.sumOf { letters(it).let { s -> s.codePointCount(0, s.length) } }
            // The letters of the raw chunk and of its pieces drop apostrophes and hyphens alike,
            // so they line up unless folding changed the letter count.
            if (capitals == null || capitals.size != letterCount) capitals = null

            var position = 0
            for (piece in pieces) {
                if (isNumber(piece)) {
                    steps += Step(number = piece)
                    continue
                }

                val before = steps.size
                var spelling = letters(piece)
                var code = 0
                while (code < spelling.length) {
                    val initial = spelling.codePointAt(code)
                    // Indexes the chunk's letters by the steps this piece has added so far, on top
                    // of the earlier pieces' letters.
                    val cap = capitals?.get(position + steps.size - before)?.takeIf { Character.isUpperCase(it) }
                    steps += Step(
                        initial = initial,
                        slot = cap?.let { String(Character.toChars(it)) + SLOT_MARK },
                    )
                    code += Character.charCount(initial)
                }
                val count = steps.size - before
                position += count

                // A single piece gets a whole reading when it has more than one letter, or when
                // the input is that one chunk; a lone "a" among other chunks stays only an
                // initial.
                if (sole && (count != 1 || chunks.size <= 1)) {
                    if (options.fixes) spelling = ExpandGrammar.spelledKey(piece)
                    val token = model.idOf(piece).takeIf { it != model.unkId }
                    val ids = listOfNotNull(token, bySpelling[spelling]).distinct().toIntArray()
                    val literal = prose ?: piece
                    if (ids.isNotEmpty()) {
                        // Attached to the piece's first letter step, with end just past its last
                        // letter step.
                        steps[before].whole = Whole(ids, literal, keepTyped, steps.size)
                    } else if (count > 2 && chunks.size > 1) {
                        // Without a vocabulary match, only pieces of three or more letters in
                        // multi-chunk input are kept as an unknown word shown literally.
                        steps[before].whole = Whole(intArrayOf(model.unkId), literal, keepTyped, steps.size)
                    }
                }
            }
        }
        return steps
    }

    /** Partial sentences at one position; offers collect in a sorted batch of at most [width]. */
    private inner class Beam(
        val width: Int,
        val pool: ArrayDeque<Slot>,
        val scratchOwner: CifgModel.Session,
    ) {
        val slots = ArrayList<Slot>()

        private val batch = ArrayList<Slot>()

        /**
         * True when the batch is full and even its worst entry beats the bound, so offer would
         * reject any score up to the bound.
         */
        fun beats(upperBound: Double): Boolean =
            batch.size == width && batch.last().score > upperBound

        fun offer(
            parent: Slot,
            token: Int,
            literal: String?,
            score: Double,
            reading: Reading = Reading.INITIAL,
            spelled: Boolean = false,
        ) {
            val full = batch.size == width
            if (full && score <= batch.last().score) return

            // A full batch evicts its worst entry and reuses that Slot object; otherwise the slot
            // comes from the pool or a new session.
            val slot = if (full) batch.removeAt(width - 1) else pool.removeLastOrNull() ?: Slot(scratchOwner.newBeamSlot())
            slot.parent = parent
            // The token stays pending and is fed to the session only when the slot is expanded in
            // scoreNext.
            slot.token = token
            slot.literal = literal
            slot.reading = reading
            slot.spelled = spelled
            slot.score = score

            // Insertion sort keeps the batch ordered by score
            var i = batch.size
            // Ties go after existing equal scores, so earlier offers keep their place.
            while (i > 0 && batch[i - 1].score < score) i--
            batch.add(i, slot)
        }

        /** Copies each parent's model state into its offered slots and moves the batch into [slots]. */
        fun saveParents() {
            for (slot in batch) {
                val parent = slot.parent ?: continue
                // The parent already appended its own pending token in scoreNext, so the copy
                // includes it; the child's token follows on its own expansion.
                parent.session.copyStateTo(slot.session)
                slot.path = Path(parent.path, slot.literal ?: model.token(slot.token), slot.reading, slot.spelled)
                // Clearing the parent marks the slot as saved and drops the reference to the old
                // beam.
                slot.parent = null
            }
            slots += batch
            batch.clear()
        }

        /** Sorts [slots] by score, optionally drops repeated sentences and trims to [width]. */
        fun settle(dedupe: Boolean, cut: Boolean) {
            slots.sortWith(compareByDescending { it.score })
            if (dedupe) {
                var kept = 0
                for (index in 0 until slots.size) {
                    val slot = slots[index]
                    val path = slot.path
                    // Each slot is compared with every kept one; the first, best-scored copy of a
                    // sentence survives.
                    if (path != null && (0 until kept).any { slots[it].path?.sameWords(path) == true }) {
                        recycle(slot)
                        continue
                    }
                    slots[kept++] = slot
                }
                while (slots.size > kept) slots.removeAt(slots.size - 1)
            }
            // Trimmed slots return to the pool.
            if (cut) while (slots.size > width) recycle(slots.removeAt(slots.size - 1))
        }

        fun recycle(slot: Slot) {
            slot.path = null
            slot.parent = null
            // A reused slot must not feed a stale pending token into its session.
            slot.token = -1
            pool += slot
        }
    }

    /** One letter, one number, or a whole-word reading. */
    private class Step(
        val initial: Int = -1,
        val number: String? = null,
        var whole: Whole? = null,
        val slot: String? = null,
    )

    /** How a word of the sentence was read. */
    private enum class Reading {
        /** From an initial. */
        INITIAL,

        /** As a whole typed word or number. */
        WHOLE,

        /** As a name slot. */
        SLOT
    }

    /** A whole-word reading covering the steps up to [end]. */
    private class Whole(val ids: IntArray, val literal: String, val keepTyped: Boolean, val end: Int) {
        /** Capitalized, no further capitals, and at least three letters. */
        val nameLike: Boolean

        init {
            // For example, "Ann" is name-like, while "Al" has too few letters and "McD" has a
            // second capital.
            nameLike = literal.codePointCount(0, literal.length) >= 2 &&
                    Character.isUpperCase(literal.codePointAt(0)) &&
                    literal.drop(Character.charCount(literal.codePointAt(0)))
                        .none { it.isUpperCase() } &&
                    literal.codePoints().filter { Character.isLetter(it) }.count() >= 3
        }

        /** The typed form to show for [id], or null to show the vocabulary token. */
        fun shown(id: Int, unk: Int): String? = if (!keepTyped && id != unk) null else literal
    }

    /** A beam entry: its model session, score and the path of words so far. */
    private class Slot(val session: CifgModel.Session) {
        var reading = Reading.INITIAL
        var parent: Slot? = null
        var token = -1
        var literal: String? = null
        var spelled = false
        var path: Path? = null
        var score = 0.0

        /**
         * Feeds the pending token into the session and fills [logits] with the
         * next-token scores; returns the score normalized by their log partition.
         */
        fun scoreNext(logits: FloatArray): Double {
            // Resetting the token keeps a second call from appending the same token again.
            if (token >= 0) session.append(token)
            token = -1
            session.logits(logits)
            // The slot's running log probability minus the log partition, so adding one logit
            // gives a normalized next score.
            return score - logPartition(logits)
        }
    }

    /**
     * Immutable linked list from last word to first, so slots extended from one parent share its
     * tail.
     */
    private class Path(val parent: Path?, val word: String, reading: Reading, spelledWord: Boolean) {
        val nameSlot = reading == Reading.SLOT
        val length: Int = (parent?.length ?: 0) + 1
        val slots: Int = (parent?.slots ?: 0) + (if (nameSlot) 1 else 0)
        val expanded: Boolean = (parent?.expanded ?: false) || reading == Reading.INITIAL
        /**
         * Starts true at the first word and stays true only while every word is an initial or a
         * spelled whole reading.
         */
        val spelled: Boolean = (parent?.spelled ?: true) &&
                (reading == Reading.INITIAL || reading == Reading.WHOLE && spelledWord)
        /**
         * Order-sensitive hash over all words, used to reject unequal paths quickly.
         */
        private val hash: Int = (parent?.hash ?: 1) * 31 + word.hashCode()

        fun sameWords(other: Path): Boolean {
            if (length != other.length || hash != other.hash) return false
            var me: Path? = this
            var you: Path? = other
            while (me != null && you != null) {
                // Shared tails are equal from here on
                if (me === you) return true
                if (me.word != you.word) return false
                me = me.parent
                you = you.parent
            }
            return me == null && you == null
        }

        /** The sentence closed by [mark]; [fill] drops the slot mark from name slots. */
        fun render(mark: String, capitalize: Boolean, fill: Boolean): String {
            val words = ArrayDeque<String>()
            var path: Path? = this
            while (path != null) {
                var word = if (fill && path.nameSlot) path.word.removeSuffix(SLOT_MARK) else path.word
                // "i" and words starting with "i'" are always capitalized, whatever the capitalize
                // flag says.
                if (word == "i" || word.startsWith("i'")) {
                    word = "I" + word.substring(1)
                } else if (capitalize && path.parent == null && Character.isLetter(word.codePointAt(0))) {
                    val head = Character.charCount(word.codePointAt(0))
                    word = word.substring(0, head).uppercase() + word.substring(head)
                }
                words.addFirst(word)
                path = path.parent
            }
            // The mark is attached without a space, for example "See you soon" plus ".".
            return words.joinToString(" ", postfix = mark)
        }
    }

    companion object {
        private const val MAX_SHORT_CHARS = 1000
        const val NAMES_ASSET = "expand_names_en.txt"
        /**
         * Bits of the byInitial index chosen in banks.
         */
        private const val NO_NAMES = 1
        private const val NO_ODD_SINGLES = 2
        private const val SLOT_MARK = "___"
        private val NO_IDS = IntArray(0)

        /** If any result was expanded, keeps only the expanded or spelled ones. */
        fun withoutEchoes(results: List<Result>): List<Result> =
            if (results.none { it.expanded }) results else results.filter { it.expanded || it.spelled }

        /** Names from a list file: one per line, blank lines and `#` comments skipped. */
        fun namesOf(lines: Sequence<String>): Set<String> =
            lines.map { line -> line.trim { it.isWhitespace() || it == '\uFEFF' } }
                .filterTo(HashSet()) { it.isNotEmpty() && !it.startsWith("#") }

        /** A capital other than `I` followed by at least one lowercase letter and nothing else. */
        internal fun typedAsName(chunk: String): Boolean {
            val head = chunk.codePointAt(0)
            // For example, "Anna" passes, while "I", "Im" and a lone "A" do not; any capital or
            // non-letter after the head fails.
            if (!Character.isUpperCase(head) || head == 'I'.code) return false
            var offset = Character.charCount(head)
            if (offset == chunk.length) return false
            while (offset < chunk.length) {
                val codePoint = chunk.codePointAt(offset)
                if (!Character.isLowerCase(codePoint)) return false
                offset += Character.charCount(codePoint)
            }
            return true
        }

        private fun isNumber(piece: String): Boolean = ExpandGrammar.digitFirst(piece)

        /**
         * Apostrophes and hyphens are not counted as letters.
         */
        private fun letters(piece: String): String = piece.replace("'", "").replace("-", "")

        private fun logPartition(logits: FloatArray): Double {
            // Subtracting the maximum keeps exp from overflowing; logits of 1 and 1 give 1 plus ln
            // 2.
            val max = logits.max().toDouble()
            var sum = 0.0
            for (logit in logits) sum += exp(logit - max)
            return max + ln(sum)
        }
    }
}
