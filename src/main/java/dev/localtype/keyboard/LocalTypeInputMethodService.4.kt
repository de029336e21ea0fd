package dev.localtype.keyboard

import android.inputmethodservice.InputMethodService
import android.view.inputmethod.InputMethodManager
import kotlinx.coroutines.Job

class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {
    @Volatile private var language: LanguageProfile = LanguageProfile.ENGLISH
    // Kept spellings, keyed by language: re-entering a language restores its own set.
    private val keptByLanguage = HashMap<String, HashSet<String>>()
    private var keptWords = HashSet<String>()

    private lateinit var fieldVocabulary: CurrentVocabulary
    // Kept spellings for the current field alone; dropped from keptWords on a language switch.
    private val fieldKeptWords = HashSet<String>()
    private lateinit var sharedVocabulary: CurrentVocabulary

    private val ownedSpacing = OwnedSpacing()
    private val trace = WordTrace()
    private val loggedFieldGate = LoggedFieldGate()
    private val spaceProofread = ProofreadSpaceGesture()

    private lateinit var corrector: Corrector
    private lateinit var personalLearning: PersonalLearningCoordinator
    private var keyboardView: KeyboardView? = null

    private var neuralEnabled = false
    private var neuralReady = false
    @Volatile private var corpusPrior: CorpusPrior? = null
    @Volatile private var dictionary: WordDictionary = WordDictionary.EMPTY
    @Volatile private var lexicon: Lexicon = Lexicon.EMPTY
    @Volatile private var emojiSuggestions: EmojiSuggestions = EmojiSuggestions.EMPTY
    @Volatile private var profanityWords: Set<String> = emptySet()
    private var proofreadJob: Job? = null
    // Changes with every language switch.
    private var cacheGeneration = 0
    private var manualFoundationContext: String? = null

    private var stripOff: TypingRules.StripOff? = null
    private var suggestionsEnabled = false
    private var fieldWantsSuggestions = false
    private var fieldAllowsAutocorrect = false
    private var learningAllowed = false
    private var autoCapitalize = false
    private var profanityAllowed = false
    private var addressBar = false
    private var inputIsSensitive = false
    private var logAllowed = false
    private var snapshotClean = false
    private var modelMutated = false

    private var lastAutocorrect: AutoCorrection? = null
    private var boundaryPersonalContext: List<String> = emptyList()
    private var personalWordOwned = false

    private fun switchLanguage(next: LanguageProfile, announce: Boolean = true) {
        // Re-picking the current language is a no-op, so nothing is torn down or reloaded.
        if (next === language) return
        KeyboardSettings.setLanguage(this, next)
        // Field-only spellings come out before the set is stored, so they never persist into the
        // language's saved set.
        keptWords.removeAll(fieldKeptWords)
        fieldKeptWords.clear()
        keptByLanguage[language.code] = keptWords
        // The first visit to a language starts it with an empty set.
        keptWords = keptByLanguage.getOrPut(next.code) { HashSet() }
        // Leaving a symbols-only language brings the field's own policy back.
        val hadWords = language.words
        language = next
        if (!hadWords) restoreFieldPolicy()
        // This returns early for word languages, so only symbols-only languages override the
        // restored policy.
        applySymbolsPolicy()
        stopDictationNow(false)
        spaceProofread.reset()
        cancelSwipeWork()
        proofreadJob?.cancel()
        dismissProposal()
        cancelFoundationRequest()
        cacheGeneration++
        manualFoundationContext = null
        cancelRecentCorrection()
        resetNeuralSession()
        personalLearning.reset(PersonalContextTrace.ResetReason.FIELD)
        boundaryPersonalContext = emptyList()
        completedPersonal = null
        personalWordOwned = false
        contractionAnchor = null
        accommodationAnchor = null
        ownedSpacing.reset()
        lastAutocorrect = null
        autoSpaced = false
        expectedContext = null
        trace.revisit()
        loggedFieldGate.finish()
        // The field log is ended only if it was open, and the flag is cleared so it is not ended
        // twice.
        if (logAllowed) {
            PredictionLog.endField()
            logAllowed = false
        }
        // Stores are emptied before reopening, so the old language's words never feed suggestions
        // while the new ones load.
        dictionary = WordDictionary.EMPTY
        lexicon = Lexicon.EMPTY
        corpusPrior = null
        profanityWords = emptySet()
        sharedVocabulary = CurrentVocabulary.EMPTY
        fieldVocabulary = CurrentVocabulary.EMPTY
        // English keeps its emoji suggestions; every other language drops them.
        if (!language.english) emojiSuggestions = EmojiSuggestions.EMPTY
        // Recomputed after the symbols policy, whose cleared flags keep symbols-only languages
        // off. The model loads only once.
        neuralEnabled = neuralAllowedHere()
        if (neuralEnabled && !neuralReady) loadNeuralModel()
        openLanguageStores()
        startFieldPacks()
        corrector.forgetRecentAnswers()
        snapshotClean = false
        modelMutated = false
        loadDictionary(profanityAllowed)
        awaitLearnedBaseline()
        applyLayout()
        updateShiftFromEditor()
        updateLead()
        if (announce) showNotice(NoticeRules.Message.LANGUAGE)
        scheduleRefresh()
    }

