package dev.localtype.keyboard

import kotlin.math.max

internal class PersonalContextTrace {
    enum class OwnOrigin {
        FULLY_TYPED,
        EXPLICIT_KEEP,
        SUGGESTION_ACCEPT,
    }

    enum class ResetReason {
        FIELD,
        RESTART,
        CURSOR,
        PASTE,
        UNVERIFIABLE,
        PROTECTED_FIELD,
    }

    class Receipt internal constructor(
        val owner: PersonalContextTrace,
        val completionId: Long,
        val contextBefore: List<String>,
        val word: String,
    )

    private var lastId = -1L
    private val recent = ArrayList<Completion>(3)

    fun appendVerifiedOwnCompletion(
        completionId: Long,
        word: String,
        origin: OwnOrigin,
        learningAllowed: Boolean,
        sentenceEnded: Boolean = false,
    ): Receipt? {
        if (!learningAllowed) {
            // Advances lastId even when learning is blocked, so a protected completion's id cannot
            // be replayed later once learning is allowed again.
            lastId = max(lastId, completionId)
            // Clears the context so words from before a protected field never become context for
            // words typed after it.
            reset(ResetReason.PROTECTED_FIELD)
            return null
        }
        // Ids must strictly increase, so a negative, repeated or older id returns null and leaves
        // the trace unchanged.
        if (completionId < 0 || completionId <= lastId) return null
        // The id is consumed before the word is checked, so an id whose word fails normalization
        // cannot be reused.
        lastId = completionId
        val normalized = normalizedWord(word) ?: run {
            reset(ResetReason.UNVERIFIABLE)
            return null
        }
        when (origin) {
            OwnOrigin.FULLY_TYPED,
            OwnOrigin.EXPLICIT_KEEP,
            OwnOrigin.SUGGESTION_ACCEPT,
            -> Unit
        }
        // The snapshot is taken before appending, so the receipt holds the up to three preceding
        // words, not this one.
        val receipt = Receipt(this, completionId, snapshot(), normalized)
        recent += Completion(receipt, normalized)
        // Keeps at most three words; a fourth completion drops the oldest.
        if (recent.size > 3) recent.removeAt(0)
        if (sentenceEnded) sentenceBoundary()
        return receipt
    }

    fun replaceMostRecentAfterVerifiedCorrection(
        receipt: Receipt,
        replacement: String,
    ): Boolean {
        val entry = recent.lastOrNull() ?: return false
        // Only the newest entry can be corrected, and only through its own receipt, compared by
        // identity.
        if (receipt.owner !== this || entry.receipt !== receipt) return false
        // An invalid replacement clears the whole trace instead of keeping the uncorrected word.
        entry.word = normalizedWord(replacement) ?: run {
            reset(ResetReason.UNVERIFIABLE)
            return false
        }
        return true
    }

    fun removeAfterVerifiedUndo(receipt: Receipt): Boolean {
        if (receipt.owner !== this) return false
        // Undo may remove any entry still held; after a reset or sentence boundary it returns
        // false.
        val index = recent.indexOfFirst { it.receipt === receipt }
        if (index < 0) return false
        recent.removeAt(index)
        return true
    }

    fun sentenceBoundary() {
        recent.clear()
    }

    fun reset(reason: ResetReason) {
        when (reason) {
            ResetReason.FIELD,
            ResetReason.RESTART,
            ResetReason.CURSOR,
            ResetReason.PASTE,
            ResetReason.UNVERIFIABLE,
            ResetReason.PROTECTED_FIELD,
            -> recent.clear()
        }
    }

    fun snapshot(): List<String> =
        frozenList(recent.map(Completion::word))

    private fun normalizedWord(raw: String): String? {
        // Size is checked before normalizing and again after, because normalization may change the
        // length.
        if (raw.length !in 1..PersonalLearningCodec.MAX_WORD_UNITS) return null
        if (raw.encodeToByteArray().size > PersonalLearningCodec.MAX_WORD_BYTES) {
            return null
        }
        val word = AdaptiveNgramModel.normalize(raw)
        return word.takeIf {
            it.length in 1..PersonalLearningCodec.MAX_WORD_UNITS &&
                it.encodeToByteArray().size <= PersonalLearningCodec.MAX_WORD_BYTES &&
                WordRule.STORED.matches(it) &&
                LearnedPairState.validWord(it)
        }
    }

    private data class Completion(
        val receipt: Receipt,
        var word: String,
    )
}
