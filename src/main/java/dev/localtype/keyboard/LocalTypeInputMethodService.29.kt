package dev.localtype.keyboard

import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Debug
import android.os.SystemClock
import android.view.inputmethod.ExtractedTextRequest
import java.util.Locale

class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {

    @Volatile
    private var dictionary: WordDictionary = WordDictionary.EMPTY
    @Volatile
    private var language: LanguageProfile
    private lateinit var corrector: Corrector
    private lateinit var localModel: AdaptiveNgramModel

    private lateinit var blockedStore: BlockedWordStore

    private lateinit var personalLearning: PersonalLearningCoordinator
    private val editorEdits: EditorEditState
    private val recentCorrection: RecentWordCorrection
    private val ownedSpacing = OwnedSpacing()
    private val correctionDiagnostics: CorrectionDiagnostics
    private val correctionLogPolicy: String
    private val trace: WordTrace

    private var autoSpaced: Boolean = false
    private var panel: KeyboardPanel? = null
    private var viewShown = false
    private var accommodationAnchor: SmallAccommodations.Anchor? = null
    private var capsLockUsedForWord = false
    private var compatibilityEditorRestarted = false
    private var dictionaryGeneration = 0
    private var personalWordOwned = false
    private var proofreading = false
    private var proposal: ProofreadProposal? = null

    private var boundaryPersonalContext: List<String> = emptyList()
    private var fieldVocabulary: CurrentVocabulary
    private var fieldPacks: WordPacks

    private var lastAutocorrect: AutoCorrection? = null

    private var autocorrectEnabled = false
    private var keptWords = HashSet<String>()
    private val fieldKeptWords = HashSet<String>()
    @Volatile
    private var profanityWords: Set<String>
    private var profanityAllowed = false
    private var suggestionsEnabled = false
    private var fieldAllowsAutocorrect = false
    private var verifiedWordReceipt: VerifiedWordTransaction.Snapshot? = null
    private var correctionMeasurementDepth = 0
    private var addedCorrectionCpu = 0L

    private fun observedSelection(): EditorEditState.Selection? {
        val ic = currentInputConnection ?: return null
        val request = ExtractedTextRequest().apply {
            hintMaxChars = 280
            hintMaxLines = 1
        }
        // When the editor returns no extracted text, the selection comes from getSurroundingText
        // instead.
        val current = ic.getExtractedText(request, 0) ?: return surroundingSnapshot(280)?.selection
        val selection = EditorEditState.Selection(
            start = current.selectionStart + current.startOffset,
            end = current.selectionEnd + current.startOffset,
        )
        // Editors report -1 when there is no selection, so a negative result is dropped.
        return selection.takeIf { it.start >= 0 && it.end >= 0 }
    }

    private fun editorSnapshot(): VerifiedWordTransaction.Snapshot? {
        val stage = CorrectionDiagnostics.Stage.RECEIPT
        // Only the outermost measurement records CPU time, so nested stages are not counted twice.
        val nested = correctionMeasurementDepth++ > 0
        val started = if (nested) 0L else Debug.threadCpuTimeNanos()
        try {
            return readEditorSnapshot()
        } finally {
            correctionMeasurementDepth--
            if (!nested) {
                // Clamped at zero so a negative reading never lowers the totals.
                val elapsed = (Debug.threadCpuTimeNanos() - started).coerceAtLeast(0L)
                addedCorrectionCpu += elapsed
                correctionDiagnostics.recordStageCpu(stage, elapsed)
            }
        }
    }

    private fun readEditorSnapshot(limit: Int = 280): VerifiedWordTransaction.Snapshot? {
        val ic = currentInputConnection ?: return null
        val request = ExtractedTextRequest().apply {
            // Room for limit characters on each side of the cursor plus one; with the default 280
            // that asks for 561.
            hintMaxChars = limit + limit + 1
        }
        val current = ic.getExtractedText(request, 0) ?: return surroundingSnapshot(limit)
        // A partial extract (partialStartOffset >= 0) covers only a changed range, so no snapshot
        // is built from it.
        if (current.partialStartOffset >= 0) return null
        return VerifiedWordTransaction.window(
            current.text?.toString(),
            current.startOffset,
            current.selectionStart,
            current.selectionEnd,
            limit,
        )
    }
    private fun surroundingSnapshot(limit: Int): VerifiedWordTransaction.Snapshot? {
        // getSurroundingText returning SurroundingText needs API 31; older devices get no fallback
        // snapshot.
        if (Build.VERSION.SDK_INT < 31) return null
        val surrounding = currentInputConnection?.getSurroundingText(limit, limit, 0)
            ?: return null
        return VerifiedWordTransaction.window(
            value = surrounding.text.toString(),
            startOffset = surrounding.offset,
            selectionStart = surrounding.selectionStart,
            selectionEnd = surrounding.selectionEnd,
            windowChars = limit,
        )
    }

