package dev.localtype.keyboard

import android.content.pm.ApplicationInfo
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.SystemClock
import android.text.InputType
import android.util.Log

class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {
    private lateinit var localModel: AdaptiveNgramModel
    private lateinit var blockedStore: BlockedWordStore

    private lateinit var corrector: Corrector

    @Volatile
    private var dictionary: WordDictionary = WordDictionary.EMPTY

    private lateinit var fieldVocabulary: CurrentVocabulary
    private lateinit var fieldPacks: WordPacks

    @Volatile
    private lateinit var language: LanguageProfile

    private lateinit var currency: KeyboardCurrency

    private lateinit var britishWords: BritishSpelling

    private val editorEdits = EditorEditState()
    private val correctionDiagnostics = CorrectionDiagnostics()

    private val trace = WordTrace()

    private lateinit var mode: KeyboardLayout.Mode
    private var suggestionsEnabled = false
    private var autoCapitalize = false
    private var autocorrectEnabled = false
    private var fieldAllowsAutocorrect = false
    private var autoSpaced = false
    private var selectionActive = false

    /** Text the keyboard believes it last left directly before the cursor. */
    private var expectedContext: String? = null

    /** Snapshot reported by the last verified word replacement. */
    private var verifiedWordReceipt: VerifiedWordTransaction.Snapshot? = null

    private var lastAutocorrect: AutoCorrection? = null
    private var britishSpelling = false
    private lateinit var keptWords: HashSet<String>
    private var pendingPeriod: DomainTyping.Pending? = null
    private var pendingPeriodWordVerified = false
    private lateinit var personalLearning: PersonalLearningCoordinator
    private lateinit var pendingPeriodPersonalContext: List<String>
    private var personalWordOwned = false
    private var keyContext: String? = null
    private var compatibilityEditorRestarted = false

