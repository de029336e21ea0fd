package dev.localtype.keyboard

object RestartCorrectionRecovery {
	fun canResume(
		delimiter: String,
		generation: Long,
		currentGeneration: Long,
		receipt: VerifiedWordTransaction.Snapshot?,
		observed: VerifiedWordTransaction.Snapshot?,
		expected: EditorEditState.Selection?,
	): Boolean {
		if (delimiter != " " && delimiter != "\n") return false
		// Resume only if nothing moved since the receipt: same generation, observed state equal to
		// it, a collapsed cursor where expected, and no selected text.
		if (generation != currentGeneration || receipt == null ||
			receipt != observed || !receipt.selection.collapsed ||
			receipt.selection != expected || receipt.selected != null) {
			return false
		}
		// The text before the cursor must still end with the delimiter.
		if (!receipt.before.endsWith(delimiter)) return false
		// The text after the cursor must not continue a word.
		return receipt.after.firstOrNull()?.let { ch ->
			!ch.isLetterOrDigit() && ch != '\'' && ch != '\u2019' &&
				ch != '_' && ch != '-' && ch != '@' && ch != '#'
		} ?: true
	}
}
