package dev.localtype.keyboard

import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.SystemClock
import android.text.InputType
import android.text.TextUtils
import android.view.inputmethod.InputConnection

class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {

    /** The selected language profile. */
    @Volatile
    private lateinit var language: LanguageProfile

    private lateinit var localModel: AdaptiveNgramModel

    private lateinit var personalLearning: PersonalLearningCoordinator

    private var lastAutocorrect: AutoCorrection? = null
    private var lastShiftTap = 0L
    private var shiftState = KeyboardView.ShiftState.OFF
    private var mode = KeyboardLayout.Mode.LETTERS
    private var autoSpaced = false
    private var spaceBar: SpaceBar? = null
    private var autoCapitalize = false
    private var capsLockUsedForWord = false
    private var lastSpaceTap = 0L
    private var emojiQuery: String? = null
    private var localInputKind: KeyboardPanel? = null
    private var voiceOffered = false
    private var voiceKey: VoiceKey? = null
    private var suggestionsEnabled = false
    private var fieldWantsSuggestions = false
    private var verifiedWordReceipt: VerifiedWordTransaction.Snapshot? = null
    private var compatibilityEditorRestarted = false
    private var restartBoundaryRecoveries = 0L
    private val appendLedger = AppendLedger()
    private val ownedSpacing = OwnedSpacing()
    private val typedRun = TypedRun()
    private val editorEdits = EditorEditState()
    private val trace = WordTrace()
    private val spaceProofread = ProofreadSpaceGesture()
    private var fieldIdentity: String? = null
    private var logAllowed = false
    private var learningAllowed = false
    private var rememberDomains = false
    private var inputIsSensitive = false
    private var stripOff: TypingRules.StripOff? = null
    private var keyboardView: KeyboardView? = null
    private var replayingKeys = false
    private var correctionOffer: String? = null
    private var completedPersonal: PersonalLearningCoordinator.Contribution? = null
    private var personalWordOwned = false
    private var tripleSpaceProofread = false
    private var numberRow = false
    private var commonSymbolHolds = false
    private var layoutVoiceKey = false

