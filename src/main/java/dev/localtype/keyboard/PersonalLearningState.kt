/*
 * Keeps a bounded in-memory store of which words followed which contexts of up to three preceding
 * words, and issues undo receipts for each recording. record normalizes the word and context, then
 * updates evidence under every suffix of the context. Each touched row is moved to the end of an
 * insertion-ordered map, so the least recently touched context is evicted first. followers reads
 * the longest suffix that has qualifying evidence. entries, restore and merge export, rebuild and
 * combine the store; restore clears the receipts, so receipts issued before it no longer undo
 * anything.
 */
package dev.localtype.keyboard

class PersonalLearningState(
    private val maxContexts: Int = 1024,
    private val maxFollowers: Int = 8,
    private val maxCount: Int = 100,
    private val maxUndoReceipts: Int = 64,
    private val oneLetterWords: Set<String> = LanguageProfile.ENGLISH.oneLetterWords,
) {
    /**
     * Mutable per-word evidence: count never exceeds maxCount, explicit never exceeds count, and
     * observed holds a value of the logical sequence counter rather than wall-clock time.
     */
    internal class Evidence(var count: Int, var explicit: Int, var observed: Long)

    data class Entry(
        val context: List<String>,
        val word: String,
        val observations: Int,
        val explicitObservations: Int,
        val lastObserved: Long,
    )

    /**
     * Inverse of one recorded update. Undo only applies it while the row still
     * holds the same evidence object, so newer or evicted evidence is left alone.
     */
    private data class Delta(
        val context: List<String>,
        val word: String,
        val evidence: Evidence,
        val count: Int,
        val explicit: Int,
    )

    /**
     * Removing a row and putting it back moves it to the end of this map, so rows.keys.first() is
     * always the least recently touched context.
     */
    private val rows = LinkedHashMap<List<String>, MutableMap<String, Evidence>>()
    /**
     * Insertion-ordered, so the oldest receipt is the one dropped once more than maxUndoReceipts
     * are held.
     */
    private val receipts = LinkedHashMap<Long, List<Delta>>()
    /**
     * Stops at Long.MAX_VALUE instead of wrapping, so stamps never go backwards.
     */
    private var sequence = 0L
    private var receiptSequence = 0L

    init {
        require(maxContexts in 1..1024)
        require(maxFollowers in 1..8)
        require(maxCount in 1..100)
        require(maxUndoReceipts in 0..64)
    }

    /**
     * Returns a receipt number, or null when the word is not offerable, a context word is invalid,
     * the context is empty or the receipt counter is exhausted. With maxUndoReceipts 0 the number
     * is still returned but is never stored, so undo returns false for it.
     */
    fun record(context: List<String>, word: String, origin: LearningOrigin): Long? {
        val observed = normalizedWord(word, requireOfferable = true) ?: return null
        val normalizedContext = normalizedContext(context) ?: return null
        if (normalizedContext.isEmpty() || receiptSequence == Long.MAX_VALUE) return null
        if (sequence < Long.MAX_VALUE) sequence += 1
        val observedAt = sequence
        // Only these two origins add explicit evidence; every origin adds count.
        val explicit = origin == LearningOrigin.EXPLICIT_KEEP || origin == LearningOrigin.SUGGESTION_ACCEPT
        val deltas = ArrayList<Delta>(normalizedContext.size)
        // Learn the context and each of its shorter suffixes; the number of
        // contexts and of followers per context stays bounded.
        for (contextSize in 1..normalizedContext.size) {
            val suffix = normalizedContext.takeLast(contextSize)
            // Remove-then-put moves the row to the most recent end, even when it already existed.
            val row = rows.remove(suffix) ?: HashMap()
            rows[suffix] = row
            // Eviction can drop a shorter suffix updated earlier in this loop when maxContexts is
            // small; undo then skips that delta because the row is gone.
            if (rows.size > maxContexts) rows.remove(rows.keys.first())
            // A slot is freed only when the word is new to a full row; an existing follower is
            // updated in place.
            if (!row.containsKey(observed) && row.size >= maxFollowers) evictWeakest(row)
            val evidence = row.getOrPut(observed) { Evidence(0, 0, observedAt) }
            val countDelta = if (evidence.count < maxCount) 1 else 0
            // Example: with maxCount 100, evidence at count 100 and explicit 99 gets countDelta 0
            // and explicitDelta 1; at explicit 100 both deltas are 0.
            val explicitDelta = if (explicit && evidence.explicit < evidence.count + countDelta) 1 else 0
            evidence.count += countDelta
            evidence.explicit += explicitDelta
            // Saturated evidence is still freshened.
            evidence.observed = observedAt
            // The delta records only what was actually added, so undoing a saturated update
            // changes nothing, and observed is never rolled back.
            deltas += Delta(
                context = suffix,
                word = observed,
                evidence = evidence,
                count = countDelta,
                explicit = explicitDelta,
            )
        }
        receiptSequence += 1
        val receipt = receiptSequence
        if (maxUndoReceipts > 0) {
            receipts[receipt] = deltas
            if (receipts.size > maxUndoReceipts) receipts.remove(receipts.keys.first())
        }
        return receipt
    }

    /**
     * Returns true whenever the receipt was still held, even if every delta is skipped because its
     * evidence was evicted or replaced.
     */
    fun undo(receipt: Long): Boolean {
        val deltas = receipts.remove(receipt) ?: return false
        for (delta in deltas) {
            val row = rows[delta.context] ?: continue
            val evidence = row[delta.word] ?: continue
            // Identity check: a row that was evicted and learned again holds a new Evidence
            // object, which this undo must not reduce.
            if (evidence !== delta.evidence) continue
            evidence.count -= delta.count
            // Clamped so that explicit stays within 0..count after the subtraction.
            evidence.explicit = (evidence.explicit - delta.explicit).coerceIn(0, evidence.count)
            if (evidence.count == 0) row.remove(delta.word)
            if (row.isEmpty()) rows.remove(delta.context)
        }
        return true
    }

    /**
     * Backs off from the longest usable suffix to shorter ones and returns the first non-empty
     * result; a maxContext of 0 or less yields an empty list.
     */
    fun followers(context: List<String>, maxContext: Int = 3): List<PersonalFollower> {
        val normalizedContext = normalizedContext(context) ?: return emptyList()
        val largest = minOf(normalizedContext.size, maxContext.coerceIn(0, 3))
        // Followers are never mixed across suffix lengths; a longer suffix with any qualifying
        // follower hides all shorter ones.
        for (contextSize in largest downTo 1) {
            val row = rows[normalizedContext.takeLast(contextSize)].orEmpty()
            val followers = row.mapNotNull { (word, evidence) ->
                if (PersonalFollower.qualifies(evidence.count, evidence.explicit, contextSize)) {
                    PersonalFollower(word, evidence.count, evidence.explicit, evidence.observed, contextSize)
                } else null
            }.sortedWith(compareByDescending<PersonalFollower> { it.observations }
                .thenByDescending { it.lastObserved }
                .thenBy { it.word })
            if (followers.isNotEmpty()) return followers
        }
        return emptyList()
    }

    /**
     * Rows come out least recently touched first, with words sorted alphabetically inside each
     * row.
     */
    fun entries(): List<Entry> = rows.flatMap { (context, row) ->
        row.entries.sortedBy { it.key }.map { (word, evidence) ->
            Entry(context.toList(), word, evidence.count, evidence.explicit, evidence.observed)
        }
    }

    /**
     * Sorting oldest first makes the newest evidence end up last in the row order, so the capacity
     * limits drop the oldest contexts first.
     */
    fun restore(entries: List<Entry>) {
        clear()
        for (entry in entries.sortedWith(compareBy<Entry> { it.lastObserved }.thenBy { it.observations }
            .thenBy { it.explicitObservations }.thenBy { it.context.joinToString(" ") }.thenBy { it.word })) {
            // Entries with a context size outside 1..3, a non-positive count or a negative
            // timestamp are skipped.
            if (entry.context.size !in 1..3 ||
                entry.observations <= 0 || entry.lastObserved < 0
            ) continue
            val context = normalizedContext(entry.context) ?: continue
            val word = normalizedWord(entry.word, requireOfferable = true) ?: continue
            val count = entry.observations.coerceAtMost(maxCount)
            val row = rows.remove(context) ?: HashMap()
            // A later entry that normalizes to the same context and word replaces the earlier one.
            row[word] = Evidence(count, entry.explicitObservations.coerceIn(0, count), entry.lastObserved)
            rows[context] = row
            // The entry just added may itself be evicted here if it is the weakest in its row.
            if (row.size > maxFollowers) evictWeakest(row)
            if (rows.size > maxContexts) rows.remove(rows.keys.first())
            // Moves the sequence past every restored stamp, so new records are stamped later.
            sequence = maxOf(sequence, entry.lastObserved)
        }
    }

    fun merge(incoming: List<Entry>) {
        // Merges a snapshot into the current state; it rebuilds everything through restore.
        val local = entries()
        val localFollowers = HashMap<List<String>, MutableSet<String>>()
        for (entry in local) {
            localFollowers.getOrPut(entry.context) { HashSet() }.add(entry.word)
        }
        val reassigned = ArrayList<Entry>()
        val oldestFirst = incoming.sortedBy { it.lastObserved }
        // Oldest first, so a newer duplicate replaces an older value while keeping the key's first
        // position.
        val normalized = LinkedHashMap<Pair<List<String>, String>, Entry>()
        for (entry in oldestFirst) {
            if (entry.context.size !in 1..3 || entry.observations <= 0) continue
            val context = normalizedContext(entry.context) ?: continue
            val word = normalizedWord(entry.word, requireOfferable = true) ?: continue
            val observations = entry.observations.coerceAtMost(maxCount)
            normalized[context to word] = entry.copy(
                context = context,
                word = word,
                observations = observations,
                explicitObservations = entry.explicitObservations.coerceIn(0, observations),
            )
        }
        // With no local data, imports keep their relative order but are restamped 1, 2, 3, and so
        // on.
        if (local.isEmpty()) {
            normalized.values.forEachIndexed { index, entry ->
                reassigned += entry.copy(lastObserved = index + 1L)
            }
            restore(reassigned)
            return
        }
        // Imported followers missing locally fill each context's free slots,
        // most observed first, and are given the oldest timestamp.
        val freeSlots = HashMap<List<String>, Int>()
        for (entry in normalized.values
            .filterNot { localFollowers[it.context].orEmpty().contains(it.word) }
            .sortedWith(compareByDescending<Entry> { it.observations }.thenBy { it.word })) {
            // Example: maxFollowers 8 with 6 local followers in a context leaves 2 slots; only the
            // two most observed new words are taken.
            val remainingSlots = freeSlots.getOrPut(entry.context) { maxFollowers -
                localFollowers[entry.context].orEmpty().size }
            if (remainingSlots <= 0) continue
            freeSlots[entry.context] = remainingSlots - 1
            // Stamp 0 sorts first in restore, so these imports are the first evicted when a
            // context limit is reached.
            reassigned += entry.copy(lastObserved = 0L)
        }
        for (entry in local) {
            val imported = normalized[entry.context to entry.word]
            if (imported == null) {
                reassigned += entry
            } else {
                // Merge evidence without freshening either side.
                reassigned += entry.copy(
                    observations = maxOf(entry.observations, imported.observations),
                    explicitObservations = maxOf(entry.explicitObservations, imported.explicitObservations),
                )
            }
        }
        restore(reassigned)
    }

    fun clear() {
        rows.clear()
        receipts.clear()
    }

    /**
     * Weakest means the lowest count, then the oldest stamp, then the alphabetically first word;
     * an empty row is left as it is.
     */
    private fun evictWeakest(row: MutableMap<String, Evidence>) {
        val weakest = row.minWithOrNull(compareBy<Map.Entry<String, Evidence>> { it.value.count }
            .thenBy { it.value.observed }
            .thenBy { it.key }) ?: return
        row.remove(weakest.key)
    }

    /**
     * Keeps only the last three words; one invalid word rejects the whole context, and an empty
     * input gives an empty list.
     */
    private fun normalizedContext(context: List<String>): List<String>? {
        val output = ArrayList<String>(3)
        for (word in context.takeLast(3)) {
            // Context words need not be offerable on their own.
            output += normalizedWord(word, requireOfferable = false) ?: return null
        }
        return output
    }

    /**
     * Bounds the length in UTF-16 units and in UTF-8 bytes.
     */
    private fun validSize(word: String): Boolean =
        word.length in 1..PersonalLearningCodec.MAX_WORD_UNITS &&
            word.encodeToByteArray().size <= PersonalLearningCodec.MAX_WORD_BYTES

    private fun normalizedWord(word: String, requireOfferable: Boolean): String? {
        // The size check is applied both before and after normalization.
        if (!validSize(word)) return null
        val normalized = AdaptiveNgramModel.normalize(word)
        if (!validSize(normalized) || !WordRule.STORED.matches(normalized) ||
            !LearnedPairState.validWord(normalized)) return null
        // Single-character words can be offered only if they appear in oneLetterWords.
        if (requireOfferable && normalized.length < 2 && normalized !in oneLetterWords) return null
        return normalized
    }
}
