package dev.localtype.keyboard

import android.animation.ObjectAnimator
import android.content.ClipboardManager
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.inputmethodservice.InputMethodService
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.EnumMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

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
        /**
         * This is the same key as the platform's Settings.Secure.AUTOFILL_SERVICE.
         */
        private const val AUTOFILL_SERVICE_SETTING = "autofill_service"
        /**
         * This is the same key as the platform's ClipDescription.EXTRA_IS_SENSITIVE.
         */
        private const val CLIP_EXTRA_IS_SENSITIVE = "android.content.extra.IS_SENSITIVE"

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

    private var corrector: Corrector? = null
    @Volatile private var dictionary: WordDictionary = WordDictionary.EMPTY
    private val commonWord: (String) -> Boolean
    private var viewShown = false
    private var candidateStripView: LinearLayout? = null
    private var modelCache: ModelSuggestionCache? = null

    private var autocorrectEnabled: Boolean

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
    @Volatile private var profanityWords: Set<String>
    @Volatile private var lexiconLanguage: LanguageProfile? = null
    private var lastShiftTap = 0L
    private var snapshotClean = false

    internal var foundationModel: FoundationModelProvider? = null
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
    private val packStore by lazy { WordPackStore(this) }
    private var showingModelWords = false
    private var proofreadJob: Job? = null
    private var finishingInputViews = 0L
    private var handlingSpace = false

    private var selectionActive = false
    private var cleanedPaste: CleanedPaste? = null

    private var addressProse: Boolean

    private val ownedSpacing: OwnedSpacing
    private var pendingPeriodPersonalContext: List<String>

    private var slotValues: List<String?>
    private val candidateViews: List<TextView>
    private var privateNotice: TextView? = null
    private val trace = WordTrace()
    private val pendingKeys = PendingKeys<HeldKey>()

    /**
     * Keeping one Runnable instance in a field lets Handler.removeCallbacks, which matches by
     * identity, cancel a run posted earlier.
     */
    private val pendingKeysDrain = Runnable { drainPendingKeys() }

    private val pendingKeysExpiry = Runnable { expirePendingKeys() }

    /**
     * If emojiButton or its context is null on first access, the lazy value is null. lazy caches
     * that null and never retries, even after the button is set later.
     */
    private val emojiPopup by lazy { emojiButton?.context?.let(::EmojiPopup) }

    private val typedRun: TypedRun
    private var privateField: String? = null
    private var privateNow = false
    private var effectsPanel: TextEffectsPanel? = null
    private var headerNotice: TextView? = null
    private var keyContext: String? = null
    private var swipeShift: KeyboardView.ShiftState
    private var swipeSpacing: SwipeSpacing

    private val fieldKeptWords: HashSet<String> = hashSetOf()
    private val keptByLanguage: HashMap<String, HashSet<String>>
    private var fieldIdentity: String? = null
    private var modelRunning = false
    private var modelSetUp = false

    @Volatile private var corpusPrior: CorpusPrior? = null
    private var addedCorrectionCpu = 0L
    private var addressBar = false
    private var arrowPad: ArrowPadPanel? = null
    private var arrowsPanelRoot: View? = null
    private var blockedStore: BlockedWordStore? = null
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
    private var learningStore: JournalLearningStore? = null
    private var linkNotice = false
    private var linksCleaned = 0L
    private var loadedWithProfanity: Boolean? = null
    private var localInputHeader: TextView? = null
    private var localInputKind: KeyboardPanel? = null
    private var localModel: AdaptiveNgramModel? = null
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
    private var pendingFoundationRequest: Runnable? = null
    private var pendingPeriod: DomainTyping.Pending? = null
    private var pendingPeriodWordVerified = false
    private var pendingTouch: Touch? = null
    private var personalLearning: PersonalLearningCoordinator? = null
    private var personalStore: PersonalLearningStore? = null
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
    private var touchOffsetStore: TouchOffsetStore? = null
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
    private var sharedVocabulary: CurrentVocabulary
    private var fieldVocabulary: CurrentVocabulary
    private var fieldPacks: WordPacks
    private var packIds: List<String>
    @Volatile private var language: LanguageProfile
    /**
     * As with packStore, `this` is not used as a Context until first access.
     */
    private val languagePopup by lazy { LanguagePopup(this) }
    private var swipeStartStatus: String
    private val neuralState: NeuralRequestState
    private val editorEdits: EditorEditState
    private val correctionDiagnostics: CorrectionDiagnostics
    private val recentCorrection: RecentWordCorrection
    private val correctionPolicy: CorrectionPolicy
    private val correctionLogPolicy: String
    private val correctionSettingsListener: SharedPreferences.OnSharedPreferenceChangeListener
    private var shownNeuralWords: Set<String>
    private var shownPersonalWords: Set<String>
    private var literalSlot: Int
    private var keptWords: HashSet<String>
    private val appendLedger: AppendLedger
    private var leadHoldAction: Int
    private val emojiVariantActions: IntArray
    private var sparkleWanted: Boolean
    private val spaceProofread: ProofreadSpaceGesture
    @Volatile private var lexicon: Lexicon
    @Volatile private var emojiSuggestions: EmojiSuggestions
    private var emojiEnabled: Boolean
    private var spaceBar: SpaceBar
    private var currency: KeyboardCurrency
    private var britishWords: BritishSpelling
    private var stripHeight: StripHeight
    private var emojiSlot: Int
    private var emojiOptions: List<String>
    private var expansionSlot: Int
    private var rememberDomains: Boolean
    private var hostField: Expansions.Field
    private var symbolQuery: String
    private var effectsSource: String
    private var localInputMode: KeyboardLayout.Mode
    private var localInputShift: KeyboardView.ShiftState
    private val rowToolIcons: HashMap<StripTool, ImageView>
    private var oneHanded: OneHanded
    private var wideKeys: WideKeys
    private var contactNames: Set<String>
    private var contactsQuery: String
    private var slideGestures: Boolean
    private var cleanLinks: Boolean
    private var gestureActions: Map<TwoFingerSwipe, GestureAction>
    private var gestureLast: String
    private var voiceRoute: VoiceRoute
    private var voiceKey: VoiceKey
    private var voiceFieldType: Int
    private val dictationSession: DictationSession
    private val dictationFinishTimeout: Runnable
    private val dictationListenAgain: Runnable
    private var dictationLastEnd: String
    private val slotViews: List<View>
    private var emojiSearchMode: KeyboardLayout.Mode
    private var emojiSearchShift: KeyboardView.ShiftState
    private var emojiInventory: EmojiInventory
    /**
     * These three stores are also created on first use, for the same Context reason as packStore.
     */
    private val emojiStore by lazy { EmojiStore(this) }
    private val recentEmoji by lazy { RecentEmoji(this) }
    private val emojiTones by lazy { EmojiTones(this) }
    /**
     * EnumMap iterates in KeyboardPanel declaration order and rejects null keys.
     */
    private val panelToggles: EnumMap<KeyboardPanel, View>
    private val savedTextListener: () -> Unit
    private val recentCopies: RecentCopies
    private var profanityAllowed: Boolean
    private var autoCapitalize: Boolean
    private val clipListener: ClipboardManager.OnPrimaryClipChangedListener
    private var pastedClipStamp: Long
    private var mode: KeyboardLayout.Mode
    private var shiftState: KeyboardView.ShiftState
    private var suggestionsEnabled: Boolean
    private var fieldWantsSuggestions: Boolean
    private var fieldAllowsAutocorrect: Boolean
    private var learningAllowed: Boolean
    private val loggedFieldGate: LoggedFieldGate
    private var lastLoggedRanked: List<Pair<String, Int>>
    private var lastLoggedCached: List<String>
    private val privateModelCache: ModelSuggestionCache
    private val modelGate: ModelRequestGate
    private val modelBudget: ModelBudget
    private val refreshRunnable: Runnable
    private var delayedSelectionGeneration: Long
    private val delayedSelectionCheck: Runnable
    private val hideLinkMessage: Runnable
    private val restoreSavedTitle: Runnable
    private val hideNoticeMessage: Runnable
    private val dismissMessageRunnable: Runnable
    private val expireCopies: Runnable
    private val hideCorrectionMessage: Runnable
    private val expireCorrectionUndo: Runnable
    private val expirePendingCorrection: Runnable
    private val hideGestureMessage: Runnable
    private val dictationEvents: VoiceDictation.Listener
}
