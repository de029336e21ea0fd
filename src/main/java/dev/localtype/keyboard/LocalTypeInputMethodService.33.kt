package dev.localtype.keyboard

import android.inputmethodservice.InputMethodService
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.ExtractedTextRequest
import android.widget.LinearLayout

class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {

    private var mode: KeyboardLayout.Mode = KeyboardLayout.Mode.LETTERS
    private var panel: KeyboardPanel? = null
    private var localInputKind: KeyboardPanel? = null
    private var verifiedWordReceipt: VerifiedWordTransaction.Snapshot? = null
    private var learningAllowed: Boolean = false
    private lateinit var personalLearning: PersonalLearningCoordinator
    private val correctionDiagnostics = CorrectionDiagnostics()
    private val recentCorrection = RecentWordCorrection(correctionDiagnostics)
    private val editorEdits = EditorEditState()

    private var gestureActions: Map<TwoFingerSwipe, GestureAction> = emptyMap()

    /** Last attempted gesture, as `swipe:action`. */
    private var gestureLast: String = ""

    /** Count of gestures that ran. */
    private var gesturesRun: Int = 0

    /** Gestures refused by the state gate, counted separately from runs. */
    private var gesturesRefused: Int = 0

    /** The delete-slide in flight, null between gestures. */
    private var deleteSlide: DeleteSlide? = null

    /** Pending status for the suggestions row while sliding, null otherwise. */
    private var stripStatus: String? = null

    private var autoSpaced: Boolean = false
    private var cleanedPaste: CleanedPaste? = null
    private var correctionOffer: String? = null
    private var emojiQuery: String? = null
    private var expectedContext: String? = null
    private var explicitHideRequests: Long = 0L
    private var inputIsSensitive: Boolean = false
    private var lastAutocorrect: AutoCorrection? = null
    private var pasteClip: FreshClip? = null
    private var pendingPeriod: DomainTyping.Pending? = null
    private var personalWordOwned: Boolean = false
    private var proofreading: Boolean = false
    private var proposal: ProofreadProposal? = null
    private var proposalRow: LinearLayout? = null
    private var stripOff: TypingRules.StripOff? = null
    private var twoFingerGestures: Boolean = false
    private var viewShown: Boolean = false
    private val ownedSpacing = OwnedSpacing()
    private var pendingPeriodPersonalContext: List<String> = emptyList()
    private val appendLedger = AppendLedger()
    private val typedRun = TypedRun()
    private val dictationSession = DictationSession()
    private var pastedClipStamp: Long = 0L

    private class DeleteSlide(
        val before: String,
        val caret: EditorEditState.Selection,
        val generation: Long,
        var length: Int = 0,
    )

    /**
     * Ends a delete-slide. A committed slide deletes its length only while the
     * field is provably still the one the slide started in.
     */
    override fun onDeleteSlideEnd(commit: Boolean) {
        val slide = deleteSlide ?: return
        /**
         * Slide state is cleared first, so a slide that fails the checks below still ends.
         */
        cancelDeleteSlide()
        val connection = currentInputConnection
        if (commit && slide.length != 0 && connection != null &&
            slideAllowed(KeyAction.Backspace) && !hasEditorSelection() &&
            editorEdits.generation == slide.generation &&
            observedSelection() == slide.caret
        ) {
            // Only the last 400 characters before the caret are compared, so the slide deletes
            // only when that text matches what the slide started with.
            val textBefore = connection.getTextBeforeCursor(400, 0)
            if (textBefore?.toString() == slide.before) {
                recentCorrection.cancel()
                correctionOffer = null
                autoSpaced = false
                lastAutocorrect = null
                pendingPeriod = null
                pendingPeriodPersonalContext = emptyList()
                personalLearning.reset(PersonalContextTrace.ResetReason.CURSOR)
                personalWordOwned = false
                markEdit(deleted = slide.length)
                // The expected context is set before the delete so the editor's echo of this
                // change matches it.
                expectedContext = slide.before.dropLast(slide.length)
                connection.deleteSurroundingText(slide.length, 0)
                revisitTrace(CorrectionDiagnostics.Revisit.SELECTION_DELETE)
                updateShiftFromEditor()
                scheduleRefresh()
                return
            }
        }
        /**
         * An uncommitted or refused slide only redraws while the keyboard is shown.
         */
        if (viewShown) scheduleRefresh()
    }

