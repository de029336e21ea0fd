package dev.localtype.keyboard

import android.content.ClipboardManager
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.inputmethodservice.InputMethodService
import android.os.BatteryManager
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log

class LocalTypeInputMethodService :
    InputMethodService(),
    KeyboardView.Listener {

    companion object

    private val handler = Handler(Looper.getMainLooper())
    private var touchOffsets = TouchOffsets()
    @Volatile
    private var dictionary: WordDictionary = WordDictionary.EMPTY
    private lateinit var fieldPacks: WordPacks
    @Volatile
    private lateinit var language: LanguageProfile
    private lateinit var touchOffsetStore: TouchOffsetStore
    private lateinit var blockedStore: BlockedWordStore
    private lateinit var learningStore: JournalLearningStore
    private lateinit var personalStore: PersonalLearningStore
    private lateinit var corrector: Corrector
    internal lateinit var foundationModel: FoundationModelProvider
    private var snapshotClean: Boolean = false
    private var languageOpening = 0
    private var correctionMeasurementDepth = 0
    private var addedCorrectionCpu = 0L
    private lateinit var personalLearning: PersonalLearningCoordinator

    private var addressBar = false
    private var suggestionsEnabled = false
    private var destroyed = false
    private var clipboard: ClipboardManager? = null
    private var inlineAutofill: InlineAutofill? = null
    private var learnedBaselineImported = false
    private var learnedGeneration = 0
    private lateinit var localModel: AdaptiveNgramModel
    private lateinit var modelCache: ModelSuggestionCache
    private val privateModelCache = ModelSuggestionCache(ModelSuggestionCache.InMemoryStore())
    private var panel: KeyboardPanel? = null
    private var rememberedDomains: RememberedDomains? = null
    private var savedTexts: SavedTexts? = null
    private var mode: KeyboardLayout.Mode = KeyboardLayout.Mode.LETTERS
    private lateinit var fieldVocabulary: CurrentVocabulary
    private var keptWords = HashSet<String>()
    @Volatile
    private var profanityWords: Set<String> = emptySet()
    @Volatile
    private lateinit var lexicon: Lexicon
    private val correctionDiagnostics = CorrectionDiagnostics()
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly.
     */
    private val correctionSettingsListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> scheduleRefresh() }
    private val savedTextListener: () -> Unit = { renderSavedPanel() }
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener { scheduleRefresh() }

    private var emojiLoading = false
    private var emojiPanel: EmojiPanel? = null
    private var emojiQuery: String? = null
    private var emojiInventory: EmojiInventory? = null
    private val emojiPopup: SuggestionPopup by lazy { SuggestionPopup(this) }
    private val emojiStore: PreferenceEmojiStore by lazy { PreferenceEmojiStore(this) }
    private val recentEmoji: RecentEmoji by lazy { RecentEmoji(emojiStore) }
    private val emojiTones: EmojiTones by lazy { EmojiTones(emojiStore) }

    // Only the outermost measurement adds its thread CPU time, so nested
    // stages are not counted twice.
    private fun <T> measureAddedCorrection(stage: CorrectionDiagnostics.Stage, block: () -> T): T {
        // The old depth is compared, so only the call entered at depth zero starts the clock. The
        // finally block restores the depth even when block throws.
        val outermost = correctionMeasurementDepth++ == 0
        val started = if (outermost) Debug.threadCpuTimeNanos() else 0L
        try {
            return block()
        } finally {
            correctionMeasurementDepth -= 1
            if (outermost) {
                // A negative difference is clamped to zero, so the running total never shrinks.
                val spent = (Debug.threadCpuTimeNanos() - started).coerceAtLeast(0L)
                addedCorrectionCpu += spent
                correctionDiagnostics.recordStageCpu(stage, spent)
            }
        }
    }

    private val fieldLearnsWords: Boolean
        get() = WordPersistence.field(
            learningAllowed, suggestionsEnabled, fieldWantsSuggestions, addressBar,
        )

    private var fieldWantsSuggestions = false
    private var learningAllowed = false

    // Fields that may not learn use the separate private cache.
    private val activeModelCache: ModelSuggestionCache
        get() = if (learningAllowed) modelCache else privateModelCache

    private fun powerState(): ModelBudget.PowerState {
        val power = getSystemService(PowerManager::class.java)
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

    @Volatile
    private lateinit var emojiSuggestions: EmojiSuggestions
    private var emojiBoostsFrom: Map<String, List<String>>? = null
    private var emojiBoostsMade: Map<String, List<String>>? = null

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

    private var publishedWithProfanity: Boolean? = null

    private var themeMode: ThemeMode? = null
    private var themed: Pair<Configuration, Resources>? = null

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
                ::showInlineSuggestions,
                ::hideInlineSuggestions,
                ::passwordsSettingEnabled,
            )
        }
        // language must be set before openLanguageStores, which opens every store for it.
        language = KeyboardSettings.language(this)
        openLanguageStores()
        learnedGeneration = KeyboardSettings.learnedGeneration(this)
        foundationModel = FoundationModelProviderFactory.create(this)
        corrector = Corrector(
            dictionary = { dictionary },
            isKnownWord = { word -> localModel.knows(word) || keptWords.contains(word) || profanityWords.contains(word) || fieldVocabulary.contains(word) },
            lexicon = { lexicon },
            pairCount = { previous, word -> localModel.pairCount(previous, word) },
            isBlockedWord = { word -> personallyBlocked(word) || (publishedWithProfanity == false && profanityWords.contains(word)) },
            isProtectedWord = { word -> keptWords.contains(word) || localModel.isAddedWord(word) || isProtectedWord(word) },
            touchOffsets = { touchOffsets },
            language = { language },
            packs = { fieldPacks },
        )
        modelCache = ModelSuggestionCache(PreferenceModelCacheStore(this))
        clipboard = getSystemService(ClipboardManager::class.java)?.also {
            it.addPrimaryClipChangedListener(clipListener)
        }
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
            sideEffect = personalStore::drainSideEffect,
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
}
