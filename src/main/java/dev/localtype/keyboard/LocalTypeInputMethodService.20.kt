package dev.localtype.keyboard

import android.inputmethodservice.InputMethodService
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.HapticFeedbackConstants

// This file shows one part of the LocalTypeInputMethodService class. It covers accepting a
// candidate from the suggestion strip: swipe choices, pending keys, learning updates,
// correction measurement and the shift reset. Members used here but declared elsewhere:
//   private fun getFieldLearnsWords(): Boolean
//   private fun drainPendingKeys(flush: Boolean) (flush has a default)
//   private fun capsLocked(): Boolean
//   private fun setShift(state: KeyboardView.ShiftState)
//   private fun updateShiftFromEditor()
//   private fun insertEmoji(emoji: String): Boolean
//   private fun acceptExpansion()
//   private fun syncLearnedState()
//   private fun tapSource(index: Int, word: String): Char
//   private fun hasEditorSelection(): Boolean
//   private fun applyWordReplacement(replacement: WordEdits.Replacement, text: String?, snapshot: VerifiedWordTransaction.Snapshot?, index: Int): WordEdits.Replacement? (text and index have defaults)
//   fun editorSnapshot(): VerifiedWordTransaction.Snapshot?
//   private fun keepWord(word: String, persist: Boolean)
//   fun personallyBlocked(word: String): Boolean
//   private fun mayLearnWord(word: String, context: List<String>): Boolean
//   private fun cancelRecentCorrection()
//   private fun cancelSwipeWork()
//   private fun commitSwipe(base: VerifiedWordTransaction.Snapshot?, initial: VerifiedWordTransaction.Snapshot?, word: String, words: List<String>, state: KeyboardView.ShiftState, replaced: Int, spacing: SwipeSpacing)
//   private fun revisitTrace(reason: CorrectionDiagnostics.Revisit)
//   private class AutoCorrection
//   private class SwipeChoices
class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {
    private val handler = Handler(Looper.getMainLooper())
    private var keyboardView: KeyboardView? = null
    private lateinit var trace: WordTrace
    private lateinit var correctionDiagnostics: CorrectionDiagnostics
    private lateinit var shiftState: KeyboardView.ShiftState
    @Volatile private lateinit var language: LanguageProfile
    private var suggestionsEnabled = false

    private lateinit var localModel: AdaptiveNgramModel
    private lateinit var personalLearning: PersonalLearningCoordinator
    private var modelMutated = false
    private var snapshotClean = false
    private lateinit var expectedContext: String
    private var logAllowed = false
    private var autoSpaced = false
    private var lastAutocorrect: AutoCorrection? = null
    private var stripRevision = 0

    private lateinit var slotValues: List<String>
    private var literalSlot = -1
    private var emojiSlot = -1
    private var expansionSlot = -1

    private var swipeChoices: SwipeChoices? = null
    private var verifiedWordReceipt: VerifiedWordTransaction.Snapshot? = null
    private var personalWordOwned = false
    private var correctionMeasurementDepth = 0
    private var addedCorrectionCpu = 0L

