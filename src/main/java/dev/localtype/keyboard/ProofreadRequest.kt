package dev.localtype.keyboard

/**
 * A proofreading request for the selected text or the sentence before the
 * cursor, tied to the snapshot it was captured from.
 *
 * [leading] and [trailing] preserve the whitespace around the corrected
 * center instead of taking the output layout of the correction.
 */
class ProofreadRequest private constructor(
    val generation: Long,
    val snapshot: VerifiedWordTransaction.Snapshot,
    val original: String,
    val leading: String,
    val trailing: String,
    val selected: Boolean,
) {
    /**
     * In the unselected case this is exactly the text just before the cursor that replacement()
     * deletes.
     */
    val replaced: String get() = leading + original + trailing

    fun replacement(corrected: String) = WordEdits.Replacement(
        before = if (selected) 0 else replaced.length,
        after = 0,
        text = leading + corrected + trailing,
    )

    /**
     * Both the generation and an equal snapshot are required, so a result for older text or an
     * older request is not applied.
     */
    fun matches(generation: Long, current: VerifiedWordTransaction.Snapshot?) =
        this.generation == generation && current == snapshot

    companion object {
        /** Longest text, in chars, that is proofread. */
        const val LIMIT = 600

        fun sentenceSelection(text: String?): Boolean =
            text != null && text.length <= LIMIT && text.trim().split(Regex("\\s+")).count { word ->
                word.any(Char::isLetter)
            } >= 2

        fun capture(generation: Long, snapshot: VerifiedWordTransaction.Snapshot?): ProofreadRequest? {
            snapshot ?: return null
            if (!snapshot.selection.collapsed) {
                val selected = snapshot.selected ?: return null
                // Needs at least 2 letters in total and no more than LIMIT chars.
                if (selected.length > LIMIT || selected.count(Char::isLetter) < 2) return null
                val center = selected.trim()
                return ProofreadRequest(
                    generation,
                    snapshot,
                    center,
                    selected.take(selected.length - selected.trimStart().length),
                    selected.takeLast(selected.length - selected.trimEnd().length),
                    selected = true,
                )
            }
            // Unless the text before the cursor is complete, a target at offset 0
            // is not known to start at the field start.
            val target = Proofreading.target(snapshot.before) ?: return null
            if (!snapshot.beforeComplete && target.start == 0) return null
            return ProofreadRequest(
                generation,
                snapshot,
                target.sentence,
                "",
                target.trailing,
                selected = false,
            )
        }
    }
}
