package dev.localtype.keyboard

import android.content.ClipboardManager
import android.content.SharedPreferences
import android.inputmethodservice.InputMethodService
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import java.util.EnumMap
import java.util.HashMap
import java.util.HashSet
import kotlin.Pair

class LocalTypeInputMethodService :
    InputMethodService(),
    KeyboardView.Listener {

    private lateinit var blockedStore: BlockedWordStore
    private lateinit var corrector: Corrector
    /**
     * Set when the service is torn down; posted tasks check it before touching views or settings.
     */
    private var destroyed = false
    private var dictation: VoiceDictation? = null
    private var dictationFinishing = false
    private var emojiBoostsMade: Map<String, List<String>>? = null
    private var keyboardRoot: View? = null
    private var keyboardView: KeyboardView? = null
    private var logAllowed = false
    private var proposal: ProofreadProposal? = null
    private var savedPanel: SavedTextPanel? = null
    private var savedTitleNotice = false
    private var tripleSpaceProofread = false
    private var voiceText: TextView? = null

    /**
     * Bound to the main looper, so every posted settings change and timer below runs on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Volatile because the dictionary may be replaced from another thread while readers use it.
     */
    @Volatile private var dictionary: WordDictionary = WordDictionary.EMPTY
    /**
     * Reads the dictionary field at call time, so a dictionary swapped in later applies without
     * rebuilding this lambda; a word counts as common at a score of 76 or more.
     */
    private val commonWord: (String) -> Boolean = { dictionary.score(it) >= 76 }
    private var sharedVocabulary: CurrentVocabulary = CurrentVocabulary.EMPTY
    private var fieldVocabulary: CurrentVocabulary = CurrentVocabulary.EMPTY
    private var fieldPacks: WordPacks = WordPacks.EMPTY
    private var packIds: List<String> = emptyList()
    private val packStore: WordPackStore by lazy { WordPackStore.get(this) }
    @Volatile private var language: LanguageProfile = LanguageProfile.ENGLISH
    private val languagePopup: SuggestionPopup by lazy { SuggestionPopup(this) }
    private var swipeShift: KeyboardView.ShiftState = KeyboardView.ShiftState.OFF
    private var swipeSpacing: SwipeSpacing = SwipeSpacing(false, true)
    private var swipeStartStatus = "none"
    private val neuralState = NeuralRequestState()
    private val editorEdits = EditorEditState()
    private val correctionDiagnostics = CorrectionDiagnostics()
    private val recentCorrection = RecentWordCorrection()
    private val correctionPolicy = CorrectionPolicy(8f, 8f)
    /**
     * Joins the policy version with two fixed labels, giving "<version>:its-context-v1:small-v4"
     * for log records.
     */
    private val correctionLogPolicy = correctionPolicy.version + ":" +
        "its-context-v1" + ":" + "small-v4"
    private val correctionSettingsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            // Re-request insets so a changed bottom clearance is applied.
            if (key == "bottom_clearance") handler.post {
                keyboardRoot?.let(ViewCompat::requestApplyInsets)
            }
            if (key == "inactive_gaps") handler.post {
                keyboardView?.inactiveGaps = KeyboardSettings.inactiveGaps(this)
            }
            // Language and extra-key settings rebuild the language setup.
            if (key == "language_spanish" ||
                key == "language_portuguese" ||
                key == "language_hebrew" ||
                key == "language_welsh" ||
                key == "language_irish" ||
                key == "language_maori" ||
                key == "language_hawaiian" ||
                key == "language_ipa" ||
                key == "language" ||
                key in KeyboardSettings.EXTRA_KEYS
            ) handler.post {
                // Posted work can run after the service is torn down; the destroyed flag stops it
                // from rebuilding a dead keyboard.
                if (!destroyed) followLanguageSetting()
            }
            when (key) {
                "model_set_up", "sparkle_button" ->
                    handler.post { if (!destroyed) readSparkle(false) }
                "vibrate_on_key_press" -> handler.post {
                    KeyHaptics.enabled = KeyboardSettings.vibrateOnKeyPress(this)
                }
            }
            if (
                key == "autocorrect" ||
                key == "web_autocorrect" ||
                key == "auto_capitalize" ||
                key == "profanity" ||
                key == "emoji" ||
                key == "neural_predictions" ||
                key == "number_row" ||
                key == "theme" ||
                key == "model_on_tap" ||
                key == "triple_space_proofread" ||
                key == "prediction_log" ||
                key == "learned_generation" ||
                key == "experimental_swipe"
            ) {
                val applyLoadedChange = Runnable {
                    // A new learned generation ends the logged field, unless the blocked-word
                    // store is loaded and empty.
                    if (
                        key == "learned_generation" &&
                        this::blockedStore.isInitialized &&
                        !(blockedStore.ready && blockedStore.words.isEmpty())
                    ) {
                        // The field is ended in the log only when logging was on for it, but
                        // logging is switched off and the gate finished either way.
                        if (logAllowed) PredictionLog.endField()
                        logAllowed = false
                        loggedFieldGate.finish()
                    }
                    cancelRecentCorrection()
                    spaceProofread.reset()
                    tripleSpaceProofread = KeyboardSettings.tripleSpaceProofread(this)
                    // The listener can fire before corrector is assigned; reading an unassigned
                    // lateinit would throw.
                    if (this::corrector.isInitialized) corrector.forgetRecentAnswers()
                    autocorrectEnabled = KeyboardSettings.autocorrect(this)
                    autoCapitalize = KeyboardSettings.autoCapitalize(this)
                    // Re-resolve the autocorrect gate for the field that is open now.
                    fieldAllowsAutocorrect = TypingRules.allowsAutocorrect(
                        currentInputEditorInfo?.inputType ?: 0,
                        KeyboardSettings.webAutocorrect(this)
                    )
                    // Runs after the autocorrect and capitalization values above are updated, so
                    // the symbols policy and the refresh see the new settings.
                    applySymbolsPolicy()
                    scheduleRefresh()
                }
                // Apply on the main thread, immediately when already there.
                if (Looper.myLooper() == handler.looper) applyLoadedChange.run() else handler.post(applyLoadedChange)
            }
        }

    private var shownNeuralWords: Set<String> = emptySet()
    private var shownPersonalWords: Set<String> = emptySet()
    private val candidateViews = mutableListOf<TextView>()
    /** Words currently shown left-to-right in the candidate strip, same order as [candidateViews]. */
    private var slotValues: List<String> = listOf("", "", "")
    private var literalSlot = -1
    /** The app-wide autocorrect setting; true until the settings are read. */
    private var autocorrectEnabled = true

    private var keptWords = HashSet<String>()
    private val keptByLanguage = HashMap<String, HashSet<String>>()
    private val fieldKeptWords = HashSet<String>()
    private val ownedSpacing = OwnedSpacing()
    private var pendingPeriodPersonalContext: List<String> = emptyList()
    private val trace = WordTrace()

    private val pendingKeys = PendingKeys<HeldKey>()
    private val appendLedger = AppendLedger(280)
    private val pendingKeysDrain = Runnable { drainPendingKeys() }
    private val pendingKeysExpiry = Runnable { expirePendingKeys() }
    private var leadHoldAction = -1
    /** One entry per strip slot; -1 when unset. */
    private val emojiVariantActions = IntArray(3) { -1 }
    private var sparkleWanted = true
    private val spaceProofread = ProofreadSpaceGesture()

    /** Empty until the word list has been loaded. */
    @Volatile private var profanityWords: Set<String> = emptySet()

    @Volatile private var lexicon: Lexicon = Lexicon.EMPTY
    @Volatile private var emojiSuggestions: EmojiSuggestions = EmojiSuggestions.EMPTY
    /** Emoji in the suggestion strip. */
    private var emojiEnabled: Boolean = true
    private var spaceBar: SpaceBar = SpaceBar.STANDARD
    private var currency: KeyboardCurrency = KeyboardCurrency.FOLLOW_SPELLING
    private var britishWords: BritishSpelling = BritishSpelling.EMPTY
    private var stripHeight: StripHeight = StripHeight.STANDARD
    private var emojiSlot = -1
    /** The emoji behind [emojiSlot]. */
    private var emojiOptions: List<String> = emptyList()
    private val emojiPopup: SuggestionPopup by lazy { SuggestionPopup(this) }

    private var expansionSlot = -1
    private val typedRun = TypedRun()
    private var rememberDomains = true
    private var hostField: Expansions.Field = Expansions.Field.TEXT
    private var symbolQuery = ""
    private var effectsSource = ""
    private var localInputMode: KeyboardLayout.Mode = KeyboardLayout.Mode.LETTERS
    private var localInputShift: KeyboardView.ShiftState = KeyboardView.ShiftState.OFF
    private val rowToolIcons = HashMap<StripTool, ImageView>()

    private var oneHanded: OneHanded = OneHanded.OFF
    private var wideKeys: WideKeys = WideKeys.CENTERED

    private var contactNames: Set<String> = emptySet()
    private var contactsQuery = ""
    private var slideGestures = true
    private var cleanLinks = true

    private var gestureActions = GestureRules.DEFAULTS
    private var gestureLast = "none"

    private var voiceRoute: VoiceRoute = VoiceRoute.NONE
    private var voiceKey: VoiceKey = VoiceKey.OFF
    private var voiceFieldType = -1

    private val dictationSession = DictationSession()

    private val dictationEvents = object : VoiceDictation.Events {
        override fun onPartial(text: String) {
            dictationSession.partial(text)
            // Only show partials while still listening.
            if (dictationSession.listening) {
                voiceText?.let { it.text = dictationSession.partial.ifEmpty { getString(R.string.voice_listening) } }
            }
        }
        override fun onResult(text: String) = onDictationStep(dictationSession.result(text))
        override fun onError(code: Int) = onDictationStep(dictationSession.error(code))
    }

    private val dictationFinishTimeout = Runnable { stopDictationNow() }

    private val dictationListenAgain = Runnable {
        // Restarts listening only while the session still listens and is not finishing; otherwise
        // the pending restart does nothing.
        if (dictationSession.listening && !dictationFinishing) {
            // The profanity filter is asked for whenever profanity is not allowed. A missing
            // dictation object counts as a failed start.
            val started = dictation?.listen(!profanityAllowed, speechLanguage()) ?: false
            // A failed restart ends the session with an unavailable message instead of leaving it
            // stuck in listening.
            if (!started) endDictation(getString(R.string.voice_unavailable))
        }
    }
    private var dictationLastEnd = "none"

    private val slotViews = mutableListOf<View>()
    private var emojiSearchMode: KeyboardLayout.Mode = KeyboardLayout.Mode.LETTERS
    private var emojiSearchShift: KeyboardView.ShiftState = KeyboardView.ShiftState.OFF
    private var emojiInventory: EmojiInventory = EmojiInventory.EMPTY

    private val emojiStore: PreferenceEmojiStore by lazy { PreferenceEmojiStore(this) }
    private val recentEmoji: RecentEmoji by lazy { RecentEmoji(emojiStore) }
    private val emojiTones: EmojiTones by lazy { EmojiTones(emojiStore) }
    private val panelToggles = EnumMap<KeyboardPanel, View>(KeyboardPanel::class.java)

    /**
     * Clearing the boost map forces emoji boosts to be rebuilt from the changed saved text.
     */
    private val savedTextListener = {
        emojiBoostsMade = null
        renderSavedPanel(); if (this::corrector.isInitialized) corrector.forgetRecentAnswers(); scheduleRefresh()
    }
    private val recentCopies = RecentCopies()

    private var profanityAllowed = true
    private var autoCapitalize = true

    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener {
        // The copy is recorded before the refresh so the new clip can appear in the candidates.
        recordCopy(); scheduleRefresh()
    }

    /** -1 until a clip has been pasted. */
    private var pastedClipStamp = -1L

    private var mode: KeyboardLayout.Mode = KeyboardLayout.Mode.LETTERS
    private var shiftState: KeyboardView.ShiftState = KeyboardView.ShiftState.OFF
    /** Whether the strip may offer completions in this field. */
    private var suggestionsEnabled = true
    /** Whether this field takes completions on its own terms. */
    private var fieldWantsSuggestions = true
    /** Whether the open field allows autocorrect, resolved from its input type. */
    private var fieldAllowsAutocorrect = true
    private var learningAllowed = true
    private var addressProse = true
    private val loggedFieldGate = LoggedFieldGate()
    private var lastLoggedRanked: List<Pair<String, Int>> = emptyList()
    private var lastLoggedCached: List<String> = emptyList()
    private val privateModelCache = ModelSuggestionCache()
    private val modelGate = ModelRequestGate()
    private val modelBudget = ModelBudget()
    private val refreshRunnable = Runnable { refreshCandidates() }
    private var delayedSelectionGeneration = -1L
    // Re-checks the editor's selection, but only for the generation it was scheduled for.
    private val delayedSelectionCheck = Runnable {
        // An edit since scheduling bumps the generation, so a check scheduled for an older
        // generation returns without acting.
        if (editorEdits.generation != delayedSelectionGeneration) return@Runnable
        when (editorEdits.verify(observedSelection())) {
            EditorEditState.Acknowledgement.UNEXPLAINED -> invalidateUnexplainedSelection()
            // A delayed acknowledgement schedules another check rather than judging the selection
            // now.
            EditorEditState.Acknowledgement.DELAYED -> scheduleDelayedSelectionCheck()
            else -> {}
        }
    }
    private val hideLinkMessage = Runnable { hideLinkNotice() }
    private val restoreSavedTitle = Runnable {
        savedTitleNotice = false
        savedPanel?.header?.text = getString(R.string.saved_text)
    }
    private val hideNoticeMessage = Runnable { hideNotice() }
    private val dismissMessageRunnable = Runnable {
        // Dismisses the message only when no proofread proposal is showing.
        if (proposal == null) dismissProposal()
    }
    private val expireCopies = Runnable {
        // Schedules the next expiry before redrawing the panel, so copies keep aging out after
        // this pass.
        scheduleCopyExpiry()
        renderSavedPanel()
    }
    private val hideCorrectionMessage = Runnable { hideCorrectionFeedback() }
    private val expireCorrectionUndo = Runnable {
        recentCorrection.hasUndo(SystemClock.uptimeMillis())
        updateLead()
    }
    private val expirePendingCorrection = Runnable {
        // The pending correction is cancelled before its feedback is hidden.
        cancelPendingCorrection()
        hideCorrectionFeedback()
    }
    private val hideGestureMessage = Runnable { hideGestureNotice() }

    private inline fun <T> measureAddedCorrection(
        stage: CorrectionDiagnostics.Stage = CorrectionDiagnostics.Stage.RECEIPT,
        block: () -> T,
    ): T {
        // Only the outermost call of a nested set reads the CPU clock, so inner measurements are
        // not counted twice into addedCorrectionCpu.
        val outermost = correctionMeasurementDepth++ == 0
        val startedNanos = if (outermost) Debug.threadCpuTimeNanos() else 0L
        // The finally block restores the depth even when block throws; a depth left raised would
        // stop every later outermost call from being measured.
        try {
            return block()
        } finally {
            correctionMeasurementDepth--
            if (outermost) {
                // Clamped at zero so a clock reading lower than the start can never subtract from
                // the running total.
                val elapsedNanos = (Debug.threadCpuTimeNanos() - startedNanos).coerceAtLeast(0L)
                addedCorrectionCpu += elapsedNanos
                correctionDiagnostics.recordStageCpu(stage, elapsedNanos)
            }
        }
    }

}