    private fun undoAutocorrect(): Boolean {
        val undo = lastAutocorrect ?: return false
        // Cleared before any check, so an autocorrection can be undone at most once, even when the
        // undo fails below.
        lastAutocorrect = null
        val ic = currentInputConnection ?: return false
        val before = ic.getTextBeforeCursor(undo.committed.length, 0)?.toString()
        // Undo only while the text right before the cursor is still exactly the committed word.
        if (before != undo.committed) return false
        val original = recentCorrection.undo
        val restored = applyWordReplacement(
            WordEdits.Replacement(undo.committed.length, 0, undo.original),
            readLimit = maxOf(
                280,
                undo.committed.length,
                undo.original.length,
            ),
        )
        // A null result is still reported as handled, but personal learning is not undone and the
        // original word is not kept.
        if (restored == null) {
            cancelRecentCorrection()
            return true
        }
        personalWordOwned = false
        personalLearning.undo(undo.personal)
        original?.let { logRepair(it.word, it.replacement, 'U') }
        cancelRecentCorrection()
        // Keeping the restored word puts it in keptWords, which accommodationProtected checks.
        if (undo.keep) keepWord(undo.original)
        return true
    }

    private fun keepWord(word: String, personal: Boolean = fieldLearnsWords) {
        // Locale.ROOT keeps the lookup key the same whatever the device locale.
        val key = word.lowercase(Locale.ROOT)
        if (personallyBlocked(word)) return
        // Only words newly added to keptWords, and not learned personally, go into fieldKeptWords.
        if (keptWords.add(key) && !personal) fieldKeptWords.add(key)
        // Words with capitals after the first letter keep their exact spelling.
        if (personal && word.drop(1).any(Char::isUpperCase)) {
            spellings().change(word, WordSpellings.added(word), localModel::applySpellingChange)
        }
        corrector.forgetRecentAnswers()
    }

    private fun blockedLoadFailed(): Boolean = (::blockedStore.isInitialized && !blockedStore.ready && blockedStore.failed)

    /**
     * Until the blocked store is ready, every word counts as blocked.
     */
    private fun personallyBlocked(word: String): Boolean = !blockedStore.ready ||
        BlockedWords.contains(blockedStore.words, word)

    private fun blockedOutput(text: String): Boolean = !blockedStore.ready ||
        BlockedWords.blocksText(blockedStore.words, text)

    /**
     * Nothing may be learned until the blocked store is ready.
     */
    private fun mayLearnWord(word: String, context: List<String> = emptyList()): Boolean =
        blockedStore.ready && BlockedWords.mayLearn(blockedStore.words, context, word)

    private fun spellings(): WordSpellingStore = WordSpellingStore.get(this, language)

    private fun correctionIdentity(): RecentWordCorrection.Identity =
        RecentWordCorrection.Identity(editorEdits.generation, dictionaryGeneration, correctionLogPolicy)

    /**
     * Every condition must hold; any open proposal, panel, proofreading or caps lock turns
     * accommodations off.
     */
    private fun smallAccommodationsAllowed(): Boolean = fieldLearnsWords && autocorrectEnabled && fieldAllowsAutocorrect &&
        suggestionsEnabled && viewShown && !compatibilityEditorRestarted && !proofreading && proposal == null &&
        panel == null && !capsLocked()

    private fun accommodationProtected(word: String): Boolean {
        val normalized = AdaptiveNgramModel.normalize(word)
        return normalized in keptWords || localModel.isAddedWord(normalized) || isProtectedWord(normalized) ||
            fieldVocabulary.contains(normalized) || fieldPacks.contains(normalized) ||
            (!profanityAllowed && normalized in profanityWords)
    }

    /**
     * A word counts as ordinary only if the dictionary knows it and nothing protects it.
     */
    private fun ordinarySpacingWord(word: String): Boolean = dictionary.contains(AdaptiveNgramModel.normalize(word)) &&
        !accommodationProtected(word) && !DomainTyping.protected(word, "")

    private fun typeClosingParenthesis() {
        val snapshot = editorSnapshot()
        // The offer is worked out from the snapshot taken before ")" is typed.
        val spacingOffer = snapshot?.takeIf { smallAccommodationsAllowed() && !capsLockUsedForWord }?.let {
            ownedSpacing.closing(correctionIdentity(), it, SystemClock.uptimeMillis(), ::ordinarySpacingWord)
        }
        // Pending spacing state is reset whether or not an offer was made.
        ownedSpacing.reset()
        val replacement = WordEdits.Replacement(0, 0, ")")
        // The offer is used only if the editor applied exactly the requested ")".
        if (applyWordReplacement(replacement, ")", snapshot) == replacement) {
            appendRecentCorrection(")", boundary = true)
            val output = verifiedWordReceipt
            if (output != null && spacingOffer != null) {
                offerSmallAccommodation(spacingOffer, output)
            }
        }
        // These resets run even when the ")" was not applied.
        personalWordOwned = false
        autoSpaced = false
        trace.finish()
        updateShiftFromEditor()
    }