    private fun cancelDeleteSlide() {
        // Nothing is in flight, so the voice button is left alone.
        if (deleteSlide == null && stripStatus == null) return
        deleteSlide = null
        stripStatus = null
        updateVoiceButton()
    }

    /** State the gesture rules decide on. */
    private fun gestureState(): GestureRules.State = GestureRules.State(
        keyboardSetting = twoFingerGestures,
        keyboardShown = viewShown,
        connected = currentInputConnection != null,
        panelOpen = panel != null,
        actionMode = emojiQuery != null || localInputKind != null,
        proofreaderOpen = proofreading || proposal != null ||
            proposalRow?.visibility == View.VISIBLE,
        screenReader = getSystemService(AccessibilityManager::class.java)
            ?.isTouchExplorationEnabled == true,
        passwordField = inputIsSensitive,
        learningEnabled = learningAllowed,
        terminalCommit = stripOff == TypingRules.StripOff.TERMINAL,
        letters = mode == KeyboardLayout.Mode.LETTERS,
    )

    override fun twoFingerAllowed(): Boolean = GestureRules.watches(gestureState())

    override fun twoFingerActions(): List<Pair<TwoFingerSwipe, String>> =
        GestureRules.offered(gestureActions, gestureState()).map { (swipe, action) ->
            swipe to getString(action.label)
        }

    override fun onTwoFingerSwipe(swipe: TwoFingerSwipe) {
        // An unmapped swipe counts as NONE and is neither recorded nor counted.
        val action = gestureActions[swipe] ?: GestureAction.NONE
        if (action == GestureAction.NONE) return
        // Recorded before the gate, so refused attempts show here too.
        gestureLast = "${swipe.id}:${action.id}"
        if (!GestureRules.allowed(action, gestureState())) {
            gesturesRefused++
            showGestureNotice(getString(R.string.gesture_not_here, getString(action.label)))
            return
        }
        gesturesRun++
        runGestureAction(action)
    }

    /** Runs an allowed gesture action after closing popups, notices and dictation. */
    private fun runGestureAction(action: GestureAction) {
        // Popups, notices and dictation are closed first so the action acts on the field alone.
        emojiPopup.dismiss()
        hideNotice()
        if (dictationSession.listening) stopDictationNow()
        when (action) {
            GestureAction.NONE -> Unit
            GestureAction.DELETE_WORD -> gestureDeleteWord()
            GestureAction.UNDO -> gestureUndoLast()
            GestureAction.CURSOR_START -> gestureMoveCaret(start = true)
            GestureAction.CURSOR_END -> gestureMoveCaret(start = false)
            GestureAction.SELECT_ALL -> gestureSelectAll()
            GestureAction.PASTE -> gesturePaste()
            GestureAction.HIDE_KEYBOARD -> {
                explicitHideRequests++
                requestHideSelf(0)
            }
            GestureAction.EMOJI -> openEmojiPanel()
            GestureAction.SAVED_TEXT -> openSavedPanel()
            GestureAction.SYMBOLS -> setMode(
                if (mode == KeyboardLayout.Mode.SYMBOLS || mode == KeyboardLayout.Mode.MORE_SYMBOLS) {
                    // With no editor info, inputType 1 (TYPE_CLASS_TEXT) picks the layout.
                    TypingRules.layoutFor(currentInputEditorInfo?.inputType ?: 1)
                } else {
                    KeyboardLayout.Mode.SYMBOLS
                },
            )
            GestureAction.CAPS_LOCK -> {
                onCapsLock()
                // Caps state is read after the toggle, so the notice shows the new state.
                val state = if (capsLocked()) R.string.gesture_caps_on else R.string.gesture_caps_off
                showGestureNotice(getString(state))
            }
        }
    }

    private class GestureUndo(
        val deleted: String,
        val receipt: VerifiedWordTransaction.Snapshot,
        val generation: Long,
    )

    private var gestureUndo: GestureUndo? = null

