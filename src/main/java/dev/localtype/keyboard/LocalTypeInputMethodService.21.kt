package dev.localtype.keyboard

import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView

class LocalTypeInputMethodService :
    InputMethodService(),
    KeyboardView.Listener {
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var localModel: AdaptiveNgramModel

    private val neuralState = NeuralRequestState()
    private lateinit var blockedStore: BlockedWordStore
    private var fieldPacks: WordPacks
    private var fieldVocabulary: CurrentVocabulary
    private lateinit var personalStore: PersonalLearningStore
    private lateinit var personalLearning: PersonalLearningCoordinator
    private val candidateViews = mutableListOf<TextView>()
    private var privateNotice: TextView? = null
    private var slotValues: List<String> = emptyList()

    private var panel: KeyboardPanel? = null
    private var mode: KeyboardLayout.Mode = KeyboardLayout.Mode.LETTERS
    private var suggestionsEnabled = false
    private var fieldWantsSuggestions = false
    private var modelOnTap = false
    private var neuralEnabled = false
    private var emojiEnabled = false
    private var addressBar = false
    private var addressProse = false
    private var viewShown = false
    private var selectionActive = false
    private var selectionProofreadEligible = false

    /** True while the strip shows words that came from the model cache. */
    private var showingModelWords = false

    private var manualFoundationContext: String? = null

    private var expansion: Expansions.Offer? = null
    /** Candidate-slot indexes of the emoji and expansion suggestions, or -1 when none is shown. */
    private var emojiSlot = -1
    private var expansionSlot = -1
    private var swipeChoices: SwipeChoices? = null
    private var shownNeuralWords: Set<String> = emptySet()
    private var shownPersonalWords: Set<String> = emptySet()
    @Volatile private var language: LanguageProfile
    private val commonWord: (String) -> Boolean
    @Volatile private var profanityWords: Set<String> = emptySet()
    @Volatile private var emojiSuggestions: EmojiSuggestions
    private var profanityAllowed = false
    private var pasteClip: FreshClip? = null
    private var stripOff: TypingRules.StripOff? = null
    private var logAllowed = false

    private val refreshRunnable = Runnable { refreshCandidates() }

    /** Rebuilds the notice and the candidate slots for the text around the cursor. */
    private fun refreshCandidates() {
        if (candidateViews.isEmpty() || (!viewShown && !isInputViewShown())) return
        // While a panel is open, no candidates are built and any pending foundation request is
        // dropped.
        if (panel != null) { cancelFoundationRequest(); return }
        swipeChoices?.let { choice ->
            if (choice.expires > SystemClock.uptimeMillis() && editorSnapshot() == choice.receipt) {
                cancelFoundationRequest()
                expansion = null
                expansionSlot = -1
                emojiSlot = -1
                pasteClip = null
                setSlots(choice.words, -1)
                candidateViews.forEachIndexed { index, view -> choice.words.getOrNull(index)?.let { view.contentDescription = getString(R.string.swipe_alternative, it) } }
                updateLead()
                handler.removeCallbacks(refreshRunnable)
                // The delay adds 1 ms so the rerun lands after expiry, where `expires > now` fails
                // and the normal candidates come back.
                handler.postDelayed(refreshRunnable, choice.expires - SystemClock.uptimeMillis() + 1L)
                return
            }
            swipeChoices = null
        }
        // Neural mode is turned off as soon as the worker reports it is unavailable, before it is
        // asked for context.
        if (neuralEnabled && NeuralPredictionWorker.unavailable) disableNeuralPredictions()
        // Timed only when logging is allowed; otherwise the clock is not read.
        val t0 = if (logAllowed) SystemClock.elapsedRealtimeNanos() else 0L
        cancelFoundationRequest()
        showingModelWords = false
        privateNotice?.apply {
            text = when (stripOff) {
                null -> if (blockedLoadFailed()) getString(R.string.blocked_words_keyboard_error) else ""
                TypingRules.StripOff.PASSWORD -> getString(R.string.private_field)
                TypingRules.StripOff.TERMINAL -> getString(R.string.terminal_field)
                TypingRules.StripOff.OFFLINE -> getString(R.string.no_suggestions_field)
                TypingRules.StripOff.IPA -> getString(R.string.ipa_field)
            }
        }
        privateNotice?.let { announcement ->
            val visible = stripOff == null && blockedLoadFailed()
            announcement.isClickable = visible
            announcement.isFocusable = visible
            if (visible) readFromStart(announcement)
        }
        updateSlotVisibility()
        val context = currentContext()
        val activePrefix = localModel.activePrefix(context)
        // A fresh clip is offered only when no word is being typed. The refresh reruns when the
        // clip expires so it is removed.
        pasteClip = if (activePrefix.isEmpty()) freshClipText() else null
        pasteClip?.let { handler.removeCallbacks(refreshRunnable); handler.postDelayed(refreshRunnable, it.expiresInMs) }
        if (!suggestionsEnabled) {
            showCandidates(emptyList(), context)
            updateLead()
            return
        }
        if (addressBar) {
            val after = (currentInputConnection?.getTextAfterCursor(64, 0)?.toString() ?: "")
                .takeWhile { !it.isWhitespace() }
            // Joins the text before the cursor with the non-space run after it, up to 64
            // characters. Words are offered only when that whole token reads as prose.
            addressProse = Expansions.proseRun(Expansions.run(context) + after)
            if (!addressProse) {
                showCandidates(emptyList(), context)
                updateLead()
                return
            }
        }
        syncLearnedState()
        // Until the blocked list is loaded, no words are offered, so a blocked word can never be
        // shown early.
        if (!blockedStore.ready) {
            showCandidates(emptyList(), context)
            updateLead()
            return
        }
        val selected = if (selectionActive) currentInputConnection?.getSelectedText(0)?.toString() else null
        // A sentence selection that can be proofread takes over the strip, and word prediction
        // stops here.
        selectionProofreadEligible = getFoundationAllowed() && ProofreadRequest.sentenceSelection(selected)
        updateSlotVisibility()
        if (selectionProofreadEligible) {
            clearLastSlot(); shownNeuralWords = emptySet(); shownPersonalWords = emptySet(); updateLead(); return
        }
        // A single-word selection of at most 280 characters shows the word in slot 0 and a soft
        // correction beside it.
        val selectedWord = selected?.takeIf { it.length <= 280 && AdaptiveNgramModel.WORD_REGEX.matches(it) }
        if (selectedWord != null) {
            val correction = correctionFor(context + selectedWord, selectedWord, soft = true)
            clearLastSlot()
            setSlots(listOf(selectedWord, correction ?: "", ""), 0)
            shownNeuralWords = emptySet(); shownPersonalWords = emptySet(); updateLead(); return
        }
        // The predictor owns the current token plus ordered next-word and continuation candidates.
        val predictedStart = if (logAllowed) SystemClock.elapsedRealtimeNanos() else 0L
        val predicted = localModel.predictScored(context, 6)
        // Nanoseconds to microseconds. For example, 2,500,000 ns gives 2500.
        val predictMicros = if (logAllowed) ((SystemClock.elapsedRealtimeNanos() - predictedStart) / 1_000).toInt() else 0
        val predictedWords = predicted.map { it.first }
        val neuralContext = if (canPredictNeural()) currentNeuralContext() else null
        val neural = neuralContext?.let { neuralState.answer(it) }
        // Personal context is taken from the text before the prefix being typed, so the partial
        // word does not count as context.
        val personalContext = if (fieldLearnsWords) personalLearning.context((context.dropLast(activePrefix.length))) else emptyList()
        val personalCandidates = if (personalContext.isEmpty()) emptyList() else personalStore.followers(personalContext, NeuralRanking.PERSONAL_POLICY.maxContext)
        val learnedCandidates = if (personalContext.isEmpty()) emptyList() else localModel.learnedFollowers(personalContext.last())
        // Profanity is added to the user's blocked words unless the user allows it.
        val effectiveBlocked = blockedStore.words + (if (profanityAllowed) emptySet() else profanityWords)
        val fieldCandidates = fieldVocabulary.candidates(activePrefix, localModel.lastCompletedWord(context))
            .map { it.first } + fieldPacks.reserved(activePrefix, predictedWords)
        val correction = correctionFor(context, activePrefix)
        if (correction != null) {
            // Without any of those sources, ranking is skipped, and the fallback below filters the
            // n-gram list for the correction and profanity by hand.
            val correctionRanking = if (neural == null && personalCandidates.isEmpty() && learnedCandidates.none { it.second >= 2 }) null else {
                // An expansion or emoji offer takes the slot an n-gram word would otherwise fill.
                val offersExtra = expansionFor(context, activePrefix) != null ||
                    (emojiEnabled && !addressBar && emojiSuggestions.match(context, activePrefix, 8, correction) != null)
                NeuralRanking.rankWithSources(
                    neuralWords = (neural ?: emptyList()).filter { !it.equals(correction, ignoreCase = true) },
                    ngramWords = predictedWords.filter { !it.equals(correction, ignoreCase = true) },
                    learnedWords = learnedCandidates.filter { !it.first.equals(correction, ignoreCase = true) },
                    prefix = activePrefix, blocked = effectiveBlocked, ngramSource = if (offersExtra) 0 else 1,
                    addedWords = localModel.addedWords(activePrefix).filter { !it.equals(correction, ignoreCase = true) },
                    vocabularyWords = fieldCandidates.filter { !it.equals(correction, ignoreCase = true) },
                    personalCandidates = personalCandidates.filter { !it.word.equals(correction, ignoreCase = true) },
                    language = language, common = commonWord)
            }
            val surviving = correctionRanking?.map { it.word }
                ?: predictedWords.filter { !it.equals(correction, ignoreCase = true) && (profanityAllowed || it !in profanityWords) }
            // Takes the first surviving word whose british() form differs from the correction, so
            // a spelling variant of the correction is never shown as a separate word.
            val relatedRaw = surviving.filter { !british(it).equals(correction, ignoreCase = true) }.firstOrNull()
            val related = relatedRaw?.let { displayCandidate(it, activePrefix, applyCaseMode = false) }
            // Slot order is typed prefix, correction, then related word, and slot 0 is the lead.
            setSlots(listOf(activePrefix, correction, related ?: "").let { withEmoji(it, context, activePrefix, correction) }, 0)
            shownNeuralWords = correctionRanking.orEmpty().filter { it.neural }.mapTo(HashSet()) { it.word }
            shownPersonalWords = correctionRanking.orEmpty().filter { !it.neural && (it.personalSource != null || learnedCandidates.any { pair -> pair.first == it.word && pair.second >= 2 } || localModel.isAddedWord(it.word)) }.mapTo(HashSet()) { it.word }
            logOffer(context, activePrefix, predicted, 'C', emptyList(), predictMicros, t0)
            updateLead()
            neuralContext?.let(::requestNeuralPrediction)
            return
        }
        // Cached model words are used only when neural prediction is off, or when a manual request
        // was made for this exact text before the current prefix.
        val appended = if (fieldWantsSuggestions && getFoundationAllowed() && (!neuralEnabled || manualFoundationContext == context.dropLast(activePrefix.length))) getActiveModelCache().lookup(context, activePrefix)?.filter { !personallyBlocked(it) } ?: emptyList() else emptyList()
        // A non-empty cache result skips ranking and goes through mergeCandidates instead. Ranking
        // also needs a neural answer, a personal candidate or a learned follower seen at least
        // twice.
        val rankedItems = if ((neural == null && personalCandidates.isEmpty() && learnedCandidates.none { it.second >= 2 }) || appended.isNotEmpty()) null else {
            val offersExtra = expansionFor(context, activePrefix) != null ||
                (emojiEnabled && !addressBar && emojiSuggestions.match(context, activePrefix, 8) != null)
            NeuralRanking.rankWithSources(
                neuralWords = neural ?: emptyList(), ngramWords = predictedWords, learnedWords = learnedCandidates,
                prefix = activePrefix, blocked = effectiveBlocked, ngramSource = if (offersExtra) 2 else 3,
                addedWords = localModel.addedWords(activePrefix), vocabularyWords = fieldCandidates, personalCandidates = personalCandidates,
                language = language, common = commonWord)
        }
        val rankedWords = rankedItems?.map { it.word } ?: mergeCandidates(appended, predictedWords, 6)
        // If nothing ranks while letters are being typed, the prefix is still shown alone so the
        // typed token stays in the strip.
        if (rankedWords.isEmpty() && activePrefix.isNotEmpty() && mode == KeyboardLayout.Mode.LETTERS) {
            setSlots(
                listOf(activePrefix, "", "").let { withEmoji(it, context, activePrefix) }, 0
            )
        } else showCandidates(rankedWords, context)
        shownNeuralWords = rankedItems.orEmpty().filter { it.neural }.mapTo(HashSet()) { it.word }
        shownPersonalWords = rankedItems.orEmpty().filter { !it.neural && (it.personalSource != null || learnedCandidates.any { pair -> pair.first == it.word && pair.second >= 2 } || localModel.isAddedWord(it.word)) }.mapTo(HashSet()) { it.word }
        // Compared against lowercased slot text.
        showingModelWords = appended.any { it in slotValues.map(String::lowercase) }
        logOffer(context, activePrefix, predicted, 'N', appended, predictMicros, t0)
        updateLead()
        neuralContext?.let(::requestNeuralPrediction)
        // Ask the foundation model for this context, or look ahead when it is already cached.
        if (!modelOnTap && !neuralEnabled && fieldWantsSuggestions && getFoundationAllowed()) {
            if (!getActiveModelCache().hasEntryFor(context, activePrefix)) {
                scheduleFoundationPrediction(context, activePrefix)
            } else {
                scheduleLookahead(context, activePrefix)
            }
        }
    }

}
