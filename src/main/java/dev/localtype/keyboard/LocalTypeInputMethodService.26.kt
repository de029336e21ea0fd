package dev.localtype.keyboard

import android.inputmethodservice.InputMethodService

class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {
    private var autoSpaced = false
    private var capsLockUsedForWord = false
    private var completedPersonal: PersonalLearningCoordinator.Contribution? = null
    @Volatile
    private var corpusPrior: CorpusPrior? = null
    private lateinit var corrector: Corrector
    private var expansion: Expansions.Offer? = null
    private var keyContext: String? = null
    private var keyboardView: KeyboardView? = null
    private var lastAutocorrect: AutoCorrection? = null
    private lateinit var learningStore: JournalLearningStore
    private lateinit var localModel: AdaptiveNgramModel
    private var logAllowed = false
    private var modelMutated = false
    private lateinit var personalLearning: PersonalLearningCoordinator
    private var personalWordOwned = false
    private var rememberedDomains: RememberedDomains? = null
    private var snapshotClean = false
    private lateinit var touchOffsetStore: TouchOffsetStore
    private var verifiedWordReceipt: VerifiedWordTransaction.Snapshot? = null
    private var boundaryPersonalContext: List<String> = emptyList()
    private var touchOffsets = TouchOffsets()
    @Volatile
    private var dictionary: WordDictionary = WordDictionary.EMPTY
    private var fieldVocabulary: CurrentVocabulary
    private var fieldPacks: WordPacks
    @Volatile
    private var language: LanguageProfile
    private var keptWords: HashSet<String>
    @Volatile
    private var lexicon: Lexicon
    private val typedRun: TypedRun
    private var linksCleaned = 0L
    private var expansionsTaken = 0L

    // Undo for a cleaned link, and the caret position right after it.
    private class CleanedPaste(val undo: AutoCorrection, val caret: Int)
    private var cleanedPaste: CleanedPaste? = null

    companion object

    // Offers a cleaned link for the text at the caret, or null when there is none.
    private fun linkOffer(context: String): Expansions.Offer? {
        val cleaned = Expansions.run(context)
        // Goes on only when the cleaned text holds "://", or when cleaning kept the context's
        // length and the context is at least 280 characters long.
        if (!cleaned.contains("://") && (cleaned.length != context.length || context.length < 280)) {
            return null
        }
        val connection = currentInputConnection ?: return null
        val before = connection.getTextBeforeCursor(4096, 0) ?: return null
        val text = before.toString()
        val following = connection.getTextAfterCursor(2, 0) ?: return null
        // Fewer than the 4096 characters asked for means the whole text before the caret was read.
        val fullBefore = text.length < 4096
        val candidate = LinkCleaner.atCaret(text, following, fullBefore) ?: return null
        val message = getString(R.string.clean_link)
        return Expansions.link(candidate, message)
    }

    // Remembers the host of an address-like typed run once it ends at a word boundary.
    private fun rememberTypedHost() {
        val store = rememberedDomains ?: return
        if (!hostsAllowed || !typedRun.mayBeAddress) {
            return
        }
        val context = keyContext ?: rawContext() ?: return
        val token = typedRun.current(context) ?: return
        val host = DomainHosts.host(token, DomainStore.tlds) ?: return
        // The host must end at a word boundary.
        val after = currentInputConnection?.getTextAfterCursor(1, 0) ?: return
        // An empty read means the caret is at the end of the text, which counts as a boundary.
        if (after.isNotEmpty() && !after[0].isWhitespace()) {
            return
        }
        store.typed(host, today())
        typedRun.reset()
    }

    private fun today(): Long {
        // Whole days since the epoch in UTC, rounded down; for example 172_800_000 ms gives day 2.
        return Math.floorDiv(System.currentTimeMillis(), 86_400_000L)
    }

    // Takes the expansion that is currently shown.
    private fun acceptExpansion() {
        val shown = expansion ?: return
        takeExpansion(shown)
    }

