package dev.localtype.keyboard

import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.inputmethodservice.InputMethodService
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Input method service of the LocalType keyboard.
 */
class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {

    /**
     * The SupervisorJob keeps one failed child from cancelling the others.
     * Dispatchers.Main.immediate runs work at once, without a redispatch, when the caller is
     * already on the main thread.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val handler = Handler(Looper.getMainLooper())

    internal var foundationModel: FoundationModelProvider? = null
    private var viewShown = false
    // Count of finished input views; finishingInputViews counts only those
    // that also finished the input.
    private var finishingInputViews = 0L
    private var inputViewFinishes = 0L
    @Volatile private lateinit var language: LanguageProfile
    // Whether a prediction log field is open for the current field.
    private var logAllowed = false
    private val loggedFieldGate = LoggedFieldGate()
    private val editorEdits = EditorEditState()
    private val correctionDiagnostics = CorrectionDiagnostics()
    private lateinit var localModel: AdaptiveNgramModel
    private val recentCorrection = RecentWordCorrection()
    /**
     * This runs on every preference change, not just correction keys. It clears only when
     * corrections end up off for the current field, so feedback, a pending correction and
     * diagnostics never outlive the setting.
     */
    private val correctionSettingsListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            if (!correctionsOnForField) {
                hideCorrectionFeedback()
                recentCorrection.reset()
                correctionDiagnostics.clear()
            }
        }
    private lateinit var personalLearning: PersonalLearningCoordinator
    private var boundaryPersonalContext: List<String> = emptyList()
    private var pendingPeriodPersonalContext: List<String> = emptyList()
    private var completedPersonal: PersonalLearningCoordinator.Contribution? = null
    private var pendingPeriod: DomainTyping.Pending? = null
    private var autoSpaced = false
    private var inlineTyped = false
    private var inlineRow: InlineChipRow? = null
    private var inlineAutofill: InlineAutofill? = null
    private val trace = WordTrace()
    private var lastShiftTap = 0L
    private var neuralWorker: NeuralPredictionWorker? = null
    private var swipeWorker: SwipeWorker? = null
    // Text expected before the cursor after the keyboard's own last edit.
    private var expectedContext: String? = null
    private var keyContext: String? = null
    private val typedRun = TypedRun()
    private var dictation: VoiceDictation? = null
    private val dictationSession = DictationSession()
    private var speech: TextToSpeech? = null
    private var correctionOffer: String? = null
    private var contractionAnchor: ContextualContractions.Anchor? = null
    private var accommodationAnchor: SmallAccommodations.Anchor? = null
    private var lastAutocorrect: AutoCorrection? = null
    private var addedCorrectionCpu = 0L
    private var handlingSpace = false
    private var personalWordOwned = false
    private var contactsCancel: CancellationSignal? = null
    private var savedTexts: SavedTexts? = null

    /**
     * This is held in a val so onDestroy can compare the same instance before clearing onChange.
     */
    private val savedTextListener = { invalidateOpenImport() }

    private var emojiQuery: String? = null
    private var localInputKind: KeyboardPanel? = null

    private var proofreadJob: Job? = null
    private var proposalRow: LinearLayout? = null
    private var selectionActive = false
    // State for the space proofreading gesture.
    private val spaceProofread = ProofreadSpaceGesture()
    private var clipboard: ClipboardManager? = null
    /**
     * A new primary clip makes the remembered fresh clip and any cleaned link stale.
     */
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener {
        pasteClip = null
        cancelCleanedLink()
    }
    private var pasteClip: FreshClip? = null

    private var gestureUndo: GestureUndo? = null

    private var cleanedPaste: CleanedPaste? = null

    private var destroyed = false

    private val refreshRunnable = Runnable {
        if (loggedFieldGate.allows() && needsFamiliarSuggestions()) updateSuggestions()
    }

    private var delayedSelectionGeneration = 0L
    /**
     * This skips the check if any keyboard edit happened after scheduling, because the generation
     * moved on. It also skips while a range is selected. A missing selection is passed as -1/-1.
     */
    private val delayedSelectionCheck = Runnable {
        val unchanged = delayedSelectionGeneration == editorEdits.generation
        if (unchanged && !selectionActive) {
            val selection = observedSelection()
            if (editorEdits.observeDelayed(
                    selection?.start ?: -1, selection?.end ?: -1, selection)
                == EditorEditState.Acknowledgement.UNEXPLAINED) {
                invalidateUnexplainedSelection()
            }
        }
    }

    /**
     * This tears down all per-field state before the inherited call. The prediction log field is
     * ended only if one was opened.
     */
    override fun onFinishInputView(finishingInput: Boolean) {
        inputViewFinishes++
        if (finishingInput) finishingInputViews++
        cancelSwipeWork()
        proofreadJob?.cancel()
        spaceProofread.reset()
        dismissProposal()
        closePanel()
        closeTools()
        viewShown = false
        personalLearning.reset(PersonalContextTrace.ResetReason.FIELD)
        boundaryPersonalContext = emptyList()
        completedPersonal = null
        resetNeuralSession()
        cancelRecentCorrection()
        getEmojiPopup().dismiss()
        getLanguagePopup().dismiss()
        pasteClip = null
        cancelFoundationRequest()
        stopDictationNow(false)
        onDeleteSlideEnd(false)
        dropExpansion()
        typedRun.reset()
        inlineAutofill?.clear()
        cleanedPaste = null
        hideLinkNotice()
        gestureUndo = null
        hideGestureNotice()
        hideNotice()
        handler.removeCallbacks(refreshRunnable)
        loggedFieldGate.finish()
        if (logAllowed) {
            PredictionLog.endField()
            logAllowed = false
        }
        super.onFinishInputView(finishingInput)
    }

    override fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int,
    ) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // A collapsed caret (start == end) or an unknown position (-1) does not count as an active
        // selection.
        selectionActive = newSelStart >= 0 && newSelEnd >= 0 && newSelStart != newSelEnd
        val observed = EditorEditState.Selection(newSelStart, newSelEnd)
        // Any selection the keyboard's own edit did not predict abandons in-flight swipe work.
        if (observed != editorEdits.expected) cancelSwipeWork()
        val expected = observed == editorEdits.expected

        // Read the editor's selection only when the update doesn't match
        // the selection the keyboard's own edit expected.
        val read = if (expected) null else observedSelection()
        when (editorEdits.acknowledge(newSelStart, newSelEnd, read)) {
            EditorEditState.Acknowledgement.UNEXPLAINED -> {
                val context = expectedContext
                // Reanchoring needs three things: the read selection agrees with the update, an
                // expected context is known, and the text before the caret still equals it.
                if (observed == read && context != null && currentContext() == context) {
                    // The caret and the text before it are still where the
                    // keyboard's own edit left them: reanchor instead of
                    // invalidating.
                    correctionDiagnostics.revisit(
                        CorrectionDiagnostics.Revisit.SELECTION_REANCHORED)
                    personalLearning.reset(
                        PersonalContextTrace.ResetReason.CURSOR)
                    pendingPeriodPersonalContext = emptyList()
                } else {
                    if (observed == read)
                        correctionDiagnostics.revisit(
                            CorrectionDiagnostics.Revisit.SELECTION_READ_AGREES)
                    invalidateUnexplainedSelection()
                }
            }
            EditorEditState.Acknowledgement.DELAYED ->
                scheduleDelayedSelectionCheck()
            else -> Unit
        }
        // A refresh is scheduled on every selection update, whatever the acknowledgement was.
        scheduleRefresh()
    }

    private fun invalidateUnexplainedSelection() {
        val reason = when (editorEdits.lastCause) {
            EditorEditState.Cause.NEGATIVE -> CorrectionDiagnostics.Revisit.SELECTION_NEGATIVE
            EditorEditState.Cause.NO_ANCHOR -> CorrectionDiagnostics.Revisit.SELECTION_NO_ANCHOR
            EditorEditState.Cause.READ_MISSING -> CorrectionDiagnostics.Revisit.SELECTION_READ_MISSING
            EditorEditState.Cause.READ_MISMATCH -> CorrectionDiagnostics.Revisit.SELECTION_READ_MISMATCH
            EditorEditState.Cause.UNKNOWN_RECEIPT -> CorrectionDiagnostics.Revisit.SELECTION_UNKNOWN_RECEIPT
            EditorEditState.Cause.VERIFY_FAILED -> CorrectionDiagnostics.Revisit.SELECTION_VERIFY_FAILED
            EditorEditState.Cause.NONE -> CorrectionDiagnostics.Revisit.SELECTION
        }
        correctionDiagnostics.revisit(reason)
        caretLeftOwnPosition()
    }

    /**
     * This drops all state that assumed the caret sat where the keyboard last put it. It also
     * removes a pending delayed check, which would now be moot.
     */
    private fun caretLeftOwnPosition() {
        cancelDeleteSlide()
        handler.removeCallbacks(delayedSelectionCheck)
        personalLearning.reset(PersonalContextTrace.ResetReason.CURSOR)
        personalWordOwned = false
        spaceProofread.reset()
        proofreadJob?.cancel()
        dismissProposal()
        resetNeuralSession()
        expectedContext = null
        cancelRecentCorrection()
        autoSpaced = false
        lastAutocorrect = null
        gestureUndo = null
        trace.revisit()
        typedRun.reset()
        updateShiftFromEditor()
    }

    /**
     * The generation is snapshotted so a later edit voids this check. Removing first keeps at most
     * one check pending, 50 ms after the latest update.
     */
    private fun scheduleDelayedSelectionCheck() {
        delayedSelectionGeneration = editorEdits.generation
        handler.removeCallbacks(delayedSelectionCheck)
        handler.postDelayed(delayedSelectionCheck, 50L)
    }

    override fun onDestroy() {
        getSharedPreferences("keyboard_state", Context.MODE_PRIVATE)
            .unregisterOnSharedPreferenceChangeListener(correctionSettingsListener)
        cancelFoundationRequest()
        getEmojiPopup().dismiss()
        getLanguagePopup().dismiss()
        dictationSession.stop()
        dictation?.close()
        dictation = null
        inlineAutofill?.clear()
        // This removes every pending runnable, including refresh and delayed selection checks,
        // before the scope is cancelled.
        handler.removeCallbacksAndMessages(null)
        uiScope.cancel()
        destroyed = true
        contactsCancel?.cancel()
        contactsCancel = null
        speech?.shutdown()
        speech = null
        neuralWorker?.close()
        swipeWorker?.close()
        swipeWorker = null
        clipboard?.removePrimaryClipChangedListener(clipListener)
        // The handler is cleared only if it is still this service's listener, so one installed by
        // someone else stays.
        if (savedTexts?.onChange == savedTextListener) savedTexts?.onChange = null
        foundationModel?.close()
        // Release everything before the inherited teardown.
        super.onDestroy()
    }

    override fun onKeyTouch(key: Key, dx: Float, dy: Float): Unit {
        // Remember the tap offset on single-character keys for the next
        // dispatched key.
        val char = key.label.singleOrNull()?.lowercaseChar()
        // Multi-character labels leave no touch. English layouts use the shared KeyGeometry; other
        // languages use their own geometry.
        pendingTouch = when {
            char == null -> null
            language.english -> KeyGeometry.touchOn(char, dx, dy)
            else -> language.geometry.touchOn(char, dx, dy)
        }
    }

    override fun onKey(
        action: KeyAction,
    ) {
        // While a character tool is open, every key goes to it and the touch is discarded.
        if (localInputKind != null) {
            pendingTouch = null
            cancelSwipeWork()
            characterToolKey(action)
            return
        }
        if (action == KeyAction.Voice) {
            cancelSwipeWork()
            pendingTouch = null
            onVoiceTapped()
            return
        }
        cancelSwipeWork()
        // The pending touch is consumed by exactly one dispatch.
        val touch = pendingTouch
        pendingTouch = null
        // The difference is the correction CPU this key alone added.
        val before = addedCorrectionCpu
        try {
            dispatchKey(action, touch)
        } finally {
            // Record the correction CPU this key added, even if dispatch throws.
            correctionDiagnostics.recordKeyCpu(addedCorrectionCpu - before)
        }
    }

    private var pendingTouch: Touch? = null

    private fun dispatchKey(action: KeyAction, touch: Touch?,
        fromReplay: Boolean = false) {
        getEmojiPopup().dismiss()
        closeTools()
        hideNotice()
        if (dictationSession.listening) stopDictationNow()
        // A replayed space also resets the gesture; only a fresh space keeps its state.
        if (action != KeyAction.Space || fromReplay) spaceProofread.reset()
        // Only a clean second tap counts — anything else in between
        // must not leave a stale tap to fire a caps-lock later.
        if (action != KeyAction.Shift) lastShiftTap = 0L
        // An emoji search consumes every key before any typing state changes.
        if (emojiQuery != null) { searchKey(action); return }
        // The first manual action updates the inline row's slots.
        if (!inlineTyped) {
            inlineTyped = true
            if (inlineRow?.visibility == View.VISIBLE) updateSlotVisibility()
        }
        // Only a backspace takes the cleaned-paste receipt; any other key drops it.
        val paste = if (action == KeyAction.Backspace) takeCleanedPaste() else null
        cleanedPaste = null
        hideLinkNotice()
        hideGestureNotice()
        // The paste receipt becomes the last autocorrection, so the backspace branch below undoes
        // the paste through undoAutocorrect.
        if (paste != null) lastAutocorrect = paste
        // Replayed keys keep keyContext and skip the restart hold.
        if (!fromReplay) {
            keyContext = null
            if (holdForRestart(action, touch)) return
        }
        // Only a direct sentence boundary may seal the pending period.
        if (action != KeyAction.Space && action != KeyAction.Enter) {
            pendingPeriod = null
            pendingPeriodPersonalContext = emptyList()
        }
        hideCorrectionFeedback()
        // Any key dismisses a visible proposal.
        if (proposalRow?.visibility == View.VISIBLE) {
            proofreadJob?.cancel()
            dismissProposal()
        }
        // Without a connection the key stops here, after the resets above, and no refresh is
        // scheduled.
        val conn = currentInputConnection ?: return
        syncLearnedState()
        if (action == KeyAction.Space || action == KeyAction.Enter)
            rememberTypedHost()
        when (action) {
            is KeyAction.Text -> typeText(action.value, touch)
            KeyAction.Space -> {
                handlingSpace = true
                // The flag is true only during typeSpace and is cleared even if it throws.
                try { typeSpace() } finally { handlingSpace = false }
            }
            KeyAction.Backspace -> {
                // Any destructive action cancels pending learning and offers.
                contractionAnchor = null
                accommodationAnchor = null
                recentCorrection.cancelPending()
                correctionOffer = null
                autoSpaced = false
                // Backspace right after an autocorrection undoes it.
                if (undoAutocorrect()) {
                    revisitTrace(CorrectionDiagnostics.Revisit.UNDO)
                    scheduleRefresh(); return
                }
                personalLearning.reset(PersonalContextTrace.ResetReason.CURSOR)
                personalWordOwned = false
                recentCorrection.clearUndo()
                // The flag value 0 asks for plain text without styles; the result may be null.
                val selected = conn.getSelectedText(0)
                val before = currentContext()
                val removalLength = TypingRules.lastGraphemeLength(before)
                // The editor may not return the selected text, so an
                // active selection also rules out a tracked deletion.
                val backspaceSelection = selected == null || selected.isEmpty()
                val snapshotVerified = backspaceSelection && !selectionActive
                // With no verified snapshot, the deletion is recorded as 0 and expectedContext
                // becomes unknown.
                val deletion = if (snapshotVerified) removalLength else 0
                markEdit(deleteBefore = deletion, verified = snapshotVerified)
                if (snapshotVerified) typedRun.deleted(before, deletion)
                // For example, before = "cat" and deletion = 1 gives an expected context of "ca".
                expectedContext = if (snapshotVerified) before.dropLast(deletion) else null
                when {
                    selected != null && selected.isNotEmpty() ->
                        conn.commitText("", 1)
                    !snapshotVerified -> sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
                    else -> {
                        // If the editor reports no text before the cursor, the key event goes to
                        // the editor so the editor handles the deletion itself.
                        val safeRemoval = conn.getTextBeforeCursor(1, 0).let {
                            !it.isNullOrEmpty()
                        }
                        if (!safeRemoval) sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
                        else when {
                            deletion > 0 ->
                                conn.deleteSurroundingText(deletion, 0)
                            else ->
                                conn.deleteSurroundingTextInCodePoints(1, 0)
                        }
                    }
                }
                if (selected != null && selected.isNotEmpty()) {
                    revisitTrace(CorrectionDiagnostics.Revisit.SELECTION_DELETE)
                } else if (trace.backspace(
                        localModel.activePrefix(
                            TypingRules.dropLastGrapheme(before)))) {
                    correctionDiagnostics.revisit(
                        CorrectionDiagnostics.Revisit.BACKSPACE_PREFIX)
                }
                updateShiftFromEditor()
            }
            KeyAction.Enter -> typeEnter()
            KeyAction.Shift -> toggleShift()
            KeyAction.ToSymbols -> setMode(KeyboardLayout.Mode.SYMBOLS)
            KeyAction.ToMoreSymbols -> setMode(KeyboardLayout.Mode.MORE_SYMBOLS)
            KeyAction.ToLetters -> setMode(KeyboardLayout.Mode.LETTERS)
            KeyAction.ToFieldLayout -> setMode(
                TypingRules.layoutFor(currentInputEditorInfo?.inputType ?: InputType.TYPE_CLASS_TEXT))
            KeyAction.SwitchKeyboard -> switchKeyboard()
            KeyAction.Voice -> Unit // handled in onKey
        }
        scheduleRefresh()
    }

    /**
     * A long press is ignored while a tool is open. With more than one language it opens the
     * chooser; otherwise it opens the system input method picker.
     */
    override fun onLongPressSpace(): Unit =
        if (localInputKind != null) {
            Unit
        } else if (KeyboardSettings.languages(this).size > 1) showLanguageChooser()
        else showInputMethodPicker()

}
