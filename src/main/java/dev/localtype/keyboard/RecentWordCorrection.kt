/*
 * Tracks one recently typed word that may be replaced shortly after its delimiter, and one applied
 * replacement that may be reverted. begin stores the candidate, append collects the text typed
 * after it, and repair turns it into a RangeEdit while the window is open and the text around the
 * caret still matches. The caller then reports the edit through applied, which moves the word into
 * undo state, and undoEdit builds the reverse edit under the same checks.
 */
package dev.localtype.keyboard

class RecentWordCorrection {
  data class Identity(val field: Long, val dictionary: Int, val policy: String)
  data class Word(
    val identity: Identity,
    val original: String,
    val delimiter: String,
    val start: Int,
    val left: String,
    val right: String,
    val createdAt: Long,
    val previous: String? = null,
    val contextBeforeWord: String = "",
    val repairWindowMs: Long = REPAIR_MS,
    val grammar: Boolean = false,
  )
  data class Undo(val word: Word, val replacement: String, val createdAt: Long)
  data class RangeEdit(val start: Int, val end: Int, val text: String, val caret: Int)

  var pending: Word? = null; private set
  var undo: Undo? = null; private set
  private var pendingTail = ""
  private var undoTail = ""

  fun begin(word: Word) {
    // Any earlier pending word is replaced and its tail reset. A negative start, blank word or
    // empty delimiter leaves nothing pending.
    pending =
      word.takeIf { it.start >= 0 && it.original.isNotBlank() && it.delimiter.isNotEmpty() }
    pendingTail = ""
  }

  fun append(text: String, now: Long, boundary: Boolean = false) {
    if (boundary) cancelPending()
    else pending?.let {
      pendingTail += text
      // The window is clamped to 1..UNDO_MS, so a zero window still allows 1 ms. Pending state is
      // cancelled once the elapsed time is strictly greater than the window or the tail passes 64
      // characters.
      if (now - it.createdAt > it.repairWindowMs.coerceIn(1, UNDO_MS) ||
        pendingTail.length > MAX_APPENDED)
        cancelPending()
    }
    undo?.let {
      undoTail += text
      // Undo expires at the limits themselves (>=), not just past them as pending does.
      if (now - it.createdAt >= UNDO_MS || undoTail.length >= MAX_APPENDED) clearUndo()
    }
  }

  fun repair(
    identity: Identity,
    snapshot: VerifiedWordTransaction.Snapshot,
    replacement: String,
    now: Long,
  ): RangeEdit? {
    val word = pending ?: return null
    if (now - word.createdAt > word.repairWindowMs.coerceIn(1, UNDO_MS) ||
      identity != word.identity || !matches(word, word.original, pendingTail, snapshot))
      // Stale or mismatched state is dropped. A blank or unchanged replacement returns null but
      // keeps the word pending.
      return cancelPending().let { null }
    if (replacement.isBlank() || replacement == word.original) return null
    // Example: start 10, original "teh", delimiter " ", empty tail gives caret 14; with
    // replacement "they" the caret becomes 14 + 4 - 3 = 15.
    return RangeEdit(
      word.start,
      word.start + word.original.length,
      replacement,
      snapshot.selection.end + replacement.length - word.original.length,
    )
  }

  /**
   * The default tail is read before cancelPending clears it, so undo expects the same trailing
   * text.
   */
  fun applied(word: Word, replacement: String, now: Long, following: String = pendingTail) {
    undo = Undo(word, replacement, now)
    undoTail = following
    cancelPending()
  }

  fun undoEdit(
    identity: Identity,
    snapshot: VerifiedWordTransaction.Snapshot,
    now: Long,
  ): RangeEdit? {
    val value = undo ?: return null
    if (now - value.createdAt >= UNDO_MS || undoTail.length >= MAX_APPENDED ||
      identity != value.word.identity ||
      !matches(value.word, value.replacement, undoTail, snapshot))
      return clearUndo().let { null }
    // The replacement now occupies the word's position, so this span is swapped back and the caret
    // shifts by the reverse difference.
    return RangeEdit(
      value.word.start,
      value.word.start + value.replacement.length,
      value.word.original,
      snapshot.selection.end + value.word.original.length - value.replacement.length,
    )
  }

  fun hasUndo(now: Long): Boolean {
    // Expired undo state is discarded here as a side effect.
    undo?.let { if (now - it.createdAt >= UNDO_MS) clearUndo() }
    return undo != null
  }
  fun cancelPending() { pending = null; pendingTail = "" }
  fun clearUndo() { undo = null; undoTail = "" }
  fun cancel() { cancelPending(); clearUndo() }
  // The text before the caret must still end with the word, its delimiter and what was typed since,
  // and the original word must not start or end inside a surrogate pair.
  private fun matches(
    word: Word,
    actual: String,
    tail: String,
    snapshot: VerifiedWordTransaction.Snapshot,
  ): Boolean {
    val value = word.left + actual + word.delimiter + tail
    // The left context must also precede the word, and the text after the caret must equal right
    // exactly.
    return snapshot.selection.collapsed &&
      snapshot.selection.end == word.start + actual.length + word.delimiter.length + tail.length &&
      snapshot.before.endsWith(value) && snapshot.after == word.right &&
      (word.original.isEmpty() || !word.original.first().isLowSurrogate() &&
        !word.original.last().isHighSurrogate())
  }

  companion object {
    const val MAX_APPENDED = 64
    const val REPAIR_MS = 500L
    const val UNDO_MS = 5_000L
  }
}