    /** Returns the correction for [prefix] at the end of [context], or null when none applies. */
    private fun correctionFor(
        context: String,
        prefix: String,
        automaticOnly: Boolean,
        explicitSelection: Boolean = false
    ): String? {
        if (!blockedStore.ready || !autocorrectEnabled || !suggestionsEnabled) return null
        if (!automaticOnly && mode != KeyboardLayout.Mode.LETTERS) return null
        // Text after the cursor lets protected domains (codes, addresses and the like) stay exact.
        val after = currentInputConnection?.getTextAfterCursor(280, 0)?.toString()
        if (DomainTyping.protected_(context, after)) return null
        // Single-character prefixes are never corrected. Kept words are matched in lowercase.
        if (prefix.length < 2 || prefix.lowercase() in keptWords) return null
        if (isProtectedWord(prefix)) return null
        // Automatic corrections require an unrevisited trace with touches recorded for this exact
        // prefix.
        if (automaticOnly &&
            (trace.revisited || !trace.hasTouchesFor(prefix) ||
                !fieldAllowsAutocorrect || compatibilityEditorRestarted)
        ) return null
        // A capitalisation known for this field wins unless the user blocked it.
        if (!localModel.isAddedWord(prefix)) {
            val released = fieldVocabulary.capitalization(prefix)
            if (released != null && !personallyBlocked(released)) return released
        }
        val touches = trace.touchesFor(prefix)
        val previousWord = localModel.lastCompletedWord(context)
        val sentenceStart = localModel.isSentenceStart(context)
        // For context "Hello, wrld" and prefix "wrld", dropping 4 characters and trimming leaves
        // "Hello,", so afterComma is true.
        val afterComma = context.dropLast(prefix.length).trimEnd().endsWith(',')
        // Only strip suggestions the user didn't explicitly pick need this flag. It is set when
        // the prefix already has a dictionary completion or a field or pack candidate.
        val acceptAdviceNeedsBlacklist = !automaticOnly && !explicitSelection &&
            (dictionary.completions(prefix.lowercase(), 1).isNotEmpty() ||
                fieldVocabulary.candidates(prefix, previousWord).isNotEmpty() ||
                fieldPacks.candidates(prefix).isNotEmpty())
        val started = SystemClock.elapsedRealtimeNanos()
        val result = if (automaticOnly) {
            corrector.correct(prefix, touches, previousWord, sentenceStart, afterComma)
        } else {
            corrector.suggestForStrip(
                prefix, touches, previousWord, sentenceStart, afterComma,
                explicitSelection, acceptAdviceNeedsBlacklist
            )
        }
        if (automaticOnly) {
            correctionDiagnostics.count(
                if (result == null) CorrectionDiagnostics.Reason.NO_AUTOMATIC_CANDIDATE
                else CorrectionDiagnostics.Reason.AUTOMATIC_CANDIDATE
            )
        }
        // Logs only in debuggable builds, and records the prefix length and lookup time in
        // microseconds, never the text.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) Log.d(
            "LocalTypeDiag",
            "correction lookup len=${prefix.length} us=${(SystemClock.elapsedRealtimeNanos() - started) / 1_000}"
        )
        // The correction takes the casing the user typed for the prefix.
        val cased = result?.let { TypingRules.applyCase(british(it), prefix, false, capsLocked()) }
        // The block check runs on the cased, British-adjusted form that would actually be
        // inserted.
        return cased?.takeUnless { personallyBlocked(it) }
    }

    /** US spellings until the British preference is on AND the language is English. */
    private fun britishOn() = britishSpelling && language.english

    private fun poundFirst() = currency.poundFirst(britishOn())

    /** Returns the user's visible spelling, otherwise the preferred variant when safe. */
    private fun british(word: String) =
        if (britishOn() && spellings().display(word) == null) {
            // Normalised so that kept and added words match regardless of case.
            val normal = AdaptiveNgramModel.normalize(word)
            // Kept and added words keep the spelling they have.
            if (normal in keptWords || localModel.isAddedWord(normal)) {
                word
            } else {
                britishWords.of(word)
            }
        } else {
            word
        }

    private fun separatorEdit(separator: String): WordEdits.Separator {
        val snapshot = editorSnapshot()
        val context = snapshot?.before ?: currentContext()
        // The editor no longer holds what the keyboard last left, so the personal context is
        // dropped.
        expectedContext?.takeIf { context != it }?.let {
            personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE)
            personalWordOwned = false
        }
        val touchedPrefix = snapshot != null && trace.hasTouchesFor(localModel.activePrefix(context))
        // The first matching reason is counted, so field settings outrank a missing read, and so
        // on down the list.
        correctionDiagnostics.count(
            when {
                !autocorrectEnabled || !fieldAllowsAutocorrect || !suggestionsEnabled ->
                    CorrectionDiagnostics.Reason.FIELD
                snapshot == null -> CorrectionDiagnostics.Reason.MISSING_READ
                trace.revisited || !snapshot.selection.collapsed -> CorrectionDiagnostics.Reason.REVISITED
                compatibilityEditorRestarted -> CorrectionDiagnostics.Reason.RESTART
                !touchedPrefix -> CorrectionDiagnostics.Reason.UNTRACED
                else -> CorrectionDiagnostics.Reason.ELIGIBLE
            }
        )
        // The snapshot's trailing text is preferred, and the connection is read only when no
        // snapshot exists.
        val trailingContext = snapshot?.after ?: currentInputConnection
            ?.getTextAfterCursor(280, 0)
            ?.toString()
        val selectionPresent = snapshot?.let { !it.selection.collapsed } ?: hasEditorSelection()
        return WordEdits.separator(
            beforeCursor = context,
            afterCursor = trailingContext,
            selected = selectionPresent,
            separator = separator,
            revisitedTrace = trace.revisited,
            suggestionsEnabled = suggestionsEnabled,
            autocorrectEnabled = autocorrectEnabled && fieldAllowsAutocorrect && language.autocorrect,
            trailingProbeLimit = 280,
            touchedPrefix = touchedPrefix,
            standaloneI = !compatibilityEditorRestarted && language.english &&
                TypingRules.capitalizesLoneI(
                    currentInputEditorInfo?.inputType ?: InputType.TYPE_CLASS_TEXT,
                    autoCapitalize
                ),
            userChosenCapitals = autoSpaced && snapshot != null,
            wordRule = language.wordRule,
            correctionFor = { prefix -> correctionFor(context, prefix, automaticOnly = true) }
        ).copy(precondition = snapshot)
    }

    private fun hasEditorSelection(): Boolean {
        val selected = currentInputConnection?.getSelectedText(0)
        // selectionActive covers editors that report no selected text while a selection exists.
        return !selected.isNullOrEmpty() || selectionActive
    }

    /**
     * Applies a held period before [delimiter].
     * Returns true when the pending period was handled here.
     */
    private fun applyPendingPeriod(delimiter: String): Boolean {
        val pending = pendingPeriod ?: return false
        // The pending state is copied and cleared before any early return, so a held period is
        // consumed at most once, even when it isn't applied.
        val pendingContext = pendingPeriodPersonalContext.toList()
        val pendingWordVerified = pendingPeriodWordVerified
        pendingPeriodWordVerified = false
        pendingPeriod = null
        pendingPeriodPersonalContext = emptyList()
        if (!suggestionsEnabled || compatibilityEditorRestarted) return false
        // A changed word is only applied while autocorrection may touch it.
        if (pending.original != pending.corrected) {
            if (!autocorrectEnabled || !fieldAllowsAutocorrect ||
                pending.original.lowercase() in keptWords ||
                localModel.isAddedWord(pending.original) ||
                isProtectedWord(pending.original)
            ) {
                return false
            }
        }
        val edit = pending.edit(editorEdits.generation, editorSnapshot(), delimiter)
            ?: return false
        // A null or altered result cancels the correction but still reports the period as handled.
        // Some fallback paths have already committed the delimiter, and returning true stops the
        // caller from inserting it again.
        if (applyWordReplacement(edit.replacement, delimiter, edit.precondition) != edit.replacement) {
            cancelRecentCorrection()
            return true
        }
        appendRecentCorrection(delimiter, boundary = true)
        lastAutocorrect = if (edit.corrected) AutoCorrection(edit.prefix, edit.replacement.text) else null
        // Learn only from the applied edit, then start a fresh personal context.
        learnJustCompletedWord(edit, pendingWordVerified, touches = null, sentenceContext = pendingContext)
        personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE)
        // The boundary is the held period followed by the delimiter.
        if (edit.corrected) finishCorrection(edit, touches = emptyList(), boundary = ".$delimiter")
        return true
    }

    private fun correctionCommand(sent: Boolean): Boolean {
        if (!sent) correctionDiagnostics.count(CorrectionDiagnostics.Reason.COMMAND_REJECTED)
        return sent
    }

    /**
     * Applies [edit] through a verified editor transaction, committing [fallback] where the
     * editor can't be verified. Returns the applied replacement, or null.
     */
    private fun applyWordReplacement(
        edit: WordEdits.Replacement,
        fallback: String? = null,
        precondition: VerifiedWordTransaction.Snapshot? = null,
        readLimit: Int = 280
    ): WordEdits.Replacement? {
        // Cleared first, so every early return leaves no receipt from an earlier replacement.
        verifiedWordReceipt = null
        val connection = currentInputConnection ?: return null
        val generation = editorEdits.generation
        // A read counts as missing once editorEdits.generation has moved past the value captured
        // above, so a snapshot taken after another edit is never trusted.
        val live = {
            (if (readLimit == 280) editorSnapshot() else readEditorSnapshot(readLimit))
                ?.takeIf { editorEdits.generation == generation }
        }
        // The caller's snapshot is reused only for a plain insertion at the default read limit.
        val snapshot = if (readLimit == 280 && precondition != null &&
            edit.before == 0 && edit.after == 0
        ) precondition else live()
        // The editor changed since the caller read it: drop the edit and commit the fallback.
        val shouldPreflightNoncontiguous = precondition != null && precondition != snapshot
        if (shouldPreflightNoncontiguous) {
            cancelRecentCorrection()
            revisitTrace(CorrectionDiagnostics.Revisit.PRECONDITION)
            correctionDiagnostics.count(CorrectionDiagnostics.Reason.STALE)
            if (fallback != null) {
                val fallbackSelected = hasEditorSelection()
                markEdit(direct = !fallbackSelected, length = fallback.length)
                // commitText replaces any selected text, so the append is recorded only when
                // nothing was selected.
                if (connection.commitText(fallback, 1) && !fallbackSelected) {
                    recordAppend(snapshot?.before, fallback, keyContext)
                }
            }
            return null
        }
        // With a selection but no readable snapshot, only a plain insertion is committed. Nothing
        // is recorded because the insertion replaces the selection.
        if (snapshot == null && hasEditorSelection()) {
            markEdit()
            return if (edit.before == 0 && edit.after == 0 && connection.commitText(edit.text, 1)) {
                edit
            } else {
                null
            }
        } else if (snapshot == null) {
            // Without a readable editor, only plain text is committed and learning restarts.
            personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE)
            correctionDiagnostics.count(CorrectionDiagnostics.Reason.MISSING_READ)
            if (edit.before == 0 && edit.after == 0) {
                markEdit(direct = true, length = edit.text.length)
                if (connection.commitText(edit.text, 1)) recordAppend(null, edit.text, keyContext)
            } else if (fallback != null) {
                markEdit(direct = true, length = fallback.length)
                if (connection.commitText(fallback, 1)) recordAppend(null, fallback, keyContext)
            }
            revisitTrace(CorrectionDiagnostics.Revisit.FALLBACK)
            return null
        }
        // After a compatibility restart, insert the fallback instead of deleting text.
        val safeEdit = if (compatibilityEditorRestarted &&
            (edit.before > 0 || edit.after > 0) && fallback != null
        ) WordEdits.Replacement(0, 0, fallback) else edit

        // The selection seen in the snapshot is recorded before the transaction starts.
        if (!snapshot.selection.collapsed) editorEdits.select(snapshot.selection.start, snapshot.selection.end)

        var committedReceipt: VerifiedWordTransaction.Snapshot? = null
        var result: WordEdits.Replacement?
        connection.beginBatchEdit()
        // The transaction may end the batch edit itself.
        var batchOpen = true
        try {
            result = VerifiedWordTransaction.apply(
                edit = safeEdit,
                snapshot = snapshot,
                preferRange = TypingRules.prefersRangeReplacement(
                    currentInputEditorInfo?.inputType ?: InputType.TYPE_CLASS_TEXT,
                    Build.VERSION.SDK_INT
                ),
                readSnapshot = live,
                deleteBeforeInsert = { start, end, text ->
                    markEdit(length = text.length, before = safeEdit.before, after = safeEdit.after)
                    correctionCommand(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                            connection.replaceText(start, end, text, 1, null)
                    )
                },
                setSelection = { start, end ->
                    editorEdits.select(start, end)
                    correctionCommand(connection.setSelection(start, end))
                },
                commitWord = { text ->
                    val noncontiguous = safeEdit.before != 0 || safeEdit.after != 0
                    markEdit(direct = !noncontiguous, length = text.length, before = 0)
                    connection.commitText(text, 1).also { sent ->
                        if (sent && !noncontiguous) recordAppend(snapshot.before, text, keyContext)
                    }.let(::correctionCommand)
                },
                committed = { committedReceipt = it },
                releaseBatch = {
                    batchOpen = false
                    connection.endBatchEdit()
                }
            )
        } finally {
            // The transaction may already have closed the batch through releaseBatch. The flag
            // makes sure endBatchEdit runs exactly once, even if apply throws.
            if (batchOpen) connection.endBatchEdit()
        }
        val committed = result ?: run {
            // The result could not be verified, so the editor state is unknown.
            personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE)
            editorEdits.uncertain()
            expectedContext = null
            revisitTrace(CorrectionDiagnostics.Revisit.UNSAFE_READ)
            correctionDiagnostics.count(CorrectionDiagnostics.Reason.UNVERIFIED)
            return null
        }
        expectedContext = (snapshot.before.dropLast(committed.before) + committed.text).takeLast(280)
        verifiedWordReceipt = committedReceipt
        return committed
    }

}