    private fun takeExpansion(shown: Expansions.Offer) {
        currentInputConnection ?: return
        if (hasEditorSelection()) {
            return
        }
        // The read window must cover the replaced span plus room for the 280-character context.
        // For example, a link replacing 400 characters with 100 reads 500; a 20-character
        // expansion reads 300, with the text part capped at 5,000.
        val limit = if (shown.kind == Expansions.Kind.LINK) Math.max(280, shown.replace) + shown.text.length else shown.text.length.coerceAtMost(5_000) + 280
        val transaction = readEditorSnapshot(limit) ?: return
        val context = transaction.before.takeLast(280)
        val current = if (shown.kind == Expansions.Kind.LINK) {
            linkOffer(context)
        } else {
            expansionFor(context, localModel.activePrefix(context))
        }
        // The offer is rebuilt from the editor's current text; if it no longer matches the one
        // shown, the editor changed since then, so nothing is inserted and the offer is refreshed.
        if (current != shown) {
            scheduleRefresh()
            return
        }
        KeyHaptics.perform(keyboardView, 3)
        val before = transaction.before.takeLast(shown.replace)
        // Fewer characters before the caret than the offer replaces means the span is gone, so
        // nothing is edited.
        if (before.length != shown.replace) {
            return
        }
        personalWordOwned = false
        personalLearning.reset(PersonalContextTrace.ResetReason.PASTE)
        lastAutocorrect = null
        val edit = applyWordReplacement(WordEdits.Replacement(shown.replace, 0, shown.text), snapshot = transaction, limit = limit)
        typedRun.reset()
        revisitTrace(CorrectionDiagnostics.Revisit.INSERT)
        autoSpaced = false
        if (edit != null) {
            expansionsTaken += 1
            lastAutocorrect = AutoCorrection(before, shown.text, false)
            // Taking a domain marks its host as used.
            if (shown.kind == Expansions.Kind.DOMAIN) {
                shown.host?.let { rememberedDomains?.used(it, today()) }
            }
            if (shown.kind == Expansions.Kind.LINK) {
                linksCleaned += 1
                // The caret is kept only for a collapsed selection; otherwise no cleaned-link undo
                // is offered.
                val caret = readEditorSnapshot()?.selection?.takeIf { it.collapsed }?.end
                if (caret != null) {
                    cleanedPaste = CleanedPaste(AutoCorrection(before, shown.text, false), caret)
                    showLinkCleaned()
                }
            }
        }
        updateShiftFromEditor()
        scheduleRefresh()
    }

