package dev.localtype.keyboard

import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import dev.localtype.keyboard.KeyboardView.ShiftState
import java.util.Locale
import kotlin.math.abs

class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var dictionary: WordDictionary = WordDictionary.EMPTY
    @Volatile private var profanityWords: Set<String> = emptySet()
    private val typedRun = TypedRun()
    private val editorEdits = EditorEditState(verifyLatency = true)
    private val correctionDiagnostics = CorrectionDiagnostics(CorrectionDiagnosticCounter(applicationContext))
    private val recentCorrection = RecentWordCorrection()
    private val appendLedger = AppendLedger()
    private var viewShown = false
    private var slideGestures = false
    private var emojiQuery: String? = null
    private var panel: KeyboardPanel? = null
    private var pendingPeriod: DomainTyping.Pending? = null
    private var autoSpaced = false
    private var lastAutocorrect: AutoCorrection? = null
    private var shiftState = ShiftState.OFF
    private var swipeWorker: SwipeWorker? = null
    private var swipeChoices: SwipeChoices? = null
    private var swipeSerial = 0L
    private var swipeUnspaced: VerifiedWordTransaction.Snapshot? = null
    private var swipeUnspacedJoined = false
    private var swipeStart: VerifiedWordTransaction.Snapshot? = null
    private var swipeLastMs = 0L
    private var inputIsSensitive = false
    private var addressBar = false
    private var profanityAllowed = false
    private var stripOff: TypingRules.StripOff? = null
    private var stripStatus: String? = null
    private val expireCorrectionUndo = Runnable {
        recentCorrection.expire(SystemClock.uptimeMillis())
        updateLead()
    }

    /**
     * Text before the caret, caret and edit generation, fixed when a delete slide begins.
     */
    private class DeleteSlide(
        val before: String,
        val caret: EditorEditState.Selection,
        val generation: Long,
        var length: Int = 0,
    )

    private var deleteSlide: DeleteSlide? = null

    private lateinit var personalLearning: PersonalLearningCoordinator
    private var completedPersonal: PersonalLearningCoordinator.Contribution? = null
    private var expectedContext: String? = null
    private var boundaryPersonalContext: List<String> = emptyList()
    private var verifiedWordReceipt: VerifiedWordTransaction.Snapshot? = null
    private var pendingPeriodPersonalContext: List<String> = emptyList()
    private var personalWordOwned = false
    private var destroyed = false

    private var swipeBlind = false
    private var swipeRefusals = 0
    private var swipeStartStatus: String? = null
    private var swipeShift = ShiftState.OFF
    private var swipeSpacing = SwipeSpacing(joined = false, space = true)

    override fun onSwipeStart(): SwipeStart {
        // Taken before cancelSwipeWork runs, so the comparison below uses the values as they stood
        // when this gesture began.
        val carryUnspaced = swipeUnspaced
        val carryJoined = swipeUnspacedJoined
        cancelSwipeWork()
        val start = swipeStartNow()
        swipeStartStatus = when (start) {
            SwipeStart.Off -> "off"
            SwipeStart.Accepted -> "read"
            is SwipeStart.Refused -> start.reason.name.lowercase(Locale.ROOT)
        }
        if (start != SwipeStart.Accepted) return start
        val type = currentInputEditorInfo?.inputType ?: EditorInfo.TYPE_CLASS_TEXT
        editorSnapshot()?.let { read ->
            swipeStartStatus = "boundary"
            val bareText = SwipeRules.joined(type)
            val joined = bareText
            // In an address bar, a preceding '@', '.', '/', '-', '_' or ':' attaches the swiped
            // word with no space, e.g. after "mail.".
            val typedJoin = addressBar && (read.before.lastOrNull()?.let { it in "@./-_:" } == true)
            // True only when the editor still matches the snapshot left by the previous swipe that
            // added no trailing space, so this word continues directly after it.
            val after = carryUnspaced == read
            if (!SwipeInsertion.mayStart(read, bareText || addressBar, after)) {
                val refusal = if (read.selection.collapsed) SwipeRefusal.WORD_START else SwipeRefusal.SELECTION
                return SwipeStart.Refused(refusal)
            }
            swipeStartStatus = "accepted"
            swipeStart = read
            swipeShift = shiftState
            // By De Morgan, space is always the negation of joined; e.g. after = true, carryJoined
            // = false and no join rule gives joined = false, space = true.
            swipeSpacing = SwipeSpacing(
                joined = joined || typedJoin || (after && carryJoined),
                space = !joined && !typedJoin && (!after || !carryJoined),
                afterSwipe = after
            )
            return SwipeStart.Accepted
        }
        // Without readable editor text, only fields that declare no input class get a blind swipe.
        if (type and EditorInfo.TYPE_MASK_CLASS != 0) return SwipeStart.Refused(SwipeRefusal.FIELD)
        swipeStartStatus = "blind"
        swipeBlind = true
        swipeShift = shiftState
        swipeSpacing = SwipeSpacing(joined = false, space = true)
        return SwipeStart.Accepted
    }

    override fun onSwipeRefused(reason: SwipeRefusal) {
        swipeRefusals++
        val message = when (reason) {
            SwipeRefusal.FIELD -> NoticeRules.Message.SWIPE_OFF_HERE
            SwipeRefusal.WORD_START -> NoticeRules.Message.SWIPE_NEW_WORD
            SwipeRefusal.SELECTION -> NoticeRules.Message.SWIPE_SELECTION
            SwipeRefusal.LANGUAGE -> NoticeRules.Message.SWIPE_LANGUAGE
        }
        showNotice(message)
    }

    override fun onSwipeCancel() = cancelSwipeWork()

    override fun onSwipe(path: SwipePath) {
        if (swipeBlind) {
            onBlindSwipe(path)
            return
        }
        val before = swipeStart ?: return
        if (!swipeAllowedNow() || editorSnapshot() != before) {
            cancelSwipeWork()
            return
        }
        // The serial and snapshot are captured so the asynchronous result can be dropped if
        // another swipe began or the text changed meanwhile.
        val generation = swipeSerial
        val identity = SwipeRequest(generation, before)
        val typedShift = swipeShift
        val worker = swipeWorker ?: SwipeWorker(this).also { swipeWorker = it }
        worker.decode(path, dictionary) { words, milliseconds ->
            swipeLastMs = milliseconds.toLong()
            // The callback may arrive after destruction or after the editor moved on; all three
            // must still match.
            if (!destroyed && identity.matches(swipeSerial, swipeAllowedNow(), editorSnapshot())) {
                val capitalizeI = swipeCapitalizesI() && !swipeSpacing.joined
                // Filtering runs before mapping, but distinct runs after it, so words that map to
                // the same inserted text count once; at most three candidates are kept.
                val produce = words
                    .filter { !personallyBlocked(it) && (profanityAllowed || it !in profanityWords) }
                    .map { SwipeInsertion.word(it, capitalizeI) }
                    .distinct()
                    .take(3)
                // A decode slower than 2000 ms is treated the same as finding no word.
                if (produce.isEmpty() || swipeLastMs > 2000L) {
                    cancelSwipeWork()
                    showProposalMessage(getString(R.string.swipe_no_word), 2_000L)
                } else commitSwipe(before, before, produce.first(), produce, typedShift, spacing = swipeSpacing)
            }
        }
    }

    private fun onBlindSwipe(path: SwipePath) {
        val pending = swipeSerial
        val typedShift = swipeShift
        val worker = swipeWorker ?: SwipeWorker(this).also { swipeWorker = it }
        worker.decode(path, dictionary) { words, milliseconds ->
            swipeLastMs = milliseconds.toLong()
            // swipeBlind stays set when the result is stale, and is cleared only once a current
            // result arrives.
            if (destroyed || pending != swipeSerial || !swipeAllowedNow()) return@decode
            swipeBlind = false
            val word = words.firstOrNull { !personallyBlocked(it) && (profanityAllowed || it !in profanityWords) }
            if (word == null || swipeLastMs > 2000L) {
                showProposalMessage(getString(R.string.swipe_no_word), 2_000L)
                return@decode
            }
            val text = SwipeInsertion.text(word, typedShift, "")
            markEdit(true, text.length)
            appendLedger.clear()
            // A failed commit marks the edit state uncertain instead of retrying.
            if (currentInputConnection?.commitText(text, 1) != true) editorEdits.uncertain()
            if (shiftState != ShiftState.LOCKED) setShift(ShiftState.OFF)
            updateShiftFromEditor()
            scheduleRefresh()
        }
    }

    private fun commitSwipe(
        base: VerifiedWordTransaction.Snapshot,
        initial: VerifiedWordTransaction.Snapshot,
        word: String,
        candidates: List<String>,
        typedShift: ShiftState,
        replaced: Int = 0,
        spacing: SwipeSpacing,
    ) {
        // The editor must still equal the snapshot the swipe was decoded against, or nothing is
        // written.
        if (!swipeAllowedNow() || editorSnapshot() != initial) {
            cancelSwipeWork()
            return
        }
        syncLearnedState()
        if (personallyBlocked(word)) {
            cancelSwipeWork()
            scheduleRefresh()
            return
        }
        cancelRecentCorrection()
        val join = SwipeInsertion.lead(
            base.before,
            swipeCapitalizesI(),
            spacing.afterSwipe,
            spacing.joined,
        )
        val text = join.text + SwipeInsertion.text(word, typedShift, base.after, spacing.space)
        // A positive replaced overrides the lead's count of characters removed before the caret;
        // nothing after the caret is removed.
        val requested = WordEdits.Replacement(if (replaced > 0) replaced else join.replace, 0, text)
        // Anything other than exactly the requested replacement counts as failure.
        if (applyWordReplacement(requested, snapshot = initial) != requested) {
            cancelSwipeWork()
            showProposalMessage(getString(R.string.swipe_check_text), 2_000L)
            return
        }
        val receipt = verifiedWordReceipt ?: run {
            cancelSwipeWork()
            return
        }
        revisitTrace(CorrectionDiagnostics.Revisit.INSERT)
        personalLearning.reset(PersonalContextTrace.ResetReason.PASTE)
        completedPersonal = null
        boundaryPersonalContext = emptyList()
        personalWordOwned = false
        appendLedger.clear()
        typedRun.reset()
        autoSpaced = base.after.isEmpty()
        val at = SystemClock.uptimeMillis()
        // With before = "hello wo" and join.replace = 2, removedText is "wo" and start is
        // selection.end - 2.
        val removedText = base.before.takeLast(join.replace)
        recentCorrection.applied(
            correction = RecentWordCorrection.Word(
                identity = correctionIdentity(),
                removedText = removedText,
                separator = "",
                start = base.selection.end - join.replace,
                before = base.before.dropLast(join.replace),
                after = base.after,
                openedAt = at,
                swiped = true,
            ),
            replacementText = text,
            boundaryAt = at,
            separator = "",
        )
        lastAutocorrect = AutoCorrection(removedText, text, false)
        // Choices expire 5000 ms after the commit, matching the undo expiry posted below.
        swipeChoices = SwipeChoices(base, receipt, candidates, text, typedShift, at + 5_000L, spacing)
        // The receipt is kept when text follows the caret or no space was requested, so a swipe
        // starting on exactly this snapshot counts as following on.
        swipeUnspaced = if (base.after.isNotEmpty() || !spacing.space) receipt else null
        swipeUnspacedJoined = spacing.joined
        updateLead()
        // Removing first leaves one pending expiry and restarts its 5000 ms window.
        handler.removeCallbacks(expireCorrectionUndo)
        handler.postDelayed(expireCorrectionUndo, 5_000L)
        if (shiftState != ShiftState.LOCKED) setShift(ShiftState.OFF)
        updateShiftFromEditor()
        scheduleRefresh()
    }

    override fun slideAllowed(action: KeyAction): Boolean =
        slideGestures && viewShown && emojiQuery == null && panel == null && !inputIsSensitive &&
            currentInputConnection != null &&
            ((action == KeyAction.Space) ||
                (action == KeyAction.Backspace && stripOff != TypingRules.StripOff.TERMINAL))

    override fun onCursorSlide(delta: Int) {
        val input = currentInputConnection ?: return
        if (delta == 0 || !slideAllowed(KeyAction.Space)) return
        drainPendingKeys()
        val arrowKey = if (delta < 0) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
        // In TERMINAL mode no selection is read, so the slide falls back to arrow key events.
        val position = if (stripOff == TypingRules.StripOff.TERMINAL) null else observedSelection()
        val visibleBefore = position?.let { input.getTextBeforeCursor(96, 0)?.toString() }
        val visibleAfter = position?.let { input.getTextAfterCursor(96, 0)?.toString() }
        if (position != null && visibleBefore != null && visibleAfter != null) {
            val target = CursorGestures.caretTarget(
                position.start,
                position.end,
                visibleBefore,
                visibleAfter,
                delta,
            )
            // A target equal to the current collapsed caret leaves pending state untouched.
            if (target == position.start && target == position.end) return
            pendingPeriod = null
            pendingPeriodPersonalContext = emptyList()
            correctionDiagnostics.revisit(CorrectionDiagnostics.Revisit.SELECTION)
            caretLeftOwnPosition()
            input.setSelection(target, target)
            scheduleRefresh()
            return
        }
        pendingPeriod = null
        pendingPeriodPersonalContext = emptyList()
        correctionDiagnostics.revisit(CorrectionDiagnostics.Revisit.SELECTION)
        caretLeftOwnPosition()
        // One arrow key event per step of delta, e.g. delta = -3 sends three left presses.
        repeat(abs(delta)) {
            sendDownUpKeyEvents(arrowKey)
        }
    }

    override fun onDeleteSlide(words: Int) {
        val input = currentInputConnection ?: return
        if (!slideAllowed(KeyAction.Backspace)) return
        // The gesture is captured once; later calls reuse the same text and only recompute the
        // length.
        val gesture = deleteSlide ?: run {
            drainPendingKeys()
            if (hasEditorSelection()) return
            val expectedAnchor = expectedContext ?: return
            val caret = observedSelection() ?: return
            // Only a collapsed caret starts a delete slide.
            if (caret.start != caret.end) return
            val before = input.getTextBeforeCursor(400, 0)?.toString() ?: return
            // The editor text must end with what the keyboard expects there, or the slide does not
            // start.
            if (!before.endsWith(expectedAnchor)) return
            DeleteSlide(before, caret, editorEdits.generation).also { deleteSlide = it }
        }
        // Recomputed from the original text on every call, so sliding back shrinks the preview.
        gesture.length = CursorGestures.wordsLength(gesture.before, words)
        stripStatus = if (gesture.length == 0) {
            getString(R.string.delete_slide_none)
        } else {
            // Only the preview changes here; newlines show as ⏎ so a removed line break stays
            // visible.
            val removed = gesture.before.takeLast(gesture.length).trim().replace('\n', '⏎')
            getString(R.string.delete_slide_preview, removed)
        }
        hideCorrectionFeedback()
        dismissProposal()
        updateVoiceButton()
    }
}
