package dev.localtype.keyboard

import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible

class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {

    companion object {
        private const val RECENT_WORD_UNDO_MILLIS = 5_000L
        private const val CORRECTION_FEEDBACK_MILLIS = 750L
    }
    private val editorEdits: EditorEditState
    private val correctionDiagnostics: CorrectionDiagnostics
    private val recentCorrection: RecentWordCorrection
    private val ownedSpacing: OwnedSpacing
    private var pendingPeriod: DomainTyping.Pending? = null
    private var pendingPeriodPersonalContext: List<String>
    private var accommodationAnchor: SmallAccommodations.Anchor? = null
    private var contractionAnchor: ContextualContractions.Anchor? = null
    private val hideCorrectionMessage: Runnable
    private val expireCorrectionUndo: Runnable
    private val expirePendingCorrection: Runnable
    private var correctionRequest = 0L
    private var capsLockUsedForWord = false
    private var compatibilityEditorRestarted = false
    private var correctionAction: TextView? = null
    private var correctionOffer: String? = null
    private var correctionPersonal: PersonalLearningCoordinator.Contribution? = null
    private var correctionRow: LinearLayout? = null
    private var correctionText: TextView? = null
    private lateinit var corrector: Corrector
    private var dictionaryReady = false
    private var emojiQuery: String? = null
    private var expectedContext: String? = null
    private var gestureNotice = false
    private var lastAutocorrect: AutoCorrection? = null
    private var linkNotice = false
    private lateinit var localModel: AdaptiveNgramModel
    private var logAllowed = false
    private var modelMutated = false
    private var neuralWorker: NeuralPredictionWorker? = null
    private var panel: KeyboardPanel? = null
    private lateinit var personalLearning: PersonalLearningCoordinator
    private var personalWordOwned = false
    private var proofreading = false
    private var proposal: ProofreadProposal? = null
    private var proposalRow: LinearLayout? = null
    private var selectionActive = false
    private var snapshotClean = false
    private var stripOff: TypingRules.StripOff? = null
    private var swipeBlind = false
    private var swipeChoices: SwipeChoices? = null
    private var swipeSerial = 0L
    private var swipeStart: VerifiedWordTransaction.Snapshot? = null
    private var swipeUnspaced: VerifiedWordTransaction.Snapshot? = null
    private var swipeUnspacedJoined = false
    private var swipeWorker: SwipeWorker? = null
    private var viewShown = false
    private val handler = Handler(Looper.getMainLooper())
    private var pendingPersonalContext: List<String> = emptyList()
    @Volatile
    private var language: LanguageProfile
    private var autoCapitalize: Boolean
    private var mode: KeyboardLayout.Mode
    private val hideLinkMessage: Runnable

    // Whether the current editor's app version, SDK level and input type are known to handle range edits.
    private fun rangeEditorQualified(): Boolean {
        val info = currentInputEditorInfo ?: return false
        val packageName = info.packageName ?: return false
        // Any failure to read the package makes the editor unqualified rather than throwing.
        val version = runCatching {
            val package_ = packageManager.getPackageInfo(packageName, 0)
            // longVersionCode exists from Android 9; older releases only report the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) package_.longVersionCode
            else package_.versionCode.toLong()
        }.getOrElse { return false }
        return EditorProfiles.allowsRangeEdit(
            EditorProfiles.Profile(
                packageName,
                version,
                Build.VERSION.SDK_INT,
                info.inputType,
            ),
        )
    }

