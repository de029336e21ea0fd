package dev.localtype.keyboard

import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {
    private val handler = Handler(Looper.getMainLooper())
    private val editorEdits = EditorEditState()
    private var expectedContext: String? = null
    private var keyContext: String? = null
    private var autoSpaced = false
    private var pendingPeriod: DomainTyping.Pending? = null
    private var pendingPeriodWordVerified = false
    private var pendingPeriodPersonalContext: List<String> = emptyList()
    private var lastAutocorrect: AutoCorrection? = null
    private var correctionOffer: String? = null
    private var accommodationAnchor: SmallAccommodations.Anchor? = null
    private val ownedSpacing = OwnedSpacing()
    private var addedCorrectionCpu = 0L
    private var verifiedWordReceipt: VerifiedWordTransaction.Snapshot? = null
    private var fieldIdentity: String? = null
    private var personalWordOwned = false
    private var capsLockUsedForWord = false
    private val correctionDiagnostics = CorrectionDiagnostics()
    private val trace = WordTrace()
    private var learningAllowed = false
    private var logAllowed = false
    private var replayingKeys = false
    private var heldKeysSent = 0L
    private var heldKeysReplayed = 0L
    private var heldKeysDropped = 0L
    private val typedRun = TypedRun()
    private val pendingKeysDrain = Runnable { drainPendingKeys() }
    private val pendingKeysExpiry = Runnable { expirePendingKeys() }
    private val pendingKeys = PendingKeys<HeldKey>()
    private lateinit var localModel: AdaptiveNgramModel
    private lateinit var personalLearning: PersonalLearningCoordinator
    @Volatile
    private var language: LanguageProfile = LanguageProfile.DEFAULT
    private var shiftState = KeyboardView.ShiftState.OFF

    // A raw key is committed as-is on replay instead of being dispatched again.
    private class HeldKey(val action: KeyAction, val touch: Touch?, val raw: Boolean = false)

    /**
     * Returns true when the key is consumed here, held or dropped. With nothing held, a key is
     * held only when the field is probed and the editor gives no text before the cursor.
     */
    private fun holdForRestart(action: KeyAction, touch: Touch?): Boolean {
        if (!TypingRules.editsText(action)) return false
        if (pendingKeys.isEmpty()) {
            if (!pendingKeys.probes(fieldIdentity)) return false
            val c = currentInputConnection ?: return false
            keyContext = c.getTextBeforeCursor(280, 0)?.toString()
            // The editor answered, so the key does not need to be held.
            if (keyContext != null) return false
        }
        val now = SystemClock.uptimeMillis()
        /**
         * A full queue counts the key as dropped but still reports it handled, so it is never
         * typed ahead of the keys already held.
         */
        if (pendingKeys.hold(heldKeyFor(action, touch), fieldIdentity, now) == PendingKeys.Hold.FULL) {
            heldKeysDropped++
            return true
        }
        /**
         * Only one expiry callback is pending at a time, and its delay is at least 1 ms even when
         * the window has already run out.
         */
        handler.removeCallbacks(pendingKeysExpiry)
        handler.postDelayed(pendingKeysExpiry, pendingKeys.remainingMs(now).coerceAtLeast(1))
        return true
    }

    private fun requeueKey(action: KeyAction, touch: Touch?) {
        // During replay the key was already shifted and its layer switched when first held, so it
        // is wrapped as-is; heldKeyFor would apply shift and layer changes a second time.
        val held = if (replayingKeys) HeldKey(action, touch) else heldKeyFor(action, touch)
        val now = SystemClock.uptimeMillis()
        if (pendingKeys.holdFirst(held, fieldIdentity, now) == PendingKeys.Hold.FULL) {
            heldKeysDropped++
            return
        }
        handler.removeCallbacks(pendingKeysExpiry)
        handler.postDelayed(pendingKeysExpiry, pendingKeys.remainingMs(now).coerceAtLeast(1))
    }

    /**
     * Shift and layer changes are applied when the key is held, so keys typed after it see the
     * same state as if it had been typed live. A one-shot shift is cleared only by a letter.
     */
    private fun heldKeyFor(action: KeyAction, touch: Touch?): HeldKey {
        if (action is KeyAction.Text) {
            val typed = action.value.firstOrNull()
            val text = if (shiftState != KeyboardView.ShiftState.OFF) TypingRules.shifted(action.value) else action.value
            if (shiftState == KeyboardView.ShiftState.ON && typed?.isLetter() == true) setShift(KeyboardView.ShiftState.OFF)
            if (action.value.length == 1 && typed != null && "'\u2019".contains(typed) && onSymbols()) setMode(fieldLayer())
            return HeldKey(KeyAction.Text(text), touch)
        }
        if (action == KeyAction.Space) {
            if (onSymbols()) setMode(fieldLayer())
        }
        return HeldKey(action, touch)
    }

    /**
     * probe=true stops at the first key whose context cannot be read and keeps the rest held.
     * probe=false, from expiry, sends keys even with a null context.
     */
    private fun drainPendingKeys(probe: Boolean = true) {
        handler.removeCallbacks(pendingKeysDrain)
        if (pendingKeys.isEmpty()) return
        // With no connection nothing can be sent, so every held key counts as dropped.
        if (!probe && currentInputConnection == null) {
            heldKeysDropped += pendingKeys.clear()
            handler.removeCallbacks(pendingKeysExpiry)
            return
        }
        replayingKeys = true
        try {
            while (!pendingKeys.isEmpty()) {
                val c = currentInputConnection ?: break
                val context = rawContext() ?: if (probe) break else null
                val held = pendingKeys.next() ?: break
                pendingKeys.progressed(SystemClock.uptimeMillis())
                // Raw keys bypass dispatch. With a null context expectedContext becomes null, so
                // the next key is not matched against it.
                if (held.raw) {
                    val text = (held.action as KeyAction.Text).value
                    markEdit(true, text.length)
                    if (c.commitText(text, 1)) {
                        recordAppend(context, text)
                        expectedContext = context?.plus(text)?.takeLast(280)
                    }
                    continue
                }
                if (probe) heldKeysReplayed++ else heldKeysSent++
                keyContext = context
                val start = addedCorrectionCpu
                // The finally block records CPU time for the key even when dispatch throws.
                try {
                    dispatchKey(held.action, held.touch, true)
                } finally {
                    correctionDiagnostics.recordKeyCpu(addedCorrectionCpu - start)
                }
            }
        } finally {
            replayingKeys = false
        }
        handler.removeCallbacks(pendingKeysExpiry)
        // Shift is recomputed from the editor only once every held key is out. Otherwise expiry is
        // re-armed for the remainder.
        if (pendingKeys.isEmpty()) updateShiftFromEditor() else handler.postDelayed(pendingKeysExpiry, pendingKeys.remainingMs(SystemClock.uptimeMillis()).coerceAtLeast(1))
    }

    private fun expirePendingKeys() {
        val now = SystemClock.uptimeMillis()
        // The count is taken before expire() runs, so DROP adds the keys held at that moment.
        val held = pendingKeys.size
        when (pendingKeys.expire(fieldIdentity, now)) {
            PendingKeys.Expiry.NONE -> Unit
            PendingKeys.Expiry.WAIT -> {
                handler.removeCallbacks(pendingKeysExpiry)
                handler.postDelayed(pendingKeysExpiry, pendingKeys.remainingMs(now).coerceAtLeast(1))
            }
            PendingKeys.Expiry.SEND -> drainPendingKeys(false)
            PendingKeys.Expiry.DROP -> heldKeysDropped += held
        }
    }

    private fun typeText(value: String, touch: Touch? = null) {
        if (value.isEmpty()) return
        val c = currentInputConnection ?: return
        val selected = hasEditorSelection()
        val typed = value[0]
        lastAutocorrect = null
        // After an auto-space with no selection, ")" goes through the punctuation path instead,
        // and owned spacing is reset first.
        if (value == ")") {
            if (!autoSpaced || selected) {
                typeClosingParenthesis()
                return
            }
            ownedSpacing.reset()
        }
        if (value.length == 1 && (!autoSpaced || selected) && TypingRules.attachesToPreviousWord(typed)) {
            appendRecentCorrection(value, boundary = true)
            correctionOffer = null
            val separator = separatorEdit(value)
            if (value == ".") {
                // A zero-length replacement inserts the period without changing the word.
                // Completing the word is left to the pending period built below.
                val noop = WordEdits.Replacement(0, 0, value)
                if (applyWordReplacement(noop, value, separator.precondition) == noop && separator.learningEligible) verifiedWordReceipt?.let { snapshot ->
                    val personalContext = if (fieldLearnsWords && personalWordOwned) {
                        personalLearning.context(separator.precondition!!.before.dropLast(separator.prefix.length)).toList()
                    } else emptyList()
                    pendingPeriodPersonalContext = personalContext
                    val learningEligible = logAllowed && trace.hasTouchesFor(separator.prefix)
                    pendingPeriod = DomainTyping.Pending(
                        editorEdits.generation,
                        snapshot,
                        separator.prefix,
                        if (separator.replacement.before > 0) separator.replacement.text.dropLast(1) else separator.prefix,
                        separator.precondition!!.before.dropLast(separator.prefix.length),
                        learningEligible,
                    )
                    pendingPeriodWordVerified = personalWordOwned && trace.hasTouchesFor(separator.prefix)
                    ownedSpacing.dotTyped(
                        correctionIdentity(),
                        snapshot,
                        separator.prefix,
                        SystemClock.uptimeMillis(),
                        pendingPeriodWordVerified &&
                            !separator.corrected &&
                            smallAccommodationsAllowed() &&
                            !capsLockUsedForWord &&
                            language.words &&
                            ordinarySpacingWord(separator.prefix),
                    )
                }
                autoSpaced = false
                trace.finish()
                updateShiftFromEditor()
                return
            }
            val word = separator.learningEligible && personalWordOwned && trace.hasTouchesFor(separator.prefix)
            val correctionTouches = trace.touchesFor(separator.prefix)
            val completedTouches = trace.touchesFor(separator.prefix)
            // A corrected word's touches are not learned, so the correction is not treated as
            // typed input.
            val learningTouches = completedTouches.takeIf { learningAllowed && separator.learningEligible && !separator.corrected }
            val typedEdit = applyWordReplacement(separator.replacement, value, separator.precondition) ?: return
            // Recorded only when the whole replacement went in.
            if (typedEdit == separator.replacement && separator.corrected) {
                lastAutocorrect = AutoCorrection(separator.prefix, separator.replacement.text)
            }
            autoSpaced = false
            trace.finish()
            if (typedEdit == separator.replacement) {
                learnJustCompletedWord(separator, word, learningTouches)
                finishCorrection(separator, correctionTouches)
                if (value in setOf(",", "!", "?")) finishCommaSpacing(value)
                if (value == ",") verifiedWordReceipt?.let { snapshot ->
                    ownedSpacing.commaTyped(
                        correctionIdentity(),
                        snapshot,
                        separator.prefix,
                        SystemClock.uptimeMillis(),
                        word &&
                            !separator.corrected &&
                            smallAccommodationsAllowed() &&
                            ordinarySpacingWord(separator.prefix),
                    )
                }
                if (value in setOf(":", ";", "!", "?")) {
                    val anchor = accommodationAnchor
                    // The anchor is used once and cleared even when there is no receipt.
                    accommodationAnchor = null
                    verifiedWordReceipt?.let { snapshot ->
                        val evidence = if (value in setOf(":", ";")) anchor != null && ordinarySpacingWord(anchor.original) else word && !separator.corrected && ordinarySpacingWord(separator.prefix)
                        ownedSpacing.punctuationTyped(
                            correctionIdentity(),
                            snapshot,
                            separator.prefix,
                            value,
                            SystemClock.uptimeMillis(),
                            evidence && smallAccommodationsAllowed() && !capsLockUsedForWord,
                            anchor,
                        )
                    }
                }
            }
            updateShiftFromEditor()
            return
        }
        // Held text was shifted in heldKeyFor when it was held, so replayed text is not shifted
        // again.
        val text = if (shiftState != KeyboardView.ShiftState.OFF && !replayingKeys) TypingRules.shifted(value) else value
        val commitDelta = if (shiftState != KeyboardView.ShiftState.OFF && !replayingKeys) {
            TypingRules.shifted(value).length
        } else {
            value.length
        }
        val before = rawContext()
        // The editor answered an earlier read for this key but not this one, so the key goes back
        // to the front of the queue instead of being typed against unknown text.
        if (before == null && keyContext != null) {
            requeueKey(KeyAction.Text(value), touch)
            return
        }
        val context = before.orEmpty()
        // The context matches only when there is no selection, the text is readable, and it equals
        // what this keyboard last committed. Anything else means the text changed elsewhere, so
        // personal learning restarts.
        val contextMatches = !selected && before != null && (expectedContext == null || context == expectedContext)
        if (!contextMatches) {
            personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE)
            personalWordOwned = false
        }
        val prefix = localModel.activePrefix(context)
        val marks = language.marks
        // Apostrophes, hyphens and language marks continue a word only after a letter.
        val typedWordKey = typed.isLetter() ||
            (typed in "'\u2019-" || typed in marks) && prefix.isNotEmpty()
        // A multi-character value counts as a word only in non-English word languages, and only
        // when it is all letters and marks.
        val learnedWord = typedWordKey &&
            (value.length == 1 ||
                !language.english &&
                language.words &&
                value.all { it.isLetter() || it in marks })
        if (learnedWord) {
            // The first letter decides whether the word is owned and resets the caps-lock flag for
            // it.
            if (prefix.isEmpty()) {
                personalWordOwned = contextMatches && fieldLearnsWords && typed.isLetter()
                capsLockUsedForWord = false
            }
            if (typed.isLetter() && capsLocked()) capsLockUsedForWord = true
            var possible = trace.letter(prefix, if (typed.isLetter()) touch else null)
            // Each further character is traced without a touch. For example, "ab" after "x" traces
            // "x" with the touch and then "xa".
            for (index in 1 until value.length) {
                val nativePossible = trace.letter(prefix + value.take(index), null)
                possible = possible || nativePossible
            }
            if (possible) correctionDiagnostics.revisit(CorrectionDiagnostics.Revisit.LETTER_PREFIX)
        } else {
            personalWordOwned = false
            trace.finish()
        }
        val edit = WordEdits.attachPunctuation(context, value, autoSpaced, selected)
        autoSpaced = if (edit != null) {
            val replacement = applyWordReplacement(edit, value) ?: return
            val appliedEntirely = replacement == edit
            if (typed in ".!?\n") personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE) else if (typed in "'\u2019") personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE)
            if (typed in "'\u2019") revisitTrace(CorrectionDiagnostics.Revisit.APOSTROPHE)
            // Auto-space survives only when the whole edit applied and the edit itself adds the
            // space.
            appliedEntirely && edit.autoSpaced
        } else {
            markEdit(!selected, commitDelta)
            if (c.commitText(text, 1)) {
                if (!selected) recordAppend(before, text, keyContext) else if (hostsAllowed) typedRun.appended(before, text)
                // Capped at 280 characters, the same window that is read from the editor.
                expectedContext = (context + text).takeLast(280)
                appendRecentCorrection(text, boundary = !learnedWord && !typed.isLetter() && typed !in "'\u2019-")
            } else {
                // A failed commit leaves the editor state uncertain, so the expected context is
                // dropped.
                editorEdits.uncertain()
                revisitTrace(CorrectionDiagnostics.Revisit.COMMIT_FAILED)
                expectedContext = null
            }
            false
        }
        if (shiftState == KeyboardView.ShiftState.ON && typed.isLetter() && !replayingKeys) setShift(KeyboardView.ShiftState.OFF)
        if (value.length == 1 && typed in "'\u2019" && onSymbols() && !replayingKeys) setMode(fieldLayer())
        if (!typed.isLetter() || TypingRules.capitalizesEveryLetter(currentInputEditorInfo?.inputType ?: 0)) updateShiftFromEditor()
    }
}
