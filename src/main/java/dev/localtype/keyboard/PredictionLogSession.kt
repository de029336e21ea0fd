package dev.localtype.keyboard

/**
 * Tracks predicted words per caret key, de-duplicates their offers and emits
 * [LogRecord]s through [sink] for word outcomes, mutations and repairs.
 * Imports nothing from android.* so the whole flow is unit-testable off-device.
 *
 * Words the logger cannot verify are not logged: [Instance.taint] records the
 * reason (short or foreign delivery) and [Instance.unknown] marks words whose
 * preceding words are not backed by the history.
 */
class PredictionLogSession(
    private val sink: (List<LogRecord>) -> Unit,
    private val keyChars: Int = 200,
    private val contextChars: Int = 160,
    private val windowChars: Int = 280,
) {
    private class Instance(
        val key: String,
        val sentence: String,
        val cut: Boolean,
        val ss: Boolean,
        val prev: String,
        val unknown: Boolean,
        val revisit: Boolean,
        /** The history entry this instance re-entered, mutated in place on
         * commit rather than pushed as a new entry. */
        val reentered: HistoryWord?,
    ) {
        val offers = LinkedHashMap<Pair<Int, String>, LogRecord.Offer>()
        /** A prefix delivery the logger could not verify discards the word. */
        var taint: Taint? = null
        /** Prefix of the latest offer. */
        var lastSeenPrefix: String = ""
        /** Slots of the latest offer. */
        var lastSlots: List<String> = emptyList()
        /** Strip revision of the latest offer. */
        var lastStripRevision: Int = 0

        /**
         * Only untainted words with backed history are written.
         */
        val writable: Boolean get() = taint == null && !unknown
        /** True when every offer was made at an empty prefix. */
        val onlyNextWord: Boolean get() = offers.keys.all { it.first == 0 }
    }

    private enum class Taint { SHORT, FOREIGN }

    private class Parked(val instance: Instance, val word: String)
    private class HistoryWord(var word: String)
    private class Closed(
        val key: String,
        val committed: String?,
        val typed: String?,
        val wid: Int?,
        val outcome: Boolean,
        /** The history entry the committed word pushed; repair mutates it in place. */
        val history: HistoryWord? = null,
    )
    private class Retained(
        val closed: Closed,
        val original: String,
        val prev: String,
        /** The pushed entry; cleared when a later word re-enters it. */
        var history: HistoryWord?,
        /** The normalized replacement, set once a replace is accepted. */
        var applied: String? = null,
        /** True once an undo was accepted. */
        var undone: Boolean = false,
    )

    private var fieldSeq = 0
    private var fieldOpen = false
    private val rules = AdaptiveNgramModel(seedPhrases = emptyList(), sentenceStarters = emptyList())
    private var open: Instance? = null
    private var parked: Parked? = null
    private var lastClosed: Closed? = null
    private var lastWid = 0

    /** Recent committed words, newest last. */
    private val history = ArrayDeque<HistoryWord>()
    /** Written outcomes kept for repair, newest last. */
    private val retained = ArrayDeque<Retained>()

    /** Mutations whose word is not logged. */
    var hiddenMutations = 0
        private set

    private var dup = 0
    private var stale = 0
    private var single = 0
    private var unverifiedShort = 0
    private var unverifiedForeign = 0
    private var unknown = 0
    private var revisit = 0
    private var x = 0

    fun fieldStart(
        seq: Int,
        restart: Boolean,
        autocorrect: Boolean,
        profanity: Boolean,
        model: Int,
        emoji: Boolean,
        neuralSha256: String? = null,
    ) {
        // A new field first closes the old one, so its counters and pending words are written.
        if (fieldOpen) fieldEnd()
        // On restart, the history and repair window carry over.
        if (!restart) {
            // A new field owns no old words.
            history.clear()
            retained.clear()
            lastClosed = null
        }
        fieldOpen = true
        fieldSeq = seq
        // Per-field counters reset here. hiddenMutations and lastWid survive until reset().
        dup = 0
        stale = 0
        single = 0
        unverifiedShort = 0
        unverifiedForeign = 0
        unknown = 0
        revisit = 0
        x = 0
        sink(listOf(LogRecord.Field(seq, restart, autocorrect, profanity, model, emoji, neuralSha256)))
    }

    fun fieldEnd() {
        if (!fieldOpen) return
        flushParked()
        open?.let { close(it, 'F') }
        fieldOpen = false
        sink(
            listOf(
                LogRecord.FieldEnd(
                    fieldSeq,
                    dup,
                    stale,
                    single,
                    unverifiedShort,
                    unverifiedForeign,
                    unknown,
                    revisit,
                    x,
                ),
            ),
        )
    }

    fun offer(e: OfferEvent) {
        if (!fieldOpen) return
        // The key is the text before the current prefix. Example: context "see the ca" with prefix
        // "ca" gives key "see the ".
        val contextBeforeWord = e.context.dropLast(e.prefix.length)
        val key = contextBeforeWord.takeLast(keyChars)
        val idx = e.prefix.length
        var inst = open

        // A parked word survives only empty-prefix offers at the open key.
        if (parked != null && (idx > 0 || inst?.key != key)) flushParked()

        if (inst != null && inst.key != key) {
            // The key moved: park the word if a period just completed it, else close it.
            val parkWord = periodWord(inst, e, contextBeforeWord)
            if (parkWord != null) {
                parked = Parked(inst, parkWord)
                open = null
                inst = null
            } else {
                close(inst, 'N')
                inst = null
            }
        }

        if (inst == null) {
            val prev = lastClosed
            var reentry = false
            var revive: HistoryWord? = null
            if (prev != null && prev.key == key) {
                // The new prefix still matches the word last closed at this key.
                val typedPrefix = normalize(e.prefix)
                val matchesClosed =
                    typedPrefix.isNotEmpty() &&
                        (prev.committed?.startsWith(typedPrefix) == true || typedPrefix == prev.typed)
                // Returns before an instance opens, so the stale offer leaves no trace.
                if (matchesClosed && !e.revisited && prev.committed != null) {
                    // A stale offer for a word that is already committed.
                    stale++
                    return
                }
                if (matchesClosed && e.revisited) {
                    // The revived entry is later rewritten by remember only if it is still the
                    // newest history word.
                    revive = prev.history
                    revisit++
                    if (prev.outcome && prev.wid != null) sink(listOf(LogRecord.Revisit(prev.wid)))
                    reentry = true
                }
            }
            inst =
                openInstance(
                    e = e,
                    contextBeforeWord = contextBeforeWord,
                    key = key,
                    revisiting = reentry,
                    reentered = revive,
                )
            open = inst
        }
        // Only the first mismatch taints the word. Example: with prefix "ca", touchCount 3 gives
        // SHORT and touchCount 1 gives FOREIGN.
        if (idx >= 1 && e.touchCount != idx && inst.taint == null) {
            inst.taint =
                if (e.touchCount > idx) {
                    Taint.SHORT
                } else {
                    Taint.FOREIGN
                }
        }
        inst.lastSeenPrefix = e.prefix
        inst.lastSlots = e.slots
        inst.lastStripRevision = e.stripRevision

        val offerKey = idx to e.prefix
        val existing = inst.offers[offerKey]
        var candidate =
            LogRecord.Offer(
                0,
                idx,
                e.prefix,
                e.mode,
                e.branch,
                e.shown,
                e.ranked,
                e.slots,
                e.src3,
                e.modelCount,
                e.dict,
                e.us,
                e.rus,
            )
        if (existing != null) {
            // A duplicate with dictionary results replaces one without; any other
            // duplicate keeps the first offer and only refreshes what was shown.
            if (existing.dict == 0 && e.dict > 0) {
                dup++
            } else {
                dup++
                candidate = existing.copy(shown = e.shown, slots = e.slots, src3 = e.src3, model = e.modelCount)
            }
        }
        // Reassigning an existing key keeps its original position in the LinkedHashMap, so offers
        // are written in first-seen order.
        inst.offers[offerKey] = candidate
    }

    fun tap(e: TapEvent) {
        if (e.src == 'E') return tapEmoji(e.idx)
        flushParked()
        val key = e.contextBeforeWord.takeLast(keyChars)
        val inst = open.takeIf { it?.key == key }
        // Without a matching instance the tap is only a mutation.
        val nextPrev = if (inst == null) orphanPrev(e.prev) else ""
        // A verified tap enters the history even when no instance matches.
        val learned = if (e.verified) remember(e.word, inst?.reentered) else null
        val learnedWord = if (e.verified) e.word else ""

        if (inst == null) {
            mutation(learnedWord, nextPrev)
            return
        }
        // An unverified tap makes the word unloggable.
        if (!e.verified && inst.taint == null) inst.taint = Taint.FOREIGN

        // An 'X' source means the strip changed since the latest offer this word saw.
        val src = if (e.stripRevision != inst.lastStripRevision) 'X' else e.src
        val matchesPrev = normalize(e.prev ?: "") == inst.prev
        val clicked = normalize(e.word)
        if (inst.writable) {
            val wid = write(inst) { wid -> LogRecord.Tap(wid, e.prefix.length, e.idx, e.word, src, matchesPrev) }
            val closed = Closed(key, clicked, null, wid, true, learned)
            lastClosed = closed
            retain(closed, e.word, inst.prev, learned)
        } else {
            countDrop(inst)
            mutation(learnedWord, mutationPrev(inst, e.prev))
            lastClosed = Closed(key, clicked, null, null, true, learned)
        }
        open = null
    }

    fun tapEmoji(idx: Int) {
        flushParked()
        val inst = open ?: return
        // An index past the slots yields an empty word.
        val word = inst.lastSlots.getOrElse(idx) { "" }
        if (inst.writable) {
            val wid = write(inst) { wid -> LogRecord.Tap(wid, inst.lastSeenPrefix.length, idx, word, 'E', true) }
            lastClosed = Closed(inst.key, null, null, wid, true)
        } else {
            countDrop(inst)
            lastClosed = Closed(inst.key, null, null, null, true)
        }
        open = null
    }

    fun typed(e: TypedEvent) {
        // The key is the context before the committed word.
        val key =
            e.contextBeforeSeparator
                .dropLast(e.committed.length)
                .takeLast(keyChars)
        parked?.let { p ->
            parked = null
            // typedRaw is preferred over committed, so an autocorrected commit still matches the
            // word the user typed before the period.
            if (p.instance.key == key && normalize(e.typedRaw ?: e.committed) == normalize(p.word)) {
                // The commit matches the parked word: finish it instead of the open one.
                open?.let { close(it, 'N') }
                return finish(p.instance, e, key)
            }
            // Otherwise the parked word is abandoned.
            abandon(p.instance, 'N')
        }

        // The open instance is finished only when the commit is at its key; otherwise it stays
        // open.
        open?.let { if (it.key == key) return finish(it, e, key).also { _ -> open = null } }

        // No matching instance: a learned commit is a mutation and enters the history.
        if (e.learned) {
            val w = if (e.typedVerified) e.committed else ""
            val pv = orphanPrev(e.prev)
            if (w.isNotEmpty()) remember(w)
            mutation(w, pv)
        }
    }

    private fun finish(inst: Instance, e: TypedEvent, key: String) {
        val clicked = normalize(e.committed)
        val typedTarget = normalize(e.typedRaw ?: e.committed)
        if (!e.typedVerified && inst.taint == null) inst.taint = Taint.FOREIGN
        if (inst.writable) {
            val learned = remember(e.committed, inst.reentered)
            val matchesPrev = normalize(e.prev ?: "") == inst.prev
            val typedRaw = e.typedRaw ?: e.committed
            val wid =
                write(inst) { wid ->
                    LogRecord.Typed(
                        wid,
                        typedRaw,
                        e.committed,
                        e.sep,
                        e.typedRaw != null,
                        e.learned,
                        matchesPrev,
                    )
                }
            val closed = Closed(key, clicked, typedTarget, wid, true, learned)
            lastClosed = closed
            retain(closed, typedRaw, inst.prev, learned)
        } else {
            // A tainted word enters the history only when the commit was learned and verified.
            val learned =
                if (inst.taint == null || (e.learned && e.typedVerified)) remember(e.committed, inst.reentered) else null
            countDrop(inst)
            if (e.learned) mutation(if (e.typedVerified) e.committed else "", mutationPrev(inst, e.prev))
            lastClosed = Closed(key, clicked, typedTarget, null, true, learned)
        }
    }

    fun snapshot(
        reason: String,
        unigrams: Map<String, Int>,
        bigrams: List<Triple<String, String, Int>>,
        lastHash: String? = null,
    ): String? {
        // A snapshot ends the repair window.
        retained.clear()
        val rows = ArrayList<LogRecord>(unigrams.size + bigrams.size)
        for ((word, weight) in unigrams.entries.sortedBy { it.key }) rows.add(LogRecord.Unigram(word, weight))
        for ((prev, word, weight) in bigrams.sortedWith(compareBy({ it.first }, { it.second }))) {
            rows.add(LogRecord.Bigram(prev, word, weight))
        }
        // A partial snapshot gets no hash, so it never matches lastHash and is always sent again
        // in full.
        val partial = rows.size > MAX_SNAPSHOT_ROWS
        val hash =
            if (partial) {
                null
            } else {
                // The rows are sorted first, so equal tables hash equally regardless of map or
                // list order.
                PredictionLogCodec.blockHash(rows.map(PredictionLogCodec::encode))
            }
        if (hash != null && hash == lastHash) {
            // The "same" record carries 0 rows; the caller keeps the earlier snapshot.
            sink(listOf(LogRecord.Snapshot(PredictionLogCodec.SNAP_SAME, 0), LogRecord.SnapshotEnd))
            return hash
        }
        val out = ArrayList<LogRecord>(rows.size.coerceAtMost(MAX_SNAPSHOT_ROWS) + 2)
        // Truncation keeps the first rows in sort order: unigrams before bigrams.
        val kept = if (partial) rows.subList(0, MAX_SNAPSHOT_ROWS) else rows
        out.add(LogRecord.Snapshot(if (partial) reason + PredictionLogCodec.SNAP_PARTIAL_SUFFIX else reason, kept.size))
        out.addAll(kept)
        out.add(LogRecord.SnapshotEnd)
        sink(out)
        return hash
    }

    fun reset() {
        fieldOpen = false
        fieldSeq = 0
        open = null
        parked = null
        lastClosed = null
        lastWid = 0
        history.clear()
        retained.clear()
        hiddenMutations = 0
        dup = 0
        stale = 0
        single = 0
        unverifiedShort = 0
        unverifiedForeign = 0
        unknown = 0
        revisit = 0
        x = 0
    }

    // --- helpers ----------------------------------------------------------

    private fun openInstance(
        e: OfferEvent,
        contextBeforeWord: String,
        key: String,
        revisiting: Boolean,
        reentered: HistoryWord?,
    ): Instance {
        val ss = rules.isSentenceStart(e.context)
        val prev = rules.lastCompletedWord(e.context)
        val cut = contextBeforeWord.lastIndexOfAny(SENTENCE_ENDS)
        // Only the text after the last sentence end is considered.
        val sentenceText = if (cut >= 0) contextBeforeWord.substring(cut + 1) else contextBeforeWord
        val words = WORD_REGEX.findAll(sentenceText).toList()

        // Count the trailing words that match the history tail. The re-entered
        // entry, when still on top, is skipped and never counts as its own evidence.
        fun normalize(word: String): String = word.replace('’', '\'').lowercase()
        // When the re-entered entry is still the newest history word, matching starts one entry
        // lower. Example: history ends "the", "cat", and "cat" is being re-entered, so the
        // sentence's last word is compared with "the".
        val alive = if (reentered != null && history.lastOrNull() === reentered) 1 else 0
        var n = 0
        while (n < words.size) {
            // Stops once the history has no older entry to compare.
            if (n + alive >= history.size) break
            val context = normalize(words[words.size - 1 - n].value)
            if (context != history[history.size - 1 - alive - n].word) break
            n++
        }
        var sentence =
            if (n > 0) {
                sentenceText.substring(words[words.size - n].range.first)
            } else {
                // No matched history: keep only the trailing text after the last word.
                val start = words.lastOrNull()?.range?.let { it.last + 1 } ?: 0
                // Without matched history, at most TRAILING_CHARS characters after the last word
                // remain.
                sentenceText
                    .substring(start)
                    .takeLast(TRAILING_CHARS)
            }
        // With no sentence end in the text and the context at or past windowChars, the sentence
        // start may lie outside the window, so the sentence is flagged as cut.
        var cutFlag = cut < 0 && e.context.length >= windowChars
        // The character budget keeps the last words; a word cut by the boundary is dropped.
        val tailBudget = contextChars
        if (sentence.length > tailBudget) {
            var from = sentence.length - tailBudget
            // Moves the cut forward to the first word starting at or after it. Example: a 200-char
            // sentence with a 160 budget starts at index 40; a word spanning 38 to 45 is skipped.
            // With no later word, the cut stays at 40.
            WORD_REGEX.findAll(sentence).firstOrNull { it.range.first >= from }?.let { from = it.range.first }
            sentence = sentence.substring(from)
            cutFlag = true
        }
        // Each run of characters outside letters, spaces and the listed punctuation becomes a
        // single "0". Example: "abc 123 x" becomes "abc 0 x".
        sentence = UNVERIFIED_RUN.replace(sentence, "0")
        return Instance(
            key,
            sentence,
            cutFlag,
            ss,
            prev ?: "",
            prev != null && n == 0,
            revisiting,
            if (alive == 1) reentered else null,
        )
    }

    /** Returns the word a period just completed when it continues [inst], else null. */
    private fun periodWord(
        inst: Instance,
        e: OfferEvent,
        contextBeforeWord: String,
    ): String? {
        // Only an empty-prefix offer right after a period can complete the word.
        if (e.prefix.isNotEmpty() || !contextBeforeWord.endsWith('.')) return null
        val contextBeforePeriod = contextBeforeWord.dropLast(1)
        val word = rules.activePrefix(contextBeforePeriod)
        // The word before the period must extend the last prefix seen at the same key.
        if (word.isEmpty() || !word.startsWith(inst.lastSeenPrefix)) return null
        // The text before the word must reproduce the instance key, so a word at another position
        // never parks.
        if (contextBeforePeriod.dropLast(word.length).takeLast(keyChars) != inst.key) return null
        return word
    }

    private fun flushParked() {
        val p = parked ?: return
        parked = null
        abandon(p.instance, 'N')
    }

    private fun close(
        inst: Instance,
        why: Char,
    ) {
        abandon(inst, why)
        open = null
    }

    private fun abandon(
        inst: Instance,
        why: Char,
    ) {
        val wid =
            when {
                !inst.writable -> {
                    countDrop(inst)
                    null
                }

                inst.onlyNextWord -> {
                    single++
                    null
                }

                else -> {
                    write(inst) { wid -> LogRecord.Abandon(wid, why) }
                }
            }
        // A next-word-only instance that wrote nothing leaves the last outcome in place.
        if (wid != null || !inst.onlyNextWord) {
            // The normalized last prefix becomes typed, so a later offer with that prefix at this
            // key counts as a revisit.
            lastClosed = Closed(inst.key, null, normalize(inst.lastSeenPrefix), wid, false)
        }
    }

    private fun write(
        inst: Instance,
        outcome: (Int) -> LogRecord,
    ): Int {
        // Word ids grow across fields and restart only in reset().
        val wid = lastWid + 1
        lastWid = wid
        val records = ArrayList<LogRecord>(inst.offers.size + 2)
        // Word, offers and outcome go to the sink as one batch, in this order.
        records.add(LogRecord.Word(wid, fieldSeq, inst.sentence, inst.cut, inst.ss, inst.prev, inst.revisit))
        for (offer in inst.offers.values) {
            records.add(offer.copy(wid = wid))
        }
        records.add(outcome(wid))
        sink(records)
        return wid
    }

    private fun countDrop(inst: Instance) {
        when (inst.taint) {
            // Unknown is counted only for untainted words, so each drop counts once.
            null -> if (inst.unknown) unknown++
            Taint.SHORT -> unverifiedShort++
            Taint.FOREIGN -> unverifiedForeign++
        }
    }

    private fun mutation(
        word: String,
        prev: String,
    ) {
        // Every mutation is counted, including those with a hidden word.
        x++
        if (word.isEmpty()) hiddenMutations++
        sink(listOf(LogRecord.Mutation(fieldSeq, word, prev)))
    }

    private fun mutationPrev(
        inst: Instance,
        devicePrev: String?,
    ): String =
        when {
            // An unknown word gives no previous word, even if the device reports one.
            inst.unknown -> ""

            // The device gave no previous word; this marker differs from "" (mismatch).
            devicePrev == null -> AdaptiveNgramModel.START

            normalize(devicePrev) == inst.prev -> inst.prev

            else -> ""
        }

    /** The previous word for a mutation outside any instance, taken from the history. */
    private fun orphanPrev(devicePrev: String?): String =
        when {
            devicePrev == null -> AdaptiveNgramModel.START

            // Only the newest history word can serve as the previous word.
            history.lastOrNull()?.word == normalize(devicePrev) -> history.last().word

            else -> ""
        }

    private fun normalize(word: String) = word.replace('’', '\'').lowercase()

    /** Pushes the first word of [word] onto the history, or rewrites [reentered]
     * in place while it is still the newest entry. */
    private fun remember(word: String, reentered: HistoryWord? = null): HistoryWord? {
        val hit = WORD_REGEX.find(word) ?: return null
        val normalized = normalize(hit.value)
        // The entry is rewritten only while it is still the newest; after a newer push, a fresh
        // entry is added.
        if (reentered != null && history.lastOrNull() === reentered) {
            for (r in retained) {
                // Retained entries no longer point at this entry, so a later repair of the older
                // word cannot overwrite the word now stored here.
                if (r.history === reentered) r.history = null
            }
            reentered.word = normalized
            return reentered
        }
        return HistoryWord(normalized).also {
            history.addLast(it)
            // The history keeps at most HISTORY_WORDS entries, dropping the oldest.
            if (history.size > HISTORY_WORDS) history.removeFirst()
        }
    }

    /** Keeps a written outcome for later repair when its word is repairable. */
    private fun retain(
        closed: Closed,
        original: String,
        prev: String,
        history: HistoryWord?,
    ) {
        // Words the codec cannot repair are never retained.
        if (!PredictionLogCodec.repairWord(original)) return
        retained.addLast(Retained(closed, original, prev, history))
        // Keep at most 64 outcomes; older ones rotate out.
        if (retained.size > 64) retained.removeFirst()
    }

    fun repair(event: RepairEvent) {
        if (!fieldOpen) return
        val key = event.contextBeforeWord.takeLast(keyChars)
        val t = normalize(event.original)
        val hit =
            retained.lastOrNull { r ->
                r.closed.key == key && normalize(r.original) == t
            }
        val safeHit = hit != null && PredictionLogCodec.repairWord(event.replacement)
        val codecOutcome = event.outcome in "OPJU"
        // A learned repair is accepted only for a replace.
        val learnedOutcomeFits = !event.learned || event.outcome == 'P'
        // An undo must follow an accepted replace; every other outcome needs an ungraded line.
        val alreadyGraded =
            hit != null &&
                when (event.outcome) {
                    'U' -> hit.applied != normalize(event.replacement) || hit.undone
                    else -> hit.applied != null || hit.undone
                }
        if (hit != null && safeHit && codecOutcome && learnedOutcomeFits && !alreadyGraded) {
            // A learned repair ends the pending and open words before its record.
            if (event.learned) {
                flushParked()
                open?.let { close(it, 'N') }
            }
            val devicePrev = event.prev
            val prev =
                when {
                    // Same marker as for mutations when the device gives no previous word.
                    devicePrev == null -> AdaptiveNgramModel.START

                    // The previous word is kept only when it matches and is itself repairable.
                    normalize(devicePrev) == hit.prev && PredictionLogCodec.repairWord(hit.prev) -> hit.prev

                    else -> ""
                }
            // Retained outcomes are only created from written words, so wid is set here.
            sink(listOf(LogRecord.Repair(hit.closed.wid!!, hit.original, event.replacement, event.outcome, event.learned, prev)))
            when (event.outcome) {
                'P' -> {
                    // A replace rewrites the retained word and its history entry in place.
                    hit.applied = normalize(event.replacement)
                    hit.history?.word = normalize(event.replacement)
                }

                'U' -> {
                    hit.undone = true
                    hit.history?.word = normalize(hit.original)
                }
            }
        } else if (event.learned) {
            flushParked()
            open?.let { close(it, 'N') }
            // A learned repair that is not accepted still counts as a hidden mutation.
            mutation("", "")
        }
    }

    companion object {
        const val HISTORY_WORDS = 64
        const val MAX_SNAPSHOT_ROWS = 50000
        private const val TRAILING_CHARS = 16
        private val SENTENCE_ENDS = charArrayOf('.', '!', '?', '\n')
        private val WORD_REGEX = Regex("[\\p{L}][\\p{L}'\u2019-]*")
        private val UNVERIFIED_RUN = Regex("[^\\p{L}\\s'\u2019,;:\"()-]+")
    }
}