    /**
     * Delete the word left of the caret. Only provably collapsed, settled
     * context earns the edit; the notice offers an undo while the field
     * is still the one the word came from.
     */
    private fun gestureDeleteWord() {
        // Queued keys land before the snapshot, so the word measured is the one on screen.
        drainPendingKeys()
        val previous = gestureUndo
        // The generation is captured before the snapshot, so an edit between the two breaks
        // stacking.
        val generation = editorEdits.generation
        val snapshot = editorSnapshot()
        if (snapshot == null) {
            showGestureNotice(getString(R.string.gesture_check_text))
            return
        }
        // With a selection the length stays 0, so a non-collapsed caret always reports nothing to
        // delete.
        val length = if (snapshot.selection.collapsed) {
            CursorGestures.wordsLength(snapshot.before, edge = 1)
        } else {
            0
        }
        // A word running back to the start of partial context may continue further back, so
        // deleting it would leave a fragment.
        if (length == 0 || (length == snapshot.before.length && !snapshot.beforeComplete)) {
            showGestureNotice(getString(R.string.gesture_nothing_to_delete))
            return
        }
        val deleted = snapshot.before.takeLast(length)
        // The edit leaves every pending correction and learned context behind.
        recentCorrection.cancel()
        correctionOffer = null
        autoSpaced = false
        lastAutocorrect = null
        pendingPeriod = null
        pendingPeriodPersonalContext = emptyList()
        personalLearning.reset(PersonalContextTrace.ResetReason.CURSOR)
        personalWordOwned = false
        val replacement = WordEdits.Replacement(length, 0, "")
        val applied = applyWordReplacement(replacement, snapshot = snapshot)
        // Any difference from the requested replacement means the edit did not land as asked, so
        // no undo is offered.
        if (applied != replacement) {
            scheduleRefresh()
            showGestureNotice(getString(R.string.gesture_check_text))
            return
        }
        val receipt = verifiedWordReceipt
        // Without a verified receipt there is nothing to compare against later, so no undo is
        // offered.
        if (receipt == null) {
            scheduleRefresh()
            return
        }
        revisitTrace(CorrectionDiagnostics.Revisit.SELECTION_DELETE)
        // Another gesture delete in the same unchanged field stacks onto the
        // previous one, so a single undo restores both.
        val stacks = previous != null &&
            previous.receipt == snapshot &&
            previous.generation == generation
        // Each new delete lies left of the earlier one, so it goes first: deleting "world" and
        // then "hello " echoes "hello world".
        val echo = if (stacks) deleted + previous!!.deleted else deleted
        gestureUndo = GestureUndo(echo, receipt, generation)
        showGestureNotice(getString(R.string.gesture_deleted, shownText(echo)), undoable = true)
        updateShiftFromEditor()
        scheduleRefresh()
    }

    /**
     * Undo the last gesture delete, only if the field is provably unchanged
     * since: the deleted text is inserted back at the caret as one verified edit.
     */
    private fun undoGestureDelete() {
        val last = gestureUndo ?: return
        // The undo is spent before the checks, so a refused undo cannot be retried.
        gestureUndo = null
        hideGestureNotice()
        drainPendingKeys()
        val snapshot = editorSnapshot()
        if (snapshot == null ||
            snapshot != last.receipt ||
            editorEdits.generation != last.generation
        ) {
            showGestureNotice(getString(R.string.gesture_check_text))
            return
        }
        // Empty range at the caret, replaced by the deleted text.
        val replacement = WordEdits.Replacement(0, 0, last.deleted)
        val applied = applyWordReplacement(replacement, snapshot = snapshot)
        if (applied != replacement) {
            scheduleRefresh()
            showGestureNotice(getString(R.string.gesture_check_text))
            return
        }
        revisitTrace(CorrectionDiagnostics.Revisit.UNDO)
        // The restored text invalidates learned context and owned spacing.
        personalLearning.reset(PersonalContextTrace.ResetReason.PASTE)
        personalWordOwned = false
        appendLedger.clear()
        typedRun.reset()
        ownedSpacing.reset()
        showGestureNotice(getString(R.string.gesture_restored, shownText(last.deleted)))
        updateShiftFromEditor()
        scheduleRefresh()
    }