    private fun applyRange(
        edit: RecentWordCorrection.RangeEdit,
        initial: VerifiedWordTransaction.Snapshot,
        automatic: Boolean,
    ): Boolean {
        val connection = getCurrentInputConnection() ?: return false
        // Automatic repairs need Android 14 and an editor known to handle range edits.
        if (automatic && (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                !rangeEditorQualified())) return false
        // Predictions built from the text before the edit no longer match it.
        resetNeuralSession()
        // Keep the model buffer aligned with the editor range before applying.
        editorEdits.select(edit.start, edit.end)
        // The third value is the replacement length plus the distance from the range end to the
        // caret, so it is where the caret lands measured from the range start: replacing 10..15
        // with a six-letter word while the caret sits at 16 gives 6 + 1 = 7.
        editorEdits.edit(0, 0, edit.text.length + initial.selection.end - edit.end)
        connection.beginBatchEdit()
        val applied = try {
            // Automatic repairs always use range replacement; explicit ones leave the choice to
            // TypingRules for the field's input type and SDK level.
            EditorRangeTransaction.apply(
                edit,
                initial,
                automatic || TypingRules.prefersRangeReplacement(
                    currentInputEditorInfo?.inputType ?: InputType.TYPE_CLASS_TEXT,
                    Build.VERSION.SDK_INT),
                ::editorSnapshot,
                { start, end, text, cursor ->
                    correctionCommand(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        // Below Android 14 replaceText is unavailable and the command is reported
                        // as failed.
                        connection.replaceText(start.toInt(), end.toInt(), text, cursor.toInt(), null)
                    } else false)
                },
                { start, end -> correctionCommand(connection.setSelection(start.toInt(), end.toInt())) },
                {
                    observedSelection()?.let { selection ->
                        EditorRangeTransaction.SelectionRead(
                            selection.start,
                            selection.end,
                            connection.getSelectedText(0)?.toString(),
                        )
                    }
                },
                { text, cursor -> correctionCommand(connection.commitText(text, cursor.toInt())) },
            )
        } finally {
            // The batch is closed in finally so an exception inside the transaction still ends it.
            connection.endBatchEdit()
        }
        // When the result cannot be verified, the editor text is unknown, so the tracked context,
        // pending correction and personal context are all dropped.
        if (!applied) {
            editorEdits.uncertain()
            expectedContext = null
            correctionDiagnostics.count(CorrectionDiagnostics.Reason.UNVERIFIED)
            cancelRecentCorrection()
            revisitTrace(CorrectionDiagnostics.Revisit.UNVERIFIED)
            personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE)
        } else expectedContext = currentContext()
        return applied
    }

    private fun applyRecentOffer() {
        syncLearnedState()
        // A blocked offer is ignored without hiding the feedback.
        val replacement = correctionOffer?.takeUnless(::blockedOutput) ?: return
        val original = recentCorrection.pending
        // With no pending word the offer is stale, so only the feedback is removed.
        if (original == null) {
            hideCorrectionFeedback()
            return
        }
        val snapshot = editorSnapshot()
        if (snapshot == null) {
            cancelRecentCorrection()
            return
        }
        // A null edit means the repair does not match this snapshot, and the whole correction
        // state is discarded.
        val edit = recentCorrection.repair(correctionIdentity(), snapshot, replacement,
            SystemClock.uptimeMillis())
        if (edit == null) {
            cancelRecentCorrection()
            return
        }
        if (applyRange(edit, snapshot, automatic = false))
            completeRecentRepair(original, replacement, explicit = true)
    }

    private fun completeRecentRepair(
        word: RecentWordCorrection.Word,
        replacement: String,
        explicit: Boolean = false,
    ) {
        // Taken before pendingPersonalContext is cleared below, and used later for the persistence
        // check.
        val context = pendingPersonalContext.lastOrNull()
        // Grammar repairs add no personal contribution, so a later undo has nothing to withdraw.
        val ownedContribution = if (word.grammar) null else {
        val allowed = getFieldLearnsWords() &&
            mayLearnWord(replacement, pendingPersonalContext) &&
            replacement.none(Char::isWhitespace)
        personalLearning.repair(
            pendingPersonalContext,
            replacement,
            allowed,
            if (explicit) LearningOrigin.SUGGESTION_ACCEPT else LearningOrigin.VERIFIED_REPAIR,
        )
        }
        correctionPersonal = ownedContribution
        pendingPersonalContext = emptyList()
        // After a grammar repair the spacing, anchors and owned word are cleared and personal
        // context is reset as unverifiable.
        if (word.grammar) {
            ownedSpacing.reset()
            accommodationAnchor = null
            contractionAnchor = null
            personalWordOwned = false
            personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE)
        }
        recentCorrection.applied(word, replacement, SystemClock.uptimeMillis())
        correctionOffer = null
        lastAutocorrect = null
        correctionDiagnostics.count(CorrectionDiagnostics.Reason.APPLIED)
        // The pair is stored only for a learnable single word that is not a grammar repair, using
        // the previous word as context.
        val persisted = mayLearnWord(replacement, listOfNotNull(word.previous)) && !word.grammar &&
            replacement.none(Char::isWhitespace) &&
            WordPersistence.pair(getFieldLearnsWords(), true, word.previous, context)
        if (persisted) {
            localModel.accept(word.previous, replacement)
            modelMutated = true
            if (!logAllowed) snapshotClean = false
            // Cached answers were produced by the model before this pair was accepted.
            corrector.forgetRecentAnswers()
        }
        logRepair(word, replacement, 'P', persisted)
        showCorrectionFeedback(word.original, replacement, offered = false)
        // Restarting the timer gives each applied repair its own 5 second undo window.
        handler.removeCallbacks(expireCorrectionUndo)
        handler.postDelayed(expireCorrectionUndo, RECENT_WORD_UNDO_MILLIS)
    }

    private fun undoRecentCorrection() {
        syncLearnedState()
        // Nothing to undo once the undo window has expired or been cancelled.
        val undo = recentCorrection.undo ?: return
        val snapshot = editorSnapshot()
        if (snapshot == null) {
            cancelRecentCorrection()
            return
        }
        val edit = recentCorrection.undoEdit(correctionIdentity(), snapshot,
            SystemClock.uptimeMillis())
        if (edit == null) {
            cancelRecentCorrection()
            return
        }
        if (applyRange(edit, snapshot, automatic = false)) {
            personalWordOwned = false
            // Withdraws the contribution recorded when the repair was applied; it is null for
            // grammar repairs.
            personalLearning.undo(correctionPersonal)
            if (undo.word.grammar)
                personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE)
            correctionPersonal = null
            logRepair(undo.word, undo.replacement, 'U')
            // Only word repairs restore the original word as one to keep.
            if (!undo.word.grammar) keepWord(undo.word.original)
            recentCorrection.cancel()
            correctionOffer = null
            lastAutocorrect = null
            correctionDiagnostics.count(CorrectionDiagnostics.Reason.UNDONE)
            revisitTrace(CorrectionDiagnostics.Revisit.UNDONE)
            hideCorrectionFeedback()
            scheduleRefresh()
        }
    }

    private fun logRepair(
        word: RecentWordCorrection.Word,
        replacement: String,
        outcome: Char,
        learned: Boolean = false,
    ) {
        // Logging needs both permission and a pair that SmallAccommodations accepts; callers pass
        // 'P' when applied, 'U' when undone and 'J' when a pending offer is dropped.
        if (logAllowed && SmallAccommodations.loggable(word.original, replacement)) {
            PredictionLog.repair(
                RepairEvent(
                    word.contextBeforeWord,
                    word.original,
                    replacement,
                    outcome,
                    learned,
                    word.previous,
                ),
            )
        }
    }

    private fun cancelPendingCorrection() {
        // The rejected outcome is logged only when an offer was actually on screen.
        recentCorrection.pending?.let { word ->
            correctionOffer?.let { logRepair(word, it, 'J') }
        }
        recentCorrection.cancelPending()
        correctionOffer = null
        handler.removeCallbacks(expirePendingCorrection)
    }

    private fun appendRecentCorrection(text: String, immediate: Boolean) {
        // Immediate text ends any pending offer before it is appended.
        if (immediate) cancelPendingCorrection()
        recentCorrection.append(text, SystemClock.uptimeMillis(), immediate)
    }

    private fun showCorrectionFeedback(original: String, replacement: String, offered: Boolean) {
        // Feedback is never shown over proofreading, a proposal, a panel or a strip.
        if (proofreading || proposal != null || proposalRow?.visibility == View.VISIBLE ||
            panel != null || stripOff != null) return
        // A blocked replacement is never offered; an already applied one is still reported.
        if (offered && blockedOutput(replacement)) return
        hideNotice()
        // hideCorrectionFeedback returns early while either notice flag is set, so both flags and
        // their timers are cleared or the 750 ms hide would never take effect.
        linkNotice = false
        handler.removeCallbacks(hideLinkMessage)
        gestureNotice = false
        handler.removeCallbacks(hideGestureMessage)
        correctionAction?.isVisible = true
        correctionText?.text = "$original \u2192 $replacement"
        correctionText?.contentDescription = getString(
            if (offered) R.string.correction_offer_description
            else R.string.correction_applied_description,
            original,
            replacement,
        )
        correctionAction?.text = getString(
            if (offered) R.string.correction_apply else R.string.correction_undo,
        )
        correctionAction?.contentDescription = getString(
            if (offered) R.string.correction_apply else R.string.correction_undo,
        )
        correctionRow?.isVisible = true
        updateSlotVisibility()
        updateLead()
        handler.removeCallbacks(hideCorrectionMessage)
        // The row hides itself after 750 ms unless shown again first.
        handler.postDelayed(hideCorrectionMessage, CORRECTION_FEEDBACK_MILLIS)
    }

    private fun hideCorrectionFeedback() {
        // A link or gesture notice keeps the row in place until it is cleared.
        if (linkNotice || gestureNotice) return
        handler.removeCallbacks(hideCorrectionMessage)
        correctionRow?.isVisible = false
        updateSlotVisibility()
        updateLead()
    }

    private fun cancelRecentCorrection() {
        // Swipe work is cancelled first so no swipe result lands after the correction state is
        // cleared.
        cancelSwipeWork()
        ownedSpacing.reset()
        contractionAnchor = null
        accommodationAnchor = null
        capsLockUsedForWord = false
        pendingPeriod = null
        pendingPeriodPersonalContext = emptyList()
        cancelPendingCorrection()
        correctionRequest += 1
        neuralWorker?.cancelCorrection()
        recentCorrection.cancel()
        correctionPersonal = null
        pendingPersonalContext = emptyList()
        correctionOffer = null
        handler.removeCallbacks(expireCorrectionUndo)
        hideCorrectionFeedback()
    }
    private val hideGestureMessage: Runnable

    private fun cancelSwipeWork() {
        swipeSerial += 1
        swipeStart = null
        swipeBlind = false
        swipeUnspaced = null
        swipeUnspacedJoined = false
        swipeChoices = null
        swipeWorker?.cancel()
    }

    private fun swipeCapitalizesI() =
        TypingRules.capitalizesLoneI(currentInputEditorInfo?.inputType ?: InputType.TYPE_CLASS_TEXT, autoCapitalize)

    // Swipe is off unless enabled and the letters keyboard is shown idle, with a ready dictionary,
    // a live connection and no touch exploration; otherwise field, language and selection may refuse it.
    private fun swipeStartNow(): SwipeStart {
        // These checks come first so a hidden, disabled or busy keyboard reports Off rather than a
        // refusal reason.
        if (!KeyboardSettings.experimentalSwipe(this) || !viewShown ||
            mode != KeyboardLayout.Mode.LETTERS || !dictionaryReady || emojiQuery != null ||
            panel != null || proofreading || proposal != null || compatibilityEditorRestarted ||
            getCurrentInputConnection() == null ||
            getSystemService(AccessibilityManager::class.java)?.isTouchExplorationEnabled == true) {
            return SwipeStart.Off
        }

        // Without editor info the field is treated as plain text.
        val field = SwipeRules.field(currentInputEditorInfo?.inputType ?: InputType.TYPE_CLASS_TEXT)
        if (!field) return SwipeStart.Refused(SwipeRefusal.FIELD)
        if (!language.english) return SwipeStart.Refused(SwipeRefusal.LANGUAGE)
        if (selectionActive) return SwipeStart.Refused(SwipeRefusal.SELECTION)
        return SwipeStart.Accepted
    }

    /**
     * Off and every refusal both count as not allowed.
     */
    private fun swipeAllowedNow() = swipeStartNow() == SwipeStart.Accepted
}
