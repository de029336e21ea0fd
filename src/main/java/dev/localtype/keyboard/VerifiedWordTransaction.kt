/*
 * Performs text edits through caller-supplied editor callbacks, then rereads the editor to confirm
 * that the edit landed as expected. A Snapshot holds a bounded window of text around the
 * selection, and window builds one from a text and its offset. insert commits text and classifies
 * the outcome. apply replaces a span around the selection and puts back a selection it made when
 * verification fails. A side not known to reach the document edge is compared only where the
 * windows overlap.
 */
package dev.localtype.keyboard

import kotlin.math.max
import kotlin.math.min

object VerifiedWordTransaction {
  enum class Insertion {
    APPLIED,
    REJECTED,
    UNCHANGED,
    UNVERIFIED
  }

  /**
   * Each Complete flag says whether that side reaches the document edge. selected holds the
   * selected text, or null when nothing is selected.
   */
  data class Snapshot(
      val before: String,
      val after: String,
      val selection: EditorEditState.Selection,
      val beforeComplete: Boolean = true,
      val afterComplete: Boolean = true,
      val selected: String? = null
  )

  fun insert(
      text: String,
      initial: Snapshot?,
      commit: (String) -> Boolean,
      read: () -> Snapshot?
  ): Insertion {
    if (!commit(text)) return Insertion.REJECTED
    val result = read() ?: return Insertion.UNVERIFIED
    initial ?: return Insertion.UNVERIFIED
    if (result == initial) return Insertion.UNCHANGED
    /**
     * Example: a selection from 7 to 4 and text "ab" expect the caret at 4 + 2 = 6. Computing this
     * in Long turns overflow into UNVERIFIED.
     */
    val anchor =
        min(initial.selection.start, initial.selection.end).toLong() + text.length
    if (anchor > Int.MAX_VALUE || result.before.length < text.length) return Insertion.UNVERIFIED
    return if (matches(
        result,
        initial.before + text,
        initial.after,
        anchor.toInt(),
        initial
    )
    )
        Insertion.APPLIED else Insertion.UNVERIFIED
  }

  fun window(
      text: String?,
      offset: Int,
      start: Int,
      end: Int,
      limit: Int
  ): Snapshot? {
    if (text == null ||
        offset < 0 ||
        start < 0 ||
        start > text.length ||
        end < 0 ||
        end > text.length ||
        limit <= 0 ||
        offset.toLong() + max(start, end) > Int.MAX_VALUE
    )
        return null
    val selectionStart = min(start, end)
    val selectionEnd = max(start, end)
    // Example: text "hello", offset 0, caret at 2, limit 3 gives before "he", after "llo" and
    // beforeComplete true, because 2 is below 3. afterComplete is always false here.
    return Snapshot(
        before = text.substring(max(0, selectionStart - limit), selectionStart),
        after = text.substring(selectionEnd, min(text.length, selectionEnd + limit)),
        selection = EditorEditState.Selection(start + offset, end + offset),
        beforeComplete = offset == 0 && selectionStart < limit,
        afterComplete = false,
        selected = text.substring(selectionStart, selectionEnd).takeUnless { selectionStart == selectionEnd }
    )
  }

