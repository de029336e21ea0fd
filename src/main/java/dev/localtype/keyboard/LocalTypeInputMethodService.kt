package dev.localtype.keyboard

import android.Manifest
import android.animation.ObjectAnimator
import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Typeface
import android.inputmethodservice.InputMethodService
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InlineSuggestionsRequest
import android.view.inputmethod.InlineSuggestionsResponse
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputContentInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.isVisible
import dev.localtype.keyboard.KeyboardView.ShiftState
import java.io.FileDescriptor
import java.io.PrintWriter
import java.text.DateFormat
import java.util.Date
import java.util.EnumMap
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.Pair
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The keyboard service, which also takes the keyboard view's callbacks. Fields below belong to one
 * service instance, while the companion's fields belong to the class and outlive any single
 * instance.
 */
class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {
    companion object {
        private const val CANDIDATE_COUNT = 3
        private const val LOOKAHEAD_CANDIDATES = 3
        private const val DOUBLE_SPACE_MS = 700L

        // The asset files for English.
        private const val MODERN_ASSET = "words_en_modern.txt"
        private const val EMOJI_ASSET = "emoji_en.txt"
        private const val EMOJI_VARIANTS = 8
        private const val CAPS_LOCK_TAP_MS = 350L
        private const val LOADING_RETRY_MS = 2000L
        private const val MANUAL_LOAD_WAIT_MS = 60000L
        /**
         * 60 × 1000 = 60,000 ms, one minute.
         */
        private const val CONTACTS_PANEL_STALE_MS = 60L * 1000L
        /**
         * 10 × 60 × 1000 = 600,000 ms, ten minutes, ten times the panel value above.
         */
        private const val CONTACTS_FIELD_STALE_MS = 10L * 60L * 1000L
        /**
         * 65,536 is 2^16 characters.
         */
        private const val FIELD_LENGTH_CHARS = 65_536
        private const val DOT_SPACE_MIN_SCORE = 40
        private const val COMMON_WORD_SCORE = 40
        private const val OPENING_MARK_CONTEXT = 64
        private const val ADDRESS_TOKEN_CHARS = 64
        private const val CARET_READ_CHARS = 96
        private const val MAX_CONTEXT_CHARS = 280
        private const val MAX_PASTE_CHARS = 5000
        private const val DELETE_SLIDE_CHARS = 400
        private const val PROOFREAD_CONTEXT_CHARS = 600
        /**
         * 4,000 ms is four seconds. The two values below are the same length but separate
         * constants, so each can change on its own.
         */
        private const val LINK_NOTICE_MS = 4_000L
        private const val NOTICE_MS = 4_000L
        private const val VOICE_MESSAGE_MS = 4_000L
        /**
         * 2,500 ms is two and a half seconds.
         */
        private const val PRIVATE_COPY_NOTE_MS = 2_500L
        private const val DICTATION_FINISH_MS = 1_500L
        private const val DICTATION_RESTART_MS = 60L
        private const val DELAYED_SELECTION_CHECK_MS = 50L
        /**
         * 120,000 ms is two minutes.
         */
        private const val CLIP_FRESH_MS = 120_000L
        /**
         * This is in density-independent pixels and must be scaled by display density before use
         * as a pixel size. At density 2.0 it is 36 × 2.0 = 72 px.
         */
        private const val INLINE_CHIP_HEIGHT_DP = 36

        @Volatile private var processPrior: CorpusPrior? = null
        /**
         * This and processPrior are written separately. Nothing here makes the pair atomic, so a
         * reader on another thread can see one updated and not the other.
         */
        @Volatile private var processPriorSettled = false
        /**
         * ConcurrentHashMap allows reads and writes from several threads without outside locking,
         * but it rejects null keys and null values.
         */
        private val languagePriors = ConcurrentHashMap<String, CorpusPrior>()
        private const val RECENT_WORD_UNDO_MILLIS = 5_000L
        private const val CORRECTION_FEEDBACK_MILLIS = 750L
    }

    private var autoSpaced = false

    private class CleanedPaste(
        val undo: AutoCorrection,
        val caret: Int,
    )

    private class GestureUndo(
        val deleted: String,
        val receipt: VerifiedWordTransaction.Snapshot,
        val generation: Long,
    )

    private class HeldKey(
        val action: KeyAction,
        val touch: Touch?,
        val raw: Boolean = false,
    )

    private var expectedContext: String? = null
    private var logGenerationSeen = 0

    private lateinit var corrector: Corrector
    @Volatile private var dictionary: WordDictionary = WordDictionary.EMPTY
    /**
     * Reads the dictionary field at call time, so a dictionary swapped in later applies without
     * rebuilding this lambda; a word counts as common at a score of 76 or more.
     */
    private val commonWord: (String) -> Boolean = { dictionary.score(it) >= NeuralRanking.COMMON_SCORE }
    private var viewShown = false
    private var candidateStripView: LinearLayout? = null
    private lateinit var modelCache: ModelSuggestionCache

    /** The app-wide autocorrect setting; true until the settings are read. */
    private var autocorrectEnabled = true

    private var accommodationAnchor: SmallAccommodations.Anchor? = null
    private var layoutVoiceKey = false
    private var modelOnTap = false
    private var numberRow = false
    private var fieldLayout: KeyboardLayout.Mode? = null

    /**
     * With SupervisorJob, a failing child coroutine does not cancel the scope or its siblings.
     * Main.immediate runs a launched block at once when already on the main thread, instead of
     * posting it.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Runnables posted here always run on the main thread, in post order for equal delays.
     */
    private val handler = Handler(Looper.getMainLooper())
    /** Empty until the word list has been loaded. */
    @Volatile private var profanityWords: Set<String> = emptySet()
    @Volatile private var lexiconLanguage: LanguageProfile? = null
    private var lastShiftTap = 0L
    private var snapshotClean = false

    internal lateinit var foundationModel: FoundationModelProvider
    private var speechReady = false

    private class DeleteSlide(
        val before: String,
        val caret: EditorEditState.Selection,
        val generation: Long,
        var length: Int = 0,
    )

    private var foundationJob: Job? = null

    /**
     * lazy defers construction to first use, so `this` is not handed out as a Context while the
     * service is being constructed, before its base context is attached.
     */
    private val packStore: WordPackStore by lazy { WordPackStore.get(this) }
    private var showingModelWords = false
    private var proofreadJob: Job? = null
    private var finishingInputViews = 0L
    private var handlingSpace = false

    private var selectionActive = false
    private var cleanedPaste: CleanedPaste? = null

    private var addressProse = true

    private val ownedSpacing = OwnedSpacing()
    private var pendingPeriodPersonalContext: List<String> = emptyList()

    /** Words currently shown left-to-right in the candidate strip, same order as [candidateViews]. */
    private var slotValues: List<String> = listOf("", "", "")
    private val candidateViews = mutableListOf<TextView>()
    private var privateNotice: TextView? = null
    private val trace = WordTrace()
    private val pendingKeys = PendingKeys<HeldKey>()

    /**
     * Keeping one Runnable instance in a field lets Handler.removeCallbacks, which matches by
     * identity, cancel a run posted earlier.
     */
    private val pendingKeysDrain = Runnable { drainPendingKeys() }

    private val pendingKeysExpiry = Runnable { expirePendingKeys() }

    private val emojiPopup: SuggestionPopup by lazy { SuggestionPopup(this) }

    private val typedRun = TypedRun()
    private var privateField: String? = null
    private var privateNow = false
    private var effectsPanel: TextEffectsPanel? = null
    private var headerNotice: TextView? = null
    private var keyContext: String? = null
    private var swipeShift: KeyboardView.ShiftState = KeyboardView.ShiftState.OFF
    private var swipeSpacing: SwipeSpacing = SwipeSpacing(false, true)

    private val fieldKeptWords = HashSet<String>()
    private val keptByLanguage = HashMap<String, HashSet<String>>()
    private var fieldIdentity: String? = null
    private var modelRunning = false
    private var modelSetUp = false

    @Volatile private var corpusPrior: CorpusPrior? = null
    private var addedCorrectionCpu = 0L
    private var addressBar = false
    private var arrowPad: ArrowPadPanel? = null
    private var arrowsPanelRoot: View? = null
    private lateinit var blockedStore: BlockedWordStore
    private var britishSpelling = false
    private var cacheGeneration = 0
    private var capsLockUsedForWord = false
    private var clipboard: ClipboardManager? = null
    private var commonSymbolHolds = false
    private var compatibilityEditorRestarted = false
    private var completedPersonal: PersonalLearningCoordinator.Contribution? = null
    private var contacts: List<Contact>? = null
    private var contactsCancel: CancellationSignal? = null
    private var contactsPanel: ContactsPanel? = null
    private var contactsPanelRoot: View? = null
    private var contactsReadAt = 0L
    private var contactsReading = false
    private var contractionAnchor: ContextualContractions.Anchor? = null
    private var copyOrigin: CopyOrigin? = null
    private var correctionAction: TextView? = null
    private var correctionMeasurementDepth = 0
    private var correctionOffer: String? = null
    private var correctionPersonal: PersonalLearningCoordinator.Contribution? = null
    private var correctionRequest = 0L
    private var correctionRow: LinearLayout? = null
    private var correctionText: TextView? = null
    private var deleteSlide: DeleteSlide? = null
    private var destroyed = false
    private var dictation: VoiceDictation? = null
    private var dictationFinishing = false
    private var dictionaryGeneration = 0
    private var dictionaryReady = false
    private var effectsEditorSelection: EffectsSelection? = null
    private var effectsPanelRoot: View? = null
    private var effectsSelection: EffectsSelection? = null
    private var emojiBoostsFrom: Map<String, List<String>>? = null
    private var emojiBoostsMade: Map<String, List<String>>? = null
    private var emojiButton: ImageView? = null
    private var emojiLoading = false
    private var emojiPanel: EmojiPanel? = null
    private var emojiPanelRoot: View? = null
    private var emojiQuery: String? = null
    private var emojiSearchHeight = 0
    private val expandCorrections = ExpandCorrections()
    private var expandId = 0L
    private var expandRow: LinearLayout? = null
    private var expandWorker: ExpandWorker? = null
    private var expansion: Expansions.Offer? = null
    private var expansionsShown = 0L
    private var expansionsTaken = 0L
    private var explicitHideRequests = 0L
    private var gestureNotice = false
    private var gestureUndo: GestureUndo? = null
    private var gesturesRefused = 0
    private var gesturesRun = 0
    private var heldKeysDropped = 0L
    private var heldKeysReplayed = 0L
    private var heldKeysResent = 0L
    private var heldKeysSent = 0L
    private var hostChip: TextView? = null
    private var inlineAutofill: InlineAutofill? = null
    private var inlineRow: InlineChipRow? = null
    private var inlineTyped = false
    private var inputIsSensitive = false
    private var inputViewFinishes = 0L
    private var inputViewRestarts = 0L
    private var inputViewStarts = 0L
    private var keyArea: KeyArea? = null
    private var keyPlacement: KeyWidthRules.Placement? = null
    private var keyboardRoot: View? = null
    private var keyboardView: KeyboardView? = null
    private var languageOpening = 0
    private var lastAutocorrect: AutoCorrection? = null
    private var lastSpaceTap = 0L
    private var leadButton: ImageView? = null
    private var leadHoldLabel = 0
    private var leadPulse: ObjectAnimator? = null
    private var learnedBaselineImported = false
    private var learnedGeneration = 0
    private lateinit var learningStore: JournalLearningStore
    private var linkNotice = false
    private var linksCleaned = 0L
    private var loadedWithProfanity: Boolean? = null
    private var localInputHeader: TextView? = null
    private var localInputKind: KeyboardPanel? = null
    private lateinit var localModel: AdaptiveNgramModel
    private var logAllowed = false
    private var logRebuilt = false
    private var loggedCorrectionMode: Triple<String, Boolean, Boolean>? = null
    private var loggedNeuralDigest: String? = null
    private var manualFoundationContext: String? = null
    private var modelMutated = false
    private var modelSetUpCheckedAt: Long? = null
    private var modelSetUpJob: Job? = null
    private var neuralEnabled = false
    private var neuralReady = false
    private var neuralWorker: NeuralPredictionWorker? = null
    private var notice: NoticeRules.Message? = null
    private var noticePlace: NoticeRules.Place? = null
    private var noticeText: TextView? = null
    private var noticesShown = 0
    private var oneHandedFull: ImageView? = null
    private var oneHandedRail: LinearLayout? = null
    private var oneHandedSwap: ImageView? = null
    private var packRequest = 0
    private var panel: KeyboardPanel? = null
    private var panelHeader: FrameLayout? = null
    private var passwordsPanel: PasswordsPanel? = null
    private var passwordsPanelRoot: View? = null
    private var pasteCleanCheck: Pair<String, Boolean>? = null
    private var pasteClip: FreshClip? = null
    private var pasteImage: Uri? = null
    private var imagePaste: Job? = null
    private var pendingFoundationRequest: Runnable? = null
    private var pendingPeriod: DomainTyping.Pending? = null
    private var pendingPeriodWordVerified = false
    private var pendingTouch: Touch? = null
    private lateinit var personalLearning: PersonalLearningCoordinator
    private lateinit var personalStore: PersonalLearningStore
    private var personalWordOwned = false
    private var proofreading = false
    private var proposal: ProofreadProposal? = null
    private var proposalApply: View? = null
    private var proposalRow: LinearLayout? = null
    private var proposalSettings: TextView? = null
    private var proposalText: TextView? = null
    private var publishedWithProfanity: Boolean? = null
    private var rememberedDomains: RememberedDomains? = null
    private var replayingKeys = false
    private var restartBoundaryRecoveries = 0L
    private var savedPanel: SavedTextPanel? = null
    private var savedPanelRoot: View? = null
    private var savedTexts: SavedTexts? = null
    private var savedTitleNotice = false
    private var selectionProofread: TextView? = null
    private var selectionProofreadEligible = false
    private var speech: TextToSpeech? = null
    private var speechPending: String? = null
    private var stripNotice: String? = null
    private var stripOff: TypingRules.StripOff? = null
    private var stripRevision = 0
    private var stripStatus: String? = null
    private var swipeBlind = false
    private var swipeChoices: SwipeChoices? = null
    private var swipeLastMs = 0L
    private var swipeRefusals = 0
    private var swipeSerial = 0L
    private var swipeStart: VerifiedWordTransaction.Snapshot? = null
    private var swipeUnspaced: VerifiedWordTransaction.Snapshot? = null
    private var swipeUnspacedJoined = false
    private var swipeWorker: SwipeWorker? = null
    private var symbolsPanel: SymbolToolsPanel? = null
    private var symbolsPanelRoot: View? = null
    private var themeMode: ThemeMode? = null
    private var themed: Pair<Configuration, Resources>? = null
    private var toolRow: LinearLayout? = null
    private var toolsHandle: ImageView? = null
    private var toolsOpen = false
    private var toolsPanel: ToolsPanel? = null
    private var toolsPanelRoot: View? = null
    private lateinit var touchOffsetStore: TouchOffsetStore
    private var tripleSpaceProofread = false
    private var twoFingerGestures = false
    private var verifiedWordReceipt: VerifiedWordTransaction.Snapshot? = null
    private var voiceButton: ImageView? = null
    private var voiceInputMethod: VoiceDictation.Offer? = null
    private var voiceOffered = false
    private var voiceRow: LinearLayout? = null
    private var voiceText: TextView? = null
    private var windowsHidden = 0L
    private var windowsShown = 0L

    private var boundaryPersonalContext: List<String> = emptyList()
    private var pendingPersonalContext: List<String> = emptyList()
    private var touchOffsets = TouchOffsets()
    private var sharedVocabulary: CurrentVocabulary = CurrentVocabulary.EMPTY
    private var fieldVocabulary: CurrentVocabulary = CurrentVocabulary.EMPTY
    private var fieldPacks: WordPacks = WordPacks.EMPTY
    private var packIds: List<String> = emptyList()
    @Volatile private var language: LanguageProfile = LanguageProfile.ENGLISH
    /**
     * As with packStore, `this` is not used as a Context until first access.
     */
    private val languagePopup: SuggestionPopup by lazy { SuggestionPopup(this) }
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
        ContextualContractions.VERSION + ":" + SmallAccommodations.VERSION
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
    private var literalSlot = -1
    private var keptWords = HashSet<String>()
    private val undoKeep = UndoKeep()
    private val appendLedger = AppendLedger(MAX_CONTEXT_CHARS)
    private var leadHoldAction = -1
    /** One entry per strip slot; -1 when unset. */
    private val emojiVariantActions = IntArray(CANDIDATE_COUNT) { -1 }
    private var sparkleWanted = true
    private val spaceProofread = ProofreadSpaceGesture()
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
    private var expansionSlot = -1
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
    /** Ends dictation if the route never answers a finish request. */
    private val dictationFinishTimeout = Runnable {
        if (dictationSession.listening) {
            endDictation(
                if (dictationSession.inserted > 0) null
                else getString(R.string.voice_failed, -1),
            )
        }
    }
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
    /**
     * These three stores are also created on first use, for the same Context reason as packStore.
     */
    private val emojiStore: PreferenceEmojiStore by lazy { PreferenceEmojiStore(this) }
    private val recentEmoji: RecentEmoji by lazy { RecentEmoji(emojiStore) }
    private val emojiTones: EmojiTones by lazy { EmojiTones(emojiStore) }
    /**
     * EnumMap iterates in KeyboardPanel declaration order and rejects null keys.
     */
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
    private val expirePastedImages = Runnable { scheduleImageExpiry() }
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

    private val fieldLearnsWords: Boolean
        get() = WordPersistence.field(
            learningAllowed, suggestionsEnabled, fieldWantsSuggestions, addressBar,
        )

    // Fields that may not learn use the separate private cache.
    private val activeModelCache: ModelSuggestionCache
        get() = if (learningAllowed) modelCache else privateModelCache

    private fun powerState(): ModelBudget.PowerState {
        val power = getSystemService(PowerManager::class.java)!!
        val battery = getSystemService(BatteryManager::class.java)
        // Thermal status needs API 29; older devices never count as hot.
        val hot = Build.VERSION.SDK_INT >= 29 &&
            power.currentThermalStatus >= PowerManager.THERMAL_STATUS_MODERATE
        return ModelBudget.PowerState(
            power.isPowerSaveMode,
            battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 100,
            battery?.isCharging == true,
            hot,
        )
    }

    // Emoji search boosts: the phrase table plus the saved-text shortcuts,
    // cached until the phrase table changes.
    private val emojiBoosts: Map<String, List<String>>
        get() {
            val from = emojiSuggestions.phrases
            // The cache is keyed on the identity of the phrase map. Shortcut changes do not
            // invalidate it here, so the saved-text callback clears emojiBoostsMade itself.
            emojiBoostsMade?.takeIf { emojiBoostsFrom === from }?.let { return it }
            emojiBoostsFrom = from
            val shortcuts = savedTexts?.shortcuts.orEmpty()
            // Map plus lets the right side win: a shortcut named like a phrase replaces that
            // phrase's list with its single saved text.
            return (from + shortcuts.mapValues { (_, text) -> listOf(text) }).also {
                emojiBoostsMade = it
            }
        }

    // Serves resources for the theme mode's configuration, cached per
    // configuration.
    override fun getResources(): Resources {
        val base = super.getResources()
        val mode = themeMode ?: return base
        // A null from the theme mode means no override, so the base resources are used.
        val config = mode.apply(base.configuration) ?: return base
        // Themed resources are reused while the configuration is equal, and rebuilt after any
        // change.
        themed?.takeIf { it.first == config }?.let { return it.second }
        val themedResources = createConfigurationContext(config).resources
        themed = config to themedResources
        return themedResources
    }

    public override fun onCreate() {
        super.onCreate()
        getSharedPreferences("keyboard_state", MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(correctionSettingsListener)
        themeMode = ThemeMode.of(this)
        if (PasswordsTile.available(Build.VERSION.SDK_INT)) {
            inlineAutofill = InlineAutofill(
                this,
                ::dp,
                ::attachInlineChips,
                ::inlineChipTapped,
            )
        }
        // language must be set before openLanguageStores, which opens every store for it.
        language = KeyboardSettings.language(this)
        openLanguageStores()
        learnedGeneration = KeyboardSettings.learnedGeneration(this)
        foundationModel = FoundationModelProviderFactory.create(this)
        corrector = Corrector(
            dictionary = { dictionary },
            isKnown = { word -> localModel.knows(word) || keptWords.contains(word) || profanityWords.contains(word) || fieldVocabulary.contains(word) },
            lexicon = { lexicon },
            contextCount = { previous, word -> localModel.pairCount(previous, word) },
            blocked = { word -> personallyBlocked(word) || (publishedWithProfanity == false && profanityWords.contains(word)) },
            isKept = { word -> keptWords.contains(word) || localModel.isAddedWord(word) || isProtectedWord(word) },
            touchOffsets = { touchOffsets },
            language = { language },
            packs = { fieldPacks },
        )
        modelCache = ModelSuggestionCache(PreferenceModelCacheStore(this))
        clipboard = getSystemService(ClipboardManager::class.java)?.also {
            it.addPrimaryClipChangedListener(clipListener)
        }
        scheduleImageExpiry()
        loadDictionary(KeyboardSettings.profanity(this))
        awaitLearnedBaseline()
        loadEmojiInventory()
        // The saved texts arrive asynchronously; the panel fills in once they do.
        SavedTextStore.open(this) { store ->
            if (destroyed) return@open
            savedTexts = store
            emojiBoostsMade = null
            store.onChange = savedTextListener
            renderSavedPanel()
        }
        DomainStore.open(this) { store ->
            if (destroyed) return@open
            rememberedDomains = store
            scheduleRefresh()
        }
    }

    private fun loadEmojiInventory() {
        // Prevents overlapping loads. The flag is cleared only when a load delivers, so after
        // destroy it stays set.
        if (emojiLoading) return
        emojiLoading = true
        EmojiCatalog.load(this) { inventory, elapsedMs ->
            if (destroyed) return@load
            emojiLoading = false
            if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
                Log.d("LocalTypeDiag", "emoji inventory size=${inventory.size} ms=$elapsedMs")
            }
            emojiInventory = inventory
            // Fills the emoji grid only when that panel is open and still empty; a pending search
            // is rerun with the new inventory.
            if (panel === KeyboardPanel.EMOJI && emojiPanel?.isEmpty() == true) {
                emojiPanel?.show(inventory, recentEmoji.items, false)
            }
            emojiQuery?.let { emojiPanel?.showSearch(it, emojiBoosts) }
        }
    }

    private fun openLanguageStores() {
        // Each open bumps this counter. Store callbacks compare it with the value captured at open
        // and drop results from an older language.
        languageOpening += 1
        blockedStore = BlockedWordStore.get(this, language)
        learningStore = JournalLearningStore.get(this, language)
        personalStore = PersonalLearningStore.get(this, language)
        personalLearning = PersonalLearningCoordinator(
            record = { context, word, origin ->
                if (mayLearnWord(word, context)) personalStore.record(context, word, origin) else null
            },
            undo = personalStore::undo,
        )
        val opening = languageOpening
        personalStore.whenReady {
            if (!destroyed && opening == languageOpening) scheduleRefresh()
        }
        blockedStore.whenLoaded {
            // The loaded callback's work is posted to the main looper before it touches keyboard
            // state.
            handler.post {
                if (!destroyed && opening == languageOpening) {
                    openPendingLoggedField()
                    scheduleRefresh()
                }
            }
        }
        touchOffsetStore = TouchOffsetStore(this, language)
        // English uses default offsets; other languages start from their own key geometry before
        // the saved offsets load.
        touchOffsets = if (language.english) TouchOffsets() else TouchOffsets(language.geometry)
        touchOffsetStore.load(touchOffsets)
        localModel = buildLocalModel()
    }

    private fun awaitLearnedBaseline() {
        val opening = languageOpening
        val store = learningStore
        if (store.ready) return

        store.whenReady { baseline ->
            if (destroyed || opening != languageOpening) return@whenReady
            // The baseline is restored only when reloadLearnedIfChanged returns false.
            if (!reloadLearnedIfChanged()) {
                localModel.restoreLearned(baseline)
                learnedBaselineImported = true
            }
            // Earlier answers were computed without the learned words, so they are dropped.
            corrector.forgetRecentAnswers()
            snapshotClean = false
            openPendingLoggedField()
            scheduleRefresh()
        }
    }

    private fun followLanguageSetting() {
        val selected = KeyboardSettings.language(this)
        when {
            // A changed language switches silently. An unchanged one only reapplies the layout in
            // letters mode; other modes are left alone.
            selected != language -> switchLanguage(selected, announce = false)
            mode == KeyboardLayout.Mode.LETTERS -> applyLayout()
        }
    }

    private fun switchLanguage(next: LanguageProfile, announce: Boolean = true) {
        // Re-picking the current language is a no-op, so nothing is torn down or reloaded.
        if (next === language) return
        KeyboardSettings.setLanguage(this, next)
        // Field-only spellings come out before the set is stored, so they never persist into the
        // language's saved set.
        keptWords.removeAll(fieldKeptWords)
        fieldKeptWords.clear()
        undoKeep.reset()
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

    private fun showLanguageChooser() {
        val view = keyboardView ?: return
        val languages = KeyboardSettings.languages(this)
        val manage = getString(R.string.language_other_keyboards)
        val items = languages.map { it.nativeName } + manage
        // "Manage" is appended last. The preselected index is -1 when the current language is not
        // in the list. Picks are matched by native name.
        languagePopup.show(view, items, { it }, getString(R.string.language_chooser_title),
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
    private fun speechLanguage(): String = language.speechTag(resources.configuration.locales.run {
        (0 until size()).map { get(it) }
    })

    /**
     * Same condition as the space label: only with more than one language.
     */
    override fun languageChooserOffered(): Boolean = KeyboardSettings.languages(this).size > 1

    // Loads the vocabulary, word, emoji, lexicon, spelling and prior data on a
    // background thread, then posts the results back to the main thread.
    private fun loadDictionary(includeProfanity: Boolean) {
        loadedWithProfanity = includeProfanity
        // Suggestions stay off until the rebuild posts back.
        dictionaryReady = false
        // Each load takes a new generation number; only the latest load's post-back is applied.
        val generation = ++dictionaryGeneration
        // Snapshot of the language so the whole background load uses one profile even if the
        // language changes meanwhile.
        val selectedLanguage = language
        thread(isDaemon = true, name = "localtype-dictionary") {
            val currentVocabulary = if (!selectedLanguage.english) {
                CurrentVocabulary.EMPTY
            } else {
                // A missing or unreadable asset falls back to the empty set instead of failing the
                // load.
                runCatching {
                    assets.open("current_words.txt").bufferedReader(Charsets.UTF_8).use {
                        CurrentVocabulary.parse(it.readText())
                    }
                }.getOrDefault(CurrentVocabulary.EMPTY)
            }
            val profanity = if (!selectedLanguage.words) {
                emptyList()
            } else {
                runCatching {
                    assets.open(selectedLanguage.profanityAsset).bufferedReader(Charsets.UTF_8).readLines()
                }.getOrDefault(emptyList())
            }
            val dictionary = if (!selectedLanguage.words) {
                WordDictionary.EMPTY
            } else {
                runCatching {
                    val words = assets.open(selectedLanguage.wordsAsset).bufferedReader(Charsets.UTF_8).readLines() +
                        if (selectedLanguage.english) {
                            assets.open(MODERN_ASSET).bufferedReader(Charsets.UTF_8).readLines()
                        } else {
                            emptyList()
                        }
                    WordDictionary.parse(
                        (if (includeProfanity) words + profanity else words).asSequence(),
                        selectedLanguage,
                    )
                }.getOrDefault(WordDictionary.EMPTY)
            }
            val nextEmoji = when {
                !selectedLanguage.english -> EmojiSuggestions.EMPTY
                emojiSuggestions.size > 0 -> emojiSuggestions
                else -> runCatching {
                    assets.open(EMOJI_ASSET).bufferedReader(Charsets.UTF_8).use { EmojiSuggestions.parse(it.lineSequence()) }
                }.getOrDefault(EmojiSuggestions.EMPTY)
            }
            val nextLexicon = when {
                !selectedLanguage.words -> Lexicon.EMPTY
                // The cached lexicon is reused only when it was built for the same language.
                lexicon.size > 0 && lexiconLanguage == selectedLanguage -> lexicon
                else -> runCatching {
                    val modern = if (selectedLanguage.english) {
                        assets.open(MODERN_ASSET).bufferedReader(Charsets.UTF_8).readLines()
                            .map { it.substringBefore('\t') }
                    } else {
                        emptyList()
                    }
                    assets.open(selectedLanguage.lexiconAsset).bufferedReader(Charsets.UTF_8).use {
                        Lexicon.parse(it.lineSequence() + modern.asSequence())
                    }
                }.getOrDefault(Lexicon.EMPTY)
            }
            // Blank lines and lines starting with "#" are skipped; only the text before a tab is
            // kept.
            val blockedWords = profanity.asSequence()
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .map { it.substringBefore('\t') }
                .toSet()
            // A language's own prior asset takes precedence; the bundled
            // English prior remains the fallback.
            val loadStarted = SystemClock.elapsedRealtime()
            val localPriorAssetName = if (selectedLanguage.english) {
                null
            } else {
                selectedLanguage.priorAsset
            }
            val localPrior = localPriorAssetName?.let { assetName ->
                languagePriors[assetName] ?: runCatching {
                    assets.open(assetName).use { CorpusPrior.read(it) }
                }.getOrNull()?.also { languagePriors[assetName] = it }
            }
            // Once the English prior has been read, or for non-English languages, the process
            // prior is reused without reading the asset; it may still be null.
            val englishPrior = if (processPriorSettled || !selectedLanguage.english) {
                processPrior
            } else {
                runCatching { assets.open(CorpusPrior.ASSET).use { CorpusPrior.read(it) } }.getOrNull()
            }
            // A language's own prior wins; otherwise the process prior is the fallback.
            val prior = localPrior ?: englishPrior
            val priorMs = SystemClock.elapsedRealtime() - loadStarted
            val nextBritish = when {
                !selectedLanguage.english -> BritishSpelling.EMPTY
                britishWords.size > 0 -> britishWords
                else -> runCatching {
                    assets.open("spellings_en_gb.txt").bufferedReader(Charsets.UTF_8).use {
                        BritishSpelling.parse(it.lineSequence())
                    }
                }.getOrDefault(BritishSpelling.EMPTY)
            }
            corrector.prepare(dictionary, nextLexicon)
            handler.post {
                // A newer loadDictionary call has bumped the generation, so this older result is
                // dropped rather than overwriting fresher data.
                if (generation != dictionaryGeneration) return@post
                publishDictionary(generation, blockedWords, nextLexicon, selectedLanguage, nextEmoji, nextBritish,
                    dictionary, currentVocabulary, false, englishPrior, prior, includeProfanity, priorMs)
            }
        }
    }

    private fun publishDictionary(
        generation: Int,
        profanityWords: Set<String>,
        lexicon: Lexicon,
        lexiconLanguage: LanguageProfile,
        emojiSuggestions: EmojiSuggestions,
        britishWords: BritishSpelling,
        dictionary: WordDictionary,
        sharedVocabulary: CurrentVocabulary,
        quiet: Boolean,
        englishPrior: CorpusPrior?,
        languagePrior: CorpusPrior?,
        publishedWithProfanity: Boolean,
        priorLoadMillis: Long,
    ) {
        // A newer load or a destroyed service makes this result stale.
        if (generation != dictionaryGeneration || destroyed) return
        this.profanityWords = profanityWords
        this.lexicon = lexicon
        this.lexiconLanguage = lexiconLanguage
        this.emojiSuggestions = emojiSuggestions
        this.britishWords = britishWords
        // Recent answers are dropped before the new dictionary is swapped in, so none from the old
        // word list are served.
        corrector.forgetRecentAnswers()
        this.dictionary = dictionary
        localModel.dictionary = dictionary
        this.sharedVocabulary = sharedVocabulary
        // Vocabulary is taken at the current day number.
        fieldVocabulary = sharedVocabulary.at(Math.floorDiv(System.currentTimeMillis(), 86_400_000L))
        // The model gets the day-bound view, not the shared vocabulary; for example 172_800_000 ms
        // falls on day 2.
        localModel.vocabulary = fieldVocabulary
        // Timing is logged only in debuggable builds, and never for quiet loads.
        if (!quiet && (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d(
                "LocalTypeDiag",
                "corpus prior ${if (englishPrior != null) "loaded" else "unavailable"} ms=$priorLoadMillis",
            )
        }
        // Only the first English publish in the process sets the shared prior; later loads reuse
        // it, even when their own English prior differs.
        if (lexiconLanguage.english && !processPriorSettled) {
            processPrior = englishPrior
            processPriorSettled = true
        }
        // Other languages take this load's own prior instead of the shared English one.
        corpusPrior = if (lexiconLanguage.english) processPrior else languagePrior
        localModel.prior = corpusPrior
        this.publishedWithProfanity = publishedWithProfanity
        // This is set before the pending field opens, so that field sees the dictionary as ready.
        dictionaryReady = true
        openPendingLoggedField()
        scheduleRefresh()
    }

    override fun onEvaluateFullscreenMode(): Boolean {
        return TypingRules.fullscreen(
            super.onEvaluateFullscreenMode(),
            resources.configuration.screenHeightDp,
        )
    }

    override fun onCreateInputView(): View {
        val keyboardRoot = LinearLayout(this).also { wrapper ->
            this.keyboardRoot = wrapper
            if (emojiQuery != null) {
                mode = emojiSearchMode
                shiftState = emojiSearchShift
            }
            // This is checked after the emoji search, so the local input's saved mode and shift
            // win when both were open.
            if (localInputKind != null) {
                mode = localInputMode
                shiftState = localInputShift
                localInputKind = null
            }
            // The old view tree is being replaced, so no panel reference may outlive it.
            symbolsPanel = null
            symbolsPanelRoot = null
            effectsPanel = null
            effectsPanelRoot = null
            localInputHeader = null
            panel = null
            // Dictation in progress is discarded, not committed into the field.
            stopDictationNow(finish = false)
            // This is cleared only after the saved search mode has been restored above.
            emojiQuery = null
            emojiPanel = null
            emojiPanelRoot = null
            savedPanel = null
            savedPanelRoot = null
            toolsPanel = null
            toolsPanelRoot = null
            arrowPad = null
            arrowsPanelRoot = null
            contactsPanel = null
            contactsPanelRoot = null
            passwordsPanel = null
            passwordsPanelRoot = null
            panelToggles.clear()
            savedTexts?.forgetLastChange()
            emojiPopup.dismiss()
            languagePopup.dismiss()

            wrapper.orientation = LinearLayout.VERTICAL
            wrapper.setBackgroundColor(getColor(R.color.kb_background))

            val strip = candidateStrip()
            candidateStripView = strip
            // -1 fills the width; the strip height comes from the chosen strip setting.
            wrapper.addView(strip, LinearLayout.LayoutParams(-1, dp(stripHeight.dp)))

            val area = KeyArea(wrapper.context)
            keyboardView = KeyboardView(this).also { keys ->
                keys.setListener(this)
                keys.setPadding(0, 0, 0, dp(4))
                area.addView(keys, FrameLayout.LayoutParams(-1, -2))
            }
            oneHandedRail(wrapper.context).also { rail ->
                area.rail = rail
                // The rail wraps its width and spans the full key-area height.
                area.addView(rail, FrameLayout.LayoutParams(-2, -1))
                oneHandedRail = rail
            }
            wrapper.addView(area, LinearLayout.LayoutParams(-1, -2))
            keyArea = area

            wrapper.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                }

                override fun onViewDetachedFromWindow(view: View) {
                }
            })
        }

        ViewCompat.setOnApplyWindowInsetsListener(keyboardRoot) { view, insets ->
            val navigation = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // Pad for the larger of the navigation-bar and tappable-element insets.
            val tappable = insets.getInsets(WindowInsetsCompat.Type.tappableElement())
            val safe = androidx.core.graphics.Insets.max(navigation, tappable)
            val bottom = safe.bottom + dp(KeyboardSettings.bottomClearance(this))
            // Layout is requested only when padding really changes, so insets dispatches do not
            // keep triggering layouts.
            val changed = view.paddingLeft != safe.left ||
                view.paddingRight != safe.right ||
                view.paddingBottom != bottom
            // Top padding is always zero; only the sides and bottom get insets plus clearance.
            view.setPadding(safe.left, 0, safe.right, bottom)
            if (changed) {
                // Lay out once more with the new padding.
                view.post { view.requestLayout() }
            }
            // Insets are passed on unconsumed.
            insets
        }

        applyLayout()
        applyKeyWidth()
        return keyboardRoot
    }

  override fun onStartInputView(
    info: EditorInfo,
    restarting: Boolean,
  ) {
    // These counters grow on every start and restart for the whole service lifetime.
    inputViewStarts++
    if (restarting) inputViewRestarts++
    cancelSwipeWork()
    ownedSpacing.reset()
    super.onStartInputView(info, restarting)
    closeTools()
    personalLearning.reset(
      if (restarting) PersonalContextTrace.ResetReason.RESTART else PersonalContextTrace.ResetReason.FIELD,
    )
    completedPersonal = null
    personalWordOwned = false
    boundaryPersonalContext = emptyList()
    spaceProofread.reset()
    selectionProofreadEligible = false
    proofreadJob?.cancel()
    dismissProposal()
    verifiedWordReceipt = null
    cancelRecentCorrection()
    // Two starts count as the same field only when the package, field id, name, input type and IME
    // options all match.
    val identity =
      "${info.packageName}:${info.fieldId}:${info.fieldName}:" +
        "${info.inputType}:${info.imeOptions}"
    val sameEditorRestart = TypingRules.sameEditorRestart(restarting, identity, fieldIdentity)
    val observedSelection = observedSelection()
    // A restart keeps its editor state only when every check holds: the field has a positive id
    // and is not a web edit text, the identity is unchanged, the text before the cursor still
    // matches expectedContext, and the observed selection equals the expected one. If any check
    // fails, the tools, dictation, typed run and context are all dropped below.
    val selectionAuthoritative =
      restarting &&
        info.fieldId > 0 &&
        info.inputType and InputType.TYPE_MASK_VARIATION != InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT &&
        identity == fieldIdentity &&
        expectedContext != null &&
        currentContext() == expectedContext &&
        observedSelection != null &&
        observedSelection == editorEdits.expected
    if (!selectionAuthoritative) clearCharacterTools()
    // The `!!` cannot fail here, because selectionAuthoritative is only true after expectedContext
    // was checked to be non-null.
    val traceCarriesOver =
      selectionAuthoritative &&
        trace.hasTouchesFor(localModel.activePrefix(expectedContext!!))
    if (!selectionAuthoritative) stopDictationNow(false)
    // This is set only when the same field restarts and does not prefer range replacement on this
    // SDK level.
    compatibilityEditorRestarted =
      !TypingRules.prefersRangeReplacement(info.inputType, Build.VERSION.SDK_INT) &&
        restarting &&
        identity == fieldIdentity
    // This must stay after sameEditorRestart, selectionAuthoritative and
    // compatibilityEditorRestarted, since all three compare against the previous field's identity.
    fieldIdentity = identity
    // The observed selection wins over the EditorInfo initial values, which may be stale on a
    // restart.
    editorEdits.start(
      start = observedSelection?.start ?: info.initialSelStart,
      end = observedSelection?.end ?: info.initialSelEnd,
      retainHistory = selectionAuthoritative,
    )
    viewShown = true
    // The vocabulary is picked by the epoch day.
    fieldVocabulary =
      sharedVocabulary.at(Math.floorDiv(System.currentTimeMillis(), 86_400_000L))
    localModel.vocabulary = fieldVocabulary
    startFieldPacks()
    // A changed theme rebuilds the input view.
    ThemeMode.of(this).takeIf { it != themeMode }?.let {
      themeMode = it
      // The cached Configuration and Resources pair is cleared before the view is rebuilt, so the
      // old theme's pair is not kept.
      themed = null
      setInputView(onCreateInputView())
    }
    val inputType = info.inputType
    // A negative start or end means the selection is unknown, and equal ends are only a cursor.
    selectionActive = info.initialSelStart >= 0 && info.initialSelEnd >= 0 &&
      info.initialSelStart != info.initialSelEnd
    inputIsSensitive = TypingRules.isSensitive(inputType)
    dropExpansion()
    stripOff = TypingRules.stripOff(inputType)
    // The strip shows suggestions only when the input type gives no reason to switch it off.
    suggestionsEnabled = stripOff == null
    fieldWantsSuggestions = TypingRules.wantsSuggestions(inputType)
    fieldAllowsAutocorrect =
      TypingRules.allowsAutocorrect(
        inputType,
        KeyboardSettings.webAutocorrect(this),
      )
    learningAllowed = TypingRules.allowsLearning(info.imeOptions, inputType)
    // Private mode ends unless this start still belongs to the field it was set in.
    if (privateNow && !TypingRules.staysPrivate(restarting, identity, privateField)) {
      privateNow = false
      privateField = null
    }
    // This runs after learningAllowed is set, so private mode always overrides the field's own
    // permission.
    if (privateNow) learningAllowed = false
    resetNeuralSession()
    addressBar = TypingRules.predictsInAddressBar(inputType)
    addressProse = true
    neuralEnabled = neuralAllowedHere()
    if (neuralEnabled && !neuralReady) loadNeuralModel()
    privateModelCache.clear()
    // Only the words the previous field kept are dropped. A word in both sets also leaves
    // keptWords.
    keptWords.removeAll(fieldKeptWords)
    fieldKeptWords.clear()
    undoKeep.reset()
    cacheGeneration++
    manualFoundationContext = null
    autocorrectEnabled = KeyboardSettings.autocorrect(this)
    autoCapitalize = KeyboardSettings.autoCapitalize(this)
    applySymbolsPolicy()
    modelOnTap = KeyboardSettings.modelOnTap(this)
    readSparkle(true)
    tripleSpaceProofread = KeyboardSettings.tripleSpaceProofread(this)
    val keepFoundationModelLoaded = KeyboardSettings.keepModelLoaded(this)
    foundationModel.setKeepLoaded(keepFoundationModelLoaded)
    if (keepFoundationModelLoaded && foundationAllowed) {
      // Preparing runs off the main thread, and any failure is swallowed so it cannot break the
      // field start.
      uiScope.launch {
        runCatching {
          withContext(Dispatchers.Default) {
            ModelStatusQuery(this@LocalTypeInputMethodService)()
          }
        }
      }
    }
    emojiEnabled = KeyboardSettings.emoji(this)
    numberRow = KeyboardSettings.numberRow(this)
    commonSymbolHolds = KeyboardSettings.commonSymbolHolds(this)
    spaceBar = KeyboardSettings.spaceBar(this)
    britishSpelling = KeyboardSettings.britishSpelling(this)
    currency = KeyboardSettings.currency(this)
    applyStripHeight(KeyboardSettings.stripHeight(this))
    KeyHaptics.enabled = KeyboardSettings.vibrateOnKeyPress(this)
    profanityAllowed = KeyboardSettings.profanity(this)
    // The dictionary is reloaded only when the profanity setting differs from the loaded one.
    if (profanityAllowed != loadedWithProfanity) loadDictionary(profanityAllowed)
    KeyboardSettings.voiceKey(this).let { appKey ->
      if (!sameEditorRestart || voiceFieldType != inputType || appKey != voiceKey) {
        voiceKey = appKey
        updateVoiceAvailability(inputType)
      }
    }
    slideGestures = KeyboardSettings.slideGestures(this)
    keyboardView?.setSlideSpeed(KeyboardSettings.slideSpeed(this))
    keyboardView?.setKeyShapes(KeyboardSettings.keyShapes(this))
    keyboardView?.setMotor(KeyboardSettings.motor(this))
    keyboardView?.let { v ->
      v.setInactiveGaps(KeyboardSettings.inactiveGaps(this))
      v.setAimShift { key ->
        key.label.singleOrNull()?.lowercaseChar()?.let { letter ->
          val o = touchOffsets.offset(letter)
          MotorRules.shift(touchOffsets.count(letter), o.x, o.y)
        }
      }
    }
    twoFingerGestures = KeyboardSettings.twoFingerGestures(this)
    gestureActions = TwoFingerSwipe.entries.associateWith { s -> KeyboardSettings.gestureAction(this, s) }
    gestureUndo = null
    cleanLinks = KeyboardSettings.cleanPastedLinks(this)
    rememberDomains = KeyboardSettings.rememberDomains(this)
    oneHanded = KeyboardSettings.oneHanded(this)
    wideKeys = KeyboardSettings.wideKeys(this)
    applyKeyWidth()
    // Re-read contacts when the snapshot is older than ten minutes.
    readContactsIfStale(CONTACTS_FIELD_STALE_MS)
    hostField =
      when {
        TypingRules.isUrl(inputType) -> Expansions.Field.ADDRESS
        TypingRules.isEmail(inputType) -> Expansions.Field.MAIL
        else -> Expansions.Field.TEXT
      }
    // The typed run survives only when the editor state carried over.
    if (!selectionAuthoritative) typedRun.reset()
    corrector.forgetRecentAnswers()
    // Field facts for debuggable builds only; the field's text is never logged.
    if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      Log.d(
        "LocalTypeDiag",
        "field pkg=${info.packageName} inputType=0x${Integer.toHexString(inputType)} " +
          "imeOptions=0x${Integer.toHexString(info.imeOptions)} " +
          "suggestions=$suggestionsEnabled learning=$learningAllowed " +
          "autocorrect=$autocorrectEnabled",
      )
    }
    // Revisit the trace unless the carried-over word still has its touches.
    if (!traceCarriesOver) {
      revisitTrace(
        if (restarting) {
          // RESTART and FIELD_START tell the diagnostics whether the same field restarted or a new
          // one began.
          CorrectionDiagnostics.Revisit.RESTART
        } else {
          CorrectionDiagnostics.Revisit.FIELD_START
        },
      )
    }
    // State tied to the old editor content goes unless the selection carried over.
    if (!selectionAuthoritative) {
      expectedContext = null
      lastAutocorrect = null
      autoSpaced = false
      cleanedPaste = null
      hideLinkNotice()
      hideGestureNotice()
      hideNotice()
    }
    // A new layout starts with no panel open and shift off.
    if (fieldLayout?.let { TypingRules.startsNewLayout(restarting, it, inputType) } ?: true) {
      closePanel()
      mode = TypingRules.layoutFor(inputType)
      fieldLayout = mode
      shiftState = KeyboardView.ShiftState.OFF
      autoSpaced = false
      lastAutocorrect = null
    }
    reloadLearnedIfChanged()
    val copyPredictions = KeyboardSettings.predictionLog(this)
    // The prediction log is kept only for plain English fields that may learn.
    val wantLog = copyPredictions && learningAllowed && fieldWantsSuggestions && language.english && !britishSpelling && packIds.isEmpty()
    // Any blocked word turns the prediction log off entirely.
    val logWanted = wantLog && blockedStore.words.isEmpty()
    val learningReady = learningStore.ready && blockedStore.ready
    // The gate decides from the wish, dictionary readiness, restart and store readiness together.
    // logAllowed is its answer alone.
    logAllowed = loggedFieldGate.start(logWanted, dictionaryReady, restarting, learningReady)
    if (logAllowed) openLoggedField(restarting)
    applyLayout(sameEditorRestart)
    keyboardView?.setEnterLabel(enterLabel(info))
    updateShiftFromEditor()
    refreshCandidates()
    // The size is read before started(), because a drop empties the queue and the count must
    // reflect the keys that were lost.
    val held = pendingKeys.size
    if (pendingKeys.started(identity, restarting) == PendingKeys.Start.DROPPED) {
      heldKeysDropped += held
      // Nothing is held any longer, so the pending expiry has nothing to expire.
      handler.removeCallbacks(pendingKeysExpiry)
    }
    // Text the restarted editor lost is queued again ahead of any held keys.
    val lostCapture =
      if (sameEditorRestart) {
        appendLedger.missing(identity, rawContext())
      } else {
        // A different editor has nothing to restore, so the ledger is emptied.
        appendLedger.clear()
        emptyList()
      }
    val restoredAt = SystemClock.uptimeMillis()
    // Each text goes to the front, so holding them in reverse keeps the ledger order. For example,
    // missing [a, b] holds b, then a ahead of it, giving a, b.
    for (text in lostCapture.asReversed()) {
      pendingKeys.holdFirst(HeldKey(KeyAction.Text(text), null, raw = true), identity, restoredAt)
    }
    heldKeysResent += lostCapture.size
    // Posting runs the drain after this start returns, not inside it.
    if (!pendingKeys.isEmpty()) handler.post(pendingKeysDrain)
  }

