/*
 * Replaces a range that ends at or before a collapsed caret, then rereads the editor to confirm
 * the result. With direct set, one range callback does the work; otherwise the range is selected,
 * read back and compared, then committed over. Success needs the editor's own report plus a fresh
 * snapshot whose caret, before-text and after-text match the expected outcome.
 */
package dev.localtype.keyboard

internal object EditorRangeTransaction {
    data class SelectionRead(
        val start: Int,
        val end: Int,
        val selected: String?,
    )

    fun apply(
        edit: RecentWordCorrection.RangeEdit,
        initial: VerifiedWordTransaction.Snapshot,
        direct: Boolean,
        read: () -> VerifiedWordTransaction.Snapshot?,
        range: (Int, Int, String, Int) -> Boolean,
        select: (Int, Int) -> Boolean,
        selected: () -> SelectionRead?,
        commit: (String, Int) -> Boolean,
    ): Boolean {
        /**
         * Only a collapsed caret is handled, and the edit must be a forward range ending at or
         * before it.
         */
        if (!initial.selection.collapsed || edit.start < 0 || edit.end < edit.start ||
            edit.end > initial.selection.end) {
            return false
        }
        /**
         * Absolute offset of the captured before-text: a caret at 50 with 30 captured characters
         * gives 20, so an edit starting at 25 maps to local index 5.
         */
        val absoluteBefore = initial.selection.end - initial.before.length
        if (edit.start < absoluteBefore) return false
        val localStart = edit.start - absoluteBefore
        val localEnd = edit.end - absoluteBefore
        val selectedText = initial.before.substring(localStart, localEnd)
        /**
         * Ranges that are empty or would split a surrogate pair at either end are refused before
         * the editor is touched.
         */
        if (selectedText.isEmpty() ||
            selectedText.first().isLowSurrogate() ||
            selectedText.last().isHighSurrogate()) {
            return false
        }
        // Keeps the caret at the same distance from the end of the replaced range.
        val newCaret = initial.selection.end - edit.end + 1
        val editorApplied: Boolean
        val observed: VerifiedWordTransaction.Snapshot?
        if (direct) {
            editorApplied = range(edit.start, edit.end, edit.text, newCaret)
            observed = read()
        } else {
            if (!select(edit.start, edit.end)) return false
            // The read-back selection must match the requested bounds and text, else the original
            // caret is restored.
            val verified = selected()
            if (verified == null ||
                verified.start != edit.start ||
                verified.end != edit.end ||
                verified.selected != selectedText) {
                select(initial.selection.start, initial.selection.end)
                return false
            }
            editorApplied = commit(edit.text, newCaret)
            observed = read()
            if (observed?.selection == EditorEditState.Selection(edit.start, edit.end) &&
                observed.selected == selectedText &&
                observed.before == initial.before.substring(0, localStart) &&
                observed.after == initial.before.substring(localEnd) + initial.after
            ) {
                select(initial.selection.start, initial.selection.end)
            }
        }
        if (!editorApplied || observed == null) return false
        val expectedBefore = initial.before.substring(0, localStart) +
            edit.text + initial.before.substring(localEnd)
        val caretAccepted = observed.selection == EditorEditState.Selection(edit.caret, edit.caret)
        /**
         * Complete snapshots must match exactly; otherwise the observed before-text need only end
         * with the expected tail and be no shorter than the shorter of the expected and original
         * before-text.
         */
        val beforeAccepted = observed.before.length >= minOf(expectedBefore.length, initial.before.length) &&
            if (initial.beforeComplete && observed.beforeComplete) {
                observed.before == expectedBefore
            } else {
                observed.before.endsWith(expectedBefore.takeLast(observed.before.length))
            }
        return caretAccepted && beforeAccepted && observed.after == initial.after
    }
}