    private fun finishSmallAccommodation(edit: WordEdits.Separator, verified: Boolean): Boolean {
        val stage = CorrectionDiagnostics.Stage.FINALIZATION
        // Same outermost-only CPU measurement as editorSnapshot, recorded under FINALIZATION.
        val nested = correctionMeasurementDepth++ > 0
        val started = if (nested) 0L else Debug.threadCpuTimeNanos()
        try {
            return finishSmallAccommodationMeasured(edit, verified)
        } finally {
            correctionMeasurementDepth--
            if (!nested) {
                val elapsed = (Debug.threadCpuTimeNanos() - started).coerceAtLeast(0L)
                addedCorrectionCpu += elapsed
                correctionDiagnostics.recordStageCpu(stage, elapsed)
            }
        }
    }

    private fun finishSmallAccommodationMeasured(edit: WordEdits.Separator, verified: Boolean): Boolean {
        // The previous anchor is taken and cleared first, so every early return leaves none
        // behind.
        val keyboardAnchor = accommodationAnchor
        accommodationAnchor = null
        val snapshot = verifiedWordReceipt ?: return false
        if (!verified || !edit.learningEligible || edit.corrected || !smallAccommodationsAllowed()) return false
        val now = SystemClock.uptimeMillis()
        val identity = correctionIdentity()
        // Offers are tried in order: completed spacing, missing comma space, then word
        // accommodations; the first one found wins.
        ownedSpacing.completed(
            identity,
            snapshot,
            edit.prefix,
            now,
            ordinarySpam = !capsLockUsedForWord && ordinarySpacingWord(edit.prefix),
        )?.let { offer ->
            offerSmallAccommodation(offer, snapshot)
            return true
        }
        ownedSpacing.missingCommaSpace(
            identity,
            snapshot,
            edit.prefix,
            now,
            ordinarySpam = !capsLockUsedForWord && ordinarySpacingWord(edit.prefix),
        )?.let { offer ->
            offerSmallAccommodation(offer, snapshot)
            return true
        }
        // Word accommodations are English only.
        if (!language.english) return false
        // The anchor is stored even if no word offer follows, so finishCommaSpacing can use it.
        val anchor = SmallAccommodations.remember(
            identity = identity,
            snapshot = snapshot,
            original = edit.prefix,
            timeMs = now,
            structuralOwner = verified,
            unavailable = accommodationProtected(edit.prefix) || capsLockUsedForWord,
        )
        accommodationAnchor = anchor
        // The previous word's anchor and the new one are both passed in.
        val offer = SmallAccommodations.word(
            anchor = keyboardAnchor,
            replacementAnchor = anchor,
            identity = identity,
            snapshot = snapshot,
            previousWord = boundaryPersonalContext.lastOrNull(),
            timeMs = now,
            observedWord = dictionary.contains(AdaptiveNgramModel.normalize(edit.prefix)),
            rejectWordCaseRepair = capsLockUsedForWord,
        ) ?: return false
        offerSmallAccommodation(offer, snapshot)
        return true
    }

    private fun finishDotSpace(edit: WordEdits.Separator): Boolean {
        val snapshot = verifiedWordReceipt ?: return false
        if (!smallAccommodationsAllowed() || capsLockUsedForWord || edit.corrected) return false
        val offer = ownedSpacing.dotSpace(
            identity = correctionIdentity(),
            snapshot = snapshot,
            previousWord = edit.prefix,
            timeMs = SystemClock.uptimeMillis(),
            ordinarySpam = { first, second ->
                finishDotSpaceCommon(first) && finishDotSpaceCommon(second)
            },
        ) ?: return false
        offerSmallAccommodation(offer, snapshot)
        return true
    }

    private fun finishCommaSpacing(punctuation: String) {
        val stage = CorrectionDiagnostics.Stage.FINALIZATION
        // Same outermost-only CPU measurement as editorSnapshot, recorded under FINALIZATION.
        val nested = correctionMeasurementDepth++ > 0
        val started = if (nested) 0L else Debug.threadCpuTimeNanos()
        try {
            finishCommaSpacingMeasured(punctuation)
        } finally {
            correctionMeasurementDepth--
            if (!nested) {
                val elapsed = (Debug.threadCpuTimeNanos() - started).coerceAtLeast(0L)
                addedCorrectionCpu += elapsed
                correctionDiagnostics.recordStageCpu(stage, elapsed)
            }
        }
    }

    private fun finishCommaSpacingMeasured(punctuation: String) {
        val anchor = accommodationAnchor
        // The anchor is consumed here, so a comma offer is tried at most once per anchor.
        accommodationAnchor = null
        if (autoSpaced || !smallAccommodationsAllowed() || anchor == null ||
            accommodationProtected(anchor.original)) return
        val snapshot = verifiedWordReceipt ?: return
        val offer = SmallAccommodations.comma(
            anchor = anchor,
            identity = correctionIdentity(),
            snapshot = snapshot,
            timeMs = SystemClock.uptimeMillis(),
            punctuation = punctuation,
        ) ?: return
        offerSmallAccommodation(offer, snapshot)
    }

    /**
     * Both words around the dot must be ordinary and have a dictionary score of at least 40.
     */
    private fun finishDotSpaceCommon(previousWord: String): Boolean =
        ordinarySpacingWord(previousWord) && dictionary.score(AdaptiveNgramModel.normalize(previousWord)) >= 40

    companion object
}