    /**
     * This tears down all per-field state before the inherited call. The prediction log field is
     * ended only if one was opened.
     */
    override fun onFinishInputView(finishingInput: Boolean) {
        inputViewFinishes++
        if (finishingInput) finishingInputViews++
        cancelSwipeWork()
        proofreadJob?.cancel()
        spaceProofread.reset()
        dismissProposal()
        closePanel()
        closeTools()
        viewShown = false
        personalLearning.reset(PersonalContextTrace.ResetReason.FIELD)
        boundaryPersonalContext = emptyList()
        completedPersonal = null
        resetNeuralSession()
        cancelRecentCorrection()
        emojiPopup.dismiss()
        languagePopup.dismiss()
        pasteClip = null
        cancelFoundationRequest()
        stopDictationNow(false)
        onDeleteSlideEnd(false)
        dropExpansion()
        typedRun.reset()
        inlineAutofill?.clear()
        cleanedPaste = null
        hideLinkNotice()
        gestureUndo = null
        hideGestureNotice()
        hideNotice()
        handler.removeCallbacks(refreshRunnable)
        loggedFieldGate.finish()
        if (logAllowed) {
            PredictionLog.endField()
            logAllowed = false
        }
        super.onFinishInputView(finishingInput)
    }

    override fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int,
    ) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // A collapsed caret (start == end) or an unknown position (-1) does not count as an active
        // selection.
        selectionActive = newSelStart >= 0 && newSelEnd >= 0 && newSelStart != newSelEnd
        val observed = EditorEditState.Selection(newSelStart, newSelEnd)
        // Any selection the keyboard's own edit did not predict abandons in-flight swipe work.
        if (observed != editorEdits.expected) cancelSwipeWork()
        val expected = observed == editorEdits.expected

        // Read the editor's selection only when the update doesn't match
        // the selection the keyboard's own edit expected.
        val read = if (expected) null else observedSelection()
        when (editorEdits.acknowledge(newSelStart, newSelEnd, read)) {
            EditorEditState.Acknowledgement.UNEXPLAINED -> {
                val context = expectedContext
                // Reanchoring needs three things: the read selection agrees with the update, an
                // expected context is known, and the text before the caret still equals it.
                if (observed == read && context != null && currentContext() == context) {
                    // The caret and the text before it are still where the
                    // keyboard's own edit left them: reanchor instead of
                    // invalidating.
                    correctionDiagnostics.revisit(
                        CorrectionDiagnostics.Revisit.SELECTION_REANCHORED)
                    personalLearning.reset(
                        PersonalContextTrace.ResetReason.CURSOR)
                    pendingPeriodPersonalContext = emptyList()
                } else {
                    if (observed == read)
                        correctionDiagnostics.revisit(
                            CorrectionDiagnostics.Revisit.SELECTION_READ_AGREES)
                    invalidateUnexplainedSelection()
                }
            }
            EditorEditState.Acknowledgement.DELAYED ->
                scheduleDelayedSelectionCheck()
            else -> Unit
        }
        // A refresh is scheduled on every selection update, whatever the acknowledgement was.
        scheduleRefresh()
    }

    private fun invalidateUnexplainedSelection() {
        val reason = when (editorEdits.lastCause) {
            EditorEditState.Cause.NEGATIVE -> CorrectionDiagnostics.Revisit.SELECTION_NEGATIVE
            EditorEditState.Cause.NO_ANCHOR -> CorrectionDiagnostics.Revisit.SELECTION_NO_ANCHOR
            EditorEditState.Cause.READ_MISSING -> CorrectionDiagnostics.Revisit.SELECTION_READ_MISSING
            EditorEditState.Cause.READ_MISMATCH -> CorrectionDiagnostics.Revisit.SELECTION_READ_MISMATCH
            EditorEditState.Cause.UNKNOWN_RECEIPT -> CorrectionDiagnostics.Revisit.SELECTION_UNKNOWN_RECEIPT
            EditorEditState.Cause.VERIFY_FAILED -> CorrectionDiagnostics.Revisit.SELECTION_VERIFY_FAILED
            EditorEditState.Cause.NONE -> CorrectionDiagnostics.Revisit.SELECTION
        }
        correctionDiagnostics.revisit(reason)
        caretLeftOwnPosition()
    }

    /**
     * This drops all state that assumed the caret sat where the keyboard last put it. It also
     * removes a pending delayed check, which would now be moot.
     */
    private fun caretLeftOwnPosition() {
        cancelDeleteSlide()
        handler.removeCallbacks(delayedSelectionCheck)
        personalLearning.reset(PersonalContextTrace.ResetReason.CURSOR)
        personalWordOwned = false
        spaceProofread.reset()
        proofreadJob?.cancel()
        dismissProposal()
        resetNeuralSession()
        expectedContext = null
        cancelRecentCorrection()
        autoSpaced = false
        lastAutocorrect = null
        gestureUndo = null
        trace.revisit()
        typedRun.reset()
        updateShiftFromEditor()
    }

    /**
     * The generation is snapshotted so a later edit voids this check. Removing first keeps at most
     * one check pending, 50 ms after the latest update.
     */
    private fun scheduleDelayedSelectionCheck() {
        delayedSelectionGeneration = editorEdits.generation
        handler.removeCallbacks(delayedSelectionCheck)
        handler.postDelayed(delayedSelectionCheck, DELAYED_SELECTION_CHECK_MS)
    }

    override fun onDestroy() {
        getSharedPreferences("keyboard_state", Context.MODE_PRIVATE)
            .unregisterOnSharedPreferenceChangeListener(correctionSettingsListener)
        cancelFoundationRequest()
        emojiPopup.dismiss()
        languagePopup.dismiss()
        dictationSession.stop()
        dictation?.close()
        dictation = null
        inlineAutofill?.clear()
        // This removes every pending runnable, including refresh and delayed selection checks,
        // before the scope is cancelled.
        handler.removeCallbacksAndMessages(null)
        uiScope.cancel()
        destroyed = true
        contactsCancel?.cancel()
        contactsCancel = null
        speech?.shutdown()
        speech = null
        neuralWorker?.close()
        expandWorker?.close()
        swipeWorker?.close()
        swipeWorker = null
        clipboard?.removePrimaryClipChangedListener(clipListener)
        imagePaste?.cancel()
        handler.removeCallbacks(expirePastedImages)
        // The handler is cleared only if it is still this service's listener, so one installed by
        // someone else stays.
        if (savedTexts?.onChange == savedTextListener) savedTexts?.onChange = null
        foundationModel?.close()
        // Release everything before the inherited teardown.
        super.onDestroy()
    }

    override fun onKeyTouch(key: Key, dx: Float, dy: Float): Unit {
        // Remember the tap offset on single-character keys for the next
        // dispatched key.
        val char = key.label.singleOrNull()?.lowercaseChar()
        // Multi-character labels leave no touch. English layouts use the shared KeyGeometry; other
        // languages use their own geometry.
        pendingTouch = when {
            char == null -> null
            language.english -> KeyGeometry.touchOn(char, dx, dy)
            else -> language.geometry.touchOn(char, dx, dy)
        }
    }

    override fun onKey(
        action: KeyAction,
    ) {
        // While a character tool is open, every key goes to it and the touch is discarded.
        if (localInputKind != null) {
            pendingTouch = null
            cancelSwipeWork()
            characterToolKey(action)
            return
        }
        if (action == KeyAction.Voice) {
            cancelSwipeWork()
            pendingTouch = null
            onVoiceTapped()
            return
        }
        cancelSwipeWork()
        // The pending touch is consumed by exactly one dispatch.
        val touch = pendingTouch
        pendingTouch = null
        // The difference is the correction CPU this key alone added.
        val before = addedCorrectionCpu
        try {
            dispatchKey(action, touch)
        } finally {
            // Record the correction CPU this key added, even if dispatch throws.
            correctionDiagnostics.recordKeyCpu(addedCorrectionCpu - before)
        }
    }

    private fun dispatchKey(action: KeyAction, touch: Touch?,
        fromReplay: Boolean = false) {
        emojiPopup.dismiss()
        closeTools()
        hideNotice()
        if (dictationSession.listening) stopDictationNow()
        // A replayed space also resets the gesture; only a fresh space keeps its state.
        if (action != KeyAction.Space || fromReplay) spaceProofread.reset()
        // Only a clean second tap counts — anything else in between
        // must not leave a stale tap to fire a caps-lock later.
        if (action != KeyAction.Shift) lastShiftTap = 0L
        // An emoji search consumes every key before any typing state changes.
        if (emojiQuery != null) { searchKey(action); return }
        // The first manual action updates the inline row's slots.
        if (!inlineTyped) {
            inlineTyped = true
            if (inlineRow?.visibility == View.VISIBLE) updateSlotVisibility()
        }
        // Only a backspace takes the cleaned-paste receipt; any other key drops it.
        val paste = if (action == KeyAction.Backspace) takeCleanedPaste() else null
        cleanedPaste = null
        hideLinkNotice()
        hideGestureNotice()
        // The paste receipt becomes the last autocorrection, so the backspace branch below undoes
        // the paste through undoAutocorrect.
        if (paste != null) lastAutocorrect = paste
        // Replayed keys keep keyContext and skip the restart hold.
        if (!fromReplay) {
            keyContext = null
            if (holdForRestart(action, touch)) return
        }
        // Only a direct sentence boundary may seal the pending period.
        if (action != KeyAction.Space && action != KeyAction.Enter) {
            pendingPeriod = null
            pendingPeriodPersonalContext = emptyList()
        }
        hideCorrectionFeedback()
        // Any key dismisses a visible proposal or expansion.
        if (proposalRow?.visibility == View.VISIBLE || expandRow?.visibility == View.VISIBLE) {
            proofreadJob?.cancel()
            dismissProposal()
        }
        // Without a connection the key stops here, after the resets above, and no refresh is
        // scheduled.
        val conn = currentInputConnection ?: return
        syncLearnedState()
        if (action == KeyAction.Space || action == KeyAction.Enter)
            rememberTypedHost()
        if (action is KeyAction.Text || action == KeyAction.Backspace || action == KeyAction.Space || action == KeyAction.Enter)
            undoKeep.next(UndoKeep.changesWord(action == KeyAction.Backspace, (action as? KeyAction.Text)?.value, language.wordRule.marks))
                ?.let { keptWords.remove(it); fieldKeptWords.remove(it); corrector.forgetRecentAnswers() }
        when (action) {
            is KeyAction.Text -> typeText(action.value, touch)
            KeyAction.Space -> {
                handlingSpace = true
                // The flag is true only during typeSpace and is cleared even if it throws.
                try { typeSpace() } finally { handlingSpace = false }
            }
            KeyAction.Backspace -> {
                // Any destructive action cancels pending learning and offers.
                contractionAnchor = null
                accommodationAnchor = null
                recentCorrection.cancelPending()
                correctionOffer = null
                autoSpaced = false
                // Backspace right after an autocorrection undoes it.
                if (undoAutocorrect()) {
                    revisitTrace(CorrectionDiagnostics.Revisit.UNDO)
                    scheduleRefresh(); return
                }
                personalLearning.reset(PersonalContextTrace.ResetReason.CURSOR)
                personalWordOwned = false
                recentCorrection.clearUndo()
                // The flag value 0 asks for plain text without styles; the result may be null.
                val selected = conn.getSelectedText(0)
                val before = currentContext()
                val removalLength = TypingRules.lastGraphemeLength(before)
                // The editor may not return the selected text, so an
                // active selection also rules out a tracked deletion.
                val nothingSelected = selected == null || selected.isEmpty()
                val snapshotVerified = nothingSelected && !selectionActive
                // With no verified snapshot, the deletion is recorded as 0 and expectedContext
                // becomes unknown.
                val deletion = if (snapshotVerified) removalLength else 0
                markEdit(deletedBefore = deletion.takeIf { snapshotVerified })
                if (snapshotVerified) typedRun.deleted(before, deletion)
                // For example, before = "cat" and deletion = 1 gives an expected context of "ca".
                expectedContext = if (snapshotVerified) before.dropLast(deletion) else null
                when {
                    selected != null && selected.isNotEmpty() ->
                        conn.commitText("", 1)
                    !snapshotVerified -> sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
                    else -> {
                        // If the editor reports no text before the cursor, the key event goes to
                        // the editor so the editor handles the deletion itself.
                        val safeRemoval = conn.getTextBeforeCursor(1, 0).let {
                            !it.isNullOrEmpty()
                        }
                        if (!safeRemoval) sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
                        else when {
                            deletion > 0 ->
                                conn.deleteSurroundingText(deletion, 0)
                            else ->
                                conn.deleteSurroundingTextInCodePoints(1, 0)
                        }
                    }
                }
                if (selected != null && selected.isNotEmpty()) {
                    revisitTrace(CorrectionDiagnostics.Revisit.SELECTION_DELETE)
                } else if (trace.backspace(
                        localModel.activePrefix(
                            TypingRules.dropLastGrapheme(before)))) {
                    correctionDiagnostics.revisit(
                        CorrectionDiagnostics.Revisit.BACKSPACE_PREFIX)
                }
                updateShiftFromEditor()
            }
            KeyAction.Enter -> typeEnter()
            KeyAction.Shift -> toggleShift()
            KeyAction.ToSymbols -> setMode(KeyboardLayout.Mode.SYMBOLS)
            KeyAction.ToMoreSymbols -> setMode(KeyboardLayout.Mode.MORE_SYMBOLS)
            KeyAction.ToLetters -> setMode(KeyboardLayout.Mode.LETTERS)
            KeyAction.ToFieldLayout -> setMode(
                TypingRules.layoutFor(currentInputEditorInfo?.inputType ?: InputType.TYPE_CLASS_TEXT))
            KeyAction.SwitchKeyboard -> switchKeyboard()
            KeyAction.Voice -> Unit // handled in onKey
        }
        scheduleRefresh()
    }

    /**
     * A long press is ignored while a tool is open. With more than one language it opens the
     * chooser; otherwise it opens the system input method picker.
     */
    override fun onLongPressSpace(): Unit =
        if (localInputKind != null) {
            Unit
        } else if (KeyboardSettings.languages(this).size > 1) showLanguageChooser()
        else showInputMethodPicker()

    /**
     * Returns true when the key is consumed here, held or dropped. With nothing held, a key is
     * held only when the field is probed and the editor gives no text before the cursor.
     */
    private fun holdForRestart(action: KeyAction, touch: Touch?): Boolean {
        if (!TypingRules.editsText(action)) return false
        if (pendingKeys.isEmpty()) {
            if (!pendingKeys.probes(fieldIdentity)) return false
            val c = currentInputConnection ?: return false
            keyContext = c.getTextBeforeCursor(MAX_CONTEXT_CHARS, 0)?.toString()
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
                        expectedContext = context?.plus(text)?.takeLast(MAX_CONTEXT_CHARS)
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
                    pendingPeriodPersonalContext = if (fieldLearnsWords && personalWordOwned) {
                        personalLearning.context(separator.precondition!!.before.dropLast(separator.prefix.length)).toList()
                    } else emptyList()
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
            val learning = separator.learningEligible && personalWordOwned && trace.hasTouchesFor(separator.prefix)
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
                learnJustCompletedWord(separator, learning, learningTouches)
                finishCorrection(separator, correctionTouches)
                if (value in setOf(",", "!", "?")) finishCommaSpacing(value)
                if (value == ",") verifiedWordReceipt?.let { snapshot ->
                    ownedSpacing.commaTyped(
                        correctionIdentity(),
                        snapshot,
                        separator.prefix,
                        SystemClock.uptimeMillis(),
                        learning &&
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
                        val evidence = if (value in setOf(":", ";")) anchor != null && ordinarySpacingWord(anchor.original) else learning && !separator.corrected && ordinarySpacingWord(separator.prefix)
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
                expectedContext = (context + text).takeLast(MAX_CONTEXT_CHARS)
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

    private fun typeSpace() {
        val conn = currentInputConnection ?: return
        // The generation is captured before any edit so the boundary recovery can compare it with
        // the generation after the space lands.
        val spaceGeneration = editorEdits.generation
        val now = SystemClock.uptimeMillis()
        val canCheckSpace = tripleSpaceProofread && foundationAllowed
        val before = if (canCheckSpace && !replayingKeys && suggestionsEnabled && fieldWantsSuggestions &&
            !inputIsSensitive && mode == KeyboardLayout.Mode.LETTERS) editorSnapshot() else null
        // A completed proofread gesture replaces this space entirely. Clearing the last tap keeps
        // the following space from counting as a double tap.
        if (canCheckSpace && spaceProofread.consume(now, editorEdits.generation, before)) {
            lastSpaceTap = 0L
            autoSpaced = false
            proofreadSentence()
            return
        }
        if (applyPendingPeriod(" ")) {
            spaceProofread.reset()
            lastSpaceTap = SystemClock.uptimeMillis()
            autoSpaced = false
            trace.finish()
            if (onSymbols() && !replayingKeys) setMode(fieldLayer())
            updateShiftFromEditor()
            return
        }
        val acceptedExpansionCanAutoPeriod = autoSpaced
        appendRecentCorrection(" ", boundary = true)
        correctionOffer = null
        // A tap counts as a double tap when the last space was auto-inserted or came less than 700
        // ms ago; for example, a last tap at 1000 and now at 1650 gives 650, which counts.
        val doubleTap = autoSpaced || now - lastSpaceTap < DOUBLE_SPACE_MS
        val edit = WordEdits.doubleSpace(
            conn.getTextBeforeCursor(2, 0)?.toString() ?: "", doubleTap,
            hasEditorSelection(),
            mode == KeyboardLayout.Mode.LETTERS && TypingRules.doubleSpacePeriod(
                currentInputEditorInfo?.inputType ?: InputType.TYPE_CLASS_TEXT
            ),
            autoSpaced
        )
        if (edit != null) {
            val applied = applyWordReplacement(
                edit, " "
            ) ?: run { spaceProofread.reset(); return }
            if (canCheckSpace) spaceProofread.committed(
                now, editorEdits.generation, before, verifiedWordReceipt,
                applied == edit, acceptedExpansionCanAutoPeriod
            )
            if (applied == edit) {
                personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE)
            }
            // Clearing the last tap after a double-space edit makes the next space fail the 700 ms
            // test, so a third quick space never turns into a second period.
            lastSpaceTap = if (applied == edit) 0L else now
            lastAutocorrect = null
        } else {
            lastAutocorrect = null
            val separator = separatorEdit(" ")
            // Touches are read before the edit and before trace.finish(), which clears the word's
            // trace at the end.
            val learning = separator.learningEligible && personalWordOwned && trace.hasTouchesFor(separator.prefix)
            val touches = trace.touchesFor(separator.prefix)
            val finishedTouches = trace.touchesFor(separator.prefix)
            // This is null unless learning is allowed, the word is eligible and it was typed
            // without correction.
            val recordingTouches = finishedTouches
                .takeIf { learningAllowed && separator.learningEligible && !separator.corrected }
            val applied = applyWordReplacement(
                separator.replacement, " ", precondition = separator.precondition
            ) ?: run { spaceProofread.reset(); return }
            // Recovery is attempted only for a plain single space inserted at a collapsed cursor
            // with nothing replaced.
            if (applied == separator.replacement && separator.replacement == WordEdits.Replacement(0, 0, " ") &&
                separator.precondition?.selection?.collapsed == true) {
                resumeCorrectionAfterBoundary(" ", spaceGeneration, conn)
            }
            if (canCheckSpace) spaceProofread.committed(
                now, editorEdits.generation, before, verifiedWordReceipt, false,
                acceptedExpansionCanAutoPeriod
            )
            if (applied == separator.replacement && separator.corrected) {
                lastAutocorrect = AutoCorrection(separator.prefix, separator.replacement.text)
            }
            lastSpaceTap = now
            if (applied == separator.replacement) {
                learnJustCompletedWord(separator, learning, recordingTouches)
                // These finishers are tried in order and the first that returns true stops the
                // chain. finishCorrection runs only when none of them handled the word.
                if (!finishDotSpace(separator) && !finishSmallAccommodation(separator, learning) &&
                    !finishContextualContraction(separator, learning)) finishCorrection(separator, touches)
            }
        }
        autoSpaced = false
        trace.finish()
        if (onSymbols() && !replayingKeys) setMode(fieldLayer())
        updateShiftFromEditor()
    }

    private fun typeEnter() {
        val conn = currentInputConnection ?: return
        val enterGeneration = editorEdits.generation
        // A null action means Enter inserts a newline; otherwise the separator is empty and the
        // editor action is performed instead.
        val action = currentInputEditorInfo?.let { TypingRules.enterAction(it.imeOptions) }
        if (applyPendingPeriod(if (action == null) "\n" else "")) {
            autoSpaced = false
            trace.finish()
            if (action != null) {
                cancelRecentCorrection()
                resetNeuralSession()
                conn.performEditorAction(action)
            }
            if (onSymbols() && !replayingKeys) setMode(fieldLayer())
            updateShiftFromEditor()
            return
        }
        cancelRecentCorrection()
        val separator = separatorEdit(if (action == null) "\n" else "")
        val learning = separator.learningEligible && personalWordOwned && trace.hasTouchesFor(separator.prefix)
        val touches = trace.touchesFor(separator.prefix)
        val finishedTouches = trace.touchesFor(separator.prefix)
        val recordingTouches = finishedTouches
            .takeIf { learningAllowed && separator.learningEligible && !separator.corrected }
        // An action-only boundary has no text edit; it counts as applied only while the
        // editor still matches the separator's precondition.
        val applied = if (separator.replacement.text.isEmpty()) {
            separator.replacement.takeIf {
                separator.precondition != null && editorSnapshot() == separator.precondition
            }
        } else {
            applyWordReplacement(separator.replacement, precondition = separator.precondition)
        }
        if (action == null && applied == separator.replacement &&
            separator.replacement == WordEdits.Replacement(0, 0, "\n") &&
            separator.precondition?.selection?.collapsed == true) {
            resumeCorrectionAfterBoundary("\n", enterGeneration, conn)
        }
        if (applied == separator.replacement) {
            learnJustCompletedWord(separator, learning, recordingTouches)
            if (action == null) finishCorrection(separator, touches)
            else if (separator.corrected && learning && logAllowed) PredictionLog.repair(RepairEvent(
                separator.beforeSeparator.dropLast(localModel.activePrefix(separator.beforeSeparator).length),
                separator.prefix, localModel.activePrefix(separator.beforeSeparator), 'P'
            ))
        }
        // Personal learning is reset after every Enter, whether or not the separator was applied.
        personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE)
        // Auto-spacing survives Enter only when nothing was applied, the separator would have
        // replaced exactly one character, and the editor still matches the precondition.
        autoSpaced = autoSpaced && applied == null && separator.replacement.before == 1 &&
            separator.precondition != null && editorSnapshot() == separator.precondition
        lastAutocorrect = if (action == null && applied == separator.replacement &&
            separator.corrected) AutoCorrection(
            separator.prefix, separator.replacement.text, personal = completedPersonal
        ) else null
        trace.finish()
        // The editor action runs last, after learning, correction and the trace have settled, and
        // recent corrections are cancelled just before it.
        if (action != null) {
            cancelRecentCorrection()
            resetNeuralSession()
            conn.performEditorAction(action)
        }
        if (onSymbols() && !replayingKeys) setMode(fieldLayer())
        updateShiftFromEditor()
    }

    private fun resumeCorrectionAfterBoundary(
        delimiter: String,
        requestGeneration: Long,
        requestedConnection: InputConnection
    ) {
        // Recovery applies only after a compatibility restart, and only while the connection is
        // the same object that issued the request.
        if (!compatibilityEditorRestarted || requestedConnection !== currentInputConnection) return
        val acceptedReceipt = verifiedWordReceipt
        val beforeDelimiterRead = editorSnapshot()
        if (requestedConnection === currentInputConnection &&
            RestartCorrectionRecovery.canResume(
                delimiter, requestGeneration, editorEdits.generation, acceptedReceipt,
                beforeDelimiterRead, editorEdits.expected
            )
        ) {
            // The restart flag is cleared only when canResume agrees, so a failed check leaves
            // recovery available for a later boundary.
            compatibilityEditorRestarted = false
            restartBoundaryRecoveries += 1L
        }
    }

    private fun toggleShift() {
        val now = SystemClock.uptimeMillis()
        val next = TypingRules.shiftAfterTap(shiftState, now - lastShiftTap < CAPS_LOCK_TAP_MS)
        // Entering or leaving caps lock clears the last tap, so the next tap cannot be read as a
        // double tap within 350 ms.
        lastShiftTap = if (next == KeyboardView.ShiftState.LOCKED ||
            shiftState == KeyboardView.ShiftState.LOCKED) 0L else now
        setShift(next)
    }

    override fun onCapsLock() {
        // This toggles only between LOCKED and OFF, never ON.
        val next = if (shiftState == KeyboardView.ShiftState.LOCKED) KeyboardView.ShiftState.OFF
        else KeyboardView.ShiftState.LOCKED
        setShift(next)
        lastShiftTap = 0L
        scheduleRefresh()
    }

    private fun capsLocked() = shiftState == KeyboardView.ShiftState.LOCKED

    private fun setShift(state: KeyboardView.ShiftState) {
        shiftState = state
        keyboardView?.setShiftState(state)
    }

    private fun updateShiftFromEditor() {
        // Auto-shift is skipped while keys are replayed, during emoji search or a local panel,
        // under caps lock, or off the letter layer.
        if (replayingKeys || emojiQuery != null || localInputKind != null ||
            shiftState == KeyboardView.ShiftState.LOCKED || mode != KeyboardLayout.Mode.LETTERS) return
        val editor = currentInputEditorInfo ?: return
        val systemCaps = currentInputConnection?.getCursorCapsMode(editor.inputType) ?: 0
        // An opening mark before the cursor can still begin a sentence; this is checked
        // only when the field asks for sentence capitalization.
        val quotedStart = if ((systemCaps == 0) && language.openingMarks.isNotEmpty() &&
            editor.inputType and InputType.TYPE_TEXT_FLAG_CAP_SENTENCES != 0) {
            // Only the last 64 characters are read, and trailing spaces and tabs are ignored when
            // finding the last visible character.
            val text = currentInputConnection?.getTextBeforeCursor(OPENING_MARK_CONTEXT, 0)?.toString().orEmpty()
            val lastVisible = text.trimEnd(' ', '\t').lastOrNull()
            if (lastVisible != null && lastVisible in language.openingMarks && localModel.isSentenceStart(text))
                TextUtils.CAP_MODE_SENTENCES else 0
        } else 0
        setShift(
            if (TypingRules.autoShift(systemCaps or quotedStart, autoCapitalize, editor.inputType))
                KeyboardView.ShiftState.ON else KeyboardView.ShiftState.OFF
        )
    }

    private fun onSymbols() =
        mode == KeyboardLayout.Mode.SYMBOLS || mode == KeyboardLayout.Mode.MORE_SYMBOLS

    private fun fieldLayer() = TypingRules.layerAfterSymbol(
        currentInputEditorInfo?.inputType ?: InputType.TYPE_CLASS_TEXT
    )

    private fun setMode(newMode: KeyboardLayout.Mode) {
        val shown = TalkBackRules.layerShown(mode, newMode, !language.words)
        mode = newMode
        applyLayout()
        if (newMode == KeyboardLayout.Mode.LETTERS) updateShiftFromEditor()
        shown?.let { @Suppress("DEPRECATION") keyboardView?.announceForAccessibility(getString(TalkBackRules.announcement(it))) }
    }

    private fun applyLayout(preserveTouches: Boolean = false) {
        val view = keyboardView ?: return
        val type = if (emojiQuery == null && localInputKind == null)
            // Emoji search and local panels always use a plain text layout, whatever the field
            // type is.
            currentInputEditorInfo?.inputType ?: InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_TEXT
        layoutVoiceKey = voiceOnKeys()
        val desired = KeyboardLayout.build(
            mode, shouldOfferSwitchKey(), numberRow, type, language, spaceLabel(),
            spaceBar, poundFirst(), layoutVoiceKey, commonSymbolHolds
        )
        // The view's layout is kept only when preserveTouches is set and the built layout is equal
        // to it.
        if (!preserveTouches || view.layout != desired) view.layout = desired
        // Non-letter layers always show shift as off; shiftState itself is left unchanged.
        val displayed = if (mode == KeyboardLayout.Mode.LETTERS) shiftState
            else KeyboardView.ShiftState.OFF
        view.setShiftState(displayed)
    }

    private fun voiceOnKeys() = voiceKey == VoiceKey.KEYS && voiceOffered &&
        emojiQuery == null && localInputKind == null

    /**
     * The switch key is offered only on API levels 28 through 32.
     */
    private fun shouldOfferSwitchKey() = Build.VERSION.SDK_INT < 33 &&
        Build.VERSION.SDK_INT >= 28 && shouldOfferSwitchingToNextInputMethod()

    private fun switchKeyboard() {
        if (Build.VERSION.SDK_INT >= 28) @Suppress("DEPRECATION") switchToNextInputMethod(false)
    }

    /** Records appended text in the append ledger, the owned spacing and the typed run. */
    private fun recordAppend(typed: String?, committed: String, eagerTyped: String? = null) {
        appendLedger.record(fieldIdentity, typed, committed, eagerTyped)
        // landed() is called only when text before the cursor can be read.
        if (typed != null && currentInputConnection?.getTextBeforeCursor(1, 0) != null)
            appendLedger.landed()
        val owned = smallAccommodationsAllowed() && !capsLockUsedForWord && !replayingKeys
        when {
            // An opening parenthesis starts owned spacing only if the text before the cursor
            // equals the typed text plus the parenthesis; otherwise owned spacing is reset.
            committed == "(" && owned && typed != null -> editorSnapshot()?.takeIf {
                it.before == typed + committed
            }?.let { ownedSpacing.opened(correctionIdentity(), it, SystemClock.uptimeMillis()) }
                ?: ownedSpacing.reset()
            else -> ownedSpacing.appended(
                correctionIdentity(), typed, committed, SystemClock.uptimeMillis(), owned
            )
        }
        // The typed run records only while hostsAllowed holds, falling back to the eager text when
        // nothing was typed.
        if (hostsAllowed) typedRun.appended(typed ?: eagerTyped, committed)
        else typedRun.reset()
    }

    /**
     * All of these must hold: domains remembered, learning allowed, a non-sensitive field, and a
     * strip that is neither PRIVATE nor TERMINAL.
     */
    private val hostsAllowed get() = rememberDomains && learningAllowed &&
        !inputIsSensitive && stripOff != TypingRules.StripOff.PRIVATE &&
        stripOff != TypingRules.StripOff.TERMINAL

    /**
     * A plain append keeps the spacing, typed-run and append-ledger state; any other edit clears
     * them. A null deletedBefore means the deleted extent is unknown, which drops tracked editor
     * state instead of measuring it.
     */
    private fun markEdit(plainAppend: Boolean = false, appendedCharacters: Int = 0, deletedBefore: Int? = null, deletedAfter: Int = 0, keepsTypedRun: Boolean = false) {
        cancelSwipeWork(); gestureUndo = null
        if (!plainAppend) ownedSpacing.reset()
        if (!plainAppend && !keepsTypedRun) typedRun.reset()
        // Edits made while a space is being handled keep the space-proofread gesture alive.
        if (!handlingSpace) spaceProofread.reset()
        // Any edit outdates a running proofread.
        if (proofreading) { proofreadJob?.cancel(); dismissProposal() }
        verifiedWordReceipt = null
        // The ledger only follows an unbroken run of plain appends.
        if (!plainAppend) appendLedger.clear()
        // A non-append edit of unknown extent can't be followed.
        if (!plainAppend && deletedBefore == null) personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE)
        // An edit reaching a correction's end drops it from the typed forms expansion searches; one of unknown extent drops them all.
        expandCorrections.edited(editorEdits.expected?.takeIf { plainAppend || deletedBefore != null }?.let { minOf(it.start, it.end) - (deletedBefore ?: 0) })
        if (!plainAppend && deletedBefore == null) {
            editorEdits.uncertain(); expectedContext = null; cancelRecentCorrection()
        } else {
            val stage = CorrectionDiagnostics.Stage.POSITION
            // Only the outermost measurement records CPU time.
            val isOuter = correctionMeasurementDepth++ == 0
            val cpuStart = if (isOuter) Debug.threadCpuTimeNanos() else 0L
            try {
                editorEdits.edit(deletedBefore ?: 0, deletedAfter, appendedCharacters)
            } finally {
                // Decremented in finally so a throwing edit can't leave the depth raised and stop
                // later CPU recording.
                correctionMeasurementDepth--
                if (isOuter) {
                    // Clamped at zero so a backwards clock reading never lowers the running total.
                    val elapsed = (Debug.threadCpuTimeNanos() - cpuStart).coerceAtLeast(0L)
                    addedCorrectionCpu += elapsed
                    correctionDiagnostics.recordStageCpu(stage, elapsed)
                }
            }
        }
        // An append only outdates the pending prediction; any other edit restarts the whole neural
        // session.
        if (plainAppend) { neuralState.invalidate(); neuralWorker?.cancel() } else resetNeuralSession()
        selectionActive = false
    }

    private fun toggleEmojiPanel() {
        if (panel == KeyboardPanel.EMOJI) closePanel() else openEmojiPanel()
    }

    /** Opens the emoji panel and, when the word before the cursor names any
     *  emoji, starts a search for it. Sensitive fields and selections skip the
     *  lookup. */
    private fun openEmojiPanel() {
        val query = if (inputIsSensitive || selectionActive) null
        else currentInputConnection?.getTextBeforeCursor(42, 0)?.toString()?.let { EmojiSearch.wordAtCursor(it) }
        openPanel(KeyboardPanel.EMOJI)
        // openPanel can return early without switching, so the panel is checked again before a
        // search starts.
        if (query != null && panel == KeyboardPanel.EMOJI && emojiPanel?.names(query, emojiBoosts) == true) {
            startEmojiSearch(query)
        }
    }

    private fun openPanel(kind: KeyboardPanel) {
        hideNotice(); stopDictationNow()
        // The notice is captured here and shown again after the new panel is built.
        val lastNotice = notice
        hideNotice()
        cancelDeleteSlide()
        personalWordOwned = false; personalLearning.reset(PersonalContextTrace.ResetReason.PASTE)
        val area = keyArea ?: return
        val header = panelHeader ?: return
        // Steps above this line still run when the open is refused: dictation stops, the notice
        // hides, delete-slide ends and personal learning resets, even if the view is hidden or
        // this panel is already open.
        if (!viewShown || panel == kind) return
        closeTools()
        // Drop pending work that belongs to the view being replaced.
        spaceProofread.reset(); cancelRecentCorrection(); proofreadJob?.cancel(); dismissProposal()
        emojiPopup.dismiss(); cancelFoundationRequest()
        neuralState.invalidate(); neuralWorker?.cancel()
        // Read before leavePanel, which may end the emoji search.
        val searchHeight = if (emojiQuery != null) emojiSearchHeight else 0
        panel?.let(::leavePanel)
        // Pin the key area's height unless it is already pinned.
        if (area.pinnedHeight == 0) {
            // A pinned height of 0 means unpinned, so with no search height and no keyboard view
            // the area stays unpinned.
            area.pinnedHeight = searchHeight.takeIf { it > 0 } ?: keyboardView?.height ?: 0
        }
        val (headerView, rootView) = panelViews(kind, area)
        // Set before the panel is filled, so later checks of panel see the new one.
        panel = kind
        setKeysVisible(false)
        header.removeAllViews()
        header.addView(headerView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        when (kind) {
            KeyboardPanel.EMOJI -> {
                // Load the emoji inventory on first open.
                if (emojiInventory.size == 0) loadEmojiInventory()
                emojiPanel?.show(emojiInventory, recentEmoji.items, loading = emojiLoading)
            }
            KeyboardPanel.SAVED -> { savedPanel?.prepareToOpen(); renderSavedPanel() }
            KeyboardPanel.TOOLS -> { renderToolsPanel(); toolsPanel?.scrollToTop() }
            KeyboardPanel.ARROWS -> arrowPad?.reset()
            KeyboardPanel.CONTACTS -> { renderContactsPanel(); readContactsIfStale(CONTACTS_PANEL_STALE_MS) }
            KeyboardPanel.PASSWORDS -> renderPasswordsPanel()
            KeyboardPanel.SYMBOLS -> symbolsPanel?.show(symbolQuery)
            KeyboardPanel.TEXT_EFFECTS -> effectsPanel?.show(effectsSource)
        }
        rootView.visibility = View.VISIBLE
        updateStripForPanel()
        lastNotice?.let(::showNotice)
    }

    /** Back to the keys and the tools strip. */
    private fun closePanel() {
        val kind = panel ?: return
        hideNotice()
        panel = null
        // The panel is cleared before leavePanel, so anything leavePanel sets off already sees no
        // panel open.
        leavePanel(kind)
        // Unpin the key area's height.
        keyArea?.pinnedHeight = 0
        setKeysVisible(true)
        panelHeader?.removeAllViews()
        updateStripForPanel(); scheduleRefresh()
    }

    /** Leaves the panel for the letter keys and focuses the tools handle. */
    internal fun lettersFromPanel() {
        closePanel()
        setMode(KeyboardLayout.Mode.LETTERS)
        TalkBackFocus.moveTo(toolsHandle)
    }

    /** A header tab: switches straight to another panel and moves
     *  accessibility focus to its toggle. */
    private fun switchPanel(kind: KeyboardPanel) {
        // Saved goes through openSavedPanel so the last change is forgotten and an open Saved
        // panel re-renders.
        if (kind == KeyboardPanel.SAVED) {
            openSavedPanel(); TalkBackFocus.moveTo(panelToggles[kind]); return
        }
        openPanel(kind); TalkBackFocus.moveTo(panelToggles[kind])
    }

    /** Tears down a panel's session state when it closes or another panel
     *  replaces it. */
    private fun leavePanel(kind: KeyboardPanel) {
        emojiPopup.dismiss()
        // The panel tied to character-tool input ends that input when it closes.
        if (kind == localInputKind) { stopCharacterToolInput() }
        if (kind == KeyboardPanel.EMOJI) stopEmojiSearch()
        panelRootOf(kind)?.visibility = View.GONE
        if (kind == KeyboardPanel.SAVED) savedTexts?.forgetLastChange()
        // Give the inline chip row back to autofill.
        if (kind == KeyboardPanel.PASSWORDS) inlineRow?.let { inlineAutofill?.attach(it) }
    }

    /** Opens Saved, or re-renders it when it is already open. */
    private fun openSavedPanel(justSaved: Boolean = false) {
        // The last change is only kept when this open follows a save.
        if (!justSaved) savedTexts?.forgetLastChange()
        if (panel == KeyboardPanel.SAVED) renderSavedPanel() else openPanel(KeyboardPanel.SAVED)
    }

    // --- tools hub -----------------------------------------------------------------------------

    /** The tools handle: from an open panel it goes back to the tools row;
     *  otherwise it toggles the row. */
    private fun onToolsHandle() {
        // openTools refuses while a panel is open, so the panel must close before the row can
        // open.
        if (panel != null) { closePanel(); openTools(); return }
        if (toolsOpen) closeTools() else openTools()
    }

    /** The row's field-dependent memberships: voice, proofreading on hold,
     *  the inline accounts strip, and expansion (its model is English). */
    private fun toolsField() = StripTools.Field(
        voice = voiceOffered,
        proofread = suggestionsEnabled && fieldWantsSuggestions && foundationAllowed && TypingRules.proofreadsOnHold(currentInputEditorInfo?.inputType ?: 0),
        passwords = inlineAutofill != null,
        expand = suggestionsEnabled && language.english,
    )

    /** Fills the strip with the pinned tools that fit, plus a button for the
     *  full tools panel. */
    private fun openTools() {
        val row = toolRow ?: return
        // The row is never built over an open panel or a running emoji search.
        if (!viewShown || emojiQuery != null || panel != null) return
        emojiPopup.dismiss(); hideNotice(); hideGestureNotice(); hideLinkNotice(); hideCorrectionFeedback(); if (dictationSession.listening) stopDictationNow()
        // A proposal stays up while proofreading is still running.
        if (!proofreading) dismissProposal()
        row.removeAllViews(); rowToolIcons.clear()
        val metrics = resources.displayMetrics
        // Before layout the strip's width is 0, so the screen width stands in. For example, 1080
        // px at density 2.75 gives 392 dp for the row.
        val stripWidth = candidateStripView?.width?.takeIf { it > 0 } ?: metrics.widthPixels
        val allowed = gestureState()
        val field = toolsField()
        val order = toolsOrder()
        for (tool in StripTools.row((stripWidth / metrics.density).toInt(), field, order)) {
            row.addView(toolIcon(tool, StripTools.allowed(tool, allowed)),
                LinearLayout.LayoutParams(dp(StripTools.CELL_DP), dp(StripTools.CELL_DP)))
        }
        row.addView(stripIcon(
            R.drawable.ic_tools_more, R.string.tools_all, ::openToolsPanel,
        ), LinearLayout.LayoutParams(dp(StripTools.CELL_DP), dp(StripTools.CELL_DP)))
        toolsOpen = true; updateToolsHandle(); updateSlotVisibility()
        // The first child is the first pinned tool, or the all-tools button when no pinned tool
        // fits.
        TalkBackFocus.moveTo(row.getChildAt(0))
    }

    private fun closeTools() {
        // Callers reach here whether or not the row is open.
        if (!toolsOpen) return
        toolsOpen = false; toolRow?.removeAllViews(); rowToolIcons.clear()
        updateToolsHandle(); updateSlotVisibility(); scheduleRefresh()
    }

    private fun updateToolsHandle() {
        val handle = toolsHandle ?: return
        handle.rotation = if (toolsOpen) 180f else 0f
        // Open or closed is announced as a state, not as a label.
        val (label, state) = TalkBackRules.toolsHandle(panel != null, toolsOpen)
        handle.contentDescription = label?.let(::getString)
        ViewCompat.setStateDescription(handle, state?.let(::getString))
    }

    /**
     * `allowed` is the same predicate the all-tools panel uses; tools that
     * aren't allowed are dimmed.
     */
    private fun toolIcon(tool: StripTool, allowed: Boolean): ImageView =
        stripIcon(
            tool.icon, tool.label,
            onTap = { runTool(tool) },
        ).also { v ->
            if (!allowed) v.alpha = 0.45f
            v.setImageDrawable(ToolIcon.drawable(this, tool.icon, toolDot(tool)))
            v.contentDescription = ToolIcon.description(this, tool, allowed, toolDot(tool))
            // Kept so updatePasswordsDot can redraw this icon later; cleared whenever the row is
            // rebuilt or closed.
            rowToolIcons[tool] = v
        }

    /** Whether a tool's icon wears a dot, in the strip or the panel: only
     *  Passwords, depending on what inline autofill has drawn. */
    internal fun toolDot(tool: StripTool): Boolean =
        tool == StripTool.PASSWORDS && PasswordsTile.dot(inlineAutofill?.drawn ?: 0)

    /** Refreshes the Passwords dot on the strip icon and, when open, the tools panel. */
    private fun updatePasswordsDot() {
        val dot = toolDot(StripTool.PASSWORDS)
        rowToolIcons[StripTool.PASSWORDS]?.let { v ->
            v.setImageDrawable(ToolIcon.drawable(this, StripTool.PASSWORDS.icon, dot))
            // The dot state is also part of the spoken description.
            v.contentDescription = ToolIcon.description(
                this, StripTool.PASSWORDS, StripTools.allowed(StripTool.PASSWORDS, gestureState()), dot,
            )
        }
        // The tools panel shows the dot too, but only while it is open.
        if (panel == KeyboardPanel.TOOLS) toolsPanel?.setDot(StripTool.PASSWORDS, dot)
    }

    private fun openToolsPanel() {
        closeTools()
        // An open tools panel is re-rendered in place; openPanel ignores a
        // request for the panel that is already open.
        if (panel == KeyboardPanel.TOOLS) renderToolsPanel() else openPanel(KeyboardPanel.TOOLS)
    }

    /** Renders the all-tools panel with the strip's dimming and the pinned
     *  tools marked; tapping a pin toggles it. */
    private fun renderToolsPanel() {
        // Does nothing unless the tools panel is the open panel.
        if (panel != KeyboardPanel.TOOLS) return
        val allowed = gestureState()
        val order = toolsOrder()
        toolsPanel?.show(StripTools.panel(toolsField()), { StripTools.allowed(it, allowed) }, { it in order }, ::pinTool)
    }

    private fun toolsOrder(): List<StripTool> =
        StripTools.rowOrder(KeyboardSettings.toolsRow(this))

    /** Pins or unpins a tool on the strip; a full row refuses the pin. */
    internal fun pinTool(tool: StripTool) {
        // Null means the row is full; nothing is saved and only a notice is shown.
        val pinned = StripTools.toggle(toolsOrder(), tool)
        if (pinned == null) {
            showNotice(NoticeRules.Message.TOOLS_ROW_FULL)
            return
        }
        // The pinned row is persisted as tool ids.
        KeyboardSettings.setToolsRow(this, pinned.map(StripTool::id))
        renderToolsPanel()
        // The rebuild replaced every tile: put focus back on the changed one.
        TalkBackFocus.moveTo(toolsPanel?.tileFor(tool))
        showNotice(
            if (tool in pinned) NoticeRules.Message.TOOL_PINNED
            else NoticeRules.Message.TOOL_UNPINNED,
        )
    }

    private fun setKeysVisible(visible: Boolean) {
        // Invisible rather than gone, so the keyboard keeps its size while the keys are hidden.
        keyboardView?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        // The rail follows the keys unless it is gone.
        oneHandedRail?.run {
            if (visibility != View.GONE) visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }
    }

    /** Runs the strip tool [tool], or says why it is not allowed here. */
    internal fun runTool(tool: StripTool) {
        // Tools and any open panel close first, even when the tool is then refused.
        closeTools()
        if (panel != null) closePanel()
        TalkBackFocus.moveTo(toolsHandle)
        if (!StripTools.allowed(tool, gestureState())) {
            showGestureNotice(
                getString(R.string.gesture_not_here, getString(tool.label)),
            )
            return
        }
        when (tool) {
            StripTool.SYMBOLS -> openPanel(KeyboardPanel.SYMBOLS)
            StripTool.TEXT_EFFECTS -> openTextEffects()
            StripTool.VOICE -> onVoiceTapped()
            StripTool.PROOFREAD -> proofreadSentence()
            StripTool.EXPAND -> expandShortForm()

            StripTool.REWRITE_SHORTER -> proofreadSentence(RewriteStyle.SHORTER)
            StripTool.REWRITE_FORMAL -> proofreadSentence(RewriteStyle.FORMAL)
            StripTool.REWRITE_FRIENDLY -> proofreadSentence(RewriteStyle.FRIENDLY)

            // Starting an activity from a service context needs a new task.
            StripTool.SETTINGS -> startActivity(
                Intent(
                    this,
                    SettingsActivity::class.java,
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )

            StripTool.UNDO -> gestureUndoLast(editorFallback = true)
            StripTool.REDO -> editorHistory(android.R.id.redo)
            StripTool.ARROWS -> openPanel(KeyboardPanel.ARROWS)
            StripTool.READ_ALOUD -> readAloud()
            StripTool.PRIVATE -> privateForNow()
            StripTool.CHANGE_CASE -> changeCase()
            StripTool.COUNT -> countWords()
            StripTool.CLEAN_LINKS -> cleanLinksTool()
            StripTool.TODAY -> insertDated(
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date()),
            )

            StripTool.TIME_NOW -> insertDated(
                android.text.format.DateFormat.getTimeFormat(this).format(Date()),
            )

            StripTool.SEARCH_WEB -> searchWeb()
            StripTool.SEND_TO_APP -> sendToApp()
            StripTool.CONTACTS -> openContacts()
            StripTool.PASSWORDS -> openPanel(KeyboardPanel.PASSWORDS)
            StripTool.ONE_HANDED -> setOneHanded(OneHandedRules.toggled(oneHanded))
            else -> {
                // Remaining tools run their gesture's action, if they have one.
                tool.gesture?.let { runGestureAction(it) }
            }
        }
    }

    /** Builds the rail beside one-handed keys: swap side, spacer, back to full width. */
    private fun oneHandedRail(context: Context): LinearLayout {
        val rail = LinearLayout(context)
        rail.orientation = LinearLayout.VERTICAL
        rail.gravity = Gravity.CENTER
        // The rail starts gone; applyKeyWidth shows it only for placements that have one.
        rail.visibility = View.GONE
        rail.addView(
            stripIcon(R.drawable.ic_swap_side, R.string.one_handed_swap_left) {
                KeyHaptics.perform(rail, HapticFeedbackConstants.KEYBOARD_TAP)
                setOneHanded(OneHandedRules.swapped(oneHanded))
            }.also { oneHandedSwap = it },
            LinearLayout.LayoutParams(dp(48), dp(48)),
        )
        // A 12dp spacer separates the two 48dp buttons.
        rail.addView(View(context), LinearLayout.LayoutParams(dp(48), dp(12)))
        rail.addView(
            stripIcon(R.drawable.ic_full_width, R.string.one_handed_full) {
                KeyHaptics.perform(rail, HapticFeedbackConstants.KEYBOARD_TAP)
                setOneHanded(OneHanded.OFF)
                TalkBackFocus.moveTo(toolsHandle)
            }.also { oneHandedFull = it },
            LinearLayout.LayoutParams(dp(48), dp(48)),
        )
        return rail
    }

    /** Stores the one-handed mode, re-lays the keys and announces a change. */
    private fun setOneHanded(next: OneHanded) {
        val was = oneHanded
        oneHanded = next
        KeyboardSettings.setOneHanded(this, next)
        applyKeyWidth()
        // Saving and re-laying happen on every call; only the notice waits for an actual change.
        if (was != next) {
            // Off announces centering when the keys stay narrow.
            val flat = keyPlacement?.side == KeyWidthRules.Side.CENTER
            showGestureNotice(
                getString(
                    when (next) {
                        OneHanded.LEFT -> R.string.one_handed_left_notice
                        OneHanded.RIGHT -> R.string.one_handed_right_notice
                        OneHanded.OFF ->
                            if (flat) {
                                R.string.one_handed_centered
                            } else {
                                R.string.one_handed_off_notice
                            }
                    },
                ),
            )
        }
    }

    /** Sizes and places the keys and the one-handed rail for the current mode and screen. */
    private fun applyKeyWidth() {
        val keyboard = keyboardView ?: return
        val rail = oneHandedRail ?: return
        val config = resources.configuration
        val placement = KeyWidthRules.place(
            oneHanded,
            wideKeys,
            config.screenWidthDp,
            config.screenHeightDp,
        )
        keyPlacement = placement

        // keyPlacement is already stored above, so setOneHanded still sees the new side if this
        // returns early.
        val params = keyboard.layoutParams as? FrameLayout.LayoutParams ?: return
        params.width =
            if (placement.side == KeyWidthRules.Side.FULL) {
                FrameLayout.LayoutParams.MATCH_PARENT
            } else {
                dp(placement.widthDp)
            }
        params.gravity =
            Gravity.TOP or
            when (placement.side) {
                KeyWidthRules.Side.LEFT -> Gravity.LEFT
                KeyWidthRules.Side.CENTER -> Gravity.CENTER_HORIZONTAL
                // Right and full sit at the right edge.
                else -> Gravity.RIGHT
            }
        keyboard.layoutParams = params

        // The rail sits on the side the keys leave free.
        val railParams = rail.layoutParams as? FrameLayout.LayoutParams ?: return
        railParams.gravity =
            if (oneHanded == OneHanded.LEFT) Gravity.RIGHT else Gravity.LEFT
        rail.layoutParams = railParams
        // Gone when the placement has no rail; invisible while the keys are hidden.
        rail.visibility =
            if (!placement.rail) {
                View.GONE
            } else if (keyboard.visibility == View.VISIBLE) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }

        // The swap button names the side it moves the keys to.
        oneHandedSwap?.contentDescription =
            getString(
                if (oneHanded == OneHanded.LEFT) {
                    R.string.one_handed_swap_right
                } else {
                    R.string.one_handed_swap_left
                },
            )
        // The full-width button says centered when turning off would still center the keys.
        oneHandedFull?.contentDescription =
            getString(
                if (KeyWidthRules.place(
                        OneHanded.OFF,
                        wideKeys,
                        config.screenWidthDp,
                        config.screenHeightDp,
                    ).side == KeyWidthRules.Side.CENTER
                ) {
                    R.string.one_handed_centered
                } else {
                    R.string.one_handed_full
                },
            )

        keyArea?.requestLayout()
    }

    private fun openContacts() {
        contactsQuery = contactsQueryNow()
        // When the panel is already open, only the query is refreshed.
        if (panel == KeyboardPanel.CONTACTS) {
            // Already open: redraw with the new query.
            renderContactsPanel()
        } else {
            openPanel(KeyboardPanel.CONTACTS)
        }
    }

    /**
     * The word being typed at the caret, or empty when there is none, text is
     * selected, or the caret sits inside a word.
     */
    private fun contactsQueryNow(): String {
        val conn = currentInputConnection ?: return ""
        if (hasEditorSelection()) return ""
        // This returns empty when the caret sits inside a word.
        val ahead = conn.getTextAfterCursor(2, 0) ?: return ""
        if (!Expansions.wordEndsAt(ahead)) return ""
        // Reading one more than the 40-character limit shows whether the prefix started earlier
        // than the text read.
        val before = conn.getTextBeforeCursor(41, 0)?.toString() ?: return ""
        // Only a prefix shorter than the text read counts.
        val prefix = localModel.activePrefix(before)
        return if (prefix.length in 1..40) {
            prefix
        } else {
            ""
        }
    }

    /** Picks which contact detail fits the editor's input type. */
    private fun contactsField(): ContactBook.Field {
        // Missing editor info counts as 0, which falls through to plain text.
        val inputType = currentInputEditorInfo?.inputType ?: 0
        return when {
            (inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE ->
                ContactBook.Field.PHONE
            TypingRules.isEmail(inputType) -> ContactBook.Field.EMAIL
            else -> ContactBook.Field.TEXT
        }
    }

    private fun renderContactsPanel() {
        // Redraws are ignored unless the contacts panel is the open one.
        if (panel != KeyboardPanel.CONTACTS) return
        val all = contacts
        contactsPanel?.show(
            when {
                // Permission is checked on every render.
                !ContactsReader.granted(this) -> ContactsPanel.State.NotAllowed
                // A null list means no read has finished yet.
                all == null -> ContactsPanel.State.Loading
                else -> ContactsPanel.State.Found(
                    contactsQuery,
                    ContactBook.matches(all, contactsQuery),
                    contactsField(),
                )
            },
        )
    }

    internal fun askForContacts() {
        closePanel()
        // Starting an activity from a service context needs a new task.
        startActivity(
            Intent(this, ContactsPermissionActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * Reads the contacts off the main thread when none are loaded or they are
     * older than [staleMs]; the panel redraws when the list lands.
     */
    private fun readContactsIfStale(staleMs: Long) {
        // Without permission the cached list and name words are cleared so they don't outlive the
        // grant.
        if (!ContactsReader.granted(this)) {
            contacts = null
            contactNames = emptySet()
            return
        }
        val now = SystemClock.elapsedRealtime()
        // One read at a time; a list newer than staleMs is kept.
        if (contactsReading || (contacts != null && now - contactsReadAt < staleMs)) return
        contactsReading = true
        val appContext = applicationContext
        val cancel = CancellationSignal().also { contactsCancel = it }
        Thread(
            {
                val read = ContactsReader.read(appContext, cancel)
                val words = ContactBook.nameWords(read)
                // The results go back to the main thread, so the fields below are only written
                // there.
                handler.post {
                    // This is cleared before the destroyed check, so a later read isn't blocked
                    // forever.
                    contactsReading = false
                    // This clears the field only if it still holds this read's signal, so a newer
                    // read's signal is never dropped.
                    if (contactsCancel == cancel) contactsCancel = null
                    // After destroy the results are discarded and nothing is drawn.
                    if (destroyed) return@post
                    contacts = read
                    contactNames = words
                    contactsReadAt = SystemClock.elapsedRealtime()
                    renderContactsPanel()
                }
            },
            "localtype-contacts",
        ).apply {
            // As a daemon, a slow read never keeps the JVM from exiting.
            isDaemon = true
            start()
        }
    }

    /**
     * Inserts the picked contact detail in place of the typed prefix; if the
     * prefix changed since the panel opened, the panel is redrawn instead.
     */
    internal fun insertContact(choice: ContactBook.Choice) {
        val query = contactsQuery
        // The prefix may have changed while the panel was open; a redraw with the fresh query is
        // shown then, with no insert.
        if (contactsQueryNow() != query) {
            contactsQuery = contactsQueryNow()
            renderContactsPanel()
            return
        }
        closePanel()
        TalkBackFocus.moveTo(toolsHandle)
        val conn = currentInputConnection ?: return
        drainPendingKeys()
        val inserted =
            ContactBook.inserted(
                choice,
                conn.getTextAfterCursor(1, 0)?.toString(),
            )
        if (query.isEmpty()) {
            // No prefix to replace: insert over the selection and remember what it replaced.
            val replacedSelection = conn.getSelectedText(0)?.toString().orEmpty()
            if (!insertFromPanel(inserted)) return
            // The undo record is kept only when the caret ends collapsed, and stores where it
            // ended.
            readEditorSnapshot()?.selection
                ?.takeIf { it.collapsed }
                ?.let {
                    cleanedPaste =
                        CleanedPaste(
                            AutoCorrection(
                                replacedSelection,
                                inserted,
                                false,
                            ),
                            it.end,
                        )
                }
            return
        }
        // The read reaches past the insert by a margin; inserting 12 characters reads 292.
        val readChars = inserted.length + MAX_CONTEXT_CHARS
        val snapshot = readEditorSnapshot(readChars) ?: return
        // When the text before the caret no longer ends with the prefix, nothing is replaced.
        if (!snapshot.before.endsWith(query)) {
            scheduleRefresh()
            return
        }
        KeyHaptics.perform(keyArea, HapticFeedbackConstants.KEYBOARD_TAP)
        // Inserted text was not typed, so personal learning restarts as it does for a paste.
        personalWordOwned = false
        personalLearning.reset(PersonalContextTrace.ResetReason.PASTE)
        syncLearnedState()
        hideNotice()
        lastAutocorrect = null
        val applied =
            applyWordReplacement(
                WordEdits.Replacement(query.length, 0, inserted),
                precondition = snapshot,
                readLimit = readChars,
            )
        typedRun.reset()
        revisitTrace(CorrectionDiagnostics.Revisit.INSERT)
        autoSpaced = false
        // The prefix-to-detail pair is only recorded when the replacement really applied.
        if (applied != null) {
            lastAutocorrect = AutoCorrection(query, inserted, false)
        }
        updateShiftFromEditor()
        scheduleRefresh()
    }

    private fun editorHistory(id: Int) {
        val conn = currentInputConnection ?: return
        drainPendingKeys()
        // The editor's own undo or redo changes the text, so any pending period and its context
        // are dropped.
        pendingPeriod = null
        pendingPeriodPersonalContext = emptyList()
        markEdit()
        caretLeftOwnPosition()
        // False means the editor refused; true only means it was sent, hence the "sent" notices.
        val accepted = conn.performContextMenuAction(id)
        val status =
            when {
                !accepted -> R.string.tool_history_refused
                id == android.R.id.redo -> R.string.tool_redo_sent
                else -> R.string.tool_undo_sent
            }
        showGestureNotice(getString(status))
        scheduleRefresh()
    }

    /** Moves the caret or extends the selection by sending the arrow pad's key events. */
    internal fun arrowMove(
        move: ArrowMove,
        selecting: Boolean,
    ) {
        val conn = currentInputConnection ?: return
        drainPendingKeys()
        pendingPeriod = null
        pendingPeriodPersonalContext = emptyList()
        correctionDiagnostics.revisit(CorrectionDiagnostics.Revisit.SELECTION)
        caretLeftOwnPosition()
        // Each key event gets the same down time and event time.
        val now = SystemClock.uptimeMillis()
        for ((action, code, meta) in ArrowPad.keys(move, selecting)) {
            conn.sendKeyEvent(
                KeyEvent(
                    now,
                    now,
                    action,
                    code,
                    0,
                    meta,
                    KeyCharacterMap.VIRTUAL_KEYBOARD,
                    0,
                    KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE,
                ),
            )
        }
        KeyHaptics.perform(arrowsPanelRoot, HapticFeedbackConstants.KEYBOARD_TAP)
    }

    // Reads the selection, or else the last sentence before the cursor, aloud
    // with the system's text-to-speech engine.
    private fun readAloud() {
        val connection = currentInputConnection ?: return
        val selected = connection.getSelectedText(0)?.toString()?.takeIf(String::isNotBlank)
        // Only the last 1000 characters before the cursor are searched for a sentence.
        val spoken = selected ?: ToolText.lastSentence(connection.getTextBeforeCursor(ToolText.READ_CHARS, 0)?.toString().orEmpty())
        if (spoken.isBlank()) {
            showGestureNotice(getString(R.string.tool_read_nothing))
            return
        }
        // Text longer than the engine accepts is refused up front, not cut.
        if (!ReadAloud.fits(spoken, TextToSpeech.getMaxSpeechInputLength())) {
            showGestureNotice(getString(R.string.tool_read_too_long))
            return
        }
        val engine = speech
        if (engine != null && speechReady) {
            speak(engine, spoken)
            return
        }
        // Only the latest request is kept; text asked for while the engine starts replaces any
        // earlier pending text.
        speechPending = spoken
        if (engine != null) {
            // The engine is still starting; the pending text is spoken once it
            // is ready.
            return
        }
        // The start callback is posted to the main-looper handler, so speech, speechReady and
        // speechPending are only changed on the main thread.
        speech = TextToSpeech(this) { status ->
            handler.post {
                // The engine can outlive the service; once it is destroyed, a late start result
                // must neither speak nor show a notice.
                if (destroyed) return@post
                speechReady = status == TextToSpeech.SUCCESS
                val pending = speechPending
                // Cleared before speaking, so a pending text is spoken at most once.
                speechPending = null
                val started = speech
                if (speechReady && started != null) {
                    pending?.let { speak(started, it) }
                } else {
                    // The engine failed to start: release it and report.
                    started?.shutdown()
                    // Cleared so the next request creates a fresh engine instead of waiting on a
                    // failed one.
                    speech = null
                    showGestureNotice(getString(R.string.tool_read_unavailable))
                }
            }
        }
    }

    // Cycles the case of the selection and keeps the changed text selected.
    private fun changeCase() {
        val connection = currentInputConnection ?: return
        // Pending keys are flushed first so the selection read below is current.
        drainPendingKeys()
        val snapshot = editorSnapshot()
        val selected = connection.getSelectedText(0)?.toString()
        val range = snapshot?.selection?.let {
            ToolText.caseRange(it.start, it.end, selected?.length ?: 0)
        }
        if (selected.isNullOrEmpty() || range == null) {
            showGestureNotice(getString(R.string.tool_case_select))
            return
        }
        val altered = ToolText.inCase(selected, ToolText.nextCase(selected))
        // An unchanged result leaves the editor and the pending typing state untouched.
        if (altered == selected) return
        // The text under these states has been replaced, so a pending period and the last
        // autocorrection no longer apply to it.
        pendingPeriod = null
        pendingPeriodPersonalContext = emptyList()
        markEdit()
        caretLeftOwnPosition()
        lastAutocorrect = null
        // The batch makes the replacement and the reselection reach the editor as one change.
        connection.beginBatchEdit()
        // Reported when the editor refuses the new text or the selection.
        val kept = connection.commitText(altered, 1) &&
            connection.setSelection(range.first, range.first + altered.length)
        connection.endBatchEdit()
        if (!kept) {
            showGestureNotice(getString(R.string.tool_history_refused))
        }
        scheduleRefresh()
    }

    // Cleans the links in the selection, or offers a cleaned form of the link
    // before the cursor when nothing is selected.
    private fun cleanLinksTool() {
        val connection = currentInputConnection ?: return
        drainPendingKeys()
        val selected = connection.getSelectedText(0)?.toString()
        if (!selected.isNullOrEmpty()) {
            // A different instance from clean means it found something to remove.
            if (selected.length <= LinkCleaner.MAX_CHARS && LinkCleaner.clean(selected) !== selected) {
                insertPasted(selected, true)
                return
            }
            showGestureNotice(getString(R.string.tool_clean_links_none))
            return
        }
        val context = currentContext()
        val offer = linkOffer(context)
        if (offer == null) {
            showGestureNotice(
                getString(if (Expansions.run(context).contains("://")) {
                    R.string.tool_clean_links_none
                } else {
                    R.string.tool_clean_links_where
                }),
            )
            return
        }
        takeExpansion(offer)
    }

    // Inserts the given date text, adjusted to the character after the cursor.
    private fun insertDated(text: String) {
        val connection = currentInputConnection
        // With no connection, after is null and the text is inserted without adjustment to a
        // following character.
        val after = connection?.getTextAfterCursor(1, 0)
        insertFromPanel(ToolText.inserted(text, after?.toString()))
    }

    private fun countWords() {
        val connection = currentInputConnection ?: return
        val selected = connection.getSelectedText(0)?.toString()?.takeIf { it.isNotEmpty() }
        var complete = true
        val whole = selected ?: run {
            // The whole document is used only when the editor hands it over
            // completely and below the 100000 character limit.
            val extracted = connection.getExtractedText(
                ExtractedTextRequest().apply { hintMaxChars = ToolText.COUNT_CHARS },
                0,
            )
            val extractedText = extracted?.text?.toString()
            if (
                extracted != null &&
                extractedText != null &&
                extracted.partialStartOffset < 0 &&
                extracted.startOffset == 0 &&
                extractedText.length < ToolText.COUNT_CHARS
            ) {
                extractedText
            } else {
                // Otherwise the text around the cursor is counted and the
                // result is reported as partial.
                val before = connection.getTextBeforeCursor(ToolText.COUNT_CHARS, 0)?.toString()
                val after = connection.getTextAfterCursor(ToolText.COUNT_CHARS, 0)?.toString()
                // Both sides must be returned and together stay under the limit, otherwise no
                // count is shown.
                if (before != null && after != null && before.length + after.length < ToolText.COUNT_CHARS) {
                    // Text read around the cursor may not be the whole document, so the result is
                    // marked partial.
                    complete = false
                    before + after
                } else {
                    showGestureNotice(getString(R.string.tool_count_too_long))
                    return
                }
            }
        }
        val counted = ToolText.countWithin(whole)
        // A null result from countWithin is reported as text too long.
        if (counted == null) {
            showGestureNotice(getString(R.string.tool_count_too_long))
            return
        }
        val (words, characters) = counted
        showGestureNotice(
            getString(
                if (complete) {
                    R.string.tool_count_result
                } else {
                    R.string.tool_count_partial
                },
                words,
                characters,
            ),
        )
    }

    // The text the search tool looks up: the trimmed selection, otherwise the
    // word at the caret.
    private fun searchQuery(): String {
        val connection = currentInputConnection ?: return ""
        connection.getSelectedText(0)?.toString()?.trim()?.takeIf(String::isNotEmpty)?.let {
            // Selected queries are cut to 200 characters.
            return it.take(ToolText.SEARCH_CHARS)
        }
        return ToolText.wordAt(
            connection.getTextBeforeCursor(64, 0)?.toString().orEmpty(),
            connection.getTextAfterCursor(64, 0)?.toString().orEmpty(),
        )
    }

    // Hands the query to the system's web-search handler; no URL is built here.
    // A phone with no handler gets a notice.
    private fun searchWeb() {
        val query = searchQuery()
        if (query.isEmpty()) {
            showGestureNotice(getString(R.string.tool_search_nothing))
            return
        }
        val intent = Intent(Intent.ACTION_WEB_SEARCH)
            .putExtra(SearchManager.QUERY, query)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            showGestureNotice(getString(R.string.tool_search_no_app))
        }
    }

    // Hands the selection, or the last sentence before the cursor, read-only to
    // an app the user picks in the chooser.
    private fun sendToApp() {
        val connection = currentInputConnection ?: return
        val selected = connection.getSelectedText(0)?.toString()?.takeIf(String::isNotBlank)
        val sent = (
            selected
                ?: ToolText.lastSentence(connection.getTextBeforeCursor(ToolText.READ_CHARS, 0)?.toString().orEmpty())
            ).take(ToolText.SEND_CHARS)
        if (sent.isBlank()) {
            showGestureNotice(getString(R.string.tool_send_nothing))
            return
        }
        val query = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
            .putExtra(Intent.EXTRA_PROCESS_TEXT, sent)
            .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true)
        // Checked first so a phone with no text-processing app gets a notice instead of an empty
        // chooser.
        if (packageManager.queryIntentActivities(query, 0).isEmpty()) {
            showGestureNotice(getString(R.string.tool_send_no_app))
            return
        }
        val chooser = Intent.createChooser(query, getString(R.string.tool_send_title))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(chooser)
        } catch (_: ActivityNotFoundException) {
            // Reported the same way as finding no app at all.
            showGestureNotice(getString(R.string.tool_send_no_app))
        }
    }

    private fun speak(
        engine: TextToSpeech,
        text: String,
    ) {
        // Speaks only with the voice offlineVoice picks; without one nothing
        // is read.
        val voice = offlineVoice(engine)
        if (voice == null || engine.setVoice(voice) != TextToSpeech.SUCCESS) {
            showGestureNotice(getString(R.string.tool_read_no_offline_voice))
            return
        }
        // QUEUE_FLUSH drops anything still being read, so each request replaces the previous one.
        if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "localtype-read-aloud") !=
            TextToSpeech.SUCCESS
        ) {
            showGestureNotice(getString(R.string.tool_read_failed))
            return
        }
        showGestureNotice(getString(R.string.tool_reading))
    }

    // Finds the engine voice that ReadAloud.choose picks, describing each voice
    // by whether it works offline and whether it is installed.
    private fun offlineVoice(engine: TextToSpeech): Voice? {
        val voices = try {
            // A failing engine is treated as having no voices, so speak shows the no-offline-voice
            // notice.
            engine.voices?.toList() ?: emptyList()
        } catch (_: RuntimeException) {
            emptyList()
        }
        val defaultVoice = try {
            engine.defaultVoice
        } catch (_: RuntimeException) {
            null
        }
        val chosen = ReadAloud.choose(
            voices.mapNotNull { voice ->
                voice.locale?.let {
                    ReadAloud.VoiceOption(
                        voice.name,
                        it,
                        !voice.isNetworkConnectionRequired,
                        voice.features?.contains("notInstalled") != true,
                        voice.quality,
                    )
                }
            },
            // Preferred locales: the keyboard's language, the default voice's,
            // then the system's.
            listOfNotNull(
                Locale.forLanguageTag(speechLanguage()),
                defaultVoice?.locale,
                Locale.getDefault(),
            ),
            defaultVoice?.name,
        )
        // The chosen option is mapped back to the engine voice by name; with duplicate names the
        // first one wins.
        return chosen?.name?.let { name -> voices.firstOrNull { it.name == name } }
    }

    // Stops learning and prediction logging for the current field.
    private fun privateForNow() {
        if (privateNow) {
            showGestureNotice(getString(R.string.tool_private_already))
            return
        }
        privateNow = true
        // Remembers which field private mode was turned on for.
        privateField = fieldIdentity
        learningAllowed = false
        personalLearning.reset(PersonalContextTrace.ResetReason.FIELD)
        personalWordOwned = false
        typedRun.reset()
        loggedFieldGate.finish()
        // The prediction log field is ended only when it was open, so it is never ended twice.
        if (logAllowed) {
            PredictionLog.endField()
            logAllowed = false
        }
        showGestureNotice(getString(R.string.tool_private_on))
        scheduleRefresh()
    }

    private fun renderSavedPanel() {
        if (panel != KeyboardPanel.SAVED) return
        val saved = savedTexts
        // Elapsed realtime is used so the age of recent copies does not depend on the wall clock.
        val recent = recentCopies.items(SystemClock.elapsedRealtime())
        savedPanel?.show(
            saved?.items.orEmpty(),
            saved?.unsaved(recent) ?: recent,
            saved?.lastChange,
        )
    }

    /**
     * Each panel and its root view are built once, cached in their fields, and reused. The pair
     * returned is the panel's header and its root.
     */
    private fun panelViews(kind: KeyboardPanel, area: KeyArea): Pair<View, View> = when (kind) {
        KeyboardPanel.EMOJI -> {
            val panel = emojiPanel ?: EmojiPanel(
                this,
                emojiPopup,
                emojiTones,
                InsertPanelEmojiAction(this),
                { learningAllowed },
                StartEmojiSearchAction(this),
                EndEmojiSearchAction(this),
            )
            emojiPanel = panel
            // The also block binds to PanelViews.root(...), not to the elvis result, so the root
            // is added to the key area only on first build and reused afterwards.
            val root = emojiPanelRoot ?: PanelViews.root(this,
                getString(R.string.emoji_panel),
                panel.content,
                panelBar(
                    KeyboardPanel.EMOJI,
                    PanelViews.Toggle(R.drawable.ic_paste, R.string.saved_text) { switchPanel(KeyboardPanel.SAVED) },
                )
            ).also { area.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); emojiPanelRoot = it }
            panel.header to root
        }

        KeyboardPanel.SAVED -> {
            val panel = savedPanel ?: SavedTextPanel(
                this,
                {
                    // Pending keys are drained before the pasted text goes in. The panel is told
                    // APPLIED once insertPasted returns.
                    drainPendingKeys()
                    insertPasted(it)
                    VerifiedWordTransaction.Insertion.APPLIED
                },
                { SavedTextStore.open(this) { store -> store.save(it) } },
                { savedTexts?.remove(it) },
                { savedTexts?.undo() },
            ).also { savedPanel = it }
            val root = savedPanelRoot ?: PanelViews.root(this,
                getString(R.string.saved_text),
                panel.content,
                panelBar(
                    KeyboardPanel.SAVED,
                    PanelViews.Toggle(R.drawable.ic_emoji, R.string.emoji_panel) { switchPanel(KeyboardPanel.EMOJI) },
                )
            ).also { area.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); savedPanelRoot = it }
            panel.header to root
        }

        KeyboardPanel.TOOLS -> {
            val panel = toolsPanel ?: ToolsPanel(this, RunToolAction(this), PinToolAction(this))
                .also { toolsPanel = it }
            val root = toolsPanelRoot ?: PanelViews.root(this,
                getString(R.string.tools_title),
                panel.content,
                panelBar(
                    KeyboardPanel.TOOLS,
                    PanelViews.Toggle(R.drawable.ic_paste, R.string.tool_clipboard) { switchPanel(KeyboardPanel.SAVED) },
                )
            ).also { area.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); toolsPanelRoot = it }
            panel.header to root
        }

        KeyboardPanel.ARROWS -> {
            val panel = arrowPad ?: ArrowPadPanel(this, ArrowMoveAction(this)).also { arrowPad = it }
            val root = arrowsPanelRoot ?: PanelViews.root(this,
                getString(R.string.tool_arrows),
                panel.content,
                panelBar(
                    KeyboardPanel.ARROWS,
                    PanelViews.Toggle(R.drawable.ic_tools_more, R.string.tools_all) { switchPanel(KeyboardPanel.TOOLS) },
                )
            ).also { area.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); arrowsPanelRoot = it }
            panel.header to root
        }

        KeyboardPanel.CONTACTS -> {
            val panel = contactsPanel ?: ContactsPanel(this, InsertContactAction(this), AskForContactsAction(this))
                .also { contactsPanel = it }
            val root = contactsPanelRoot ?: PanelViews.root(this,
                getString(R.string.tool_contacts),
                panel.content,
                panelBar(
                    KeyboardPanel.CONTACTS,
                    PanelViews.Toggle(R.drawable.ic_tools_more, R.string.tools_all) { switchPanel(KeyboardPanel.TOOLS) },
                )
            ).also { area.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); contactsPanelRoot = it }
            panel.header to root
        }

        KeyboardPanel.PASSWORDS -> {
            val panel = passwordsPanel ?: PasswordsPanel(this, OpenPasswordManagerAction(this)).also { passwordsPanel = it }
            val root = passwordsPanelRoot ?: PanelViews.root(this,
                getString(R.string.tool_passwords),
                panel.content,
                panelBar(
                    KeyboardPanel.PASSWORDS,
                    PanelViews.Toggle(R.drawable.ic_tools_more, R.string.tools_all) { switchPanel(KeyboardPanel.TOOLS) },
                )
            ).also { area.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); passwordsPanelRoot = it }
            panel.header to root
        }

        KeyboardPanel.SYMBOLS -> {
            val panel = symbolsPanel ?: SymbolToolsPanel(
                this,
                { startCharacterToolInput(KeyboardPanel.SYMBOLS) },
                { template ->
                    if (this@LocalTypeInputMethodService.panel == KeyboardPanel.SYMBOLS && localInputKind == null &&
                        insertFromPanel(template)
                    ) closePanel()
                },
            ).also { symbolsPanel = it }
            panel.header to (symbolsPanelRoot ?: characterToolRoot(
                area,
                kind,
                R.string.symbol_tool_title,
                panel.content,
            ).also { symbolsPanelRoot = it })
        }

        KeyboardPanel.TEXT_EFFECTS -> {
            val panel = effectsPanel ?: TextEffectsPanel(
                this,
                { startCharacterToolInput(KeyboardPanel.TEXT_EFFECTS) },
                InsertTextEffectAction(this),
                CopyTextEffectAction(this),
            ).also { effectsPanel = it }
            panel.header to (effectsPanelRoot ?: characterToolRoot(
                area,
                kind,
                R.string.text_effects_title,
                panel.content,
            ).also { effectsPanelRoot = it })
        }
    }

    /**
     * Null for a panel kind whose views have not been built yet.
     */
    private fun panelRootOf(kind: KeyboardPanel): View? = when (kind) {
        KeyboardPanel.EMOJI -> emojiPanelRoot
        KeyboardPanel.SAVED -> savedPanelRoot
        KeyboardPanel.TOOLS -> toolsPanelRoot
        KeyboardPanel.ARROWS -> arrowsPanelRoot
        KeyboardPanel.CONTACTS -> contactsPanelRoot
        KeyboardPanel.PASSWORDS -> passwordsPanelRoot
        KeyboardPanel.SYMBOLS -> symbolsPanelRoot
        KeyboardPanel.TEXT_EFFECTS -> effectsPanelRoot
    }

    /** Builds the footer bar of a panel and remembers its toggle for [kind]. */
    private fun panelBar(kind: KeyboardPanel, toggle: PanelViews.Toggle): View =
        PanelViews.bar(this, toggle, LettersFromPanelAction(this), { runTool(StripTool.SETTINGS) }, { onKey(KeyAction.Space) }, { onKey(KeyAction.Backspace) })
            .also { panelToggles[kind] = it.toggle }.view

    /**
     * Shows the panel header while a panel is open and refreshes the
     * strip around it.
     */
    private fun updateStripForPanel() {
        panelHeader?.visibility = if (panel != null) View.VISIBLE else View.GONE
        updateToolsHandle()
        // Link and gesture notices are hidden only while a panel is open. Closing a panel does not
        // bring them back here.
        if (panel != null) {
            hideLinkNotice()
            hideGestureNotice()
        }
        updateSlotVisibility()
        updateLead()
        updateVoiceButton()
        // The tools handle is selected only while the tools panel itself is open. Other panels
        // opened from it leave it unselected.
        toolsHandle?.isSelected = panel == KeyboardPanel.TOOLS
    }

    private fun insertFromPanel(text: String): Boolean {
        drainPendingKeys()
        // Only APPLIED counts as success, and callers use it to decide whether to close the panel.
        return insertExternalText(text) == VerifiedWordTransaction.Insertion.APPLIED
    }

    private fun insertExternalText(
        text: String,
        expectedSelection: EffectsSelection? = null,
    ): VerifiedWordTransaction.Insertion {
        // Personal learning is reset with reason PASTE before any check. A rejected insert,
        // including one with no input connection, still drops the learning context.
        personalWordOwned = false
        personalLearning.reset(PersonalContextTrace.ResetReason.PASTE)
        syncLearnedState()
        hideNotice()
        val editor = currentInputConnection ?: return VerifiedWordTransaction.Insertion.REJECTED
        KeyHaptics.perform(keyArea, HapticFeedbackConstants.KEYBOARD_TAP)
        // The editor read window covers the inserted text, capped at 5000 characters, plus 280
        // more. A 10-character paste reads 290 and a 12000-character paste reads 5280.
        val limit = text.length.coerceAtMost(MAX_PASTE_CHARS) + MAX_CONTEXT_CHARS
        val readSnapshot = { readEditorSnapshot(limit) }
        val before = readSnapshot()
        val selection = before?.selection
        // With an expected selection, the insert goes ahead only if the editor still selects the
        // same range with the same text. Otherwise it is rejected before any edit is marked.
        if (expectedSelection != null && (selection == null ||
                selection.start != expectedSelection.start ||
                selection.end != expectedSelection.end ||
                before?.selected != expectedSelection.text)
        ) {
            showNotice(NoticeRules.Message.EFFECT_SOURCE_CHANGED)
            return VerifiedWordTransaction.Insertion.REJECTED
        }
        // Captured before markEdit() and the commit, so readAfter accepts its re-read only if the
        // edit counter still holds this value when the insertion verifies itself.
        val generation = editorEdits.generation
        markEdit()
        revisitTrace(CorrectionDiagnostics.Revisit.INSERT)
        // The inserted text ends any link to the previous autocorrection and automatic space.
        lastAutocorrect = null
        autoSpaced = false
        val insertion = VerifiedWordTransaction.insert(
            text = text,
            initial = before,
            commit = { editor.commitText(it, 1) },
            read = {
                readSnapshot().takeIf { _ ->
                    // The re-read only counts while no other edit has happened since the insert began.
                    editorEdits.generation == generation
                }
            },
        )
        // A notice appears only when NoticeRules maps this insertion result to a message.
        NoticeRules.message(insertion)?.let(::showNotice)
        updateShiftFromEditor()
        scheduleRefresh()
        return insertion
    }

    /**
     * Paste, cleaning links when that setting is on or when asked. Undo puts
     * back the literal paste.
     */
    private fun insertPasted(text: String, asked: Boolean = false): VerifiedWordTransaction.Insertion {
        // && binds tighter than ||, so text passes through unchanged when neither the setting nor
        // the request asks for cleaning, and always in a sensitive field or when TERMINAL
        // strip-off is set, even if asked.
        val cleanedText = if (!cleanLinks && !asked || inputIsSensitive ||
            stripOff == TypingRules.StripOff.TERMINAL
        ) {
            text
        } else {
            LinkCleaner.clean(text)
        }
        // Identity, not equality: the paste counts as cleaned only when clean returned a different
        // String object from the one passed in.
        val cleaned = cleanedText !== text
        val outcome = insertExternalText(cleanedText)
        // An undo is offered only when cleaning changed the text, the insert was APPLIED and the
        // selection after it is collapsed; otherwise no undo is kept and no notice is shown.
        val caret = if (!cleaned || outcome != VerifiedWordTransaction.Insertion.APPLIED) {
            null
        } else {
            readEditorSnapshot()?.selection?.takeIf { it.collapsed }?.end
        }
        if (caret != null) {
            cleanedPaste = CleanedPaste(AutoCorrection(text, cleanedText, false), caret)
            showLinkCleaned()
        }
        return outcome
    }

    /** The paste description, telling whether pasting the clip will clean links. */
    private fun pasteDescription(): Int {
        val clip = pasteClip
        val text = clip?.text
        if (text == null) return R.string.paste_description
        if (!cleanLinks || inputIsSensitive || stripOff == TypingRules.StripOff.TERMINAL) {
            return R.string.paste_description
        }
        // One-entry cache keyed by clip text, so LinkCleaner runs again only when the clip's text
        // changes.
        var check = pasteCleanCheck
        if (check != null && check.first != text) check = null
        if (check == null) {
            val cleaned = LinkCleaner.clean(text) !== text
            pasteCleanCheck = text to cleaned
            return if (cleaned) R.string.paste_clean_description else R.string.paste_description
        }
        return if (check.second) R.string.paste_clean_description else R.string.paste_description
    }

    /** Tells that a pasted link was cleaned, in the Saved text title or in the correction row. */
    private fun showLinkCleaned() {
        if (panel == KeyboardPanel.SAVED) {
            showSavedTitle(getString(R.string.link_cleaned_panel))
            return
        }
        // The correction row is shared, so the notice is dropped while a panel, a proofread or a
        // proposal holds the strip; the undo stays in cleanedPaste anyway.
        if (panel == null && !proofreading && proposal == null &&
            proposalRow?.visibility != View.VISIBLE
        ) {
            hideGestureNotice()
            linkNotice = true
            correctionAction?.visibility = View.VISIBLE
            correctionText?.text = getString(R.string.link_cleaned)
            correctionText?.contentDescription = getString(R.string.link_cleaned)
            correctionAction?.text = getString(R.string.correction_undo)
            correctionAction?.contentDescription = getString(R.string.correction_undo)
            correctionRow?.visibility = View.VISIBLE
            updateSlotVisibility()
            updateLead()
            // Cancels any pending hide of correction feedback, which would otherwise clear this
            // notice early, and restarts the 4 s link timer on every cleaned paste.
            handler.removeCallbacks(hideCorrectionMessage)
            handler.removeCallbacks(hideLinkMessage)
            handler.postDelayed(hideLinkMessage, LINK_NOTICE_MS)
        }
    }

    /** Shows a message briefly in the Saved text panel's header. */
    private fun showSavedTitle(message: String) {
        val title = savedPanel?.header ?: return
        title.text = message
        title.announceForAccessibility(message)
        savedTitleNotice = true
        handler.removeCallbacks(restoreSavedTitle)
        handler.postDelayed(restoreSavedTitle, noticeMillis())
    }

    private fun showNotice(message: NoticeRules.Message) {
        // Only one notice at a time: the previous one and its timer go first.
        hideNotice()
        val resource = when (message) {
            NoticeRules.Message.REFUSED -> R.string.insert_refused
            NoticeRules.Message.UNVERIFIED -> R.string.insert_unverified
            NoticeRules.Message.SWIPE_OFF_HERE -> R.string.swipe_off_here
            NoticeRules.Message.SWIPE_NEW_WORD -> R.string.swipe_new_word
            NoticeRules.Message.SWIPE_SELECTION -> R.string.swipe_selection
            NoticeRules.Message.SWIPE_LANGUAGE -> R.string.swipe_english_only
            NoticeRules.Message.LANGUAGE ->
                if (language.english || !language.words) R.string.language_now
                else R.string.language_now_experimental
            NoticeRules.Message.TOOL_PINNED -> R.string.tool_pinned
            NoticeRules.Message.TOOL_UNPINNED -> R.string.tool_unpinned
            NoticeRules.Message.TOOLS_ROW_FULL -> R.string.tools_row_full
            NoticeRules.Message.NOT_OPENED -> R.string.passwords_not_opened
            NoticeRules.Message.EFFECT_SOURCE_CHANGED -> R.string.text_effects_source_changed
            NoticeRules.Message.COPY_FAILED -> R.string.local_tool_copy_failed
            NoticeRules.Message.IMAGE_NOT_TAKEN -> R.string.image_not_taken
            NoticeRules.Message.IMAGE_NOT_CLEANED -> R.string.image_not_cleaned
            NoticeRules.Message.IMAGE_FAILED -> R.string.image_paste_failed
            NoticeRules.Message.IMAGE_PASTED_CLEAN -> R.string.image_pasted_clean
            NoticeRules.Message.EXPAND_NOTHING -> R.string.expand_nothing
            NoticeRules.Message.EXPAND_NOT_AT_END -> R.string.expand_not_at_end
            NoticeRules.Message.EXPAND_TOO_LONG -> R.string.expand_too_long
            NoticeRules.Message.EXPAND_NONE -> R.string.expand_none
            NoticeRules.Message.EXPAND_SLOW -> R.string.expand_slow
            NoticeRules.Message.EXPAND_UNAVAILABLE -> R.string.expand_unavailable
            NoticeRules.Message.EXPAND_CHANGED -> R.string.expand_changed
            NoticeRules.Message.EXPAND_NOT_READY -> R.string.expand_not_ready
        }
        // Every message gets the language name; a format string without a placeholder ignores the
        // extra argument.
        val text = getString(resource, language.nativeName)
        val place = NoticeRules.place(panel)
        when (place) {
            NoticeRules.Place.OVER_HEADER -> {
                // Returning here leaves notice unset and posts no hide timer.
                val header = panelHeader ?: return
                val view = headerNotice ?: noticeView().also {
                    it.setBackgroundColor(getColor(R.color.kb_background))
                    it.setOnClickListener { hideNotice() }
                    ViewCompat.replaceAccessibilityAction(
                        it, AccessibilityNodeInfoCompat.AccessibilityActionCompat
                            .ACTION_CLICK, getString(R.string.notice_dismiss), null
                    )
                    headerNotice = it
                }
                view.text = text
                (view.parent as? ViewGroup)?.removeView(view)
                header.addView(view, FrameLayout.LayoutParams(-1, -1))
                view.announceForAccessibility(text)
            }
            NoticeRules.Place.SAVED_TITLE -> showSavedTitle(text)
            NoticeRules.Place.STATUS_ROW -> {
                // The status row shares the strip with the link notice, correction feedback and
                // proposals, so they are cleared first.
                hideLinkNotice()
                hideCorrectionFeedback()
                dismissProposal()
                stripNotice = text
                updateVoiceButton()
                noticeText?.announceForAccessibility(text)
            }
        }
        notice = message
        noticePlace = place
        noticesShown++
        handler.postDelayed(hideNoticeMessage, noticeMillis())
    }

    private fun hideNotice() {
        // Restored even when notice is null, because showLinkCleaned uses the Saved title without
        // setting notice.
        if (savedTitleNotice) {
            handler.removeCallbacks(restoreSavedTitle)
            restoreSavedTitle.run()
        }
        if (notice == null) return
        notice = null
        handler.removeCallbacks(hideNoticeMessage)
        headerNotice?.let { (it.parent as? ViewGroup)?.removeView(it) }
        if (stripNotice != null) {
            stripNotice = null
            updateVoiceButton()
        }
    }

    private fun noticeView() = TextView(this).apply {
        setTextColor(getColor(R.color.kb_on_key))
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(8), 0, dp(8), 0)
        readFromStart()
    }

    /** Holds a notice to two lines, ending in an ellipsis when it runs longer. */
    private fun TextView.readFromStart() {
        sentenceSize()
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }

    /** Sizes the text so that two lines fit in the strip. */
    private fun TextView.sentenceSize() {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        val lineHeight = paint.fontMetricsInt.let { it.bottom - it.top + it.descent - it.ascent }
        // Sizes are in px here: the 14 sp size converted by the view, the measured height and the
        // strip height via dp.
        setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            NoticeRules.twoLineSize(textSize, lineHeight.toFloat(), dp(stripHeight.dp).toFloat())
        )
    }

    /** How long a notice stays, as the accessibility settings recommend. */
    private fun noticeMillis(): Long {
        // Below API 29 there is no recommended timeout to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return NOTICE_MS
        // The user's accessibility settings can lengthen the 4 s default; a missing service falls
        // back to 4 s.
        val recommended = getSystemService(AccessibilityManager::class.java)
            ?.getRecommendedTimeoutMillis(NOTICE_MS.toInt(), AccessibilityManager.FLAG_CONTENT_TEXT)
            ?: NOTICE_MS.toInt()
        return recommended.toLong()
    }

    private fun hideLinkNotice() {
        if (!linkNotice) return
        linkNotice = false
        handler.removeCallbacks(hideLinkMessage)
        hideCorrectionFeedback()
    }

    private fun takeCleanedPaste(): AutoCorrection? {
        // Cleared before the caret check, so the undo works once at most and is dropped as soon as
        // the caret has moved.
        val cleaned = cleanedPaste ?: return null
        cleanedPaste = null
        // The undo is honoured only while the caret has not moved since the paste.
        return if (LinkCleaner.caretUnmoved(cleaned.caret, readEditorSnapshot()?.selection)) {
            cleaned.undo
        } else null
    }

    private fun undoLinkCleaning() {
        // Taken before hiding, and the link notice is hidden even when the undo is no longer
        // honoured.
        val correction = takeCleanedPaste()
        hideLinkNotice()
        if (correction == null) return
        // Undo reuses the autocorrect path, so the cleaned paste is swapped in as the last
        // autocorrection first.
        lastAutocorrect = correction
        if (undoAutocorrect()) {
            revisitTrace(CorrectionDiagnostics.Revisit.UNDO)
            scheduleRefresh()
        }
    }

    internal fun insertPanelEmoji(emoji: String) {
        if (insertFromPanel(emoji)) rememberEmoji(emoji)
    }

    private fun rememberEmoji(emoji: String) {
        // Nothing is recorded when learning is not allowed; learned state is synced before
        // recording.
        if (!learningAllowed) return
        syncLearnedState()
        recentEmoji.record(emoji)
    }

    internal fun startEmojiSearch(initial: String = "") {
        val panel = emojiPanel ?: return
        val header = panelHeader ?: return
        // Only from the emoji panel and only once; a second start would overwrite the saved mode
        // and shift with LETTERS/OFF.
        if (this.panel != KeyboardPanel.EMOJI || emojiQuery != null) return
        emojiPopup.dismiss()
        // Saved so stopEmojiSearch can put back the layout the user had.
        emojiSearchMode = mode
        emojiSearchShift = shiftState
        // The pinned height if positive, else the keyboard's height, else 0; endEmojiSearch pins
        // the panel back to it.
        emojiSearchHeight = keyArea?.pinnedHeight?.takeIf { it > 0 }
            ?: keyboardView?.height ?: 0
        emojiQuery = initial
        emojiPanelRoot?.visibility = View.GONE
        // Unpinned so the key area can take the letters keyboard's own height while searching.
        keyArea?.pinnedHeight = 0
        setKeysVisible(true)
        setMode(KeyboardLayout.Mode.LETTERS)
        setShift(KeyboardView.ShiftState.OFF)
        // The mode change may alter the enter key, so its label is set again for the current
        // editor.
        keyboardView?.setEnterLabel(enterLabel(currentInputEditorInfo))
        header.removeAllViews()
        header.addView(panel.searchBar, FrameLayout.LayoutParams(-1, -1))
        panel.showSearch(initial, emojiBoosts)
        // Move TalkBack's focus to the search query.
        TalkBackFocus.moveTo(panel.queryView)
    }

    internal fun endEmojiSearch() {
        if (emojiQuery == null || panel != KeyboardPanel.EMOJI) return
        // The layout is restored before the panel; if the panel or header is gone, the panel is
        // closed instead.
        stopEmojiSearch()
        val panel = emojiPanel ?: run { closePanel(); return }
        val header = panelHeader ?: run { closePanel(); return }
        // A saved height of 0 falls back to the keyboard's current height.
        keyArea?.pinnedHeight =
            if (emojiSearchHeight > 0) emojiSearchHeight else keyboardView?.height ?: 0
        setKeysVisible(false)
        header.removeAllViews()
        header.addView(panel.header, FrameLayout.LayoutParams(-1, -1))
        panel.show(emojiInventory, recentEmoji.items, emojiLoading)
        emojiPanelRoot?.visibility = View.VISIBLE
        // Move TalkBack's focus back to the search button.
        TalkBackFocus.moveTo(panel.searchButton)
    }

    private fun stopEmojiSearch() {
        if (emojiQuery == null) return
        emojiQuery = null
        emojiPanel?.hideSearch()
        // Assigned directly and laid out once with applyLayout rather than through setMode and
        // setShift.
        shiftState = emojiSearchShift
        mode = emojiSearchMode
        applyLayout()
        keyboardView?.setEnterLabel(enterLabel(currentInputEditorInfo))
    }

    private fun searchKey(action: KeyAction) {
        // Keys are handled here only while an emoji search query exists.
        val query = emojiQuery ?: return
        when (action) {
            KeyAction.Enter -> endEmojiSearch()

            KeyAction.Shift -> toggleShift()

            KeyAction.Space,
            is KeyAction.Text,
            KeyAction.Backspace,
            -> {
                val effective = if (action is KeyAction.Text && shiftState != KeyboardView.ShiftState.OFF) {
                    KeyAction.Text(TypingRules.shifted(action.value))
                } else {
                    action
                }
                val updated = EmojiSearch.edit(query, effective) ?: return
                // As in the character tools, one-shot shift is released only after an accepted
                // character. Other non-off states persist.
                if (action is KeyAction.Text && shiftState == KeyboardView.ShiftState.ON) {
                    setShift(KeyboardView.ShiftState.OFF)
                }
                emojiQuery = updated
                emojiPanel?.showSearch(updated, emojiBoosts)
            }

            KeyAction.ToSymbols -> setMode(KeyboardLayout.Mode.SYMBOLS)
            KeyAction.ToMoreSymbols -> setMode(KeyboardLayout.Mode.MORE_SYMBOLS)
            KeyAction.ToLetters, KeyAction.ToFieldLayout -> setMode(KeyboardLayout.Mode.LETTERS)
            KeyAction.SwitchKeyboard -> switchKeyboard()
            KeyAction.Voice -> Unit
        }
    }

    private fun enterLabel(info: EditorInfo?): String = when {
        localInputKind != null -> getString(R.string.local_tool_done)
        // During emoji search, Enter ends the search, so it is labelled as Done.
        emojiQuery != null -> TypingRules.enterLabel(EditorInfo.IME_ACTION_DONE)
        else -> info?.let { TypingRules.enterAction(it.imeOptions) }
            ?.let(TypingRules::enterLabel) ?: "↵"
    }

    private fun characterToolRoot(
        area: KeyArea,
        kind: KeyboardPanel,
        title: Int,
        content: View,
    ): View = PanelViews.root(
        this,
        getString(title),
        content,
        panelBar(
            kind,
            PanelViews.Toggle(R.drawable.ic_tools_more, R.string.tools_all) {
                switchPanel(KeyboardPanel.TOOLS)
            },
        ),
    ).also { area.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)) }

    private fun effectsAllowed(): Boolean = StripTools.allowed(StripTool.TEXT_EFFECTS, gestureState())

    private fun openTextEffects() {
        if (!effectsAllowed()) return
        val selection = observedSelection()
        // The span is taken as an absolute value, so a selection made backwards counts the same
        // (start 10, end 4 gives 6). Subtracting as Long keeps the difference from overflowing
        // Int.
        val characters = if (selection != null) abs(selection.end.toLong() - selection.start) else 0L
        // Without a selection the previous effects source is kept.
        if (selection != null && characters > 0) {
            // Text is read only for non-negative offsets and at most 256 characters, the same
            // limit that applies when the effects source is typed locally.
            val text = if (
                selection.start >= 0 &&
                selection.end >= 0 &&
                characters <= 256
            ) {
                currentInputConnection?.getSelectedText(0)
            } else {
                null
            }
            // If the returned text's length differs from the span, the read is treated as failed
            // and the source is cleared rather than using a partial value.
            val selected = text?.takeIf { it.length.toLong() == characters }?.toString()?.let { value ->
                EffectsSelection(selection.start, selection.end, value)
            }
            if (selected == null) {
                effectsSource = ""
                effectsSelection = null
                effectsEditorSelection = null
            } else if (selected != effectsEditorSelection) {
                effectsSource = selected.text
                effectsSelection = selected
                effectsEditorSelection = selected
            }
        }
        openPanel(KeyboardPanel.TEXT_EFFECTS)
    }

    internal fun insertTextEffect(text: String) {
        if (
            panel != KeyboardPanel.TEXT_EFFECTS ||
            localInputKind != null ||
            !effectsAllowed()
        ) {
            return
        }
        val expected = effectsSelection
        // The recorded selection must still be there, with the same offsets and the same text,
        // before it is replaced. Otherwise the effect would overwrite whatever the user has
        // selected now.
        if (expected != null) {
            val selection = observedSelection()
            if (
                selection?.start != expected.start ||
                selection?.end != expected.end
            ) {
                showNotice(NoticeRules.Message.EFFECT_SOURCE_CHANGED)
                return
            }
            val current = currentInputConnection
                ?.getSelectedText(0)
                ?.takeIf { it.length == expected.text.length }
                ?.toString()
            if (current != expected.text) {
                showNotice(NoticeRules.Message.EFFECT_SOURCE_CHANGED)
                return
            }
        }
        drainPendingKeys()
        if (insertExternalText(text, expected) == VerifiedWordTransaction.Insertion.APPLIED) {
            // The recorded selection is cleared only when the insertion applied. After a failed
            // insertion it stays, so a retry is checked again.
            effectsSelection = null
            closePanel()
        }
    }

    internal fun copyTextEffect(text: String) {
        if (
            panel != KeyboardPanel.TEXT_EFFECTS ||
            localInputKind != null ||
            !effectsAllowed()
        ) {
            return
        }
        val clipboard = getSystemService(ClipboardManager::class.java) ?: return
        // Setting the clip can throw, and any failure is reported as a notice instead of
        // propagating.
        runCatching {
            clipboard.setPrimaryClip(
                ClipData.newPlainText(
                    getString(R.string.text_effects_title),
                    text,
                ),
            )
        }.onSuccess {
            effectsPanelRoot?.announceForAccessibility(
                getString(R.string.local_tool_copied),
            )
        }.onFailure {
            showNotice(NoticeRules.Message.COPY_FAILED)
        }
    }

    private fun clearCharacterTools() {
        // The panel is closed only when it is one of the two character tools. Other panels stay
        // open.
        if (panel == KeyboardPanel.SYMBOLS || panel == KeyboardPanel.TEXT_EFFECTS) {
            closePanel()
        }
        symbolQuery = ""
        effectsSource = ""
        effectsSelection = null
        effectsEditorSelection = null
        symbolsPanel?.show("")
        effectsPanel?.clear()
    }

    private fun startCharacterToolInput(kind: KeyboardPanel) {
        // Input starts only from the matching open panel and never while another local input is
        // active.
        if (
            panel != kind ||
            localInputKind != null ||
            (kind == KeyboardPanel.TEXT_EFFECTS && !effectsAllowed())
        ) {
            return
        }
        // Mode and shift are saved here and restored by stopCharacterToolInput.
        localInputMode = mode
        localInputShift = shiftState
        // Once the source is typed by hand it no longer mirrors editor text, so a later insertion
        // is not tied to any selection.
        if (kind == KeyboardPanel.TEXT_EFFECTS) effectsSelection = null
        localInputKind = kind
        panelRootOf(kind)?.visibility = View.GONE
        setKeysVisible(true)
        setMode(KeyboardLayout.Mode.LETTERS)
        setShift(KeyboardView.ShiftState.OFF)
        val views = CharacterToolViews(this)
        val header = views.text("").apply {
            maxLines = 1
            // The start is ellipsized so the end of the query, where typing happens, stays
            // visible.
            ellipsize = TextUtils.TruncateAt.START
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        localInputHeader = header
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(header, LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 1f))
            addView(
                views.button(getString(R.string.local_tool_done)) {
                    endCharacterToolInput()
                },
            )
        }
        panelHeader?.removeAllViews()
        panelHeader?.addView(layout)
        updateCharacterToolQuery()
        keyboardView?.setEnterLabel(getString(R.string.local_tool_done))
        TalkBackFocus.moveTo(header)
    }

    private fun updateCharacterToolQuery() {
        val query = if (localInputKind == KeyboardPanel.SYMBOLS) symbolQuery else effectsSource
        localInputHeader?.text = query.ifEmpty {
            getString(
                if (localInputKind == KeyboardPanel.SYMBOLS) {
                    R.string.local_tool_search
                } else {
                    R.string.local_tool_empty
                },
            )
        }
    }

    private fun stopCharacterToolInput() {
        // Calling this again after input has stopped does nothing.
        if (localInputKind == null) return
        localInputKind = null
        localInputHeader = null
        mode = localInputMode
        shiftState = localInputShift
        applyLayout()
        keyboardView?.setEnterLabel(enterLabel(currentInputEditorInfo))
    }

    private fun endCharacterToolInput() {
        val kind = localInputKind ?: return
        // The saved layout is restored before the panel is rebuilt, so the keys come back in their
        // earlier mode.
        stopCharacterToolInput()
        val area = keyArea ?: return
        val (headerView, rootView) = panelViews(kind, area)
        setKeysVisible(false)
        panelHeader?.removeAllViews()
        panelHeader?.addView(headerView)
        if (kind == KeyboardPanel.SYMBOLS) symbolsPanel?.show(symbolQuery) else effectsPanel?.show(effectsSource)
        rootView.visibility = View.VISIBLE
        TalkBackFocus.moveTo(headerView)
    }

    private fun characterToolKey(action: KeyAction) {
        val kind = localInputKind ?: return
        when (action) {
            KeyAction.Enter -> endCharacterToolInput()
            KeyAction.Shift -> toggleShift()
            KeyAction.ToSymbols -> setMode(KeyboardLayout.Mode.SYMBOLS)
            KeyAction.ToMoreSymbols -> setMode(KeyboardLayout.Mode.MORE_SYMBOLS)
            KeyAction.ToLetters, KeyAction.ToFieldLayout -> setMode(KeyboardLayout.Mode.LETTERS)
            KeyAction.SwitchKeyboard, KeyAction.Voice -> Unit
            else -> {
                val effective = if (action is KeyAction.Text && shiftState != KeyboardView.ShiftState.OFF) {
                    KeyAction.Text(TypingRules.shifted(action.value))
                } else action
                val source = if (kind == KeyboardPanel.SYMBOLS) symbolQuery else effectsSource
                val updated = LocalPanelInput.edit(
                    source,
                    effective,
                    if (kind == KeyboardPanel.SYMBOLS) 64 else TextEffects.MAX_INPUT,
                ) ?: return
                if (kind == KeyboardPanel.SYMBOLS) symbolQuery = updated else effectsSource = updated
                // One-shot shift is released only after a character was accepted. Other non-off
                // states stay on.
                if (action is KeyAction.Text && shiftState == KeyboardView.ShiftState.ON) setShift(KeyboardView.ShiftState.OFF)
                updateCharacterToolQuery()
            }
        }
    }

    private fun applyStripHeight(height: StripHeight) {
        // Work is skipped only when both the stored height and the strip's actual layout height
        // already match.
        if (height == stripHeight && candidateStripView?.layoutParams?.height == dp(height.dp)) return
        stripHeight = height
        candidateStripView?.let { strip ->
            strip.layoutParams = strip.layoutParams?.apply { this.height = dp(height.dp) }
        }
        for (view in candidateViews) {
            // Candidate text auto-sizes from 12sp up to the height's word size, in 1sp steps.
            view.setAutoSizeTextTypeUniformWithConfiguration(
                12,
                height.wordSp,
                1,
                TypedValue.COMPLEX_UNIT_SP,
            )
        }
        listOfNotNull(noticeText, headerNotice, proposalSettings).forEach { it.sentenceSize() }
    }

    private fun candidateStrip(): android.widget.LinearLayout = android.widget.LinearLayout(this).apply {
        orientation = android.widget.LinearLayout.HORIZONTAL
        gravity = android.view.Gravity.CENTER_VERTICAL
        setPadding(dp(6), 0, dp(4), 0)
        // Rebuilding the strip empties these first, so each list holds only this strip's views and
        // a candidate's index always matches its slot.
        candidateViews.clear()
        // Every slot starts with -1 in emojiVariantActions, since actions recorded for an earlier
        // strip would point at views that are gone.
        emojiVariantActions.fill(-1)
        slotViews.clear()
        leadButton = android.widget.ImageView(context).apply {
            scaleType = android.widget.ImageView.ScaleType.CENTER
            background = getDrawable(R.drawable.candidate_background)
            visibility = View.GONE
            setOnClickListener { onLeadTapped() }
            KeyHaptics.onHold(this) {
                onLeadHeld()
                true
            }
            ViewCompat.addAccessibilityAction(
                this,
                getString(R.string.saved_text)
            ) { _, _ ->
                openSavedPanel()
                // toolsHandle is read when the action runs, so focus goes to the handle built
                // further down, not to one from an earlier strip.
                TalkBackFocus.moveTo(toolsHandle)
                true
            }
        }
        // The held action and label belonged to the previous lead button, so they go back to -1
        // and 0 before updateLeadHoldAction() sets up this new one.
        leadHoldAction = -1
        leadHoldLabel = 0
        updateLeadHoldAction()
        addView(
            leadButton,
            android.widget.LinearLayout.LayoutParams(dp(48), dp(48)).apply {
                marginEnd = dp(4)
            }
        )
        privateNotice = TextView(context).apply {
            text = getString(R.string.private_field)
            textSize = 13f
            setTextColor(getColor(R.color.kb_hint))
            gravity = android.view.Gravity.CENTER
            visibility = View.GONE
            // Tapping the notice opens Settings only when blockedLoadFailed() reports a failure.
            setOnClickListener {
                if (blockedLoadFailed()) {
                    startActivity(
                        Intent(this@LocalTypeInputMethodService, SettingsActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
            // Consume no taps and take no focus.
            isClickable = false
            isFocusable = false
            accessibilityDelegate = PrivateNoticeDelegate()
        }
        // The middle rows all use width 0 with weight 1. Hidden (GONE) children take no room, so
        // the visible ones split the space left by the fixed 48dp buttons.
        addView(privateNotice, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        hostChip = TextView(context).apply {
            textSize = 17f
            setTextColor(getColor(R.color.kb_accent))
            gravity = android.view.Gravity.CENTER
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.MIDDLE
            background = getDrawable(R.drawable.candidate_background)
            visibility = View.GONE
            // expansionSlot is read at tap time, so the chip accepts whatever slot is current when
            // tapped.
            setOnClickListener { acceptCandidate(expansionSlot) }
            accessibilityDelegate = HostChipDelegate()
        }
        addView(hostChip, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        // This makes three candidates with a 1dp divider before the second and third. slotViews
        // ends up as [slot 0, divider, slot 1, divider, slot 2], while candidateViews holds only
        // the three slots.
        for (i in 0 until CANDIDATE_COUNT) {
            if (i > 0) {
                View(context).apply {
                    setBackgroundColor(getColor(R.color.kb_divider))
                    slotViews.add(this)
                    addView(this, android.widget.LinearLayout.LayoutParams(dp(1), dp(20)))
                }
            }
            TextView(context).apply {
                setTextColor(getColor(R.color.kb_on_key))
                gravity = android.view.Gravity.CENTER
                maxLines = 1
                // The text shrinks from stripHeight.wordSp down to 12sp in 1sp steps. Android
                // rejects a maximum that is not above the minimum, so wordSp must exceed 12.
                setAutoSizeTextTypeUniformWithConfiguration(
                    12,
                    stripHeight.wordSp,
                    1,
                    android.util.TypedValue.COMPLEX_UNIT_SP
                )
                ellipsize = android.text.TextUtils.TruncateAt.MIDDLE
                setPadding(dp(4), 0, dp(4), 0)
                background = getDrawable(R.drawable.candidate_background)
                // Only the middle slot, index 1, is drawn in bold.
                if (i == 1) paint.isFakeBoldText = true
                // Each iteration captures its own i, so every slot accepts and shows variants for
                // its own index.
                setOnClickListener { acceptCandidate(i) }
                KeyHaptics.onHold(this) { view -> showEmojiVariants(i, view) }
                candidateViews.add(this)
                slotViews.add(this)
                addView(this, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            }
        }
        selectionProofread = TextView(context).apply {
            text = getString(R.string.proofread_selection)
            contentDescription = getString(R.string.proofread_selection)
            textSize = 17f
            setTextColor(getColor(R.color.kb_accent))
            gravity = android.view.Gravity.CENTER
            maxLines = 2
            ellipsize = android.text.TextUtils.TruncateAt.END
            background = getDrawable(R.drawable.candidate_background)
            visibility = View.GONE
            setOnClickListener { proofreadSentence() }
            accessibilityDelegate = SelectionProofreadDelegate()
        }
        addView(
            selectionProofread,
            android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        )
        proposalRow = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            visibility = View.GONE
            proposalText = TextView(context).apply {
                setTextColor(getColor(R.color.kb_on_key))
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
            addView(proposalText, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            proposalApply = stripIcon(R.drawable.ic_apply, R.string.proofread_apply) { applyProposal() }
            addView(proposalApply, android.widget.LinearLayout.LayoutParams(dp(48), dp(48)))
            // Opens Settings from the proposal row.
            proposalSettings = TextView(context).apply {
                text = getString(R.string.proofread_settings)
                sentenceSize()
                maxLines = 1
                minWidth = dp(64)
                setPadding(dp(6), 0, dp(6), 0)
                setTextColor(getColor(R.color.kb_accent))
                gravity = android.view.Gravity.CENTER
                background = getDrawable(R.drawable.candidate_background)
                visibility = View.GONE
                setOnClickListener {
                    startActivity(
                        Intent(this@LocalTypeInputMethodService, SettingsActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
            addView(proposalSettings, android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)
            ))
            addView(stripIcon(R.drawable.ic_dismiss, R.string.proofread_dismiss) {
                // The job is cancelled before the row is cleared, so a proofread still running
                // cannot finish after the dismissal.
                proofreadJob?.cancel()
                dismissProposal()
            }, android.widget.LinearLayout.LayoutParams(dp(48), dp(48)))
        }
        addView(proposalRow, android.widget.LinearLayout.LayoutParams(
            0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f
        ))
        // Filled by showExpansions: the working text or the choices, then the dismiss control.
        expandRow = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            visibility = View.GONE
        }
        addView(expandRow, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        correctionRow = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            visibility = View.GONE
            correctionText = TextView(context).apply {
                textSize = 15f
                setTextColor(getColor(R.color.kb_on_key))
                gravity = android.view.Gravity.CENTER_VERTICAL
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
            addView(correctionText, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            correctionAction = TextView(context).apply {
                gravity = android.view.Gravity.CENTER
                setTextColor(getColor(R.color.kb_accent))
                background = getDrawable(R.drawable.candidate_background)
                setOnClickListener {
                    // The flags are checked in order: a gesture undo beats a link undo, which
                    // beats a pending offer. With none of them set, the tap undoes the recent
                    // correction.
                    when {
                        gestureNotice -> undoGestureDelete()
                        linkNotice -> undoLinkCleaning()
                        correctionOffer != null -> applyRecentOffer()
                        else -> undoRecentCorrection()
                    }
                }
            }
            addView(correctionAction, android.widget.LinearLayout.LayoutParams(dp(48), dp(48)))
        }
        addView(correctionRow, android.widget.LinearLayout.LayoutParams(
            0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f
        ))
        voiceRow = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            visibility = View.GONE
            voiceText = TextView(context).apply {
                textSize = 16f
                setTextColor(getColor(R.color.kb_on_key))
                maxLines = 1
                // Ellipsize at the start so the end of the text stays visible.
                ellipsize = android.text.TextUtils.TruncateAt.START
            }
            addView(voiceText, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            noticeText = noticeView().apply { visibility = View.GONE }
            addView(noticeText, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        addView(voiceRow, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        val row = InlineChipRow(context).apply { visibility = View.GONE }
        inlineRow = row
        addView(row, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        // The new row is attached only if inlineAutofill already exists at build time. A null
        // value leaves the row unattached here.
        inlineAutofill?.attach(row)
        panelHeader = FrameLayout(context).apply { visibility = View.GONE }
        // The notice belonged to the old header, so it is dropped along with it.
        headerNotice = null
        addView(panelHeader, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        voiceButton = android.widget.ImageView(context).apply {
            setImageResource(R.drawable.ic_mic)
            scaleType = android.widget.ImageView.ScaleType.CENTER
            background = getDrawable(R.drawable.panel_tab_background)
            contentDescription = getString(R.string.voice_input)
            visibility = View.GONE
            setOnClickListener { onVoiceTapped() }
        }
        addView(voiceButton, android.widget.LinearLayout.LayoutParams(dp(48), dp(48)).apply {
            marginStart = dp(4)
        })
        // This runs after the button is added, so the button's real visibility replaces the GONE
        // it was created with.
        updateVoiceButton()
        // The strip always starts with tools closed and no emoji button. updateToolsHandle() at
        // the end shows the handle in that state.
        emojiButton = null
        toolsOpen = false
        toolRow = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.END or android.view.Gravity.CENTER_VERTICAL
            visibility = View.GONE
        }
        addView(toolRow, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        toolsHandle = ImageView(context).apply {
            setImageResource(R.drawable.ic_tools)
            scaleType = android.widget.ImageView.ScaleType.CENTER
            background = getDrawable(R.drawable.panel_tab_background)
            contentDescription = getString(R.string.tools_title)
            setOnClickListener { onToolsHandle() }
            // Long-press opens the tools panel directly.
            KeyHaptics.onHold(this) {
                openToolsPanel()
                true
            }
            ViewCompat.addAccessibilityAction(this, getString(R.string.tools_all)) { _, _ ->
                openToolsPanel()
                true
            }
        }
        addView(toolsHandle, android.widget.LinearLayout.LayoutParams(dp(48), dp(48)).apply {
            marginStart = dp(4)
        })
        updateToolsHandle()
    }

    /**
     * This builds an icon-only button for the proposal row. Its label goes into contentDescription
     * because the icon shows no text.
     */
    private fun stripIcon(
        iconRes: Int,
        labelRes: Int,
        onTap: () -> Unit
    ): ImageView = ImageView(this).apply {
        setImageResource(iconRes)
        scaleType = android.widget.ImageView.ScaleType.CENTER
        background = getDrawable(R.drawable.candidate_background)
        contentDescription = getString(labelRes)
        setOnClickListener { onTap() }
    }

    private fun proofreadSentence(rewrite: RewriteStyle? = null):Unit {
        // These resets run on every call, including the early returns below.
        personalWordOwned = false;
        personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE);
        spaceProofread.reset();
        if (!suggestionsEnabled || !fieldWantsSuggestions
            || panel != null || !foundationAllowed
        ) return;
        // Only one model job runs at a time; both flags are cleared in the finally block.
        if (proofreading || modelRunning) {
            showProposalMessage(getString(R.string.proofread_busy), 2000);
            return;
        }
        cancelRecentCorrection();
        // Pairing the edit generation with the snapshot lets the result be checked against later
        // edits.
        val request:ProofreadRequest? =
            ProofreadRequest.capture(editorEdits.generation, readEditorSnapshot(PROOFREAD_CONTEXT_CHARS));
        if (request == null) {
            // The editor text could not be captured in a verifiable form.
            showProposalMessage(getString(R.string.proofread_unverified), 3000);
            return;
        }
        KeyHaptics.perform(keyboardView, HapticFeedbackConstants.LONG_PRESS);
        proofreading = true;
        setModelRunning(true);
        showProposalMessage(getString(
            if (rewrite == null) R.string.proofread_working
            else R.string.rewrite_working));
        proofreadJob = uiScope.launch {
            try {
                var status = withContext(Dispatchers.Default) { ProofreadModelStatus(this@LocalTypeInputMethodService)() }
                // Polling once a second means at most about sixty status reads before giving up.
                val deadline = SystemClock.uptimeMillis() + MANUAL_LOAD_WAIT_MS
                // Wait up to a minute for the model to finish initializing.
                while (status == FoundationModelStatus.INITIALIZING &&
                    SystemClock.uptimeMillis() < deadline
                ) {
                    delay(1000)
                    status = withContext(Dispatchers.Default) { ProofreadModelStatus(this@LocalTypeInputMethodService)() }
                }
                var generated:String? = null
                if (status == FoundationModelStatus.READY) {
                    // The generation runs to completion even if the job is cancelled.
                    generated = withContext(NonCancellable + Dispatchers.Default) {
                        rewrite?.let { rewriteWith(it, request.original) } ?: ProofreadCorrection(null, this@LocalTypeInputMethodService, request)();
                    }
                }
                // The editor generation and a fresh 600-character snapshot are checked before any
                // status message, so a stale outcome is never shown over newer text.
                if (!viewShown || !request.matches(
                        editorEdits.generation,
                        readEditorSnapshot(PROOFREAD_CONTEXT_CHARS)
                    )
                ) {
                    // The editor changed meanwhile, so the result no longer applies.
                    dismissProposal()
                    return@launch
                }
                // Reached only when the deadline passed while still initializing.
                if (status == FoundationModelStatus.INITIALIZING) {
                    showProposalMessage(getString(R.string.model_still_loading), 3000)
                    return@launch
                }
                if (status != FoundationModelStatus.READY) {
                    // Model not usable: point the user to the settings.
                    showProposalMessage(getString(if (rewrite == null)
                        R.string.proofread_setup
                    else R.string.rewrite_setup))
                    proposalSettings?.visibility = View.VISIBLE
                    return@launch
                }
                if (generated == null) {
                    showProposalMessage(getString(R.string.proofread_unavailable), 3000)
                    return@launch
                }
                // An unchanged result gets a shorter message instead of an empty proposal.
                if (generated == request.original) {
                    showProposalMessage(getString(if (rewrite == null) R.string.proofread_no_changes else R.string.rewrite_no_changes), 1500)
                    return@launch
                }
                showProposal(ProofreadProposal(request, generated))
            } catch (e: CancellationException) {
                // Rethrowing keeps the job marked as cancelled; the finally block still clears
                // proofreading and the model-running flag.
                scheduleRefresh();
                throw e;
            } catch (t: Throwable) {
                // A failure is only reported while the same editor text is still on screen;
                // otherwise it is dropped silently.
                if (viewShown && request.matches(
                        editorEdits.generation, readEditorSnapshot(PROOFREAD_CONTEXT_CHARS)
                    )
                ) {
                    showProposalMessage(getString(R.string.proofread_unavailable), 3000)
                }
            } finally {
                proofreading = false
                setModelRunning(false)
            }
        }
    }

    internal suspend fun rewriteWith(
        style: RewriteStyle, text: String
    ): String? {
        val prompt = Rewriting.prompt(style, text)
        // Providers are tried in order; one is skipped if it is not ready, returns nothing, or its
        // output is rejected by clean. Null means no provider produced usable text.
        for (provider in FoundationModelProviderFactory.chatProviders(this)) {
            if (provider.status() != FoundationModelStatus.READY) continue
            val generated = provider.generate(prompt) ?: continue
            return Rewriting.clean(text, generated, style) ?: continue
        }
        return null
    }

    private fun setProposalVisible(visible: Boolean) {
        val row = proposalRow ?: return
        if (visible) {
            hideGestureNotice()
            hideCorrectionFeedback()
            hideNotice()
        }
        row.visibility = if (visible) View.VISIBLE else View.GONE
        updateSlotVisibility()
    }

    /**
     * Surfaces are shown by priority. A panel or the proposal, correction or voice row hides
     * everything else. The tool row comes next, and only when no such surface is open. After that,
     * inline autofill, the host chip, the private notice and the selection proofread action are
     * each shown only if nothing earlier in that chain is open. Slots show only when none of these
     * is open and the strip is not blocked.
     */
    private fun updateSlotVisibility() {
        val panelOpen = panel != null
        val dedicatedSurfaceOpen = panelOpen ||
            proposalRow?.visibility == View.VISIBLE ||
            expandRow?.visibility == View.VISIBLE ||
            correctionRow?.visibility == View.VISIBLE ||
            voiceRow?.visibility == View.VISIBLE
        val toolbarOpen = toolsOpen && !dedicatedSurfaceOpen
        // Measured before the visibility is assigned, so the lead is updated only when the tool
        // row actually flips.
        val toolbarChanged = (toolRow?.visibility == View.VISIBLE) != toolbarOpen
        toolRow?.visibility = if (toolbarOpen) View.VISIBLE else View.GONE
        if (toolbarChanged) updateLead()
        if (toolbarOpen) {
            inlineRow?.visibility = View.GONE
            hostChip?.visibility = View.GONE
            privateNotice?.visibility = View.GONE
            selectionProofread?.visibility = View.GONE
            slotViews.forEach { it.visibility = View.GONE }
            return
        }
        val autofill = inlineAutofill
        // A blocked strip counts only when stripOff is null.
        val blocked = stripOff == null && blockedLoadFailed()
        val inlineOpen = !dedicatedSurfaceOpen &&
            !blocked &&
            autofill != null &&
            InlineRowRules.shows(autofill.count, autofill.unpinned, stripOff == null, inlineTyped)
        inlineRow?.visibility = if (inlineOpen) View.VISIBLE else View.GONE
        val hostOpen = !dedicatedSurfaceOpen && !inlineOpen && stripOff != null && expansion != null
        hostChip?.visibility = if (hostOpen) View.VISIBLE else View.GONE
        val noticeOpen = !dedicatedSurfaceOpen && !inlineOpen && !hostOpen && (stripOff != null || blocked)
        privateNotice?.visibility = if (noticeOpen) View.VISIBLE else View.GONE
        val actionOpen = !dedicatedSurfaceOpen && !inlineOpen && stripOff == null && !blocked &&
            selectionProofreadEligible && suggestionsEnabled && fieldWantsSuggestions
        selectionProofread?.visibility = if (actionOpen) View.VISIBLE else View.GONE
        slotViews.forEach {
            it.visibility = if (dedicatedSurfaceOpen || actionOpen ||
                    inlineOpen || hostOpen || noticeOpen || blocked
            ) View.GONE else View.VISIBLE
        }
    }

    private fun showProposalMessage(message: String, autoDismissMs: Long = 0L) {
        proposal = null
        proposalText?.readFromStart()
        proposalText?.text = message
        proposalText?.contentDescription = null
        proposalApply?.visibility = View.GONE
        proposalSettings?.visibility = View.GONE
        setProposalVisible(true)
        // Cancels an earlier message's timer so it cannot close this one. A delay of 0 keeps the
        // message until something dismisses it.
        handler.removeCallbacks(dismissMessageRunnable)
        if (autoDismissMs > 0L) handler.postDelayed(dismissMessageRunnable, autoDismissMs)
    }

    private fun showProposal(value: ProofreadProposal) {
        proposal = value
        // Clears any pending auto-dismiss left by an earlier message, so the proposal is not
        // closed by that timer.
        handler.removeCallbacks(dismissMessageRunnable)
        val accent = getColor(R.color.kb_accent)
        val text = SpannableStringBuilder()
        // Changed segments are drawn bold in the accent colour.
        Proofreading.diff(value.original, value.corrected).forEachIndexed { index, segment ->
            if (index > 0) text.append(' ')
            val start = text.length
            text.append(segment.text)
            if (segment.changed) {
                text.setSpan(ForegroundColorSpan(accent), start, text.length, 0)
                text.setSpan(StyleSpan(Typeface.BOLD), start, text.length, 0)
            }
        }
        proposalText?.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            maxLines = 1
            // Truncating at the start keeps the end of the sentence, nearest the cursor, visible
            // on one line.
            ellipsize = TextUtils.TruncateAt.START
            this.text = text
            // The full corrected text is spoken, since the shown line may be cut off and the spans
            // carry no meaning for speech.
            contentDescription = getString(
                R.string.proofread_proposal_description,
                value.corrected
            )
        }
        proposalApply?.visibility = View.VISIBLE
        proposalSettings?.visibility = View.GONE
        setProposalVisible(true)
    }

    private fun applyProposal() {
        val value = proposal ?: return dismissProposal()
        val request = value.request
        // The proposal applies only if the editor generation and current text still match the
        // request it was built from; otherwise it is dropped without editing.
        if (!request.matches(editorEdits.generation, readEditorSnapshot(PROOFREAD_CONTEXT_CHARS))) {
            dismissProposal()
            return
        }
        val replacement = request.replacement(value.corrected)
        val applied = applyWordReplacement(replacement, precondition = request.snapshot, readLimit = PROOFREAD_CONTEXT_CHARS)
        // Only an exact match is recorded as the last correction. A partial or failed edit clears
        // it and shows the unverified notice below.
        if (applied == replacement) {
            lastAutocorrect = AutoCorrection(
                request.replaced,
                replacement.text,
                false
            )
            autoSpaced = false
            revisitTrace(CorrectionDiagnostics.Revisit.PROOFREAD)
        } else {
            lastAutocorrect = null
        }
        dismissProposal()
        if (applied != replacement) showNotice(NoticeRules.Message.UNVERIFIED)
        updateShiftFromEditor()
        TalkBackFocus.moveTo(leadButton)
    }

    private fun dismissProposal() {
        dismissExpansions()
        proposal = null
        handler.removeCallbacks(dismissMessageRunnable)
        // Refreshes only when the row was really showing, so repeated dismissals cost nothing.
        if (proposalRow?.visibility == View.VISIBLE) {
            setProposalVisible(false)
            scheduleRefresh()
        }
    }

    /**
     * Expands the short form before the cursor: the capture's notice when there is none, else the
     * working text until the worker answers with choices or with why it has none.
     */
    private fun expandShortForm() {
        proofreadJob?.cancel(); dismissProposal()
        // Until the blocked words are read, every choice would be excluded.
        if (!blockedStore.ready) return showNotice(NoticeRules.Message.EXPAND_NOT_READY)
        val capture = ExpandRequest.capture(
            editorEdits.generation, readEditorSnapshot(ExpandRequest.LIMIT), expandCorrections.typed(correctionIdentity()),
        )
        val request = when (capture) {
            is ExpandRequest.Capture.Found -> capture.request
            ExpandRequest.Capture.TooLong -> return showNotice(NoticeRules.Message.EXPAND_TOO_LONG)
            ExpandRequest.Capture.Stale -> return showNotice(NoticeRules.Message.EXPAND_CHANGED)
            ExpandRequest.Capture.NotAtEnd -> return showNotice(NoticeRules.Message.EXPAND_NOT_AT_END)
            ExpandRequest.Capture.Nothing -> return showNotice(NoticeRules.Message.EXPAND_NOTHING)
        }
        showExpansions(request, emptyList())
        val worker = expandWorker ?: ExpandWorker(this, handler).also { expandWorker = it }
        worker.expand(++expandId, request.typed, request.sentenceStart, request.context, InitialsSearch.Options.KEYBOARD) { answer ->
            // The answer is judged against the words as they were at the tap.
            if (!request.matches(editorEdits.generation, readEditorSnapshot(ExpandRequest.LIMIT))) {
                return@expand showNotice(NoticeRules.Message.EXPAND_CHANGED)
            }
            val choices = (answer as? ExpandWorker.Answer.Found)?.let { found ->
                request.choose(found.results, found.alternative) { personallyBlocked(it) || !profanityAllowed && it in profanityWords }
            }
            when {
                !choices.isNullOrEmpty() -> showExpansions(request, choices)
                answer is ExpandWorker.Answer.Found -> showNotice(NoticeRules.Message.EXPAND_NONE)
                answer is ExpandWorker.Answer.TooSlow -> showNotice(NoticeRules.Message.EXPAND_SLOW)
                else -> showNotice(NoticeRules.Message.EXPAND_UNAVAILABLE)
            }
        }
    }

    /** Fills the expand row with as many [choices] as fit, or the working text while there are none. */
    private fun showExpansions(request: ExpandRequest, choices: List<InitialsSearch.Result>) {
        val row = expandRow ?: return
        val shown = ExpandRequest.shownChoices((row.width / resources.displayMetrics.density).toInt(), resources.configuration.fontScale, choices.size)
        row.removeAllViews()
        choices.take(shown).map { choice ->
            noticeView().apply {
                text = choice.display
                contentDescription = getString(R.string.expand_slot_spoken, choice.display)
                background = getDrawable(R.drawable.candidate_background)
                setOnClickListener { applyExpansion(request, choice) }
            }
        }.ifEmpty { listOf(noticeView().apply { text = getString(R.string.expand_working) }) }
            .forEach { row.addView(it, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f)) }
        row.addView(stripIcon(R.drawable.ic_dismiss, R.string.expand_dismiss) { dismissExpansions() }, android.widget.LinearLayout.LayoutParams(dp(ExpandRequest.DISMISS_DP), dp(48)))
        hideNotice(); hideGestureNotice(); hideCorrectionFeedback()
        row.visibility = View.VISIBLE
        updateSlotVisibility()
    }

    /** Writes [choice] in place of the request's words, as applyProposal writes a proposal. */
    private fun applyExpansion(request: ExpandRequest, choice: InitialsSearch.Result) {
        dismissExpansions()
        if (!request.matches(editorEdits.generation, readEditorSnapshot(ExpandRequest.LIMIT))) {
            return showNotice(NoticeRules.Message.EXPAND_CHANGED)
        }
        val replacement = request.replacement(choice.inserted)
        val applied = applyWordReplacement(replacement, precondition = request.snapshot, readLimit = ExpandRequest.LIMIT)
        // Only an exact edit is kept for undo, as with a proposal.
        lastAutocorrect = if (applied == replacement) AutoCorrection(request.replaced, replacement.text, false) else null
        if (applied == replacement) autoSpaced = false else showNotice(NoticeRules.Message.UNVERIFIED)
        updateShiftFromEditor()
    }

    /** Hides the expand row and stops any search still running for it. */
    private fun dismissExpansions() {
        expandWorker?.cancel()
        if (expandRow?.visibility != View.VISIBLE) return
        expandRow?.visibility = View.GONE
        updateSlotVisibility()
        scheduleRefresh()
    }

    // A pending undo of the recent correction takes the tap, unless a proofread is
    // running or proposed; otherwise the tap does the lead button's usual job.
    private fun onLeadTapped() {
        if (recentCorrection.hasUndo(SystemClock.uptimeMillis()) && !proofreading && proposal == null) {
            undoRecentCorrection()
            return
        }
        onLeadOriginalTapped()
    }

    private fun onLeadOriginalTapped() {
        if (pasteClip != null) {
            // If the clip text can no longer be read, the paste offer is dropped.
            val text = freshClipText() ?: run {
                pasteClip = null
                scheduleRefresh()
                return
            }
            val stamp = clipStamp()
            // A rejected insertion keeps the clip offered. Any other outcome records the clip
            // stamp and clears the offer.
            if (insertPasted(text.text) != VerifiedWordTransaction.Insertion.REJECTED) {
                pastedClipStamp = stamp
                pasteClip = null
            }
            return
        }
        pasteImage?.let { pasteImage(it); return }
        // No generation while suggestions are off or a run is already in progress.
        if (!suggestionsEnabled || modelRunning) return
        generateOnTap()
    }

    private fun onLeadHeld() {
        val now = SystemClock.uptimeMillis()
        // While an undo is pending, a tap performs the undo. Holding therefore opens a menu
        // offering what the tap would otherwise have done, plus proofread and saved text.
        if (recentCorrection.hasUndo(now)) {
            val menu = PopupMenu(this, leadButton)
            if (pasteClip != null || sparkleShown()) {
                menu.menu.add(
                    if (pasteClip != null) R.string.paste_description else R.string.model_trigger
                ).setOnMenuItemClickListener {
                    onLeadOriginalTapped()
                    true
                }
            }
            if (toolsField().proofread) {
                menu.menu.add(R.string.proofread_action).setOnMenuItemClickListener {
                    proofreadSentence()
                    true
                }
            }
            menu.menu.add(R.string.saved_text).setOnMenuItemClickListener {
                openSavedPanel()
                true
            }
            menu.show()
            return
        }
        val clip = pasteClip ?: run {
            proofreadSentence()
            return
        }
        // A clip that may not be kept is not saved; a message shows for 2.5 s instead.
        if (!clip.mayKeep) {
            showProposalMessage(getString(R.string.saved_text_private_copy), PRIVATE_COPY_NOTE_MS)
            return
        }
        SavedTextStore.open(this) { store ->
            if (!destroyed && store.save(clip.text)) openSavedPanel(justSaved = true)
        }
    }

    private fun updateLeadHoldAction() {
        val button = leadButton ?: return
        val labelRes = when {
            recentCorrection.hasUndo(SystemClock.uptimeMillis()) -> R.string.correction_more_actions
            pasteClip != null -> R.string.saved_text_save_copy
            fieldWantsSuggestions && foundationAllowed &&
                TypingRules.proofreadsOnHold(currentInputEditorInfo?.inputType ?: 0) ->
                R.string.proofread_action
            else -> -1
        }
        // The label is compared so the accessibility action is not re-registered when nothing
        // changed.
        if (labelRes == leadHoldLabel) return
        // The old action is removed first, so at most one hold action is registered on the button.
        if (leadHoldAction != -1) {
            ViewCompat.removeAccessibilityAction(button, leadHoldAction)
        }
        leadHoldLabel = labelRes
        leadHoldAction = if (labelRes == -1) -1 else {
            ViewCompat.addAccessibilityAction(button, getString(labelRes)) { _, _ ->
                onLeadHeld()
                true
            }
        }
    }

    private fun showEmojiVariants(slot: Int, view: View): Boolean {
        // Variants show only for the slot currently holding the emoji suggestion, and only when
        // there are at least two options.
        if (slot != emojiSlot || emojiOptions.size < 2) return false
        KeyHaptics.perform(keyboardView, HapticFeedbackConstants.LONG_PRESS)
        emojiPopup.show(
            view,
            emojiOptions,
            describe = { getString(R.string.emoji_insert_description, it) },
            title = getString(R.string.emoji_variants_action)
        ) { insertEmoji(it) }
        return true
    }

    // Replaces the matched text and its trailing text with the emoji, adding a space
    // when nothing trailed the match.
    private fun insertEmoji(emoji: String): Boolean {
        if (!suggestionsEnabled || currentInputConnection == null) return false
        // With a selection, the emoji goes through the panel path and no suggestion matching is
        // done.
        if (hasEditorSelection()) {
            val inserted = insertFromPanel(emoji)
            if (inserted) rememberEmoji(emoji)
            return inserted
        }
        val snapshot = editorSnapshot() ?: return false
        val activeRun = localModel.activePrefix(snapshot.before)
        val suggestion = emojiSuggestions
            .match(snapshot.before, activeRun, limit = EMOJI_VARIANTS, lookupAs = correctionFor(snapshot.before, activeRun))
            ?: return false
        if (emoji !in suggestion.options) return false

        KeyHaptics.perform(keyboardView, HapticFeedbackConstants.KEYBOARD_TAP)
        // For example, replaceLength 3 with trailing " " replaces the last 4 characters before the
        // cursor.
        val suffix = suggestion.replaceLength + suggestion.trailing.length
        val replaced = snapshot.before.takeLast(suffix)
        // Aborts if less text precedes the cursor than the match expects.
        if (replaced.length != suffix) return false
        val text = emoji + suggestion.trailing.ifEmpty { " " }
        applyWordReplacement(
            WordEdits.Replacement(replaced.length, 0, text),
            precondition = snapshot
        ) ?: return false
        lastAutocorrect = AutoCorrection(replaced, text, false)
        // Marks the space as auto-added only when this method supplied it.
        autoSpaced = suggestion.trailing.isEmpty()
        revisitTrace(CorrectionDiagnostics.Revisit.RECENT_REPAIR)
        rememberEmoji(emoji)
        scheduleRefresh()
        return true
    }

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
        val before = receipt?.before ?: connection.getTextBeforeCursor(MAX_CONTEXT_CHARS, 0)?.toString()
        // expectedContext holds the context of the last strip refresh. If the text before the
        // cursor no longer matches it, what personal learning holds can't be verified, so it is
        // reset and ownership of the current word is dropped.
        if (expectedContext != null && before != expectedContext) {
            personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE)
            personalWordOwned = false
        }
        val after = receipt?.after ?: connection.getTextAfterCursor(MAX_CONTEXT_CHARS, 0)?.toString()
        val replacement = WordEdits.suggestion(
            before,
            after,
            selectionReplaceable,
            word,
            trace.revisited,
            MAX_CONTEXT_CHARS,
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
        val personalPrevious = if (fieldLearnsWords) {
            personalLearning.context(replacement.contextBeforeWord).lastOrNull()
        } else {
            null
        }
        // If the replacement is not applied, nothing is learned or logged.
        applyWordReplacement(replacement.replacement, precondition = receipt) ?: return
        val learningReceipt = replacement.learningEligible && verifiedWordReceipt != null &&
            wordReceipt
        val personalContext = personalLearning.context(replacement.contextBeforeWord)
        val localContext = personalContext + listOfNotNull(
            localModel.lastCompletedWord(before ?: ""),
        )
        if (index == literalSlot) {
            keepWord(
                replacement.word,
                fieldLearnsWords && learningReceipt &&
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
            fieldLearnsWords,
            learningReceipt,
        )
        personalWordOwned = false
        val previous = localModel.lastCompletedWord(before ?: "")
        // The word pair is stored only if the word may be learned after the previous word and
        // WordPersistence.pair allows it.
        val persisted = mayLearnWord(replacement.word, listOfNotNull(previous)) &&
            WordPersistence.pair(fieldLearnsWords, learningReceipt, previous, personalPrevious)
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

    private fun scheduleRefresh() {
        // Dropping the queued run first folds repeated requests into a single refresh.
        handler.removeCallbacks(refreshRunnable)
        handler.post(refreshRunnable)
    }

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
                TypingRules.StripOff.PRIVATE -> getString(R.string.private_field)
                TypingRules.StripOff.TERMINAL -> getString(R.string.terminal_field)
                TypingRules.StripOff.FIELD -> getString(R.string.no_suggestions_field)
                TypingRules.StripOff.IPA -> getString(R.string.ipa_field)
            }
        }
        privateNotice?.let { announcement ->
            val visible = stripOff == null && blockedLoadFailed()
            announcement.isClickable = visible
            announcement.isFocusable = visible
            if (visible) announcement.readFromStart()
        }
        updateSlotVisibility()
        val context = currentContext()
        val activePrefix = localModel.activePrefix(context)
        // A fresh clip is offered only when no word is being typed. The refresh reruns when the
        // clip expires so it is removed.
        pasteClip = if (activePrefix.isEmpty()) freshClipText() else null
        pasteClip?.let { handler.removeCallbacks(refreshRunnable); handler.postDelayed(refreshRunnable, it.expiresInMs) }
        pasteImage = clipStamp().takeIf { activePrefix.isEmpty() && pasteClip == null && it != pastedClipStamp &&
            System.currentTimeMillis() - it <= CLIP_FRESH_MS }
            ?.let { clipImage() }?.takeIf { it.first == ImagePasteRules.Offer.OFFER }?.second
        if (!suggestionsEnabled) {
            showCandidates(emptyList(), context)
            updateLead()
            return
        }
        if (addressBar) {
            val after = (currentInputConnection?.getTextAfterCursor(ADDRESS_TOKEN_CHARS, 0)?.toString() ?: "")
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
        selectionProofreadEligible = foundationAllowed && ProofreadRequest.sentenceSelection(selected)
        updateSlotVisibility()
        if (selectionProofreadEligible) {
            clearLastSlot(); shownNeuralWords = emptySet(); shownPersonalWords = emptySet(); updateLead(); return
        }
        // A single-word selection of at most 280 characters shows the word in slot 0 and a soft
        // correction beside it.
        val selectedWord = selected?.takeIf { it.length <= 280 && AdaptiveNgramModel.WORD_REGEX.matches(it) }
        if (selectedWord != null) {
            val correction = correctionFor(context + selectedWord, selectedWord, explicitSelection = true)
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
                    (emojiEnabled && !addressBar && emojiSuggestions.match(context, activePrefix, EMOJI_VARIANTS, correction) != null)
                NeuralRanking.rankWithSources(
                    neural = (neural ?: emptyList()).filter { !it.equals(correction, ignoreCase = true) },
                    fallback = predictedWords.filter { !it.equals(correction, ignoreCase = true) },
                    learned = learnedCandidates.filter { !it.first.equals(correction, ignoreCase = true) },
                    prefix = activePrefix, blocked = effectiveBlocked, limit = if (offersExtra) 0 else 1,
                    added = localModel.addedWords(activePrefix).filter { !it.equals(correction, ignoreCase = true) },
                    shared = fieldCandidates.filter { !it.equals(correction, ignoreCase = true) },
                    followers = personalCandidates.filter { !it.word.equals(correction, ignoreCase = true) },
                    language = language, common = commonWord)
            }
            val surviving = correctionRanking?.map { it.word }
                ?: predictedWords.filter { !it.equals(correction, ignoreCase = true) && (profanityAllowed || it !in profanityWords) }
            // Takes the first surviving word whose british() form differs from the correction, so
            // a spelling variant of the correction is never shown as a separate word.
            val relatedRaw = surviving.filter { !british(it).equals(correction, ignoreCase = true) }.firstOrNull()
            val related = relatedRaw?.let { displayCandidate(it, activePrefix, sentenceStart = false) }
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
        val appended = if (fieldWantsSuggestions && foundationAllowed && (!neuralEnabled || manualFoundationContext == context.dropLast(activePrefix.length))) activeModelCache.lookup(context, activePrefix)?.filter { !personallyBlocked(it) } ?: emptyList() else emptyList()
        // A non-empty cache result skips ranking and goes through mergeCandidates instead. Ranking
        // also needs a neural answer, a personal candidate or a learned follower seen at least
        // twice.
        val rankedItems = if ((neural == null && personalCandidates.isEmpty() && learnedCandidates.none { it.second >= 2 }) || appended.isNotEmpty()) null else {
            val offersExtra = expansionFor(context, activePrefix) != null ||
                (emojiEnabled && !addressBar && emojiSuggestions.match(context, activePrefix, EMOJI_VARIANTS) != null)
            NeuralRanking.rankWithSources(
                neural = neural ?: emptyList(), fallback = predictedWords, learned = learnedCandidates,
                prefix = activePrefix, blocked = effectiveBlocked, limit = if (offersExtra) 2 else 3,
                added = localModel.addedWords(activePrefix), shared = fieldCandidates, followers = personalCandidates,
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
        if (!modelOnTap && !neuralEnabled && fieldWantsSuggestions && foundationAllowed) {
            if (!activeModelCache.hasEntryFor(context, activePrefix)) {
                scheduleFoundationPrediction(context, activePrefix)
            } else {
                scheduleLookahead(context, activePrefix)
            }
        }
    }

    /** Schedules a model request for the first likely next context that is not cached yet. */
    private fun scheduleLookahead(context: String, prefix: String) {
        if (!fieldWantsSuggestions || !foundationAllowed) return
        val base = context.dropLast(prefix.length)
        activeModelCache.lookup(base, "")
            .orEmpty()
            .filter { prefix.isEmpty() || it.startsWith(prefix.lowercase(Locale.ROOT)) }
            .filter { profanityAllowed || it !in profanityWords }
            .take(LOOKAHEAD_CANDIDATES)
            .map { candidate -> base + candidate + " " }
            .firstOrNull { candidate ->
                ModelSuggestionCache.keysFor(candidate).isNotEmpty() &&
                    !activeModelCache.hasEntryFor(candidate, "")
            }
            ?.let { candidate ->
                val runnable = Runnable { requestFoundationPrediction(candidate, background = true) }
                // Fires only after the gate's idle delay; only the first uncached candidate among
                // the top three is requested.
                handler.postDelayed(runnable, modelGate.idleDelayMs())
                pendingFoundationRequest = runnable
            }
    }

    /** Shows the lead button for the highest-priority action, or hides it. */
    private fun updateLead() {
        val button = leadButton ?: return
        updateLeadHoldAction()
        // Order is priority: the panel or a visible tool row hides the button, undo beats paste,
        // and paste shows even when the sparkle is off.
        val (iconRes, descRes) = when {
            panel != null -> null to null
            toolRow?.visibility == View.VISIBLE -> null to null
            // Undo expires with time and yields while a proofread runs or a proposal waits.
            recentCorrection.hasUndo(SystemClock.uptimeMillis()) &&
                !proofreading && proposal == null ->
                R.drawable.ic_regenerate to R.string.correction_undo
            pasteClip != null -> R.drawable.ic_paste to pasteDescription()
            pasteImage != null -> R.drawable.ic_paste_image to R.string.paste_image_description
            !sparkleShown() -> null to null
            modelRunning -> R.drawable.ic_generating to R.string.model_generating
            showingModelWords -> R.drawable.ic_regenerate to R.string.model_showing
            neuralEnabled && neuralReady && shownNeuralWords.isNotEmpty() ->
                R.drawable.ic_predict to R.string.model_trigger_chime
            else -> R.drawable.ic_predict to R.string.model_trigger
        }
        if (iconRes != null && descRes != null) {
            button.visibility = View.VISIBLE
            button.setImageResource(iconRes)
            button.contentDescription = getString(descRes)
            setLeadPulse(iconRes == R.drawable.ic_generating)
        } else {
            button.visibility = View.GONE
            setLeadPulse(false)
        }
    }

    /** Pulses the lead button's alpha while the model is generating. */
    private fun setLeadPulse(on: Boolean) {
        val button = leadButton ?: return
        if (on) {
            // Starting again would make a running pulse jump back to full alpha.
            if (leadPulse?.isRunning == true) return
            // Fades from 1 to 0.35 in 700 ms and back, a 1.4 s cycle repeated until cancelled.
            leadPulse = ObjectAnimator.ofFloat(button, View.ALPHA, 1f, 0.35f).apply {
                duration = 700
                repeatMode = ObjectAnimator.REVERSE
                repeatCount = ObjectAnimator.INFINITE
                start()
            }
        } else {
            leadPulse?.cancel()
            leadPulse = null
            // Cancel leaves alpha wherever the fade stopped.
            button.alpha = 1f
        }
    }

    /** The generation state the top row shows while the model works on the predicted next word. */
    private fun setModelRunning(running: Boolean) {
        modelRunning = running
        updateLead()
    }

    /** Whether model words may be offered on tap in the current field; address bars only when they
     * take prose. */
    private fun modelWordsOnTap(): Boolean =
        suggestionsEnabled && foundationAllowed &&
            TypingRules.offersModelWordsOnTap(currentInputEditorInfo?.inputType ?: 0) &&
            (!addressBar || addressProse)

    private fun sparkleShown(): Boolean = modelWordsOnTap() && SparkleRules.shows(sparkleWanted, modelSetUp)

    /** Re-reads the sparkle settings; with [recheck], checks in the background whether the model is
     * set up and remembers the answer. A failed check leaves the stored answer as it is. */
    private fun readSparkle(recheck: Boolean) {
        sparkleWanted = KeyboardSettings.sparkleButton(this)
        // Read from stored settings; a background result from below shows up on the next call.
        modelSetUp = KeyboardSettings.modelSetUp(this)
        updateLead()
        // The background check runs only when asked and the sparkle is wanted.
        if (!recheck || !sparkleWanted) return
        val now = SystemClock.uptimeMillis()
        // Only one check runs at a time, and only when SparkleRules says one is due.
        if (modelSetUpJob?.isActive == true ||
            !SparkleRules.due(modelSetUpCheckedAt, now)
        ) return
        // Stamped before the check runs, so a failed check still counts toward the wait before the
        // next one.
        modelSetUpCheckedAt = now
        modelSetUpJob = uiScope.launch {
            val setUp = try {
                withContext(Dispatchers.Default) { SparkleSetUpCheck(this@LocalTypeInputMethodService)() }
            } catch (e: Throwable) {
                return@launch
            }
            // The check can finish after the service is destroyed; nothing is stored then.
            if (!destroyed) KeyboardSettings.rememberModelSetUp(this@LocalTypeInputMethodService, setUp)
        }
    }

    /** Tapping the sparkle invites the on-device model to fill the strip. */
    private fun generateOnTap() {
        if (!sparkleShown() || modelRunning) return
        if (foundationJob?.isActive == true) return
        KeyHaptics.perform(keyboardView, HapticFeedbackConstants.KEYBOARD_TAP)
        val context = currentContext()
        val prefix = localModel.activePrefix(context)
        val contextBeforeWord = context.dropLast(prefix.length)
        val cache = activeModelCache
        val generation = cacheGeneration
        val request = personalLearning.modelRequest(contextBeforeWord, fieldLearnsWords)
        val avoid = if (showingModelWords) {
            cache.lookup(contextBeforeWord, "").orEmpty()
                .plus(slotValues.map { it.lowercase() })
                .filter { it.isNotBlank() }
                .distinct()
        } else {
            emptyList()
        }
        setModelRunning(true)
        foundationJob = uiScope.launch {
            try {
                // Poll for up to a minute while the model is still initializing.
                var status = withContext(Dispatchers.Default) {
                    ModelStatusQuery(this@LocalTypeInputMethodService)()
                }
                val warmUntil = SystemClock.uptimeMillis() + MANUAL_LOAD_WAIT_MS
                while (status == FoundationModelStatus.INITIALIZING &&
                    SystemClock.uptimeMillis() < warmUntil
                ) {
                    delay(1_000)
                    status = withContext(Dispatchers.Default) {
                        ModelStatusQuery(this@LocalTypeInputMethodService)()
                    }
                }
                if (status != FoundationModelStatus.READY) {
                    val message = when {
                        status == FoundationModelStatus.INITIALIZING ->
                            R.string.model_still_loading
                        neuralEnabled && neuralReady && shownNeuralWords.isNotEmpty() ->
                            R.string.model_unavailable_chime
                        else ->
                            R.string.model_unavailable
                    }
                    showManualModelMessage(getString(message), context, generation)
                    return@launch
                }
                // Give up on the model after 15 seconds; a timeout counts as no words.
                val best = withTimeoutOrNull(ModelRequestGate.REQUEST_TIMEOUT_MS) {
                    foundationModel.predict(contextBeforeWord, avoid = avoid)
                }.orEmpty()
                syncLearnedState()
                if (generation != cacheGeneration) {
                    return@launch
                }
                if (best.isEmpty()) {
                    showManualModelMessage(getString(R.string.model_no_words), context, generation)
                    return@launch
                }
                if (neuralEnabled) manualFoundationContext = contextBeforeWord
                if (ModelSuggestionCache.keysFor(contextBeforeWord).isEmpty()) {
                    if (currentContext() == context) {
                        val values = best
                            .map { it.substringBefore(' ') }
                            .distinct()
                            .filter { word ->
                                prefix.isEmpty() || word.startsWith(prefix, ignoreCase = true)
                            }
                        showCandidates(values, context)
                        showingModelWords = true
                        setModelRunning(false)
                    }
                    return@launch
                }
                storeModelAnswer(cache, contextBeforeWord, best, request)
            } catch (e: CancellationException) {
                throw e
            } catch (ex: Throwable) {
                // Report any model failure in the strip.
                if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                    Log.d("LocalTypeDiag", "manual generation failed: ${ex.javaClass.simpleName}")
                showManualModelMessage(getString(R.string.model_request_failed), context, generation)
            } finally {
                if (modelRunning) {
                    setModelRunning(false)
                    scheduleRefresh()
                }
            }
        }
    }

    /** A manual request gave no words: put the reason in the strip instead of silence. */
    private fun showManualModelMessage(message: String, context: String, generation: Int) {
        syncLearnedState()
        if (destroyed || !viewShown || panel != null ||
            proposalRow?.visibility == View.VISIBLE ||
            generation != cacheGeneration || currentContext() != context
        ) {
            return
        }
        showProposalMessage(message, autoDismissMs = 2_500L)
    }

    private fun clipStamp(): Long = clipboard?.primaryClipDescription?.timestamp ?: -1L

    /** What the clip's image would do here, and its URI. */
    private fun clipImage(): Pair<ImagePasteRules.Offer, Uri?> {
        val description = clipboard?.primaryClipDescription ?: return ImagePasteRules.Offer.NOT_IMAGE to null
        val stamp = clipStamp()
        val offer = ImagePasteRules.offer(
            (0 until description.mimeTypeCount).map(description::getMimeType),
            currentInputEditorInfo?.contentMimeTypes, inputIsSensitive,
            description.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false) == true,
            copyOrigin?.let { it.stamp == stamp && it.privateField } == true,
        )
        return offer to runCatching { clipboard?.primaryClip?.getItemAt(0)?.uri }.getOrNull()
    }

    /** Cleans the clip's image off the main thread and commits the clean copy through the FileProvider. */
    private fun pasteImage(source: Uri) {
        val stamp = clipStamp()
        imagePaste?.cancel()
        imagePaste = uiScope.launch {
            val outcome = withContext(Dispatchers.IO) { cleanPastedImage(applicationContext, source) }
            showNotice(when (outcome) {
                is PastedImages.Ready -> if (currentInputConnection?.commitContent(
                        InputContentInfo(outcome.uri, ClipDescription(getString(R.string.paste_image_description), arrayOf(outcome.mime))),
                        InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null,
                    ) == true) {
                    pastedClipStamp = stamp; pasteImage = null; scheduleImageExpiry()
                    NoticeRules.Message.IMAGE_PASTED_CLEAN
                } else { deletePastedFileStatus(outcome); NoticeRules.Message.IMAGE_FAILED }
                PastedImages.NotCleaned -> NoticeRules.Message.IMAGE_NOT_CLEANED
                PastedImages.Failed -> NoticeRules.Message.IMAGE_FAILED
            })
            scheduleRefresh()
        }
    }

    /** Deletes cleaned images once an hour old and schedules the next check. */
    private fun scheduleImageExpiry() {
        handler.removeCallbacks(expirePastedImages)
        val cache = PastedImages.cache(this)
        val now = System.currentTimeMillis()
        cache.expire(now)
        cache.dueIn(now)?.let { handler.postDelayed(expirePastedImages, it.coerceAtLeast(1)) }
    }

    private fun recordCopy() {
        val cb = clipboard ?: return
        val description = cb.primaryClipDescription
        val textOnly = description != null &&
            (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ||
                description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))
        // Read only declared text representations of the clip.
        val clipText = if (textOnly) runCatching { cb.primaryClip?.getItemAt(0)
            ?.coerceToText(this)?.toString() }.getOrNull() else null
        // Any real Android copy is a fresh provenance boundary.
        copyOrigin = null
        if (description != null) {
            if (textOnly && clipText.isNullOrEmpty()) {
                // A text clip with no readable text clears the recent copies instead of adding
                // one.
                recentCopies.cleared(); scheduleCopyExpiry(); renderSavedPanel(); return
            }
            val editor = currentInputEditorInfo?.takeIf { currentInputStarted }
            // Any one of these makes the copy private.
            val privateField = inputIsSensitive ||
                editor?.let { TypingRules.isSensitive(it.inputType) } == true ||
                !learningAllowed ||
                editor?.let { TypingRules.allowsLearning(it.imeOptions, it.inputType) } == false
            // API 33+ system extra: the source app flagged this copy sensitive.
            val sourceFlagged = description.extras?.getBoolean(
                ClipDescription.EXTRA_IS_SENSITIVE, false) == true
            // Remembered so freshClipText can tell whether the current clip was copied while a
            // private field was active.
            copyOrigin = CopyOrigin(description.timestamp, privateField)
            if (clipText != null && RecentCopies.keeps(clipText, sourceFlagged, privateField)) {
                recentCopies.copied(
                    clipText,
                    SystemClock.elapsedRealtime()
                )
            } else {
                recentCopies.skipped()
            }
        } else {
            recentCopies.cleared()
        }
        scheduleCopyExpiry()
        renderSavedPanel()
    }

    private fun scheduleCopyExpiry() {
        // Removing first leaves at most one expiry callback pending.
        handler.removeCallbacks(expireCopies)
        val now = SystemClock.elapsedRealtime()
        recentCopies.prune(now)
        // No callback is posted when nothing is left to expire.
        recentCopies.nextExpiryIn(now)?.let { handler.postDelayed(expireCopies, it) }
    }

    private fun freshClipText(requireUnpasted: Boolean = true): FreshClip? {
        if (inputIsSensitive) return null
        val cb = clipboard ?: return null
        val description = cb.primaryClipDescription ?: return null
        if (!description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
            !description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) return null
        val stamp = clipStamp()
        if (requireUnpasted && stamp == pastedClipStamp) return null
        val age = System.currentTimeMillis() - description.timestamp
        if (requireUnpasted && age > CLIP_FRESH_MS) return null
        val text = runCatching { cb.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString() }
            .getOrNull()?.takeIf { it.isNotBlank() && it.length <= MAX_PASTE_CHARS } ?: return null
        // API 33+ system extra: the source app flagged this copy sensitive (e.g.
        // a password manager). Honor it alongside our own secure-field guarantees.
        val sourceFlagged = description.extras?.getBoolean(
            ClipDescription.EXTRA_IS_SENSITIVE, false) == true
        val copyStamp = copyOrigin?.stamp
        // The private-field flag applies only when the clip's stamp matches the copy recorded by
        // recordCopy; a newer clip from elsewhere is not private.
        val stampPrivate = copyStamp == stamp && copyOrigin?.privateField == true
        // Remaining lifetime of the two-minute window, floored at one second. A clip 30 s old gets
        // 90_000 ms, and an older clip read with requireUnpasted false still gets 1_000 ms. The
        // last argument is true only when the source app did not flag the copy and it was not made
        // in a private field.
        return FreshClip(text,(CLIP_FRESH_MS - age).coerceAtLeast(1_000L),
            !sourceFlagged && !stampPrivate
        )
    }

    private fun scheduleFoundationPrediction(context: String, fragment: String) {
        if (!fieldWantsSuggestions) return
        // Drops the word being typed. Context "see you to" with fragment "to" gives "see you ".
        val contextBeforeWord = context.dropLast(fragment.length)
        // Nothing to ask when the cache derives no keys from this context.
        if (ModelSuggestionCache.keysFor(contextBeforeWord).isEmpty()) return
        val request = Runnable { requestFoundationPrediction(contextBeforeWord) }
        // Wait for a pause in typing before asking the model.
        handler.postDelayed(request, modelGate.idleDelayMs())
        // Kept so cancelFoundationRequest can remove it before it runs.
        pendingFoundationRequest = request
    }

    private fun requestFoundationPrediction(contextBeforeWord: String,
                                            background: Boolean = false) {
        if (!fieldWantsSuggestions || !foundationAllowed || !viewShown ||
            panel != null || proofreading || !modelGate.canRequest()) return
        // At most one model job runs at a time.
        if (foundationJob?.isActive == true) return
        // The budget may pause automatic model work for the current power state.
        modelBudget.blockReason(powerState(), background)?.let { reason ->
            // Only debuggable builds explain why model work was paused.
            if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
                Log.d("LocalTypeDiag", "automatic model work paused: $reason")
            return
        }
        val cache = activeModelCache
        // Captured before launch so a cache swap during the model call is detected afterwards and
        // the stale answer is dropped.
        val generation = cacheGeneration
        val learningRequest = personalLearning.modelRequest(contextBeforeWord,
            fieldLearnsWords && !background)
        foundationJob = uiScope.launch {
            val status = modelGate.cachedStatus()
                ?: withContext(Dispatchers.Default) { ModelStatusQuery(this@LocalTypeInputMethodService)() }
                    .also(modelGate::recordStatus)
            // A panel opened while the status was being fetched makes the request moot.
            if (panel != null) return@launch
            if (status != FoundationModelStatus.READY) {
                // Retry in 2 s only while the cache generation is unchanged and the view is still
                // shown.
                if (status == FoundationModelStatus.INITIALIZING &&
                    generation == cacheGeneration && viewShown) {
                    val runnable = Runnable {
                        requestFoundationPrediction(contextBeforeWord, background)
                    }
                    handler.postDelayed(runnable, LOADING_RETRY_MS)
                    pendingFoundationRequest = runnable
                }
                return@launch
            }

            val generationId = modelGate.begin()
            modelBudget.record()
            if (!background) setModelRunning(true)
            val words = try {
                // Model answers can take seconds; give up after 15 seconds.
                withTimeoutOrNull(ModelRequestGate.REQUEST_TIMEOUT_MS) { foundationModel.predict(contextBeforeWord) }
            } catch (error: CancellationException) {
                // A cancelled request counts as failed and is no longer running.
                modelGate.fail(); modelRunning = false; throw error
            } catch (ignored: Throwable) { null }
            if (!background) setModelRunning(false)
            // Null covers timeouts and swallowed errors as well as empty answers.
            if (words.isNullOrEmpty()) {
                modelGate.fail()
                return@launch
            }
            modelGate.succeed(generationId)
            syncLearnedState()
            // The gate still counts a success, but an answer for an older cache generation is
            // discarded.
            if (generation != cacheGeneration) return@launch

            storeModelAnswer(cache, contextBeforeWord, words, learningRequest)
            scheduleRefresh()
        }
    }

    private fun storeModelAnswer(
        cache: ModelSuggestionCache,
        contextBeforeWord: String,
        phrases: List<String>,
        persistence: WordPersistence.Request
    ) {
        // Persist only if the captured cache is still the live one and the learning generation
        // still matches the request.
        val cacheStillParticipates = cache === modelCache &&
            persistence.persists(personalLearning.generation)
        // The suggestion strip must never expose a word the local blocklist
        // forbids. A single blocked token prevents the phrase from entering
        // the cache or becoming learning input. Blocked context likewise
        // cannot train a successor word.
        val acceptedPhrases = if (!blockedStore.ready) emptyList() else phrases.filter { phrase ->
            AdaptiveNgramModel.WORD_REGEX.findAll(phrase).none {
                personallyBlocked(it.value)
            }
        }
        val persist = cacheStillParticipates &&
            AdaptiveNgramModel.WORD_REGEX.findAll(contextBeforeWord).none {
                personallyBlocked(it.value)
            }
        // Only the first word of each phrase is cached, deduplicated: "see you", "see them" and
        // "say" give ["see", "say"].
        cache.put(contextBeforeWord, acceptedPhrases.map { it.substringBefore(' ') }.distinct(), persist)
        // Multi-word phrases are grouped by first word: "see you" and "see them" give "see" ->
        // ["you", "them"].
        val phrasesByNext = acceptedPhrases.filter { ' ' in it }.groupBy({ it.substringBefore(' ') },
            { it.substringAfter(' ') })
        for ((nextWord, continuations) in phrasesByNext) {
            val nestedContext = contextBeforeWord + "$nextWord "
            // Multiple phrases can share the same next word; store every
            // distinct continuation.
            if (!cache.hasEntryFor(nestedContext, "")) cache.put(nestedContext, continuations.distinct(), false)
        }
    }

    private fun cancelFoundationRequest() {
        pendingFoundationRequest?.let(handler::removeCallbacks)
        pendingFoundationRequest = null
    }

    private fun showCandidates(ranked: List<String>, context: String) {
        val prefix = localModel.activePrefix(context)
        // Profanity is matched on the lower-cased word unless profanity is allowed.
        val capped = ranked.filter { word ->
            !personallyBlocked(word) &&
                (profanityAllowed || word.lowercase(Locale.ROOT) !in profanityWords)
        }
        val capitalizesSentences = TypingRules.capitalizesSentences(
            currentInputEditorInfo?.inputType ?: 0,
            autoCapitalize
        )
        // A capital is shown when shift is on, or when the field capitalizes sentences, nothing of
        // the word is typed yet, and the context is at a sentence start.
        val sentenceStart = shiftState != KeyboardView.ShiftState.OFF ||
            (capitalizesSentences && prefix.isEmpty() && localModel.isSentenceStart(context))
        // Spellings are converted to British before de-duplication, so forms that become the same
        // spelling count once.
        val display = BritishSpelling.distinct(capped.map { british(it) })
            .map { displayCandidate(it, prefix, sentenceStart) }
            .filterNot(::personallyBlocked)
        setSlots(withEmoji(TypingRules.arrangeForStrip(display), context, prefix), -1)
    }

    private fun displayCandidate(word: String, prefix: String, sentenceStart: Boolean): String {
        // A user's own display form wins.
        spellings().display(word)?.let { return TextRules.applyCase(it, prefix, sentenceStart, capsLocked()) }
        val normalized = AdaptiveNgramModel.normalize(word)
        // Possessive forms share the base key, so "dog's" and "dog'" are also checked as "dog".
        val keySet = setOf(normalized,
            normalized.removeSuffix("'s").removeSuffix("'"))
        // A word the user kept or added is not respelled as British.
        val protected = keySet.any { it in keptWords || localModel.isAddedWord(it) }
        if (!protected) {
            val british = british(word)
            if (british !=
                word) return TextRules.applyCase(
                british, prefix, sentenceStart, capsLocked()
            )
        }
        val proper = keySet.any { it in keptWords || localModel.isAddedWord(it) }
        // Field pack preferences apply only to words that are neither kept nor added and that the
        // field's own vocabulary lacks.
        if (!proper && !fieldVocabulary.contains(normalized)) {
            fieldPacks.preferred(normalized)
                ?.let {
                return TextRules.applyCase(
                    it,
                    prefix,
                    sentenceStart,
                    capsLocked()
                )
            }
        }
        return fieldVocabulary.display(
            word,
            prefix,
            sentenceStart,
            capsLocked(),
            proper
        )
    }

    /** Drops the emoji and expansion offers held for the last slot. */
    private fun clearLastSlot() {
        emojiSlot = -1
        emojiOptions = emptyList()
        expansionSlot = -1
        expansion = null
    }

    /**
     * Puts an expansion offer, or else an emoji suggestion, into the last slot.
     */
    private fun withEmoji(
        ranked: List<String>,
        context: String,
        prefix: String,
        lookupAs: String? = null
    ): List<String> {
        // Stale emoji and expansion indices from the previous ranking must not survive into this
        // one.
        clearLastSlot()
        val offer = expansionFor(context, prefix)
        if (offer != null) {
            expansion = offer
            // When the strip is empty, lastIndex is -1, so the offer still targets slot 0. The
            // slot's text is blanked because setSlots paints the offer's label there instead.
            expansionSlot = ranked.lastIndex.coerceAtLeast(0)
            expansionsShown++
            return ranked.toMutableList().also { it[expansionSlot] = "" }
        }
        if (!emojiEnabled ||
            !suggestionsEnabled ||
            addressBar
        ) return ranked
        val emoji = emojiSuggestions.match(
            context,
            prefix,
            EMOJI_VARIANTS,
            lookupAs
        ) ?: return ranked
        val first = emoji.options.firstOrNull() ?: return ranked
        // An emoji already present among the words is not offered twice.
        if (first in ranked) return ranked
        emojiOptions = emoji.options
        emojiSlot = ranked.lastIndex.coerceAtLeast(0)
        return ranked.toMutableList().also { it[emojiSlot] = first }
    }

    private fun setSlots(slots: List<String>, literalSlot: Int) {
        shownNeuralWords = emptySet()
        shownPersonalWords = emptySet()
        val blocked = slots.map(::personallyBlocked)
        // Blocked words become empty strings rather than being removed, so emojiSlot,
        // expansionSlot and literalSlot still point at the right positions.
        val safeSlots = slots.mapIndexed { index, word ->
            word.takeUnless { blocked.getOrElse(index) { false } } ?: ""
        }
        this.slotValues = safeSlots
        this.literalSlot = literalSlot
        stripRevision++
        val shownOffer = expansion
        candidateViews.forEachIndexed { index, view ->
            val candidate = safeSlots.getOrElse(index) { "" }
            val isExpansion = shownOffer != null && index == expansionSlot
            // The view's tag records whether it is painted as an expansion. The colour is only
            // reset when that changes, and a null tag counts as not an expansion.
            if (isExpansion != (view.tag == true)) {
                view.tag = isExpansion
                view.setTextColor(getColor(
                    if (isExpansion) dev.localtype.keyboard.R.color.kb_accent
                    else dev.localtype.keyboard.R.color.kb_on_key
                ))
            }
            // Domain offers fall through to middle truncation, because emojiSlot is -1 whenever an
            // expansion is set, so both ends of a host stay visible.
            view.ellipsize = when {
                isExpansion && shownOffer!!.kind != Expansions.Kind.DOMAIN -> TextUtils.TruncateAt.END
                index == emojiSlot -> TextUtils.TruncateAt.END
                else -> TextUtils.TruncateAt.MIDDLE
            }
            view.text = when {
                isExpansion -> shownOffer!!.label
                // The literal slot is shown in curly quotes, but only when it holds text.
                index == literalSlot && candidate.isNotEmpty() -> "“$candidate”"
                else -> candidate
            }
            // The expansion slot stays tappable even though its candidate string is empty.
            view.isEnabled = candidate.isNotEmpty() || isExpansion
            view.contentDescription = when {
                isExpansion -> expansionDescription(shownOffer!!)
                candidate.isEmpty() -> null
                index == emojiSlot && emojiOptions.size > 1 ->
                    getString(dev.localtype.keyboard.R.string.emoji_description_variants, candidate)
                index == emojiSlot ->
                    getString(dev.localtype.keyboard.R.string.emoji_insert_description, candidate)
                else -> getString(dev.localtype.keyboard.R.string.suggestion_description, candidate)
            }
            // An emoji slot with several options gets an accessibility action for its variants.
            val wantsVariantAction = index == emojiSlot && emojiOptions.size > 1
            // Only the first three slots track a variant action; later slots never get one.
            if (index < emojiVariantActions.size) {
                val currentAction = emojiVariantActions[index]
                // An accessibility action is added or removed only when the wanted state differs
                // from the stored id, so repeated repaints never stack duplicate actions.
                if (wantsVariantAction != (currentAction != -1)) {
                    if (!wantsVariantAction) ViewCompat.removeAccessibilityAction(view, currentAction)
                    val actionId = if (wantsVariantAction) ViewCompat.addAccessibilityAction(
                        view, getString(dev.localtype.keyboard.R.string.emoji_variants_action)
                    ) { target, _ -> showEmojiVariants(index, target) } else -1
                    emojiVariantActions[index] = actionId
                }
            }
        }
        // The host chip carries the expansion only while a strip-off mode is set.
        hostChip?.let { chip ->
            val chipOffer = shownOffer?.takeIf { stripOff != null }
            val label = chipOffer?.label ?: ""
            // The chip is only rewritten when its label changes.
            if (chip.text.toString() != label) {
                chip.text = label
                chip.contentDescription = chipOffer?.let(::expansionDescription)
            }
            val shouldShow = chipOffer != null
            // Slot layout is recomputed only when the chip's visibility disagrees with whether it
            // should show.
            if ((chip.visibility == View.VISIBLE) != shouldShow) updateSlotVisibility()
        }
    }

    /**
     * Clears the expansion slot and the host chip without repainting the rest
     * of the strip.
     */
    private fun dropExpansion() {
        if (expansion == null) return
        // When expansionSlot is -1, getOrNull yields null and no view is touched.
        candidateViews.getOrNull(expansionSlot)?.let {
            it.text = ""
            it.isEnabled = false
            it.contentDescription = null
        }
        expansionSlot = -1
        expansion = null
        hostChip?.text = ""
        updateSlotVisibility()
    }

    private fun expansionDescription(offer: Expansions.Offer): String = when (offer.kind) {
        Expansions.Kind.SHORTCUT -> getString(
            dev.localtype.keyboard.R.string.expansion_saved_text_description, offer.label
        )
        Expansions.Kind.DOMAIN -> getString(
            dev.localtype.keyboard.R.string.expansion_host_description, offer.label
        )
        Expansions.Kind.LINK -> getString(
            dev.localtype.keyboard.R.string.clean_link_description, offer.host ?: ""
        )
        // Symbols are described along with their character name.
        Expansions.Kind.SYMBOL -> getString(
            dev.localtype.keyboard.R.string.expansion_symbol_description,
            offer.text,
            symbolName(offer.text)
        )
    }

    /** The lower-cased Unicode name of the symbol's first character, or the symbol itself. */
    private fun symbolName(symbol: String): String =
        runCatching { Character.getName(symbol.codePointAt(0)) }.getOrNull()
            ?.lowercase(Locale.ROOT)
            ?: symbol

    /** A word is protected when it is a saved-text code or a contact name. */
    private fun isProtectedWord(word: String): Boolean =
        savedTexts?.isCode(word) == true || word.lowercase(Locale.ROOT) in contactNames

    /**
     * The offer from [expansionBefore], kept only when the text after the
     * cursor lets it end there.
     */
    private fun expansionFor(context: String, prefix: String): Expansions.Offer? {
        val offer = expansionBefore(context, prefix) ?: return null
        // Two characters after the cursor decide whether the offer can end here; with no input
        // connection, nothing is offered.
        val after2 = currentInputConnection?.getTextAfterCursor(2, 0) ?: return null
        val fits = when (offer.kind) {
            Expansions.Kind.SHORTCUT -> Expansions.wordEndsAt(after2)
            Expansions.Kind.DOMAIN -> Expansions.hostEndsAt(after2)
            // A cleaned link fits wherever the cursor is.
            Expansions.Kind.LINK -> true
            Expansions.Kind.SYMBOL -> Expansions.hostEndsAt(after2)
        }
        return if (fits) offer else null
    }

    /** The first offer that applies: cleaned link, saved-text shortcut, symbol, then domain. */
    private fun expansionBefore(context: String, prefix: String): Expansions.Offer? {
        // Sensitive fields and the private and terminal strip-off modes never get any expansion.
        if (inputIsSensitive ||
            stripOff == TypingRules.StripOff.PRIVATE ||
            stripOff == TypingRules.StripOff.TERMINAL
        ) return null
        // No offers are made while text is selected.
        if (selectionActive) return null
        if (cleanLinks && suggestionsEnabled) {
            linkOffer(context)?.let { return it }
        }
        if (suggestionsEnabled && prefix.isNotEmpty()) {
            Expansions.shortcut(context, prefix, savedTexts)?.let { return it }
        }
        if (suggestionsEnabled && !addressBar) {
            Expansions.symbol(Expansions.run(context), prefix)?.let { return it }
        }
        if (!hostsAllowed) return null
        // With suggestions off, host offers still appear in non-text fields, where hostField is
        // not TEXT; plain text fields get none.
        if (!suggestionsEnabled && hostField == Expansions.Field.TEXT) return null
        val remembered = rememberedDomains?.offered ?: emptyList()
        return Expansions.domain(
            Expansions.run(context),
            remembered,
            hostField,
            MailDomains.COMMON
        ) {
            // Whether the typed prefix starts a dictionary word.
            prefix.isNotEmpty() && dictionary.completions(prefix.lowercase(Locale.ROOT), 1).isNotEmpty()
        }
    }

    // Offers a cleaned link for the text at the caret, or null when there is none.
    private fun linkOffer(context: String): Expansions.Offer? {
        val cleaned = Expansions.run(context)
        // Goes on only when the cleaned text holds "://", or when cleaning kept the context's
        // length and the context is at least 280 characters long.
        if (!cleaned.contains("://") && (cleaned.length != context.length || context.length < MAX_CONTEXT_CHARS)) {
            return null
        }
        val connection = currentInputConnection ?: return null
        val before = connection.getTextBeforeCursor(LinkCleaner.CARET_READ_CHARS, 0) ?: return null
        val text = before.toString()
        val following = connection.getTextAfterCursor(2, 0) ?: return null
        // Fewer than the 4096 characters asked for means the whole text before the caret was read.
        val fullBefore = text.length < LinkCleaner.CARET_READ_CHARS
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
        val limit = if (shown.kind == Expansions.Kind.LINK) Math.max(MAX_CONTEXT_CHARS, shown.replace) + shown.text.length else shown.text.length.coerceAtMost(MAX_PASTE_CHARS) + MAX_CONTEXT_CHARS
        val transaction = readEditorSnapshot(limit) ?: return
        val context = transaction.before.takeLast(MAX_CONTEXT_CHARS)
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
        KeyHaptics.perform(keyboardView, HapticFeedbackConstants.KEYBOARD_TAP)
        val before = transaction.before.takeLast(shown.replace)
        // Fewer characters before the caret than the offer replaces means the span is gone, so
        // nothing is edited.
        if (before.length != shown.replace) {
            return
        }
        personalWordOwned = false
        personalLearning.reset(PersonalContextTrace.ResetReason.PASTE)
        lastAutocorrect = null
        val edit = applyWordReplacement(WordEdits.Replacement(shown.replace, 0, shown.text), precondition = transaction, readLimit = limit)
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

    private fun learnJustCompletedWord(edit: WordEdits.Separator, typedVerified: Boolean, touches: List<Touch?>?, sentenceContext: List<String>? = null) {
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
                localModel::knows,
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
            if (edit.corrected) lastAutocorrect = lastAutocorrect?.copy(personal = completedPersonal)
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
                prior = corpusPrior,
                vocabulary = fieldVocabulary,
                excluded = { keptWords.contains(it) },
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

    private fun startFieldPacks() {
        val ids = if (language.words) {
            KeyboardSettings.packsFor(this, language)
        } else {
            emptyList()
        }
        packIds = ids
        // Whole days since the epoch in UTC; for example 172_800_000 ms gives day 2. floorDiv
        // keeps times before the epoch on the earlier day.
        val day = Math.floorDiv(System.currentTimeMillis(), 86_400_000L)
        val request = ++packRequest
        val cachedPacks = packStore.cached(ids)
        if (cachedPacks != null) {
            // The same cached packs only need moving to today; a different set is built here and
            // prepared for the corrector off the main thread.
            val prepared = if (cachedPacks == fieldPacks.packs) {
                fieldPacks.at(day)
            } else {
                WordPacks.of(cachedPacks, day).also { prepared ->
                    packStore.background { corrector.preparePacks(prepared) }
                }
            }
            usePacks(prepared)
            return
        }
        // Clears the previous packs so they never apply to this field while the requested ones
        // load.
        usePacks(WordPacks.EMPTY)
        packStore.load(ids) { packs ->
            val prepared = WordPacks.of(packs, day)
            corrector.preparePacks(prepared)
            handler.post {
                // Each call bumps packRequest, so a load that finishes after a newer request, or
                // after the service is destroyed, is dropped instead of replacing newer packs.
                if (!destroyed && request == packRequest) {
                    usePacks(prepared)
                    scheduleRefresh()
                }
            }
        }
    }

    private fun usePacks(packs: WordPacks) {
        // Identity check, so reusing the current packs keeps the model's packs and the corrector's
        // recent answers untouched.
        if (packs === fieldPacks) return
        fieldPacks = packs
        localModel.packs = packs
        corrector.forgetRecentAnswers()
    }

    private fun openPendingLoggedField() {
        // Any blocked word closes the pending gate for good instead of opening a logged field.
        if (blockedStore.ready && blockedStore.words.isNotEmpty()) {
            loggedFieldGate.finish()
            return
        }
        val context = loggedFieldGate.published(
            dictionaryReady = dictionaryReady,
            learnedReady = learningStore.ready && blockedStore.ready,
        ) ?: return
        logAllowed = true
        snapshotClean = false
        openLoggedField(context)
    }

    private fun reloadLearnedIfChanged(): Boolean {
        val generation = KeyboardSettings.learnedGeneration(this)
        if (generation == learnedGeneration) return false
        learnedGeneration = generation
        // Everything built from learned data is discarded and rebuilt, so nothing learned before
        // the change carries over.
        personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE)
        boundaryPersonalContext = emptyList()
        completedPersonal = null
        cancelRecentCorrection()
        touchOffsetStore.load(touchOffsets)
        localModel = buildLocalModel()
        modelCache = ModelSuggestionCache(PreferenceModelCacheStore(this))
        cacheGeneration++
        resetNeuralSession()
        manualFoundationContext = null
        keptWords.clear()
        keptByLanguage.values.forEach { it.clear() }
        fieldKeptWords.clear()
        corrector.forgetRecentAnswers()
        recentEmoji.reload()
        emojiTones.reload()
        modelMutated = false
        learnedBaselineImported = false
        // The next opened field is a true baseline.
        snapshotClean = false
        logRebuilt = true
        return true
    }
    private fun syncLearnedState() {
        val learnedChanged = reloadLearnedIfChanged()
        // Logging stays off while blocked words are unknown or present; the gate is finished only
        // once the store is ready.
        if (!blockedStore.ready || blockedStore.words.isNotEmpty()) {
            if (logAllowed) PredictionLog.endField()
            logAllowed = false
            if (blockedStore.ready) loggedFieldGate.finish()
        }
        // Reopens only while logging is allowed and either learned data or the log generation
        // changed since the field was opened.
        if (!logAllowed || (!learnedChanged && PredictionLog.logGeneration == logGenerationSeen)) {
            return
        }
        // Close the logged field and open it again under the changed state.
        PredictionLog.endField()
        // Keeps the current touch sequence running across this reopen.
        openLoggedField(restartTouchSequence = false)
    }
    private fun openLoggedField(restartTouchSequence: Boolean) {
        if (!blockedStore.ready || blockedStore.words.isNotEmpty()) {
            logAllowed = false
            return
        }
        reloadLearnedIfChanged()
        if (PredictionLog.takeHiddenMutation()) snapshotClean = false
        val neuralDigest = if (neuralEnabled) "55795f14a9cb11ee419e8b33bec749199811fc6fbefa1efbb89bdd6e22c39b53" else null
        val correctionMode = Triple(
            correctionLogPolicy,
            autocorrectEnabled,
            KeyboardSettings.webAutocorrect(this),
        )
        // A snapshot is written only when the log asks for one, when state changed without being
        // logged, or when the neural or correction settings differ from the last snapshot.
        if (!snapshotClean ||
            PredictionLog.needsSnapshot() ||
            loggedNeuralDigest != neuralDigest ||
            loggedCorrectionMode != correctionMode
        ) {
            // The first matching reason wins, so unlogged model changes are reported ahead of a
            // rebuild.
            val reason = when {
                modelMutated -> PredictionLogCodec.SNAP_UNLOGGED
                logRebuilt -> PredictionLogCodec.SNAP_REBUILD
                else -> PredictionLogCodec.SNAP_PROCESS
            }
            // Rebuilding drops in-memory changes and any imported baseline, so the snapshot tables
            // match what the log can replay.
            if (modelMutated || learnedBaselineImported) {
                localModel = buildLocalModel()
                modelMutated = false
                learnedBaselineImported = false
            }
            // If the dictionary was published with profanity it already counts those words. For
            // example, 1000 entries and 50 profanity words give merged 1000 and base 950;
            // otherwise merged 1050 and base 1000.
            val mergedSize = if (publishedWithProfanity == true) dictionary.size
                else dictionary.size + profanityWords.size
            PredictionLog.snapshot(
                context = this,
                reason = reason,
                tables = localModel.tables(),
                dictWords = (mergedSize - profanityWords.size).coerceAtLeast(0),
                dictWordsWithProfanity = mergedSize,
                priorSha256 = localModel.prior?.sha256,
                priorWeights = localModel.priorWeights,
                neuralSha256 = neuralDigest,
                correctionPolicy = correctionMode.first,
                autocorrect = correctionMode.second,
                webAutocorrect = correctionMode.third,
                vocabularyHeader = fieldVocabulary.header(),
                personalLearning = "personal-learning-v3-context3-slots1-once2-backed-owned-context-v1",
            )
            loggedNeuralDigest = neuralDigest
            loggedCorrectionMode = correctionMode
            snapshotClean = true
            logRebuilt = false
        }
        // Recorded so syncLearnedState reopens the field only after the log generation moves.
        logGenerationSeen = PredictionLog.logGeneration
        PredictionLog.beginField(
            restart = restartTouchSequence,
            autocorrect = autocorrectEnabled && fieldAllowsAutocorrect,
            profanity = profanityAllowed,
            model = if (modelOnTap) 2 else 1,
            emoji = emojiEnabled,
            neuralSha256 = neuralDigest,
            correctionPolicy = correctionMode.first,
            webAutocorrect = correctionMode.third,
            configuredAutocorrect = correctionMode.second,
            vocabularyHeader = fieldVocabulary.header(),
            personalLearning = "personal-learning-v3-context3-slots1-once2-backed-owned-context-v1",
        )
    }

    private fun logOffer(
        context: String,
        prefix: String,
        ranked: List<Pair<String, Int>>,
        path: Char,
        cached: List<String>,
        microseconds: Int,
        startedAtNanos: Long,
    ) {
        if (!logAllowed) return
        lastLoggedRanked = ranked
        lastLoggedCached = cached
        // One source letter per slot for exactly three slots; a slot without a value reads as 'B'
        // unless it is the expansion slot.
        val sources = CharArray(CANDIDATE_COUNT) { slotSource(it, ranked, cached, path) }
        PredictionLog.offer(
            OfferEvent(
                context = context,
                prefix = prefix,
                touchCount = trace.touchCount,
                revisited = trace.revisited,
                mode = if (mode == KeyboardLayout.Mode.LETTERS) 'L' else 'S',
                branch = path,
                shown = proposalRow?.visibility != View.VISIBLE &&
                    inlineRow?.visibility != View.VISIBLE,
                ranked = ranked,
                slots = slotValues,
                src3 = String(sources),
                modelCount = cached.size.coerceAtMost(6),
                dict = dictionary.size,
                us = microseconds,
                rus = ((SystemClock.elapsedRealtimeNanos() - startedAtNanos) / 1000).toInt(),
                stripRevision = stripRevision,
            ),
        )
    }

    // One-letter code for where the word shown in a slot came from.
    private fun slotSource(
        index: Int,
        ranked: List<Pair<String, Int>>,
        cached: List<String>,
        path: Char,
    ): Char {
        val text = slotValues.getOrNull(index).orEmpty()
        val word = AdaptiveNgramModel.normalize(text)
        return when {
            // The first matching case wins: the expansion slot is reported even when it is empty,
            // and neural beats personal, ranked and cached.
            index == expansionSlot -> 'S'
            text.isEmpty() -> 'B'
            index == emojiSlot -> 'E'
            index == literalSlot -> 'L'
            path == 'C' && index == 1 -> 'C'
            word in shownNeuralWords -> 'N'
            word in shownPersonalWords -> 'P'
            ranked.any { it.first == word } -> 'R'
            cached.any { AdaptiveNgramModel.normalize(it) == word } -> 'M'
            else -> 'X'
        }
    }

    private fun tapSource(index: Int, text: String): Char {
        val word = AdaptiveNgramModel.normalize(text)
        return when {
            index == emojiSlot -> 'E'
            index == literalSlot -> 'L'
            // Taps have no expansion or blank case; slot 1 counts as the correction slot only when
            // no literal occupies slot 0.
            literalSlot == 0 && index == 1 -> 'C'
            word in shownNeuralWords -> 'N'
            word in shownPersonalWords -> 'P'
            lastLoggedRanked.any { it.first == word } -> 'R'
            lastLoggedCached.any { AdaptiveNgramModel.normalize(it) == word } -> 'M'
            else -> 'X'
        }
    }

    /** Returns the correction for [prefix] at the end of [context], or null when none applies. */
    private fun correctionFor(
        context: String,
        prefix: String,
        automaticOnly: Boolean = false,
        explicitSelection: Boolean = false
    ): String? {
        if (!blockedStore.ready || !autocorrectEnabled || !suggestionsEnabled) return null
        if (!automaticOnly && mode != KeyboardLayout.Mode.LETTERS) return null
        // Text after the cursor lets protected domains (codes, addresses and the like) stay exact.
        val after = currentInputConnection?.getTextAfterCursor(MAX_CONTEXT_CHARS, 0)?.toString()
        if (DomainTyping.`protected`(context, after)) return null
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
            val capitalized = fieldVocabulary.capitalization(prefix)
            if (capitalized != null && !personallyBlocked(capitalized)) return capitalized
        }
        val touches = trace.touchesFor(prefix)
        val previousWord = localModel.lastCompletedWord(context)
        val sentenceStart = localModel.isSentenceStart(context)
        // For context "Hello, wrld" and prefix "wrld", dropping 4 characters and trimming leaves
        // "Hello,", so afterComma is true.
        val afterComma = context.dropLast(prefix.length).trimEnd().endsWith(',')
        // Only strip suggestions the user didn't explicitly pick need this flag. It is set when
        // the prefix already has a dictionary completion or a field or pack candidate.
        val completionsAvailable = !automaticOnly && !explicitSelection &&
            (dictionary.completions(prefix.lowercase(), 1).isNotEmpty() ||
                fieldVocabulary.candidates(prefix, previousWord).isNotEmpty() ||
                fieldPacks.candidates(prefix).isNotEmpty())
        val started = SystemClock.elapsedRealtimeNanos()
        val result = if (automaticOnly) {
            corrector.correct(prefix, touches, previousWord, sentenceStart, afterComma)
        } else {
            corrector.suggestForStrip(
                prefix, touches, previousWord, sentenceStart, afterComma,
                explicitSelection, completionsAvailable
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
            ?.getTextAfterCursor(MAX_CONTEXT_CHARS, 0)
            ?.toString()
        val selectionPresent = snapshot?.let { !it.selection.collapsed } ?: hasEditorSelection()
        return WordEdits.separator(
            before = context,
            after = trailingContext,
            selected = selectionPresent,
            separator = separator,
            revisited = trace.revisited,
            suggestions = suggestionsEnabled,
            automatic = autocorrectEnabled && fieldAllowsAutocorrect && language.autocorrect,
            readLimit = MAX_CONTEXT_CHARS,
            typed = touchedPrefix,
            capitalizeI = !compatibilityEditorRestarted && language.english &&
                TypingRules.capitalizesLoneI(
                    currentInputEditorInfo?.inputType ?: InputType.TYPE_CLASS_TEXT,
                    autoCapitalize
                ),
            autoSpaced = autoSpaced && snapshot != null,
            rule = language.wordRule,
            correct = { prefix -> correctionFor(context, prefix, automaticOnly = true) }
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
        readLimit: Int = MAX_CONTEXT_CHARS
    ): WordEdits.Replacement? {
        // Cleared first, so every early return leaves no receipt from an earlier replacement.
        verifiedWordReceipt = null
        val connection = currentInputConnection ?: return null
        val generation = editorEdits.generation
        // A read counts as missing once editorEdits.generation has moved past the value captured
        // above, so a snapshot taken after another edit is never trusted.
        val live = {
            (if (readLimit == MAX_CONTEXT_CHARS) editorSnapshot() else readEditorSnapshot(readLimit))
                ?.takeIf { editorEdits.generation == generation }
        }
        // The caller's snapshot is reused only for a plain insertion at the default read limit.
        val snapshot = if (readLimit == MAX_CONTEXT_CHARS && precondition != null &&
            edit.before == 0 && edit.after == 0
        ) precondition else live()
        // The editor changed since the caller read it: drop the edit and commit the fallback.
        val preconditionStale = precondition != null && precondition != snapshot
        if (preconditionStale) {
            cancelRecentCorrection()
            revisitTrace(CorrectionDiagnostics.Revisit.PRECONDITION)
            correctionDiagnostics.count(CorrectionDiagnostics.Reason.STALE)
            if (fallback != null) {
                val fallbackSelected = hasEditorSelection()
                markEdit(plainAppend = !fallbackSelected, appendedCharacters = fallback.length)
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
                markEdit(plainAppend = true, appendedCharacters = edit.text.length)
                if (connection.commitText(edit.text, 1)) recordAppend(null, edit.text, keyContext)
            } else if (fallback != null) {
                markEdit(plainAppend = true, appendedCharacters = fallback.length)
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
                initial = snapshot,
                direct = TypingRules.prefersRangeReplacement(
                    currentInputEditorInfo?.inputType ?: InputType.TYPE_CLASS_TEXT,
                    Build.VERSION.SDK_INT
                ),
                read = live,
                range = { start, end, text ->
                    markEdit(appendedCharacters = text.length, deletedBefore = safeEdit.before, deletedAfter = safeEdit.after)
                    correctionCommand(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                            connection.replaceText(start, end, text, 1, null)
                    )
                },
                select = { start, end ->
                    editorEdits.select(start, end)
                    correctionCommand(connection.setSelection(start, end))
                },
                commit = { text ->
                    val noncontiguous = safeEdit.before != 0 || safeEdit.after != 0
                    markEdit(plainAppend = !noncontiguous, appendedCharacters = text.length, deletedBefore = 0)
                    connection.commitText(text, 1).also { sent ->
                        if (sent && !noncontiguous) recordAppend(snapshot.before, text, keyContext)
                    }.let(::correctionCommand)
                },
                verified = { committedReceipt = it },
                finishBatch = {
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
        expectedContext = (snapshot.before.dropLast(committed.before) + committed.text).takeLast(MAX_CONTEXT_CHARS)
        verifiedWordReceipt = committedReceipt
        return committed
    }

    private fun observedSelection(): EditorEditState.Selection? {
        val ic = currentInputConnection ?: return null
        val request = ExtractedTextRequest().apply {
            hintMaxChars = MAX_CONTEXT_CHARS
            hintMaxLines = 1
        }
        // When the editor returns no extracted text, the selection comes from getSurroundingText
        // instead.
        val current = ic.getExtractedText(request, 0) ?: return surroundingSnapshot(MAX_CONTEXT_CHARS)?.selection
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

    private fun readEditorSnapshot(limit: Int = MAX_CONTEXT_CHARS): VerifiedWordTransaction.Snapshot? {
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
            text = surrounding.text.toString(),
            offset = surrounding.offset,
            start = surrounding.selectionStart,
            end = surrounding.selectionEnd,
            limit = limit,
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
                MAX_CONTEXT_CHARS,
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
        // The keep lasts only while the next edit leaves the restored word as it is.
        if (undo.keep) undoKeep.undone(undo.original.lowercase(Locale.ROOT), keepWord(undo.original))
        return true
    }

    /** Whether [word] was newly kept. */
    private fun keepWord(word: String, personal: Boolean = fieldLearnsWords): Boolean {
        // Locale.ROOT keeps the lookup key the same whatever the device locale.
        val key = word.lowercase(Locale.ROOT)
        if (personallyBlocked(word)) return false
        // Only words newly added to keptWords, and not learned personally, go into fieldKeptWords.
        val added = keptWords.add(key)
        if (added && !personal) fieldKeptWords.add(key)
        // Words with capitals after the first letter keep their exact spelling.
        if (personal && word.drop(1).any(Char::isUpperCase)) {
            spellings().change(word, WordSpellings.added(word), localModel::knows)
        }
        corrector.forgetRecentAnswers()
        return added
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
            verifiedOrdinary = !capsLockUsedForWord && ordinarySpacingWord(edit.prefix),
        )?.let { offer ->
            offerSmallAccommodation(offer, snapshot)
            return true
        }
        ownedSpacing.missingCommaSpace(
            identity,
            snapshot,
            edit.prefix,
            now,
            verifiedOrdinary = !capsLockUsedForWord && ordinarySpacingWord(edit.prefix),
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
            word = edit.prefix,
            now = now,
            verifiedOwn = verified,
            suppressed = accommodationProtected(edit.prefix) || capsLockUsedForWord,
        )
        accommodationAnchor = anchor
        // The previous word's anchor and the new one are both passed in.
        val offer = SmallAccommodations.word(
            previous = keyboardAnchor,
            current = anchor,
            identity = identity,
            snapshot = snapshot,
            ownPrevious = boundaryPersonalContext.lastOrNull(),
            now = now,
            known = dictionary.contains(AdaptiveNgramModel.normalize(edit.prefix)),
            capsLockUsed = capsLockUsedForWord,
        ) ?: return false
        offerSmallAccommodation(offer, snapshot)
        return true
    }

    private fun finishDotSpace(edit: WordEdits.Separator): Boolean {
        val snapshot = verifiedWordReceipt ?: return false
        if (!smallAccommodationsAllowed() || capsLockUsedForWord || edit.corrected) return false
        val offer = ownedSpacing.dotSpace(
            identity = correctionIdentity(),
            s = snapshot,
            word = edit.prefix,
            now = SystemClock.uptimeMillis(),
            words = { first, second ->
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
            now = SystemClock.uptimeMillis(),
            punctuation = punctuation,
        ) ?: return
        offerSmallAccommodation(offer, snapshot)
    }

    /**
     * Both words around the dot must be ordinary and have a dictionary score of at least 40.
     */
    private fun finishDotSpaceCommon(previousWord: String): Boolean =
        ordinarySpacingWord(previousWord) && dictionary.score(AdaptiveNgramModel.normalize(previousWord)) >= DOT_SPACE_MIN_SCORE

  private fun offerSmallAccommodation(
    offer: SmallAccommodations.Offer,
    snapshot: VerifiedWordTransaction.Snapshot,
  ) {
    if (blockedOutput(offer.replacement)) return
    val now = SystemClock.uptimeMillis()
    val word =
      RecentWordCorrection.Word(
        correctionIdentity(),
        offer.original,
        offer.delimiter,
        offer.start,
        offer.context.takeLast(32),
        snapshot.after,
        now,
        localModel.lastCompletedWord(offer.context),
        offer.context, 5_000, true,
      )
    cancelPendingCorrection()
    contractionAnchor = null
    // Bumping the request makes any in-flight worker callback stale.
    correctionRequest += 1
    neuralWorker?.cancelCorrection()
    pendingPersonalContext = emptyList()
    recentCorrection.begin(word)
    if (offer.automatic) {
      // The count covers the typed word plus its delimiter ("teh" and " " give 4), and the new
      // text puts the same delimiter back.
      val replacement =
        WordEdits.Replacement(
          offer.original.length + offer.delimiter.length, 0,
          offer.replacement + offer.delimiter,
        )
      // The edit counts only if the editor reports back the same replacement; anything else
      // cancels the recent correction.
      if (applyWordReplacement(replacement, precondition = snapshot) == replacement) {
        completeRecentRepair(word, offer.replacement)
        lastAutocorrect = AutoCorrection(
          offer.original,
          offer.replacement + offer.delimiter, false,
        )
        showCorrectionFeedback(offer.original + offer.delimiter, offer.replacement + offer.delimiter, false)
        val receipt = verifiedWordReceipt
        if (receipt != null) {
          // Spacing is tracked only while a verified receipt is present.
          ownedSpacing.openingApplied(correctionIdentity(), offer, receipt, now)
        }
      } else {
        cancelRecentCorrection()
      }
    } else {
      correctionOffer = offer.replacement
      logRepair(word, offer.replacement, 'O')
      showCorrectionFeedback(offer.original, offer.replacement, true)
      handler.removeCallbacks(expirePendingCorrection)
      // The offer and its message both expire after 5 s.
      handler.postDelayed(expirePendingCorrection, 5_000)
      handler.removeCallbacks(hideCorrectionMessage)
      handler.postDelayed(hideCorrectionMessage, 5_000)
    }
    spaceProofread.reset()
  }

  private fun finishContextualContraction(
    edit: WordEdits.Separator,
    verified: Boolean,
  ): Boolean {
    val stage = CorrectionDiagnostics.Stage.FINALIZATION
    // Only the outermost measured stage records CPU time, so nested stages are not counted twice.
    val outermost = correctionMeasurementDepth++ == 0
    val startCpu = if (outermost) Debug.threadCpuTimeNanos() else 0L
    try {
      return finishContextualContractionMeasured(edit, verified)
    } finally {
      correctionMeasurementDepth--
      if (outermost) {
        // Clamped so a negative difference never lowers the totals.
        val cpu = (Debug.threadCpuTimeNanos() - startCpu).coerceAtLeast(0L)
        addedCorrectionCpu += cpu
        correctionDiagnostics.recordStageCpu(stage, cpu)
      }
    }
  }

  private fun finishContextualContractionMeasured(
    edit: WordEdits.Separator,
    verified: Boolean,
  ): Boolean {
    val anchor = contractionAnchor
    // Cleared up front, so every early return below leaves no anchor behind; it is set again only
    // once all checks pass.
    contractionAnchor = null
    // Without an earlier anchor, only "its" or "Its" can start a contextual contraction.
    if (anchor == null && edit.prefix != "its" && edit.prefix != "Its") return false
    if (!language.english) return false
    val snapshot = verifiedWordReceipt ?: return false
    if (!verified || !edit.learningEligible || edit.corrected || !fieldLearnsWords ||
      !autocorrectEnabled || !fieldAllowsAutocorrect || !language.autocorrect ||
      !viewShown || proofreading || proposal != null || panel != null || capsLocked() ||
      "its" in keptWords || localModel.isAddedWord("its") || isProtectedWord("its")
    ) {
      return false
    }
    val identity = correctionIdentity()
    val now = SystemClock.uptimeMillis()
    contractionAnchor =
      ContextualContractions.remember(identity, snapshot, edit.prefix, now, verified)
    val offer =
      ContextualContractions.propose(
        anchor,
        identity,
        snapshot,
        edit.prefix,
        verified,
        boundaryPersonalContext.lastOrNull(),
        now,
      ) ?: return false
    if (blockedOutput(offer.replacement)) return false
    val word =
      RecentWordCorrection.Word(
        identity,
        offer.anchor.original,
        offer.delimiter,
        offer.anchor.start,
        offer.anchor.context.takeLast(32),
        snapshot.after,
        now,
        localModel.lastCompletedWord(offer.anchor.context),
        offer.anchor.context,
        5_000L,
        true,
      )
    cancelPendingCorrection()
    correctionRequest += 1
    neuralWorker?.cancelCorrection()
    pendingPersonalContext = emptyList()
    recentCorrection.begin(word)
    if (offer.automatic) {
      val replacement =
        WordEdits.Replacement(
          offer.anchor.original.length + offer.delimiter.length, 0,
          offer.replacement + offer.delimiter,
        )
      if (applyWordReplacement(replacement, precondition = snapshot) == replacement) {
        completeRecentRepair(word, offer.replacement)
        lastAutocorrect =
          AutoCorrection(
            offer.anchor.original + offer.delimiter.dropLast(1),
            offer.replacement + offer.delimiter,
            false,
          )
      }
    } else {
      correctionOffer = offer.replacement
      logRepair(word, offer.replacement, 'O')
      showCorrectionFeedback(offer.anchor.original, offer.replacement, true)
      handler.removeCallbacks(expirePendingCorrection)
      handler.postDelayed(expirePendingCorrection, 5_000L)
      handler.removeCallbacks(hideCorrectionMessage)
      handler.postDelayed(hideCorrectionMessage, 5_000L)
    }
    spaceProofread.reset()
    return true
  }

  /**
   * Checks a completed word for a correction: an already corrected word is recorded for undo,
   * otherwise the worker is asked for a suggestion that is applied or offered.
   */
  private fun finishCorrection(
    edit: WordEdits.Separator,
    touches: List<Touch?>?,
    boundary: String? = null,
  ) {
    val stage = CorrectionDiagnostics.Stage.FINALIZATION
    // Only the outermost measured stage records CPU time, so nested stages are not counted twice.
    val outermost = correctionMeasurementDepth++ == 0
    val startCpu = if (outermost) Debug.threadCpuTimeNanos() else 0L
    try {
      finishCorrectionMeasured(edit, touches, boundary)
    } finally {
      correctionMeasurementDepth--
      if (outermost) {
        val cpu = (Debug.threadCpuTimeNanos() - startCpu).coerceAtLeast(0L)
        addedCorrectionCpu += cpu
        correctionDiagnostics.recordStageCpu(stage, cpu)
      }
    }
  }

  private fun finishCorrectionMeasured(
    edit: WordEdits.Separator,
    touches: List<Touch?>?,
    boundary: String?,
  ) {
    if (!blockedStore.ready || !edit.learningEligible) return
    if (!autocorrectEnabled || !fieldAllowsAutocorrect || !language.autocorrect) return
    if (touches == null) return
    val snapshot = verifiedWordReceipt ?: return
    // Without an explicit boundary, the delimiter is the last character of the replacement; empty
    // replacement text ends the check.
    val delimiter = boundary ?: (edit.replacement.text.lastOrNull()?.toString() ?: return)
    val prefix = edit.prefix
    val word = AdaptiveNgramModel.normalize(prefix)
    // `&&` binds tighter than `||`, so a corrected word always passes; otherwise the word needs at
    // least two characters and must be absent from every vocabulary, keep list and protected set.
    val needsCheck = edit.corrected || prefix.length >= 2 && word !in dictionary &&
      word !in lexicon && word !in fieldVocabulary && word !in fieldPacks &&
      !localModel.knows(word) && word !in keptWords && word !in profanityWords && !isProtectedWord(word)
    if (!needsCheck) return
    // For a corrected word the inserted text is the replacement with its trailing delimiter
    // removed.
    val inserted = if (edit.corrected) edit.replacement.text.dropLast(delimiter.length) else prefix
    // The word starts where the cursor ends, minus the word and its delimiter: a cursor at 20 with
    // "teh" and " " gives 16.
    val insertedStart = snapshot.selection.end - inserted.length - delimiter.length
    // Drops the word and delimiter from the text before the cursor, leaving only what precedes the
    // word.
    val before = snapshot.before.dropLast(inserted.length + delimiter.length)
    val sentence = before + prefix
    val textContext = CorrectionTextContext.capture(sentence, language.marks)
    val preceding = textContext.previous
    val pending =
      RecentWordCorrection.Word(
        correctionIdentity(),
        prefix,
        delimiter,
        insertedStart,
        before.takeLast(32),
        snapshot.after,
        SystemClock.uptimeMillis(),
        preceding,
        before,
      )
    if (edit.corrected) {
      correctionPersonal = completedPersonal
      recentCorrection.applied(pending, inserted, SystemClock.uptimeMillis(), "")
      expandCorrections.corrected(pending.identity, insertedStart, prefix, inserted)
      logRepair(pending, inserted, 'P')
      showCorrectionFeedback(prefix, inserted, false)
      // A recorded correction stays undoable for 5 s.
      handler.removeCallbacks(expireCorrectionUndo)
      handler.postDelayed(expireCorrectionUndo, RECENT_WORD_UNDO_MILLIS)
      return
    }
    pendingPersonalContext =
      if (fieldLearnsWords) boundaryPersonalContext.toList() else emptyList()
    recentCorrection.begin(pending)
    handler.removeCallbacks(expirePendingCorrection)
    // The pending word gets only 500 ms before it is cancelled, unlike the 5 s given to an offer.
    handler.postDelayed(expirePendingCorrection, RecentWordCorrection.REPAIR_MS)
    // A sentence-start marker stands in for a missing previous word.
    val precedingResolved = preceding ?: if (textContext.sentenceStart) AdaptiveNgramModel.START else null
    // Also tries the word without a possessive ending: "dog's" and "dogs'" both add "dog", and a
    // plain word collapses to a single entry.
    val candidates = setOf(word, word.removeSuffix("'s").removeSuffix("s'"))
    val known =
      candidates.filterTo(hashSetOf()) {
        localModel.knows(it) || it in profanityWords || it in fieldVocabulary || it in fieldPacks
      }
    // The fast path needs the neural model enabled and ready, plus suggestions and learning
    // allowed for the field.
    val fast = neuralEnabled && neuralReady && fieldWantsSuggestions && learningAllowed
    val afterComma = before.trimEnd().endsWith(',')
    // Captured once, so the input refers to a single dictionary and lexicon even if the volatile
    // fields are replaced meanwhile.
    val currentDictionary = dictionary
    val currentLexicon = lexicon
    val trustedTyped =
      candidates.filterTo(hashSetOf()) {
        it in keptWords || localModel.isAddedWord(it) || isProtectedWord(it)
      }
    // Profanity is blocked as output unless it is allowed.
    val blocked = blockedStore.words + (if (profanityAllowed) emptySet() else profanityWords)
    val input =
      CorrectionInput(
          prefix,
          before,
          precedingResolved,
          textContext.sentenceStart,
          afterComma,
          currentDictionary,
          currentLexicon,
          known,
          trustedTyped,
          blocked,
          localModel.correctionCounts(precedingResolved),
          touchOffsets.entries(),
          touches.toList(),
          language,
      )
    val token = ++correctionRequest
    // The worker is created lazily on the first correction that needs it.
    (neuralWorker ?: NeuralPredictionWorker(this, handler).also { neuralWorker = it })
      .evaluateCorrection(token, input, corpusPrior, correctionPolicy, fast) { result ->
        syncLearnedState()
        // A worker result is dropped when a newer request has bumped the token, the pending word
        // has changed, or the keyboard is hidden, proofreading or showing a panel.
        if (token != correctionRequest || recentCorrection.pending != pending || !viewShown ||
          proofreading || panel != null
        ) return@evaluateCorrection
        if (result == null) return@evaluateCorrection
        val monotonic = SystemClock.uptimeMillis()
        val suggestion = result.suggestion ?: return@evaluateCorrection
        // A suggestion that cannot take the typed word's case is dropped.
        val cased = TypingRules.applyCase(suggestion, prefix, false, capsLocked()) ?: return@evaluateCorrection
        if (personallyBlocked(cased)) return@evaluateCorrection
        val currentSnapshot = editorSnapshot() ?: return@evaluateCorrection
        val repair = recentCorrection.repair(correctionIdentity(), currentSnapshot, cased, monotonic)
          ?: return@evaluateCorrection
        if (result.lateAutomaticEligible && !fieldPacks.offerOnly(cased) &&
          rangeEditorQualified() && applyRange(repair, currentSnapshot, true)
        ) {
          completeRecentRepair(pending, cased)
        } else {
          // Checked again after the automatic attempt, so an offer is shown only while this word
          // is still pending.
          if (recentCorrection.pending != pending) return@evaluateCorrection
          correctionOffer = cased
          logRepair(pending, cased, 'O')
          correctionDiagnostics.count(CorrectionDiagnostics.Reason.OFFERED)
          showCorrectionFeedback(prefix, cased, true)
        }
      }
  }

    // Whether the current editor's app version, SDK level and input type are known to handle range edits.
    private fun rangeEditorQualified(): Boolean {
        val info = currentInputEditorInfo ?: return false
        val packageName = info.packageName ?: return false
        // Any failure to read the package makes the editor unqualified rather than throwing.
        val version = runCatching {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // longVersionCode exists from Android 9; older releases only report the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode
            else packageInfo.versionCode.toLong()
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
                        connection.replaceText(start, end, text, cursor, null)
                    } else false)
                },
                { start, end -> correctionCommand(connection.setSelection(start, end)) },
                {
                    observedSelection()?.let { selection ->
                        EditorRangeTransaction.SelectionRead(
                            selection.start,
                            selection.end,
                            connection.getSelectedText(0)?.toString(),
                        )
                    }
                },
                { text, cursor -> correctionCommand(connection.commitText(text, cursor)) },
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
        val allowed = fieldLearnsWords &&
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
            WordPersistence.pair(fieldLearnsWords, true, word.previous, context)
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

    private fun appendRecentCorrection(text: String, boundary: Boolean) {
        // Immediate text ends any pending offer before it is appended.
        if (boundary) cancelPendingCorrection()
        recentCorrection.append(text, SystemClock.uptimeMillis(), boundary)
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
            val joined = SwipeRules.joined(type)
            // In an address bar, a preceding '@', '.', '/', '-', '_' or ':' attaches the swiped
            // word with no space, e.g. after "mail.".
            val typedJoin = addressBar && (read.before.lastOrNull()?.let { it in SwipeRules.JOINERS } == true)
            // True only when the editor still matches the snapshot left by the previous swipe that
            // added no trailing space, so this word continues directly after it.
            val after = carryUnspaced == read
            if (!SwipeInsertion.mayStart(read, joined || addressBar, after)) {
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
            swipeLastMs = milliseconds
            // The callback may arrive after destruction or after the editor moved on; all three
            // must still match.
            if (!destroyed && identity.matches(swipeSerial, swipeAllowedNow(), editorSnapshot())) {
                val capitalizeI = swipeCapitalizesI() && !swipeSpacing.joined
                // Filtering runs before mapping, but distinct runs after it, so words that map to
                // the same inserted text count once; at most three candidates are kept.
                val choices = words
                    .filter { !personallyBlocked(it) && (profanityAllowed || it !in profanityWords) }
                    .map { SwipeInsertion.word(it, capitalizeI) }
                    .distinct()
                    .take(3)
                // A decode slower than 2000 ms is treated the same as finding no word.
                if (choices.isEmpty() || swipeLastMs > 2000L) {
                    cancelSwipeWork()
                    showProposalMessage(getString(R.string.swipe_no_word), 2_000L)
                } else commitSwipe(before, before, choices.first(), choices, typedShift, spacing = swipeSpacing)
            }
        }
    }

    private fun onBlindSwipe(path: SwipePath) {
        val serial = swipeSerial
        val typedShift = swipeShift
        val worker = swipeWorker ?: SwipeWorker(this).also { swipeWorker = it }
        worker.decode(path, dictionary) { words, milliseconds ->
            swipeLastMs = milliseconds
            // swipeBlind stays set when the result is stale, and is cleared only once a current
            // result arrives.
            if (destroyed || serial != swipeSerial || !swipeAllowedNow()) return@decode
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
        if (applyWordReplacement(requested, precondition = initial) != requested) {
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
            word = RecentWordCorrection.Word(
                identity = correctionIdentity(),
                original = removedText,
                delimiter = "",
                start = base.selection.end - join.replace,
                left = base.before.dropLast(join.replace),
                right = base.after,
                createdAt = at,
            ),
            replacement = text,
            now = at,
            following = "",
        )
        lastAutocorrect = AutoCorrection(removedText, text, false)
        // Choices expire 5000 ms after the commit, matching the undo expiry posted below.
        swipeChoices = SwipeChoices(base, receipt, candidates, text, typedShift, at + RECENT_WORD_UNDO_MILLIS, spacing)
        // The receipt is kept when text follows the caret or no space was requested, so a swipe
        // starting on exactly this snapshot counts as following on.
        swipeUnspaced = if (base.after.isNotEmpty() || !spacing.space) receipt else null
        swipeUnspacedJoined = spacing.joined
        updateLead()
        // Removing first leaves one pending expiry and restarts its 5000 ms window.
        handler.removeCallbacks(expireCorrectionUndo)
        handler.postDelayed(expireCorrectionUndo, RECENT_WORD_UNDO_MILLIS)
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
        val visibleBefore = position?.let { input.getTextBeforeCursor(CARET_READ_CHARS, 0)?.toString() }
        val visibleAfter = position?.let { input.getTextAfterCursor(CARET_READ_CHARS, 0)?.toString() }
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
            val before = input.getTextBeforeCursor(DELETE_SLIDE_CHARS, 0)?.toString() ?: return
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

    /**
     * Ends a delete-slide. A committed slide deletes its length only while the
     * field is provably still the one the slide started in.
     */
    override fun onDeleteSlideEnd(commit: Boolean) {
        val slide = deleteSlide ?: return
        /**
         * Slide state is cleared first, so a slide that fails the checks below still ends.
         */
        cancelDeleteSlide()
        val connection = currentInputConnection
        if (commit && slide.length != 0 && connection != null &&
            slideAllowed(KeyAction.Backspace) && !hasEditorSelection() &&
            editorEdits.generation == slide.generation &&
            observedSelection() == slide.caret
        ) {
            // Only the last 400 characters before the caret are compared, so the slide deletes
            // only when that text matches what the slide started with.
            val textBefore = connection.getTextBeforeCursor(DELETE_SLIDE_CHARS, 0)
            if (textBefore?.toString() == slide.before) {
                recentCorrection.cancel()
                correctionOffer = null
                autoSpaced = false
                lastAutocorrect = null
                pendingPeriod = null
                pendingPeriodPersonalContext = emptyList()
                personalLearning.reset(PersonalContextTrace.ResetReason.CURSOR)
                personalWordOwned = false
                markEdit(deletedBefore = slide.length)
                // The expected context is set before the delete so the editor's echo of this
                // change matches it.
                expectedContext = slide.before.dropLast(slide.length)
                connection.deleteSurroundingText(slide.length, 0)
                revisitTrace(CorrectionDiagnostics.Revisit.SELECTION_DELETE)
                updateShiftFromEditor()
                scheduleRefresh()
                return
            }
        }
        /**
         * An uncommitted or refused slide only redraws while the keyboard is shown.
         */
        if (viewShown) scheduleRefresh()
    }

    private fun cancelDeleteSlide() {
        // Nothing is in flight, so the voice button is left alone.
        if (deleteSlide == null && stripStatus == null) return
        deleteSlide = null
        stripStatus = null
        updateVoiceButton()
    }

    /** State the gesture rules decide on. */
    private fun gestureState(): GestureRules.State = GestureRules.State(
        enabled = twoFingerGestures,
        shown = viewShown,
        connected = currentInputConnection != null,
        panel = panel != null,
        emojiSearch = emojiQuery != null || localInputKind != null,
        proofreading = proofreading || proposal != null ||
            proposalRow?.visibility == View.VISIBLE,
        touchExploration = getSystemService(AccessibilityManager::class.java)
            ?.isTouchExplorationEnabled == true,
        sensitive = inputIsSensitive,
        learning = learningAllowed,
        terminal = stripOff == TypingRules.StripOff.TERMINAL,
        letters = mode == KeyboardLayout.Mode.LETTERS,
    )

    override fun twoFingerAllowed(): Boolean = GestureRules.watches(gestureState())

    override fun twoFingerActions(): List<Pair<TwoFingerSwipe, String>> =
        GestureRules.offered(gestureActions, gestureState()).map { (swipe, action) ->
            swipe to getString(action.label)
        }

    override fun onTwoFingerSwipe(swipe: TwoFingerSwipe) {
        // An unmapped swipe counts as NONE and is neither recorded nor counted.
        val action = gestureActions[swipe] ?: GestureAction.NONE
        if (action == GestureAction.NONE) return
        // Recorded before the gate, so refused attempts show here too.
        gestureLast = "${swipe.id}:${action.id}"
        if (!GestureRules.allowed(action, gestureState())) {
            gesturesRefused++
            showGestureNotice(getString(R.string.gesture_not_here, getString(action.label)))
            return
        }
        gesturesRun++
        runGestureAction(action)
    }

    /** Runs an allowed gesture action after closing popups, notices and dictation. */
    private fun runGestureAction(action: GestureAction) {
        // Popups, notices and dictation are closed first so the action acts on the field alone.
        emojiPopup.dismiss()
        hideNotice()
        if (dictationSession.listening) stopDictationNow()
        when (action) {
            GestureAction.NONE -> Unit
            GestureAction.DELETE_WORD -> gestureDeleteWord()
            GestureAction.UNDO -> gestureUndoLast()
            GestureAction.CURSOR_START -> gestureMoveCaret(start = true)
            GestureAction.CURSOR_END -> gestureMoveCaret(start = false)
            GestureAction.SELECT_ALL -> gestureSelectAll()
            GestureAction.PASTE -> gesturePaste()
            GestureAction.HIDE_KEYBOARD -> {
                explicitHideRequests++
                requestHideSelf(0)
            }
            GestureAction.EMOJI -> openEmojiPanel()
            GestureAction.SAVED_TEXT -> openSavedPanel()
            GestureAction.SYMBOLS -> setMode(
                if (mode == KeyboardLayout.Mode.SYMBOLS || mode == KeyboardLayout.Mode.MORE_SYMBOLS) {
                    // With no editor info, inputType 1 (TYPE_CLASS_TEXT) picks the layout.
                    TypingRules.layoutFor(currentInputEditorInfo?.inputType ?: InputType.TYPE_CLASS_TEXT)
                } else {
                    KeyboardLayout.Mode.SYMBOLS
                },
            )
            GestureAction.CAPS_LOCK -> {
                onCapsLock()
                // Caps state is read after the toggle, so the notice shows the new state.
                val state = if (capsLocked()) R.string.gesture_caps_on else R.string.gesture_caps_off
                showGestureNotice(getString(state))
            }
        }
    }

    /**
     * Delete the word left of the caret. Only provably collapsed, settled
     * context earns the edit; the notice offers an undo while the field
     * is still the one the word came from.
     */
    private fun gestureDeleteWord() {
        // Queued keys land before the snapshot, so the word measured is the one on screen.
        drainPendingKeys()
        val previous = gestureUndo
        // The generation is captured before the snapshot, so an edit between the two breaks
        // stacking.
        val generation = editorEdits.generation
        val snapshot = editorSnapshot()
        if (snapshot == null) {
            showGestureNotice(getString(R.string.gesture_check_text))
            return
        }
        // With a selection the length stays 0, so a non-collapsed caret always reports nothing to
        // delete.
        val length = if (snapshot.selection.collapsed) {
            CursorGestures.wordsLength(snapshot.before, words = 1)
        } else {
            0
        }
        // A word running back to the start of partial context may continue further back, so
        // deleting it would leave a fragment.
        if (length == 0 || (length == snapshot.before.length && !snapshot.beforeComplete)) {
            showGestureNotice(getString(R.string.gesture_nothing_to_delete))
            return
        }
        val deleted = snapshot.before.takeLast(length)
        // The edit leaves every pending correction and learned context behind.
        recentCorrection.cancel()
        correctionOffer = null
        autoSpaced = false
        lastAutocorrect = null
        pendingPeriod = null
        pendingPeriodPersonalContext = emptyList()
        personalLearning.reset(PersonalContextTrace.ResetReason.CURSOR)
        personalWordOwned = false
        val replacement = WordEdits.Replacement(length, 0, "")
        val applied = applyWordReplacement(replacement, precondition = snapshot)
        // Any difference from the requested replacement means the edit did not land as asked, so
        // no undo is offered.
        if (applied != replacement) {
            scheduleRefresh()
            showGestureNotice(getString(R.string.gesture_check_text))
            return
        }
        val receipt = verifiedWordReceipt
        // Without a verified receipt there is nothing to compare against later, so no undo is
        // offered.
        if (receipt == null) {
            scheduleRefresh()
            return
        }
        revisitTrace(CorrectionDiagnostics.Revisit.SELECTION_DELETE)
        // Another gesture delete in the same unchanged field stacks onto the
        // previous one, so a single undo restores both.
        val stacks = previous != null &&
            previous.receipt == snapshot &&
            previous.generation == generation
        // Each new delete lies left of the earlier one, so it goes first: deleting "world" and
        // then "hello " echoes "hello world".
        val echo = if (stacks) deleted + previous!!.deleted else deleted
        gestureUndo = GestureUndo(echo, receipt, generation)
        showGestureNotice(getString(R.string.gesture_deleted, shownText(echo)), offersUndo = true)
        updateShiftFromEditor()
        scheduleRefresh()
    }

    /**
     * Undo the last gesture delete, only if the field is provably unchanged
     * since: the deleted text is inserted back at the caret as one verified edit.
     */
    private fun undoGestureDelete() {
        val last = gestureUndo ?: return
        // The undo is spent before the checks, so a refused undo cannot be retried.
        gestureUndo = null
        hideGestureNotice()
        drainPendingKeys()
        val snapshot = editorSnapshot()
        if (snapshot == null ||
            snapshot != last.receipt ||
            editorEdits.generation != last.generation
        ) {
            showGestureNotice(getString(R.string.gesture_check_text))
            return
        }
        // Empty range at the caret, replaced by the deleted text.
        val replacement = WordEdits.Replacement(0, 0, last.deleted)
        val applied = applyWordReplacement(replacement, precondition = snapshot)
        if (applied != replacement) {
            scheduleRefresh()
            showGestureNotice(getString(R.string.gesture_check_text))
            return
        }
        revisitTrace(CorrectionDiagnostics.Revisit.UNDO)
        // The restored text invalidates learned context and owned spacing.
        personalLearning.reset(PersonalContextTrace.ResetReason.PASTE)
        personalWordOwned = false
        appendLedger.clear()
        typedRun.reset()
        ownedSpacing.reset()
        showGestureNotice(getString(R.string.gesture_restored, shownText(last.deleted)))
        updateShiftFromEditor()
        scheduleRefresh()
    }

    /**
     * Undo the newest LocalType-owned edit: a gesture delete first, then the
     * last autocorrection, a cleaned paste or a recent correction; the editor's
     * own undo only when asked for as a fallback. A step that changed nothing
     * says so.
     */
    private fun gestureUndoLast(editorFallback: Boolean = false) {
        // A pending gesture delete always takes priority over the other undo sources.
        if (gestureUndo != null) {
            undoGestureDelete()
            return
        }
        // When no snapshot can be taken before and after, both are null and the step reports
        // nothing to undo.
        val before = editorSnapshot()
        when {
            lastAutocorrect != null -> {
                if (undoAutocorrect()) {
                    revisitTrace(CorrectionDiagnostics.Revisit.UNDO)
                }
            }
            cleanedPaste != null -> undoLinkCleaning()
            recentCorrection.hasUndo(SystemClock.uptimeMillis()) ->
                undoRecentCorrection()
            editorFallback -> {
                // The editor's own undo shows no notice, since its effect is not checked.
                editorHistory(android.R.id.undo)
                return
            }
            else -> {
                showGestureNotice(getString(R.string.gesture_nothing_to_undo))
                return
            }
        }
        scheduleRefresh()
        val advanced = editorSnapshot() != before
        showGestureNotice(
            getString(if (advanced) R.string.gesture_undone else R.string.gesture_nothing_to_undo),
        )
    }

    /** Collapse the caret to the start or end of the field. */
    private fun gestureMoveCaret(start: Boolean) {
        val connection = currentInputConnection ?: return
        drainPendingKeys()
        // Moving the caret away drops any pending period and its personal context.
        pendingPeriod = null
        pendingPeriodPersonalContext = emptyList()
        correctionDiagnostics.revisit(CorrectionDiagnostics.Revisit.SELECTION)
        caretLeftOwnPosition()
        if (start) {
            connection.setSelection(0, 0)
        } else {
            // Explicit length when it is known; otherwise the host moves the
            // caret on Ctrl+End.
            val end = fieldLength()
            // When the length is unknown, Ctrl+Move End asks the host to place the caret.
            if (end != null) connection.setSelection(end, end) else sendControlKey(KeyEvent.KEYCODE_MOVE_END)
        }
        showGestureNotice(
            getString(if (start) R.string.gesture_cursor_start else R.string.gesture_cursor_end),
        )
        scheduleRefresh()
    }

    /** Select everything: explicit range, or the host action when length is unknown. */
    private fun gestureSelectAll() {
        val connection = currentInputConnection ?: return
        drainPendingKeys()
        pendingPeriod = null
        pendingPeriodPersonalContext = emptyList()
        correctionDiagnostics.revisit(CorrectionDiagnostics.Revisit.SELECTION)
        caretLeftOwnPosition()
        val end = fieldLength()
        if (end != null) {
            connection.setSelection(0, end)
        } else {
            // With an unknown length the host's select-all covers text that was not read.
            connection.performContextMenuAction(android.R.id.selectAll)
        }
        showGestureNotice(getString(R.string.gesture_selected_all))
        scheduleRefresh()
    }

    /** Paste the clipboard text at the caret. */
    private fun gesturePaste() {
        val clip = freshClipText(requireUnpasted = false) ?: run {
            val (offer, uri) = clipImage()
            when {
                offer == ImagePasteRules.Offer.OFFER && uri != null -> pasteImage(uri)
                offer == ImagePasteRules.Offer.NOT_TAKEN -> showNotice(NoticeRules.Message.IMAGE_NOT_TAKEN)
                else -> showGestureNotice(getString(R.string.gesture_nothing_to_paste))
            }
            return
        }
        // The stamp is taken before inserting, and recorded only when the insert was not rejected.
        val stamp = clipStamp()
        if (insertPasted(clip.text) !=
            VerifiedWordTransaction.Insertion.REJECTED
        ) {
            pastedClipStamp = stamp
            pasteClip = null
        }
    }

    /** Length of the whole field, or null when it cannot be measured completely. */
    private fun fieldLength(): Int? {
        // Sensitive fields are never read, so their length is always unknown.
        if (inputIsSensitive) return null
        val connection = currentInputConnection ?: return null
        val request = ExtractedTextRequest().apply {
            // The request asks for up to 65536 characters.
            hintMaxChars = FIELD_LENGTH_CHARS
        }
        val extracted = connection.getExtractedText(request, 0) ?: return null
        extracted.text ?: return null
        // A partial update or text not starting at offset 0 cannot give the whole field.
        if (extracted.partialStartOffset >= 0 || extracted.startOffset != 0) return null
        // Exactly 65536 characters may be a truncated read, so only shorter text counts as
        // complete.
        return if (extracted.text.length < FIELD_LENGTH_CHARS) extracted.text.length else null
    }

    private fun sendControlKey(code: Int) {
        val connection = currentInputConnection ?: return
        val now = SystemClock.uptimeMillis()
        // Left Ctrl is set on both events so the host sees a Ctrl chord from the soft keyboard.
        val meta = KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON
        val flags = KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE
        // Down and up share one timestamp, making a single instant key press.
        connection.sendKeyEvent(
            KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, flags),
        )
        connection.sendKeyEvent(
            KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, meta, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, flags),
        )
    }

    /** Text as echoed in a gesture notice: trimmed, with line breaks shown as a return symbol. */
    private fun shownText(text: String): String =
        text.trim().replace('\n', '\u23CE')

    private fun showGestureNotice(message: String, offersUndo: Boolean = false) {
        val keyboardWindow =
            panel != null || proofreading || proposal != null ||
                (proposalRow?.visibility == View.VISIBLE)
        // A panel, a proofread or a proposal holds the window, and the notice is dropped rather
        // than queued.
        if (keyboardWindow) return
        hideNotice()
        hideLinkNotice()
        gestureNotice = true
        correctionText?.text = message
        correctionText?.contentDescription = message
        correctionAction?.text = getString(R.string.correction_undo)
        correctionAction?.contentDescription =
            getString(R.string.correction_undo)
        correctionAction?.visibility =
            if (offersUndo) View.VISIBLE else View.GONE
        correctionRow?.visibility = View.VISIBLE
        updateSlotVisibility()
        updateLead()
        // Both hide timers are cleared, so one posted for an earlier correction or notice cannot
        // close this notice before noticeMillis() has passed.
        handler.removeCallbacks(hideCorrectionMessage)
        handler.removeCallbacks(hideGestureMessage)
        handler.postDelayed(
            hideGestureMessage,
            noticeMillis(),
        )
    }

    /**
     * A notice without undo hid the action, so it is made visible again here; otherwise the next
     * correction would appear without its undo.
     */
    private fun hideGestureNotice() {
        if (!gestureNotice) return
        gestureNotice = false
        handler.removeCallbacks(hideGestureMessage)
        correctionAction?.visibility = View.VISIBLE
        hideCorrectionFeedback()
    }

    /**
     * Hiding the window drops words not yet committed.
     */
    override fun onWindowHidden() {
        windowsHidden += 1
        cancelSwipeWork()
        stopDictationNow(false)
        super.onWindowHidden()
    }

    override fun onWindowShown() {
        windowsShown += 1
        super.onWindowShown()
    }

    override fun onFinishInput() {
        clearCharacterTools()
        cancelSwipeWork()
        // Leaving the field drops any uncommitted dictation, so it cannot land in the next field.
        stopDictationNow(false)
        super.onFinishInput()
    }

    private fun updateVoiceAvailability(inputType: Int) {
        voiceFieldType = inputType
        val voiceInput = KeyboardSettings.voiceInput(this)
        val offer =
            if (voiceInput)
                VoiceDictation.offer(this)
            else VoiceDictation.Offer(VoiceRoute.NONE, null)
        voiceRoute = offer.route
        voiceInputMethod = offer
        // The offer depends on the setting, the route, field sensitivity, a TYPE_NULL field class
        // and whether the field gets the letters layout.
        voiceOffered = VoiceInputRules.offered(
            voiceInput, voiceRoute,
            inputIsSensitive,
            (inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_NULL,
            TypingRules.layoutFor(inputType) == KeyboardLayout.Mode.LETTERS,
        )
        updateVoiceButton()
        // Rebuild the layout when the voice key moves on or off the keys.
        if (layoutVoiceKey != voiceOnKeys()) applyLayout()
    }

    /** The strip's voice control. A tap listens; a second tap stops. */
    private fun updateVoiceButton() {
        val listening = dictationSession.listening
        voiceButton?.let {
            // While listening the strip key always shows so a tap can stop it. Otherwise it shows
            // only when the key lives on the strip and no emoji search holds the strip.
            val stripServes = listening || (voiceKey == VoiceKey.STRIP && emojiQuery == null)
            it.visibility =
                if (voiceOffered && stripServes && panel == null) View.VISIBLE else View.GONE
            it.isSelected = listening
            it.contentDescription = if (listening) {
                getString(R.string.voice_stop)
            } else {
                getString(R.string.voice_input)
            }
        }
        val notice = stripNotice
        val noticeMessage = noticeText
        if (noticeMessage != null) {
            noticeMessage.text = notice
            noticeMessage.visibility =
                if (notice != null) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }
        voiceText?.let {
            // A null status keeps the text already shown.
            stripStatus?.let { text -> it.text = text }
            // A notice hides the status line while it is shown.
            it.visibility = if (notice != null) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
        // The row shows for listening, a status or a notice, and never while a panel is open.
        voiceRow?.visibility =
            if (
                (listening || stripStatus != null || notice != null) &&
                panel == null
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }
        updateSlotVisibility()
    }

    private fun onVoiceTapped() {
        // A tap while listening asks for the final words instead of starting again.
        if (dictationSession.listening) {
            finishDictation()
            return
        }
        when (voiceRoute) {
            VoiceRoute.ON_DEVICE -> startDictation()
            VoiceRoute.HANDOFF -> handOffToVoiceInput()
            VoiceRoute.NONE -> return
        }
    }

    private fun startDictation() {
        if (
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Android asks for audio from an Activity, never from a keyboard.
            startActivity(
                Intent(this, VoicePermissionActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return
        }
        // Finish pending keystrokes so the transcript lands after them, then cancel
        // whatever else waits.
        drainPendingKeys()
        proofreadJob?.cancel()
        dismissProposal()
        hideCorrectionFeedback()
        hideNotice()
        // One recognizer is created on first use and reused by later sessions.
        val recognizer = dictation ?: VoiceDictation(this, dictationEvents).also { dictation = it }
        if (!dictationSession.start()) return
        // Clears a finish left over from an earlier session, which would otherwise block the
        // listen-again.
        dictationFinishing = false
        if (!recognizer.listen(!profanityAllowed, speechLanguage())) {
            // Resets the session so the key does not stay in the listening state after a refused
            // listen.
            dictationSession.stop()
            showProposalMessage(getString(R.string.voice_unavailable), VOICE_MESSAGE_MS)
            return
        }
        voiceText?.text = getString(R.string.voice_listening)
        updateVoiceButton()
        voiceButton?.announceForAccessibility(getString(R.string.voice_listening))
    }

    /** Route events arrive as steps from the session; this lands them. */
    private fun onDictationStep(step: DictationSession.Step) {
        when (step) {
            is DictationSession.Step.Insert -> {
                // Words arrived, so the finish timeout no longer applies.
                handler.removeCallbacks(dictationFinishTimeout)
                commitDictated(step.text, dictation?.formatted == true)
                // During a finish these are the last words, and the session ends with no message.
                if (dictationFinishing) {
                    dictationLastEnd = "USER"
                    endDictation(null)
                } else {
                    voiceText?.text = getString(R.string.voice_listening)
                    handler.removeCallbacks(dictationListenAgain)
                    // Listen again shortly after the utterance lands.
                    handler.postDelayed(dictationListenAgain, DICTATION_RESTART_MS)
                }
            }
            is DictationSession.Step.Stop -> {
                handler.removeCallbacks(dictationFinishTimeout)
                // When the user asked to stop or text was already inserted, a silence or busy end
                // is expected and shown without a message.
                val volunteered = dictationFinishing || dictationSession.inserted > 0
                dictationLastEnd = "${step.reason} code=${step.code}"
                endDictation(when (step.reason) {
                    DictationSession.End.SILENCE ->
                        if (volunteered) null
                        else getString(R.string.voice_nothing_heard)
                    DictationSession.End.BUSY ->
                        if (volunteered) null
                        else getString(R.string.voice_busy)
                    // A failure is always reported with its code, even if text was inserted.
                    DictationSession.End.FAILED ->
                        getString(R.string.voice_failed, step.code)
                    DictationSession.End.PERMISSION ->
                        getString(R.string.voice_permission_needed)
                    DictationSession.End.LANGUAGE ->
                        getString(
                            when (language) {
                                LanguageProfile.SPANISH ->
                                    R.string.voice_language_missing_spanish
                                LanguageProfile.PORTUGUESE ->
                                    R.string.voice_language_missing_portuguese
                                else -> R.string.voice_language_missing
                            },
                        )
                })
            }
            DictationSession.Step.Ignore -> Unit
        }
    }

    /** Shapes the dictated text against the live context before inserting it. */
    private fun commitDictated(text: String, formatted: Boolean) {
        val prepared = DictationText.insertion(currentContext(), text, formatted)
        // An empty insertion commits nothing.
        if (prepared.isNotEmpty()) insertFromPanel(prepared)
    }

    /** The second tap: asks the recognizer for its last words, bounded by a timeout. */
    private fun finishDictation() {
        // Repeated taps while the finish is pending are ignored, so the timeout is not pushed
        // back.
        if (!dictationSession.listening || dictationFinishing) return
        dictationFinishing = true
        handler.removeCallbacks(dictationListenAgain)
        // Give the route a bounded time to deliver its final words.
        dictation?.finish()
        handler.removeCallbacks(dictationFinishTimeout)
        // If neither an Insert nor a Stop step arrives within 1.5 s, dictationFinishTimeout ends
        // the session.
        handler.postDelayed(dictationFinishTimeout, DICTATION_FINISH_MS)
    }

    /** Stops listening at once. With [finish], the words heard so far are committed;
     *  otherwise they are dropped. */
    private fun stopDictationNow(finish: Boolean = true) {
        // The timeout is cleared even when not listening, so a stale one cannot end a later
        // session.
        handler.removeCallbacks(dictationFinishTimeout)
        if (!dictationSession.listening) return
        // stop() hands back the unfinished live text. It is committed only with finish,
        // unformatted, and is otherwise discarded.
        val liveText = dictationSession.stop()
        // Records why dictation ended: KEY for a stop with commit, FIELD when the field or window
        // went away.
        dictationLastEnd = if (finish) "KEY" else "FIELD"
        dictation?.close()
        if (finish && liveText.isNotEmpty()) commitDictated(liveText, formatted = false)
        endDictation(null)
    }

    private fun endDictation(message: String?) {
        handler.removeCallbacks(dictationListenAgain)
        dictationSession.stop()
        dictation?.close()
        dictationFinishing = false
        updateVoiceButton()
        // Messages stay for 4 s. A silent end is announced only while the input view is shown.
        if (message != null) showProposalMessage(message, VOICE_MESSAGE_MS)
        else if (viewShown) {
            // A silent end: announce it and refresh the strip.
            toolsHandle?.announceForAccessibility(getString(R.string.voice_stopped))
            scheduleRefresh()
        }
    }

    /** Hands the field to the user's voice input method. */
    private fun handOffToVoiceInput() {
        // Without a target input method the tap does nothing.
        val imeId = voiceInputMethod?.inputMethod?.id ?: return
        val subtype = voiceInputMethod?.voiceSubtype
        // Switching input methods from here needs API 28.
        if (Build.VERSION.SDK_INT < 28) return
        // An exception from the switch shows the hand-off failure message instead of reaching the
        // caller.
        val failed = runCatching {
            if (subtype != null) {
                switchInputMethod(imeId, subtype)
            } else {
                switchInputMethod(imeId)
            }
        }.isFailure
        if (failed) {
            showProposalMessage(
                getString(R.string.voice_handoff_failed),
                VOICE_MESSAGE_MS,
            )
        }
    }

    /* Inline autofill suggestion chips. */

    override fun onCreateInlineSuggestionsRequest(uiExtras: Bundle): InlineSuggestionsRequest? {
        val autofill = inlineAutofill ?: return null
        // Each new request starts with nothing typed against it.
        inlineTyped = false
        // With the setting off, chips already shown are cleared and the request is declined.
        if (!KeyboardSettings.passwordManagerSuggestions(this)) {
            autofill.clear()
            return null
        }
        // Infix `and` binds tighter than `==`, so the night bits are masked out first and then
        // compared with UI_MODE_NIGHT_YES.
        val dark = resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        return autofill.request(
            uiExtras, dp(INLINE_CHIP_HEIGHT_DP), dark,
            getColor(R.color.kb_on_key), getColor(R.color.kb_hint),
        )
    }

    override fun onInlineSuggestionsResponse(response: InlineSuggestionsResponse): Boolean {
        // Without an autofill helper the response is not taken.
        return inlineAutofill?.response(response) ?: false
    }

    /** Moves the current chips into the strip or the Passwords panel. */
    fun attachInlineChips() {
        // The strip is refreshed only when the chips appear or disappear.
        val wasShowing = inlineRow?.visibility == View.VISIBLE
        if (panel == KeyboardPanel.PASSWORDS) {
            // The chips render inside the Passwords panel while it is open.
            renderPasswordsPanel()
        } else {
            inlineRow?.let { inlineAutofill?.attach(it) }
        }
        updateSlotVisibility()
        updatePasswordsDot()
        if (wasShowing != (inlineRow?.visibility == View.VISIBLE)) scheduleRefresh()
    }

    /** A tapped chip fills the field, so the Passwords panel closes and focus
     *  returns to the strip. */
    fun inlineChipTapped() {
        // A tap outside the Passwords panel leaves the panel state alone.
        if (panel != KeyboardPanel.PASSWORDS) {
            return
        }
        closePanel()
        TalkBackFocus.moveTo(toolsHandle)
    }

    private fun renderPasswordsPanel() {
        if (panel != KeyboardPanel.PASSWORDS) {
            return
        }
        val panelView = passwordsPanel ?: return
        inlineAutofill?.attach(panelView.chips)
        val managerPackage = passwordManager()
        val accessibility =
            (
                getSystemService(AccessibilityManager::class.java)
                    ?.isTouchExplorationEnabled == true
            )
        val passwordState =
            PasswordsTile.state(
                inlineAutofill?.drawn ?: 0,
                inlineAutofill?.count ?: 0,
                KeyboardSettings.passwordManagerSuggestions(this),
                accessibility,
                managerPackage,
            )
        val opens =
            PasswordsTile.opens(
                managerPackage,
                managerLaunch(managerPackage) != null,
            )
        val opensTitle =
            when (opens) {
                PasswordsTile.Opens.MANAGER_APP ->
                    managerName(managerPackage)?.let { name ->
                        getString(R.string.passwords_open, name)
                    } ?: getString(R.string.passwords_open_manager)

                PasswordsTile.Opens.AUTOFILL_SETTINGS ->
                    getString(R.string.passwords_autofill_settings)
            }
        panelView.show(passwordState, opensTitle)
    }

    private fun passwordManager(): String? {
        // A failed read of the autofill setting counts as no service.
        val serviceSetting =
            runCatching {
                Settings.Secure.getString(
                    contentResolver,
                    Settings.Secure.AUTOFILL_SERVICE,
                )
            }.getOrNull()
        return PasswordsTile.managerPackage(serviceSetting)
    }

    private fun managerLaunch(manager: String?): Intent? {
        if (manager == null) {
            return null
        }
        return runCatching {
            // A lookup failure counts as no launch intent.
            packageManager.getLaunchIntentForPackage(manager)
        }.getOrNull()
    }

    private fun managerName(manager: String?): String? {
        if (manager == null) {
            return null
        }
        // An unknown package or a blank label gives null.
        return runCatching {
            packageManager.getApplicationLabel(
                packageManager.getApplicationInfo(
                    manager,
                    0,
                ),
            ).toString()
        }.getOrNull()?.takeIf { label ->
            label.isNotBlank()
        }
    }

    // A correction applied automatically: the word as typed, the word committed in its place,
    // and the personal-learning contribution it made, if any.
    private data class AutoCorrection(
        val original: String, val committed: String, val keep: Boolean = true,
        val personal: PersonalLearningCoordinator.Contribution? = null,
    )

    /**
     * The manager app is opened only when PasswordsTile picks it and a launch intent exists.
     * Otherwise this opens the system screen for choosing an autofill service for this package.
     */
    fun openPasswordManager() {
        val manager = passwordManager()
        val launch = managerLaunch(manager)
        when {
            PasswordsTile.opens(manager, launch != null) == PasswordsTile.Opens.MANAGER_APP && launch != null -> launch
            else ->
                Intent(
                    Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE,
                    Uri.parse("package:" + packageName),
                )
        }.also { intent ->
            closePanel()
            // Focus moves to the tools handle once the panel is closed, so TalkBack is not left on
            // a view that was just removed.
            TalkBackFocus.moveTo(toolsHandle)
            // The flag is needed because the activity is started from a service context. Any
            // failure to start is reported as a notice rather than thrown.
            runCatching { startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                .onFailure { showNotice(NoticeRules.Message.NOT_OPENED) }
        }
    }

    /**
     * The lateinit fields read here (language, lexicon, fieldPacks, contactNames) must be set
     * before dump runs, or it throws.
     */
    override fun dump(fd: FileDescriptor, writer: PrintWriter, args: Array<String>) {
        // Reads the volatile field once so the whole line uses the same profile.
        val language = language
        writer.println("language=${language.code} offered=${KeyboardSettings.languages(this).joinToString(",") { it.code }} words=${dictionary.size} lexicon=${lexicon.size} prior=${corpusPrior != null} ready=$dictionaryReady")
        writer.println("packs asked=${packIds.joinToString(",").ifEmpty { "none" }} loaded=${fieldPacks.describe()} day=${fieldPacks.epochDay}")
        writer.println("swipe enabled=${KeyboardSettings.experimentalSwipe(this)} last_ms=$swipeLastMs start=$swipeStartStatus refused=$swipeRefusals allowed=${swipeAllowedNow()} ready=$dictionaryReady field=$fieldWantsSuggestions learning=$learningAllowed shown=$viewShown")
        val (keyCpuSamples, keyCpuP95, keyCpuMax) = correctionDiagnostics.keyCpuSummary()
        writer.println("LocalType correction counters=" + correctionDiagnostics.snapshot())
        writer.println("LocalType revisit counters=" + correctionDiagnostics.revisitSnapshot())
        // The summaries are divided by 1_000 to print microseconds, with truncation. For example,
        // 2_499_999 prints as 2499.
        writer.println("added_correction_key_cpu samples=$keyCpuSamples p95_us=${keyCpuP95 / 1_000} max_us=${keyCpuMax / 1_000}")
        writer.println("held_keys replayed=$heldKeysReplayed resent=$heldKeysResent sent=$heldKeysSent dropped=$heldKeysDropped held=${pendingKeys.size}")
        val rail = oneHandedRail
        writer.println("oneHanded mode=$oneHanded rail=${rail != null && rail.visibility == View.VISIBLE}")
        writer.println("window fullscreen=${isFullscreenMode} heightDp=${resources.configuration.screenHeightDp} widthDp=${resources.configuration.screenWidthDp} keysDp=${keyPlacement?.widthDp ?: -1} keysAt=${keyPlacement?.side ?: "none"} wideKeys=$wideKeys")
        writer.println("input_view starts=$inputViewStarts restarts=$inputViewRestarts finishes=$inputViewFinishes finishing=$finishingInputViews windowShown=$windowsShown windowHidden=$windowsHidden explicitHides=$explicitHideRequests visible=${isInputViewShown} restartBlocked=$compatibilityEditorRestarted boundaryRecoveries=$restartBoundaryRecoveries")
        writer.println("contacts allowed=${ContactsReader.granted(this)} read=${contacts?.size ?: -1} names=${contactNames.size}")
        writer.println("voice route=$voiceRoute offered=$voiceOffered listening=${dictationSession.listening} inserted=${dictationSession.inserted} lastEnd=$dictationLastEnd")
        writer.println("notices shown=$noticesShown place=$noticePlace showing=${notice != null}")
        writer.println("gestures enabled=$twoFingerGestures watching=${twoFingerAllowed()} ${keyboardView?.twoFingerCounts} run=$gesturesRun refused=$gesturesRefused last=$gestureLast undo=${gestureUndo != null}")
        inlineAutofill?.let {
            val row = inlineRow
            writer.println(
                "inline requests=${it.requests} responses=${it.responses} inflated=${it.inflated} chips=${it.count} unpinned=${it.unpinned} drawn=${it.drawn} shown=${row != null && row.visibility == View.VISIBLE} row=${row?.width}x${row?.height} at=${it.geometry()} panel=${panel == KeyboardPanel.PASSWORDS} panelChips=${passwordsPanel?.chips?.flow?.childCount ?: 0}"
            )
        }
        writer.println("expansions hosts=${rememberedDomains?.entries?.size} offered=${rememberedDomains?.offered?.size} shortcuts=${savedTexts?.codes?.size} endings=${DomainStore.tlds.size} remembering=$rememberDomains field=$hostField showing=${expansion?.kind} slot=$expansionSlot chip=${hostChip != null && hostChip!!.visibility == View.VISIBLE} drawn=$expansionsShown taken=$expansionsTaken links=$linksCleaned run=${typedRun.length}")
        CorrectionDiagnostics.Stage.entries.forEach { stage ->
            val (samples, p95, max) = correctionDiagnostics.stageCpuSummary(stage)
            writer.println("correction_stage=$stage samples=$samples p95_us=${p95 / 1_000} max_us=${max / 1_000}")
        }
    }

    /**
     * The 280 characters before the cursor, or null when there is no input connection.
     */
    private fun rawContext(): String? = currentInputConnection?.getTextBeforeCursor(MAX_CONTEXT_CHARS, 0)?.toString()
    /**
     * Null context becomes an empty string.
     */
    private fun currentContext(): String = rawContext().orEmpty()

    private fun resetNeuralSession() {
        neuralState.reset()
        neuralWorker?.cancel(true)
    }

    /**
     * Every condition must hold on each check. A mismatch between the profanity setting last
     * published and the current one blocks predictions, as does a visible proposal row or an open
     * panel. An address bar overrides only the field's own no-suggestions request.
     */
    private fun canPredictNeural(): Boolean =
        neuralEnabled && neuralReady && !NeuralPredictionWorker.unavailable && learningAllowed &&
            !inputIsSensitive && suggestionsEnabled && (fieldWantsSuggestions || addressBar) &&
            panel == null && emojiQuery == null && dictionaryReady && publishedWithProfanity == profanityAllowed &&
            proposalRow?.visibility != View.VISIBLE && viewShown && !destroyed

    /**
     * Neural context takes a much longer window (8192 characters) than rawContext.
     */
    private fun currentNeuralContext(): String? =
        currentInputConnection?.getTextBeforeCursor(NeuralContext.MAX_READ_CHARS, 0)?.toString()

    /**
     * The worker is created once and reused. The callback checks destroyed because it can arrive
     * after teardown.
     */
    private fun loadNeuralModel() {
        (neuralWorker ?: NeuralPredictionWorker(this, handler).also { neuralWorker = it }).load { ready ->
            if (destroyed) return@load
            neuralReady = ready
            // A failed load turns neural predictions off entirely, not just until the next load.
            if (!ready) disableNeuralPredictions()
            scheduleRefresh()
        }
    }

    private fun requestNeuralPrediction(context: String) {
        if (!canPredictNeural()) return
        val request = neuralState.request(context) ?: return
        // A null result means the worker failed, which disables neural predictions.
        neuralWorker?.predict(request) { candidates ->
            syncLearnedState()
            if (candidates == null) {
                disableNeuralPredictions()
                scheduleRefresh()
                return@predict
            }
            // Rechecked because field or view state may have changed while the prediction ran.
            if (!canPredictNeural()) {
                neuralState.abandon(request)
                return@predict
            }
            val after = currentNeuralContext()
            // The result is kept only if complete accepts it against the text now before the
            // cursor. Otherwise, and when there is no connection, the request is abandoned.
            if (after != null && neuralState.complete(request, after, candidates)) scheduleRefresh() else neuralState.abandon(request)
        }
    }

    /**
     * Clearing both flags keeps canPredictNeural false until they are set again.
     */
    private fun disableNeuralPredictions() {
        neuralReady = false
        neuralEnabled = false
        resetNeuralSession()
        // When logging, the current logged field is ended and reopened with false.
        if (logAllowed) {
            PredictionLog.endField()
            openLoggedField(false)
        }
    }

    /**
     * A revisit also drops owned spacing, so spacing is not carried past the revisited word.
     */
    private fun revisitTrace(reason: CorrectionDiagnostics.Revisit) {
        ownedSpacing.reset()
        correctionDiagnostics.revisit(reason)
        trace.revisit()
    }

    // Logs only in debuggable builds.
    private fun diag(message: () -> String) {
        // The message lambda is evaluated only in debuggable builds, so release builds never build
        // the string.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d("LocalTypeDiag", message())
        }
    }

    /**
     * Truncates toward zero. For example, 10 at density 2.75 gives 27.
     */
    fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

  private data class ProofreadProposal(val request: ProofreadRequest, val corrected: String) {
    /**
     * Read through the request rather than stored, so the original text can never disagree with
     * the request the proposal was made for.
     */
    val original: String get() = request.original
  }

  private data class FreshClip(
      val text: String,
      val expiresInMs: Long,
      val mayKeep: Boolean,
  )

  private data class CopyOrigin(
      val stamp: Long,
      val privateField: Boolean,
  )

  private data class SwipeSpacing(
      val joined: Boolean,
      val space: Boolean,
      val afterSwipe: Boolean = false,
  )

  private data class SwipeChoices(
      val base: VerifiedWordTransaction.Snapshot,
      val receipt: VerifiedWordTransaction.Snapshot,
      val words: List<String>,
      val inserted: String,
      val shift: KeyboardView.ShiftState,
      val expires: Long,
      val spacing: SwipeSpacing,
  )

  private data class EffectsSelection(val start: Int, val end: Int, val text: String)
}
