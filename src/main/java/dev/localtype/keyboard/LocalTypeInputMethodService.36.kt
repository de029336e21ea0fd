package dev.localtype.keyboard

import android.inputmethodservice.InputMethodService

// This file shows part of the class LocalTypeInputMethodService. This part holds small private
// value holders for caret, copy, delete, swipe, held-key and proofread state. The other parts
// of the class declare the members below, which this part uses:
//   private class AutoCorrection
class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {
  companion object

  private var privateField: String? = null
  private var proposal: ProofreadProposal? = null

  private data class ProofreadProposal(val request: ProofreadRequest, val corrected: String) {
    /**
     * Read through the request rather than stored, so the original text can never disagree with
     * the request the proposal was made for.
     */
    val original: String get() = request.original
  }

  private data class FreshClip(
      val text: String,
      val expiresInMs: Long,
      val mayKeep: Boolean,
  )

  private data class CopyOrigin(
      val stamp: Long,
      val privateField: Boolean,
  )

  private data class SwipeSpacing(
      val joined: Boolean,
      val space: Boolean,
      val afterSwipe: Boolean = false,
  )

  private data class SwipeChoices(
      val base: VerifiedWordTransaction.Snapshot,
      val receipt: VerifiedWordTransaction.Snapshot,
      val words: List<String>,
      val inserted: String,
      val shift: KeyboardView.ShiftState,
      val expires: Long,
      val spacing: SwipeSpacing,
  )

  /**
   * A plain class with a mutable length, so one instance is updated in place as the slide grows.
   * Equality is by identity, not by field values, unlike the data classes here.
   */
  private class DeleteSlide(
      val before: String,
      val caret: EditorEditState.Selection,
      val generation: Long,
      var length: Int = 0,
  )

  private class CleanedPaste(
      val undo: AutoCorrection,
      val caret: Int,
  )

  private data class EffectsSelection(val start: Int, val end: Int, val text: String)

  private class GestureUndo(
      val deleted: String,
      val receipt: VerifiedWordTransaction.Snapshot,
      val generation: Long,
  )

  private class HeldKey(
      val action: KeyAction,
      val touch: Touch?,
      val raw: Boolean = false,
  )
}