    /**
     * Undo the newest LocalType-owned edit: a gesture delete first, then the
     * last autocorrection, a cleaned paste or a recent correction; the editor's
     * own undo only when asked for as a fallback. A step that changed nothing
     * says so.
     */
    private fun gestureUndoLast(editorFallback: Boolean = false) {
        // A pending gesture delete always takes priority over the other undo sources.
        if (gestureUndo != null) {
            undoGestureDelete()
            return
        }
        // When no snapshot can be taken before and after, both are null and the step reports
        // nothing to undo.
        val before = editorSnapshot()
        when {
            lastAutocorrect != null -> {
                if (undoAutocorrect()) {
                    revisitTrace(CorrectionDiagnostics.Revisit.UNDO)
                }
            }
            cleanedPaste != null -> undoLinkCleaning()
            recentCorrection.hasUndo(SystemClock.uptimeMillis()) ->
                undoRecentCorrection()
            editorFallback -> {
                // The editor's own undo shows no notice, since its effect is not checked.
                editorHistory(android.R.id.undo)
                return
            }
            else -> {
                showGestureNotice(getString(R.string.gesture_nothing_to_undo))
                return
            }
        }
        scheduleRefresh()
        val advanced = editorSnapshot() != before
        showGestureNotice(
            getString(if (advanced) R.string.gesture_undone else R.string.gesture_nothing_to_undo),
        )
    }

    /** Collapse the caret to the start or end of the field. */
    private fun gestureMoveCaret(start: Boolean) {
        val connection = currentInputConnection ?: return
        drainPendingKeys()
        // Moving the caret away drops any pending period and its personal context.
        pendingPeriod = null
        pendingPeriodPersonalContext = emptyList()
        correctionDiagnostics.revisit(CorrectionDiagnostics.Revisit.SELECTION)
        caretLeftOwnPosition()
        if (start) {
            connection.setSelection(0, 0)
        } else {
            // Explicit length when it is known; otherwise the host moves the
            // caret on Ctrl+End.
            val end = fieldLength()
            // When the length is unknown, Ctrl+Move End asks the host to place the caret.
            if (end != null) connection.setSelection(end, end) else sendControlKey(KeyEvent.KEYCODE_MOVE_END)
        }
        showGestureNotice(
            getString(if (start) R.string.gesture_cursor_start else R.string.gesture_cursor_end),
        )
        scheduleRefresh()
    }

    /** Select everything: explicit range, or the host action when length is unknown. */
    private fun gestureSelectAll() {
        val connection = currentInputConnection ?: return
        drainPendingKeys()
        pendingPeriod = null
        pendingPeriodPersonalContext = emptyList()
        correctionDiagnostics.revisit(CorrectionDiagnostics.Revisit.SELECTION)
        caretLeftOwnPosition()
        val end = fieldLength()
        if (end != null) {
            connection.setSelection(0, end)
        } else {
            // With an unknown length the host's select-all covers text that was not read.
            connection.performContextMenuAction(android.R.id.selectAll)
        }
        showGestureNotice(getString(R.string.gesture_selected_all))
        scheduleRefresh()
    }

    /** Paste the clipboard text at the caret. */
    private fun gesturePaste() {
        val clip = freshClipText(fresh = false)
        if (clip == null) return showGestureNotice(getString(R.string.gesture_nothing_to_paste))
        // The stamp is taken before inserting, and recorded only when the insert was not rejected.
        val stamp = clipStamp()
        if (insertPasted(clip.text) !=
            VerifiedWordTransaction.Insertion.REJECTED
        ) {
            pastedClipStamp = stamp
            pasteClip = null
        }
    }

    /** Length of the whole field, or null when it cannot be measured completely. */
    private fun fieldLength(): Int? {
        // Sensitive fields are never read, so their length is always unknown.
        if (inputIsSensitive) return null
        val connection = currentInputConnection ?: return null
        val request = ExtractedTextRequest().apply {
            // The request asks for up to 65536 characters.
            hintMaxChars = 65536
        }
        val extracted = connection.getExtractedText(request, 0) ?: return null
        extracted.text ?: return null
        // A partial update or text not starting at offset 0 cannot give the whole field.
        if (extracted.partialStartOffset >= 0 || extracted.startOffset != 0) return null
        // Exactly 65536 characters may be a truncated read, so only shorter text counts as
        // complete.
        return if (extracted.text.length < 65536) extracted.text.length else null
    }

    private fun sendControlKey(code: Int) {
        val connection = currentInputConnection ?: return
        val now = SystemClock.uptimeMillis()
        // Left Ctrl is set on both events so the host sees a Ctrl chord from the soft keyboard.
        val meta = KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON
        val flags = KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE
        // Down and up share one timestamp, making a single instant key press.
        connection.sendKeyEvent(
            KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, flags),
        )
        connection.sendKeyEvent(
            KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, meta, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, flags),
        )
    }

    /** Text as echoed in a gesture notice: trimmed, with line breaks shown as a return symbol. */
    private fun shownText(text: String): String =
        text.trim().replace('\n', '\u23CE')
}