    private fun applySymbolsPolicy() {
        if (language.words) return
        stripOff = TypingRules.StripOff.IPA
        suggestionsEnabled = false; fieldAllowsAutocorrect = false; learningAllowed = false
        autoCapitalize = false
        neuralEnabled = false
    }

    // Policy that held before the symbols layout overrode it, recomputed from the editor.
    private fun restoreFieldPolicy() {
        // With no editor attached, the current flags stay as they are.
        val info = currentInputEditorInfo ?: return
        stripOff = TypingRules.stripOff(info.inputType)
        suggestionsEnabled = stripOff == null
        fieldAllowsAutocorrect = TypingRules.allowsAutocorrect(info.inputType, KeyboardSettings.webAutocorrect(this))
        // Private mode blocks learning even where the field allows it.
        learningAllowed = TypingRules.allowsLearning(info.imeOptions, info.inputType) && !privateNow
        autoCapitalize = KeyboardSettings.autoCapitalize(this)
    }

    private fun neuralAllowedHere(): Boolean =
        KeyboardSettings.neuralPredictions(this) && learningAllowed && suggestionsEnabled &&
            (fieldWantsSuggestions || addressBar) && !inputIsSensitive &&
            !NeuralPredictionWorker.unavailable && language.english

    // Foundation requests run for English only.
    private val foundationAllowed: Boolean get() = language.english

    private var autoSpaced = false
    private var expectedContext: String? = null
    private var contractionAnchor: ContextualContractions.Anchor? = null
    private var accommodationAnchor: SmallAccommodations.Anchor? = null
    private var completedPersonal: PersonalLearningCoordinator.Contribution? = null
    private var privateNow = false

    private fun showLanguageChooser() {
        val view = keyboardView ?: return
        val languages = KeyboardSettings.languages(this)
        val manage = getString(R.string.language_other_keyboards)
        val items = languages.map { it.nativeName } + manage
        // "Manage" is appended last. The preselected index is -1 when the current language is not
        // in the list. Picks are matched by native name.
        getLanguagePopup().show(view, items, { it }, getString(R.string.language_chooser_title),
            languages.indexOf(language), true) { picked ->
            if (picked == manage) showInputMethodPicker()
            else languages.firstOrNull { it.nativeName == picked }?.let { switchLanguage(it) }
        }
    }

    private fun showInputMethodPicker() { (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker() }

    // The optional language label beside space — shown only when there is more than one language.
    private fun spaceLabel(): String = if (KeyboardSettings.languages(this).size > 1) language.nativeName else ""

    /**
     * Built from the language plus every configured locale, in configured order.
     */
    private fun speechLanguage(): String = speechTag(language, resources.configuration.locales.run {
        (0 until size()).map { get(it) }
    })

    /**
     * Same condition as the space label: only with more than one language.
     */
    override fun languageChooserOffered(): Boolean = KeyboardSettings.languages(this).size > 1

}