    private fun acceptCandidate(index: Int) {
        syncLearnedState()
        // Live swipe choices take priority over the strip. If they have expired or the editor no
        // longer matches their receipt, the swipe work is cancelled and the tap is handled as a
        // normal strip candidate.
        swipeChoices?.let { choices ->
            if (choices.expires <= SystemClock.uptimeMillis() ||
                editorSnapshot() != choices.receipt
            ) {
                cancelSwipeWork()
            } else {
                // An index beyond the swipe word list ends the tap without committing anything.
                // The length of the inserted swipe text is passed as the span to replace.
                commitSwipe(
                    choices.base,
                    choices.receipt,
                    choices.words.getOrNull(index) ?: return,
                    choices.words,
                    choices.shift,
                    choices.inserted.length,
                    choices.spacing,
                )
                return
            }
        }
        drainPendingKeys()
        syncLearnedState()
        cancelRecentCorrection()
        // The expansion slot is checked before the blank, disabled and blocked checks below, so an
        // expansion is accepted even when suggestions are off.
        if (index == expansionSlot) {
            acceptExpansion()
            return
        }
        val word = slotValues.getOrNull(index).orEmpty()
        if (word.isBlank() || !suggestionsEnabled || personallyBlocked(word)) {
            scheduleRefresh()
            return
        }
        if (index == emojiSlot) {
            if (insertEmoji(word) && logAllowed) PredictionLog.tapEmoji(index)
            return
        }
        val connection = currentInputConnection ?: return
        val selectionReplaceable = hasEditorSelection()
        val stage = CorrectionDiagnostics.Stage.RECEIPT
        // Only the outermost measurement records CPU time, so nested ones are not counted twice.
        val outermost = correctionMeasurementDepth++ == 0
        val editorStartedAt = if (outermost) Debug.threadCpuTimeNanos() else 0L
        val receipt = try {
            editorSnapshot()
        } finally {
            correctionMeasurementDepth--
            if (outermost) {
                // Clamped so a non-increasing thread clock never subtracts from the totals.
                val cpu = (Debug.threadCpuTimeNanos() - editorStartedAt).coerceAtLeast(0L)
                addedCorrectionCpu += cpu
                correctionDiagnostics.recordStageCpu(stage, cpu)
            }
        }
        val before = receipt?.before ?: connection.getTextBeforeCursor(280, 0)?.toString()
        // expectedContext holds the context of the last strip refresh. If the text before the
        // cursor no longer matches it, what personal learning holds can't be verified, so it is
        // reset and ownership of the current word is dropped.
        if (::expectedContext.isInitialized && before != expectedContext) {
            personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE)
            personalWordOwned = false
        }
        val after = receipt?.after ?: connection.getTextAfterCursor(280, 0)?.toString()
        val replacement = WordEdits.suggestion(
            before,
            after,
            selectionReplaceable,
            word,
            trace.revisited,
            280,
            capsLocked(),
            language.wordRule,
        ) ?: return
        lastAutocorrect = null
        KeyHaptics.perform(keyboardView, HapticFeedbackConstants.KEYBOARD_TAP)
        // The haptic and the cleared autocorrect still happen, but with neither a selection nor a
        // snapshot no replacement is applied.
        if (!selectionReplaceable && receipt == null) return
        // The word counts as receipted when nothing was typed before it, or when it is owned and
        // the trace has touches for the typed prefix.
        val wordReceipt = replacement.prefix.isEmpty() ||
            (personalWordOwned && trace.hasTouchesFor(replacement.prefix))
        // Read before applyWordReplacement changes the editor.
        val personalPrevious = if (getFieldLearnsWords()) {
            personalLearning.context(replacement.contextBeforeWord).lastOrNull()
        } else {
            null
        }
        // If the replacement is not applied, nothing is learned or logged.
        applyWordReplacement(replacement.replacement, snapshot = receipt) ?: return
        val learningReceipt = replacement.learningEligible && verifiedWordReceipt != null &&
            wordReceipt
        val personalContext = personalLearning.context(replacement.contextBeforeWord)
        val localContext = personalContext + listOfNotNull(
            localModel.lastCompletedWord(before ?: ""),
        )
        if (index == literalSlot) {
            keepWord(
                replacement.word,
                getFieldLearnsWords() && learningReceipt &&
                    mayLearnWord(replacement.word, localContext),
            )
        }
        personalLearning.complete(
            replacement.contextBeforeWord,
            replacement.word,
            replacement.word,
            if (index == literalSlot) {
                LearningOrigin.EXPLICIT_KEEP
            } else {
                LearningOrigin.SUGGESTION_ACCEPT
            },
            getFieldLearnsWords(),
            learningReceipt,
        )
        personalWordOwned = false
        val previous = localModel.lastCompletedWord(before ?: "")
        // The word pair is stored only if the word may be learned after the previous word and
        // WordPersistence.pair allows it.
        val persisted = mayLearnWord(replacement.word, listOfNotNull(previous)) &&
            WordPersistence.pair(getFieldLearnsWords(), learningReceipt, previous, personalPrevious)
        if (persisted) {
            localModel.accept(previous, replacement.word)
            modelMutated = true
            // Unlogged model changes mark the snapshot unclean, which keeps the refresh from
            // offering an expansion slot.
            if (!logAllowed) snapshotClean = false
        }
        if (logAllowed && persisted) {
            // With the literal in slot 0, a tap on slot 1 is not counted as beyond the literal. A
            // tap on slot 2 is. With no literal slot (-1), any tap is.
            val beyondLiteral = index != literalSlot && (literalSlot != 0 || index != 1)
            PredictionLog.tap(
                TapEvent(
                    replacement.contextBeforeWord,
                    replacement.prefix,
                    index,
                    replacement.word,
                    tapSource(index, word),
                    previous,
                    stripRevision,
                    beyondLiteral || trace.hasTouchesFor(replacement.prefix),
                ),
            )
        }
        if (replacement.learningEligible) trace.finish() else {
            revisitTrace(CorrectionDiagnostics.Revisit.TAP_INELIGIBLE)
        }
        autoSpaced = replacement.replacement.autoSpaced
        // A locked shift survives acceptance. Otherwise shift is cleared and then derived again
        // from the editor.
        if (shiftState != KeyboardView.ShiftState.LOCKED) {
            setShift(KeyboardView.ShiftState.OFF)
        }
        updateShiftFromEditor()
        scheduleRefresh()
    }

    private val refreshRunnable = Runnable {
        if (!isInputViewActive) return@Runnable
        val keyboardView = this.keyboardView ?: return@Runnable
        syncLearnedState()
        if (!suggestionsEnabled) {
            keyboardView.setSuggestions(emptyList(), "")
            return@Runnable
        }
        val connection = currentInputConnection
        val before = connection?.getTextBeforeCursor(280, 0)?.toString()
        val after = connection?.getTextAfterCursor(280, 0)?.toString()
        // With no touches pending, any leftover typed buffer is stale.
        if (!keyboardView.hasPendingTouches) setTypedBuffer("")
        val buffer = typedBuffer
        val suggestionRequest = WordEdits.suggestionRequest(
            buffer,
            before,
            after,
            hasEditorSelection(),
            correctionProof = if (hasEditorSelection()) buffer else trace.currentTypedWord,
            maxContext = 280,
            capsLocked = capsLocked(),
            wordRule = language.wordRule,
        )
        // Always holds exactly one entry, which is an empty string when there is no suggestion
        // request.
        val context = listOfNotNull(
            suggestionRequest?.contextBeforeWord ?: "",
        )
        expectedContext = context.joinToString(" ")
        val values = localModel.suggest(buffer, context, suggestionRequest != null)
            .map { if (capsLocked()) it.uppercase(requireLanguage().locale) else it }
            .filter { expectedContext.isNotEmpty() || typedBuffer.isNotEmpty() || it !in ContextPredictor.STARTERS }
            .filterNot { personallyBlocked(it) }
        val literal = buffer.takeIf { it.isNotBlank() && reviewWords.contains(it) }
        val displayedContext = keyboardView
            .contextForBuffer(context.joinToString(" "))
        autoSpaced = false
        val emoji = WordEdits.emojiCandidate(emoji = currentEmoji, personallyBlocked = personallyBlocked(currentEmoji))
        var shown = keyboardView.setSuggestions(values + listOfNotNull(emoji), buffer, literal)
        slotValues = shown.emptyPadded()
        // A candidate that setSuggestions did not show gets -1, so no tap index can match it.
        literalSlot = shown.indexOf(literal).takeIf { it >= 0 } ?: -1
        emojiSlot = shown.indexOf(emoji).takeIf { it >= 0 } ?: -1
        if (buffer.isEmpty() && snapshotClean) {
            // The first of slots 0 to 2 with the highest summed candidate score wins. For example,
            // sums of 3, 5 and 5 pick slot 1.
            expansionSlot = listOf(0, 1, 2).maxByOrNull { slot ->
                localModel.expansionCandidates(slotValues, slot).sumOf { it.second }
            } ?: -1
            shown = keyboardView.setSuggestions(
                shown,
                buffer,
                expansionSlot = expansionSlot,
            )
            slotValues = shown.emptyPadded()
        } else {
            expansionSlot = -1
        }
        // Counts strips shown, so tap log entries can refer to the strip they came from.
        stripRevision++
        trace.begin(context.joinToString(" "), shown.emptyPadded())
        if (logAllowed) PredictionLog.stage(
            context.joinToString(" "),
            displayedContext.phraseContext,
            displayedContext.phraseContext.size + if (displayedContext.phraseCarried) 1 else 0,
            displayedContext.phraseCarried,
            buffer,
            shown,
        )
    }

    private fun scheduleRefresh() {
        // Dropping the queued run first folds repeated requests into a single refresh.
        handler.removeCallbacks(refreshRunnable)
        handler.post(refreshRunnable)
    }

}