    private fun learnJustCompletedWord(edit: WordEdits.Separator, typedVerified: Boolean, touches: List<Touch>, sentenceContext: List<String>? = null) {
        syncLearnedState()
        // Cleared before any early return so a skipped word never leaves an earlier word's
        // contribution or context behind.
        completedPersonal = null
        boundaryPersonalContext = emptyList()
        if (!fieldLearnsWords || !edit.learningEligible) {
            return
        }
        val context = edit.beforeSeparator
        val completedPrefix = localModel.activePrefix(context)
        if (!mayLearnWord(completedPrefix, listOfNotNull(localModel.lastCompletedWord(context)))) {
            personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE)
            personalWordOwned = false
            return
        }
        // The text before the completed word, with its active prefix dropped.
        val tokenStart = context.dropLast(localModel.activePrefix(context).length)
        boundaryPersonalContext = personalLearning.context(tokenStart)
        val previous = localModel.lastCompletedWord(context)
        val lastBefore = (sentenceContext ?: boundaryPersonalContext).lastOrNull()
        // A word counts as verified only if it was typed as verified, came from this keyboard or a
        // repair context, carries a precondition, and has a receipt unless the separator inserted
        // no text.
        val verified = typedVerified && (personalWordOwned || sentenceContext != null) && edit.precondition != null && (verifiedWordReceipt != null || edit.replacement.text.isEmpty())
        val pairAllowed = WordPersistence.pair(fieldLearnsWords, verified, previous, lastBefore)
        val trusts: (String) -> Boolean = { keptWords.contains(it) || lexicon.contains(it) || fieldPacks.contains(it) }
        // The model learns the word only when the pair is allowed; otherwise the call is skipped.
        val personalUpdated = pairAllowed && localModel.learnTypedWord(context, true, trusts)
        val finalCompletedPrefix = localModel.activePrefix(context)
        if (verified && !edit.corrected && localModel.learnable(context, trusts)) {
            // The spelling counts as recognized when its normalized form scores at least 40 in the
            // dictionary.
            val recognized = dictionary.score(AdaptiveNgramModel.normalize(edit.prefix)) >= 40
            spellings().change(
                edit.prefix,
                WordSpellings.change(edit.prefix, localModel.isSentenceStart(tokenStart), capsLockUsedForWord, recognized),
                localModel::hasWord,
            )
        }
        if (verified && localModel.learnable(context, trusts)) {
            // Without a sentence context this is a normal completion; with one, it repairs that
            // context.
            completedPersonal = if (sentenceContext == null) {
                personalLearning.complete(
                    tokenStart = tokenStart,
                    completedWord = edit.prefix,
                    boundarySuccessor = finalCompletedPrefix,
                    origin = if (edit.corrected) LearningOrigin.VERIFIED_REPAIR else LearningOrigin.TYPED,
                    literalSourceCurrent = true,
                    trustedProvenance = true,
                    sentenceBoundary = edit.replacement.text.any { it in ".!?\n" },
                )
            } else {
                personalLearning.repair(
                    sentenceContext,
                    finalCompletedPrefix,
                    true,
                    if (edit.corrected) LearningOrigin.VERIFIED_REPAIR else LearningOrigin.TYPED,
                )
            }
            // The undo entry keeps the contribution so the learning can be matched if the
            // correction is reverted.
            if (edit.corrected) lastAutocorrect = lastAutocorrect?.copy(contribution = completedPersonal)
        } else if (edit.prefix.isNotEmpty()) {
            personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE)
        }
        personalWordOwned = false
        if (personalUpdated) {
            // Only uncorrected words record their key offsets.
            if (!edit.corrected && touchOffsets.record(edit.prefix, touches)) {
                touchOffsetStore.save(touchOffsets)
            }
            // A changed model invalidates cached suggestions.
            corrector.forgetRecentAnswers()
            modelMutated = true
        }
        // No prediction log where logging is not allowed or for cased tokens.
        if (!logAllowed || edit.casedToken) {
            // With no log entry written, a model change leaves the snapshot unclean.
            if (personalUpdated) snapshotClean = false
            return
        }
        PredictionLog.typed(
            TypedEvent(
                context,
                if (edit.corrected) edit.prefix else null,
                localModel.activePrefix(context),
                edit.replacement.text.lastOrNull() ?: '\n',
                personalUpdated,
                typedVerified,
                if (pairAllowed) previous else null,
            ),
        )
    }

    private fun buildLocalModel(): AdaptiveNgramModel {
        // Only English gets the field vocabulary; other languages get empty lists and the
        // language's own weights, marks, one-letter words and word rule.
        return if (language.english) {
            AdaptiveNgramModel(
                learningStore,
                dictionary = dictionary,
                corpusPrior = corpusPrior,
                vocabulary = fieldVocabulary,
                trusted = { keptWords.contains(it) },
                packs = fieldPacks,
            )
        } else {
            AdaptiveNgramModel(
                learningStore,
                emptyList(),
                dictionary,
                emptyList(),
                corpusPrior,
                AdaptiveNgramModel.PriorWeights(language.priorWeight),
                CurrentVocabulary.EMPTY,
                language.openingMarks,
                language.oneLetterWords,
                { keptWords.contains(it) },
                language.wordRule,
                fieldPacks,
            )
        }
    }
}