    private fun typeSpace() {
        val conn = currentInputConnection ?: return
        // The generation is captured before any edit so the boundary recovery can compare it with
        // the generation after the space lands.
        val spaceGeneration = editorEdits.generation
        val now = SystemClock.uptimeMillis()
        val canCheckSpace = tripleSpaceProofread && foundationAllowed
        val before = if (canCheckSpace && !replayingKeys && suggestionsEnabled && fieldWantsSuggestions &&
            !inputIsSensitive && mode == KeyboardLayout.Mode.LETTERS) editorSnapshot() else null
        // A completed proofread gesture replaces this space entirely. Clearing the last tap keeps
        // the following space from counting as a double tap.
        if (canCheckSpace && spaceProofread.consume(now, editorEdits.generation, before)) {
            lastSpaceTap = 0L
            autoSpaced = false
            proofreadSentence()
            return
        }
        if (applyPendingPeriod(" ")) {
            spaceProofread.reset()
            lastSpaceTap = SystemClock.uptimeMillis()
            autoSpaced = false
            trace.finish()
            if (onSymbols() && !replayingKeys) setMode(fieldLayer())
            updateShiftFromEditor()
            return
        }
        val acceptedExpansionCanAutoPeriod = autoSpaced
        appendRecentCorrection(" ", boundary = true)
        correctionOffer = null
        // A tap counts as a double tap when the last space was auto-inserted or came less than 700
        // ms ago; for example, a last tap at 1000 and now at 1650 gives 650, which counts.
        val doubleTap = autoSpaced || now - lastSpaceTap < 700
        val edit = WordEdits.doubleSpace(
            conn.getTextBeforeCursor(2, 0)?.toString() ?: "", doubleTap,
            hasEditorSelection(),
            mode == KeyboardLayout.Mode.LETTERS && TypingRules.doubleSpacePeriod(
                currentInputEditorInfo?.inputType ?: InputType.TYPE_CLASS_TEXT
            ),
            autoSpaced
        )
        if (edit != null) {
            val applied = applyWordReplacement(
                edit, " "
            ) ?: run { spaceProofread.reset(); return }
            if (canCheckSpace) spaceProofread.committed(
                now, editorEdits.generation, before, verifiedWordReceipt,
                applied == edit, acceptedExpansionCanAutoPeriod
            )
            if (applied == edit) {
                personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE)
            }
            // Clearing the last tap after a double-space edit makes the next space fail the 700 ms
            // test, so a third quick space never turns into a second period.
            lastSpaceTap = if (applied == edit) 0L else now
            lastAutocorrect = null
        } else {
            lastAutocorrect = null
            val separator = separatorEdit(" ")
            // Touches are read before the edit and before trace.finish(), which clears the word's
            // trace at the end.
            val learning = separator.learningEligible && personalWordOwned && trace.hasTouchesFor(separator.prefix)
            val touches = trace.touchesFor(separator.prefix)
            val finishedTouches = trace.touchesFor(separator.prefix)
            // This is null unless learning is allowed, the word is eligible and it was typed
            // without correction.
            val recordingTouches = finishedTouches
                .takeIf { learningAllowed && separator.learningEligible && !separator.corrected }
            val applied = applyWordReplacement(
                separator.replacement, " ", precondition = separator.precondition
            ) ?: run { spaceProofread.reset(); return }
            // Recovery is attempted only for a plain single space inserted at a collapsed cursor
            // with nothing replaced.
            if (applied == separator.replacement && separator.replacement == WordEdits.Replacement(0, 0, " ") &&
                separator.precondition?.selection?.collapsed == true) {
                resumeCorrectionAfterBoundary(" ", spaceGeneration, conn)
            }
            if (canCheckSpace) spaceProofread.committed(
                now, editorEdits.generation, before, verifiedWordReceipt, false,
                acceptedExpansionCanAutoPeriod
            )
            if (applied == separator.replacement && separator.corrected) {
                lastAutocorrect = AutoCorrection(separator.prefix, separator.replacement.text)
            }
            lastSpaceTap = now
            if (applied == separator.replacement) {
                learnJustCompletedWord(separator, learning, recordingTouches)
                // These finishers are tried in order and the first that returns true stops the
                // chain. finishCorrection runs only when none of them handled the word.
                if (!finishDotSpace(separator) && !finishSmallAccommodation(separator, learning) &&
                    !finishContextualContraction(separator, learning)) finishCorrection(separator, touches)
            }
        }
        autoSpaced = false
        trace.finish()
        if (onSymbols() && !replayingKeys) setMode(fieldLayer())
        updateShiftFromEditor()
    }

    private fun typeEnter() {
        val conn = currentInputConnection ?: return
        val enterGeneration = editorEdits.generation
        // A null action means Enter inserts a newline; otherwise the separator is empty and the
        // editor action is performed instead.
        val action = currentInputEditorInfo?.let { TypingRules.enterAction(it.imeOptions) }
        if (applyPendingPeriod(if (action == null) "\n" else "")) {
            autoSpaced = false
            trace.finish()
            if (action != null) {
                cancelRecentCorrection()
                resetNeuralSession()
                conn.performEditorAction(action)
            }
            if (onSymbols() && !replayingKeys) setMode(fieldLayer())
            updateShiftFromEditor()
            return
        }
        cancelRecentCorrection()
        val separator = separatorEdit(if (action == null) "\n" else "")
        val learning = separator.learningEligible && personalWordOwned && trace.hasTouchesFor(separator.prefix)
        val touches = trace.touchesFor(separator.prefix)
        val finishedTouches = trace.touchesFor(separator.prefix)
        val recordingTouches = finishedTouches
            .takeIf { learningAllowed && separator.learningEligible && !separator.corrected }
        // An action-only boundary has no text edit; it counts as applied only while the
        // editor still matches the separator's precondition.
        val applied = if (separator.replacement.text.isEmpty()) {
            separator.replacement.takeIf {
                separator.precondition != null && editorSnapshot() == separator.precondition
            }
        } else {
            applyWordReplacement(separator.replacement, precondition = separator.precondition)
        }
        if (action == null && applied == separator.replacement &&
            separator.replacement == WordEdits.Replacement(0, 0, "\n") &&
            separator.precondition?.selection?.collapsed == true) {
            resumeCorrectionAfterBoundary("\n", enterGeneration, conn)
        }
        if (applied == separator.replacement) {
            learnJustCompletedWord(separator, learning, recordingTouches)
            if (action == null) finishCorrection(separator, touches)
            else if (separator.corrected && learning && logAllowed) PredictionLog.repair(RepairEvent(
                separator.beforeSeparator.dropLast(localModel.activePrefix(separator.beforeSeparator).length),
                separator.prefix, localModel.activePrefix(separator.beforeSeparator), 'P'
            ))
        }
        // Personal learning is reset after every Enter, whether or not the separator was applied.
        personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE)
        // Auto-spacing survives Enter only when nothing was applied, the separator would have
        // replaced exactly one character, and the editor still matches the precondition.
        autoSpaced = autoSpaced && applied == null && separator.replacement.before == 1 &&
            separator.precondition != null && editorSnapshot() == separator.precondition
        lastAutocorrect = if (action == null && applied == separator.replacement &&
            separator.corrected) AutoCorrection(
            separator.prefix, separator.replacement.text, completed = completedPersonal
        ) else null
        trace.finish()
        // The editor action runs last, after learning, correction and the trace have settled, and
        // recent corrections are cancelled just before it.
        if (action != null) {
            cancelRecentCorrection()
            resetNeuralSession()
            conn.performEditorAction(action)
        }
        if (onSymbols() && !replayingKeys) setMode(fieldLayer())
        updateShiftFromEditor()
    }

    private fun resumeCorrectionAfterBoundary(
        delimiter: String,
        requestGeneration: Long,
        requestedConnection: InputConnection
    ) {
        // Recovery applies only after a compatibility restart, and only while the connection is
        // the same object that issued the request.
        if (!compatibilityEditorRestarted || requestedConnection !== currentInputConnection) return
        val acceptedReceipt = verifiedWordReceipt
        val beforeDelimiterRead = editorSnapshot()
        if (requestedConnection === currentInputConnection &&
            RestartCorrectionRecovery.canResume(
                delimiter, requestGeneration, editorEdits.generation, acceptedReceipt,
                beforeDelimiterRead, editorEdits.expected
            )
        ) {
            // The restart flag is cleared only when canResume agrees, so a failed check leaves
            // recovery available for a later boundary.
            compatibilityEditorRestarted = false
            restartBoundaryRecoveries += 1L
        }
    }

    private fun toggleShift() {
        val now = SystemClock.uptimeMillis()
        val next = TypingRules.shiftAfterTap(shiftState, now - lastShiftTap < 350)
        // Entering or leaving caps lock clears the last tap, so the next tap cannot be read as a
        // double tap within 350 ms.
        lastShiftTap = if (next == KeyboardView.ShiftState.LOCKED ||
            shiftState == KeyboardView.ShiftState.LOCKED) 0L else now
        setShift(next)
    }

    override fun onCapsLock() {
        // This toggles only between LOCKED and OFF, never ON.
        val next = if (shiftState == KeyboardView.ShiftState.LOCKED) KeyboardView.ShiftState.OFF
        else KeyboardView.ShiftState.LOCKED
        setShift(next)
        lastShiftTap = 0L
        scheduleRefresh()
    }

    private fun capsLocked() = shiftState == KeyboardView.ShiftState.LOCKED

    private fun setShift(state: KeyboardView.ShiftState) {
        shiftState = state
        keyboardView?.setShiftState(state)
    }

    private fun updateShiftFromEditor() {
        // Auto-shift is skipped while keys are replayed, during emoji search or a local panel,
        // under caps lock, or off the letter layer.
        if (replayingKeys || emojiQuery != null || localInputKind != null ||
            shiftState == KeyboardView.ShiftState.LOCKED || mode != KeyboardLayout.Mode.LETTERS) return
        val editor = currentInputEditorInfo ?: return
        val systemCaps = currentInputConnection?.getCursorCapsMode(editor.inputType) ?: 0
        // An opening mark before the cursor can still begin a sentence; this is checked
        // only when the field asks for sentence capitalization.
        val quotedStart = if ((systemCaps == 0) && language.openingMarks.isNotEmpty() &&
            editor.inputType and InputType.TYPE_TEXT_FLAG_CAP_SENTENCES != 0) {
            // Only the last 64 characters are read, and trailing spaces and tabs are ignored when
            // finding the last visible character.
            val text = currentInputConnection?.getTextBeforeCursor(64, 0)?.toString().orEmpty()
            val lastVisible = text.trimEnd(' ', '\t').lastOrNull()
            if (lastVisible != null && lastVisible in language.openingMarks && localModel.isSentenceStart(text))
                TextUtils.CAP_MODE_SENTENCES else 0
        } else 0
        setShift(
            if (TypingRules.autoShift(systemCaps or quotedStart, autoCapitalize, editor.inputType))
                KeyboardView.ShiftState.ON else KeyboardView.ShiftState.OFF
        )
    }

    private fun onSymbols() =
        mode == KeyboardLayout.Mode.SYMBOLS || mode == KeyboardLayout.Mode.MORE_SYMBOLS

    private fun fieldLayer() = TypingRules.layerAfterSymbol(
        currentInputEditorInfo?.inputType ?: InputType.TYPE_CLASS_TEXT
    )

    private fun setMode(newMode: KeyboardLayout.Mode) {
        mode = newMode
        applyLayout()
        if (newMode == KeyboardLayout.Mode.LETTERS) updateShiftFromEditor()
    }

    private fun applyLayout(preserveTouches: Boolean = false) {
        val view = keyboardView ?: return
        val type = if (emojiQuery == null && localInputKind == null)
            // Emoji search and local panels always use a plain text layout, whatever the field
            // type is.
            currentInputEditorInfo?.inputType ?: InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_TEXT
        layoutVoiceKey = voiceOnKeys()
        val desired = KeyboardLayout.build(
            mode, shouldOfferSwitchKey(), numberRow, type, language, spaceLabel(),
            spaceBar, poundFirst(), layoutVoiceKey, commonSymbolHolds
        )
        // The view's layout is kept only when preserveTouches is set and the built layout is equal
        // to it.
        if (!preserveTouches || view.layout != desired) view.layout = desired
        // Non-letter layers always show shift as off; shiftState itself is left unchanged.
        val displayed = if (mode == KeyboardLayout.Mode.LETTERS) shiftState
            else KeyboardView.ShiftState.OFF
        view.setShiftState(displayed)
    }

    private fun voiceOnKeys() = voiceKey == VoiceKey.KEYS && voiceOffered &&
        emojiQuery == null && localInputKind == null

    /**
     * The switch key is offered only on API levels 28 through 32.
     */
    private fun shouldOfferSwitchKey() = Build.VERSION.SDK_INT < 33 &&
        Build.VERSION.SDK_INT >= 28 && shouldOfferSwitchingToNextInputMethod()

    private fun switchKeyboard() {
        if (Build.VERSION.SDK_INT >= 28) @Suppress("DEPRECATION") switchToNextInputMethod(false)
    }

    /** Records appended text in the append ledger, the owned spacing and the typed run. */
    private fun recordAppend(typed: String?, committed: String?, eagerTyped: String? = null) {
        appendLedger.record(fieldIdentity, typed, committed, eagerTyped)
        // landed() is called only when text before the cursor can be read.
        if (typed != null && currentInputConnection?.getTextBeforeCursor(1, 0) != null)
            appendLedger.landed()
        val owned = smallAccommodationsAllowed() && !capsLockUsedForWord && !replayingKeys
        when {
            // An opening parenthesis starts owned spacing only if the text before the cursor
            // equals the typed text plus the parenthesis; otherwise owned spacing is reset.
            committed == "(" && owned && typed != null -> editorSnapshot()?.takeIf {
                it.before == typed + committed
            }?.let { ownedSpacing.opened(correctionIdentity(), it, SystemClock.uptimeMillis()) }
                ?: ownedSpacing.reset()
            else -> ownedSpacing.appended(
                correctionIdentity(), typed, committed, SystemClock.uptimeMillis(), owned
            )
        }
        // The typed run records only while hostsAllowed holds, falling back to the eager text when
        // nothing was typed.
        if (hostsAllowed) typedRun.appended(typed ?: eagerTyped, committed)
        else typedRun.reset()
    }

    /**
     * All of these must hold: domains remembered, learning allowed, a non-sensitive field, and a
     * strip that is neither PRIVATE nor TERMINAL.
     */
    private val hostsAllowed get() = rememberDomains && learningAllowed &&
        !inputIsSensitive && stripOff != TypingRules.StripOff.PRIVATE &&
        stripOff != TypingRules.StripOff.TERMINAL
}