  fun apply(
      edit: WordEdits.Replacement,
      initial: Snapshot,
      direct: Boolean,
      read: () -> Snapshot?,
      range: (Int, Int, String) -> Boolean,
      select: (Int, Int) -> Boolean,
      commit: (String) -> Boolean,
      verified: (Snapshot) -> Unit = {},
      finishBatch: () -> Unit = {},
      literal: Boolean = false
  ): WordEdits.Replacement? {
    // A selection must carry selected text whose length equals its width, or the edit is refused.
    val selectedText = if (initial.selection.collapsed) "" else initial.selected ?: return null
    if (selectedText.length != kotlin.math.abs(initial.selection.end - initial.selection.start) ||
        edit.before < 0 ||
        edit.after < 0 ||
        initial.before.length < edit.before ||
        initial.after.length < edit.after
    )
        return null
    val originalAnchored = selectedText.isNotEmpty() || edit.before > 0 || edit.after > 0
    if (selectedText.isNotEmpty() && edit.before > 0) return null
    // A pure replacement of the selection first rereads the editor and aborts if anything has
    // changed. When literal is set, the raw text is still committed.
    if (selectedText.isNotEmpty() && edit.before == 0 && edit.after == 0) {
      val current = read()
      if (current != initial) {
        if (literal && current != null) commit(edit.text)
        return null
      }
    }
    val before = initial.before.dropLast(edit.before)
    val after = initial.after.drop(edit.after)
    // Example: selection (5,8) with before 2 and after 1 gives range (3,9). The span must not
    // split a surrogate pair at either edge.
    val start = min(initial.selection.start, initial.selection.end) - edit.before
    val end = max(initial.selection.start, initial.selection.end).toLong() + edit.after
    if (start < 0 ||
        end > Int.MAX_VALUE ||
        start.toLong() + edit.text.length > Int.MAX_VALUE ||
        before.lastOrNull()?.isHighSurrogate() == true ||
        after.firstOrNull()?.isLowSurrogate() == true
    )
        return null
    val sourceSelection =
        initial.before.takeLast(edit.before) +
            selectedText +
            initial.after.take(edit.after)
    // Without a span, the text is committed at the caret. Otherwise direct edits the range, or the
    // span is selected and reread to confirm its text and neighbours before the commit.
    val applied =
        if (!originalAnchored) commit(edit.text)
        else if (direct) range(start, end.toInt(), edit.text)
        else {
          val selectedApplied = select(start, end.toInt())
          val selectedRead = read()
          if (!selectedApplied ||
              selectedRead == null ||
              selectedRead.selection != EditorEditState.Selection(start, end.toInt()) ||
              selectedRead.selected != sourceSelection ||
              !anchorsMatch(selectedRead, before, after, initial)
          ) {
            if (selectedRead == null ||
                selectedRead.selection == EditorEditState.Selection(start, end.toInt())
            )
                // The old selection is restored only when the span is still selected or the state
                // is unknown.
                select(initial.selection.start, initial.selection.end)
            return null
          }
          commit(edit.text)
        }
    // finishBatch runs before the verifying read. verified receives the new snapshot only after
    // the caret lands at start plus the text length.
    finishBatch()
    val result = read()
    if (!applied ||
        result == null ||
        !matches(result, before + edit.text, after, start + edit.text.length, initial)
    ) {
      // Only a selection made here is put back; a direct range edit never moved it.
      if (originalAnchored &&
          !direct &&
          result != null &&
          result.selected == sourceSelection &&
          anchorsMatch(result, before, after, initial) &&
          result.selection == EditorEditState.Selection(start, end.toInt())
      )
          select(initial.selection.start, initial.selection.end)
      return null
    }
    verified(result)
    return edit
  }

  private fun matches(
      snapshot: Snapshot,
      before: String,
      after: String,
      selectionStart: Int,
      initial: Snapshot
  ): Boolean =
      snapshot.selection == EditorEditState.Selection(selectionStart, selectionStart) &&
          anchorsMatch(snapshot, before, after, initial)

  private fun anchorsMatch(
      snapshot: Snapshot,
      before: String,
      after: String,
      initial: Snapshot
  ): Boolean {
    // The before side needs only as much text as the starting window held.
    if (snapshot.before.length < min(before.length, initial.before.length) ||
        snapshot.after.length < after.length
    )
        return false
    return anchor(snapshot.before, before, initial.beforeComplete, snapshot.beforeComplete, false) &&
        anchor(snapshot.after, after, initial.afterComplete, snapshot.afterComplete, true)
  }

  /**
   * Complete windows must match exactly; otherwise the after side must start with the expected
   * text, and the before side must end with as much of it as fits.
   */
  private fun anchor(
      actual: String,
      expected: String,
      initialComplete: Boolean,
      currentComplete: Boolean,
      boundaryAtStart: Boolean
  ): Boolean =
      if (initialComplete && currentComplete) actual == expected
      else if (boundaryAtStart) actual.startsWith(expected)
      else actual.endsWith(expected.takeLast(actual.length))
}
