package dev.localtype.keyboard

import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.util.Log
import android.view.inputmethod.EditorInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocalTypeInputMethodService :
  InputMethodService(),
  KeyboardView.Listener {
  private var addressBar = false
  private var autoSpaced = false
  private lateinit var blockedStore: BlockedWordStore
  private var britishSpelling = false
  private var cacheGeneration = 0
  private var cleanedPaste: CleanedPaste? = null
  private var commonSymbolHolds = false
  private var compatibilityEditorRestarted = false
  private var completedPersonal: PersonalLearningCoordinator.Contribution? = null
  private lateinit var corrector: Corrector
  private var dictionaryReady = false
  private var expectedContext: String? = null
  private var fieldIdentity: String? = null
  private var fieldLayout: KeyboardLayout.Mode? = null
  internal lateinit var foundationModel: FoundationModelProvider
  private var gestureUndo: GestureUndo? = null
  private var heldKeysDropped = 0L
  private var heldKeysResent = 0L
  private var inputIsSensitive = false
  private var inputViewRestarts = 0L
  private var inputViewStarts = 0L
  private var keyboardView: KeyboardView? = null
  private var lastAutocorrect: AutoCorrection? = null
  private lateinit var learningStore: JournalLearningStore
  private var loadedWithProfanity: Boolean? = null
  private lateinit var localModel: AdaptiveNgramModel
  private var logAllowed = false
  private var manualFoundationContext: String? = null
  private var modelOnTap = false
  private var neuralEnabled = false
  private var neuralReady = false
  private var numberRow = false
  private lateinit var personalLearning: PersonalLearningCoordinator
  private var personalWordOwned = false
  private var privateField: String? = null // the field the guard was set in
  private var privateNow = false
  private var proofreadJob: Job? = null
  private var selectionActive = false
  private var selectionProofreadEligible = false
  private var stripOff: TypingRules.StripOff? = null // why the strip shows nothing
  private var themeMode: ThemeMode? = null
  private var themed: Pair<Configuration, Resources>? = null
  private var tripleSpaceProofread = false
  private var twoFingerGestures = false
  private var verifiedWordReceipt: VerifiedWordTransaction.Snapshot? = null
  private var viewShown = false // an input view still holds the screen
  private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private val handler = Handler(Looper.getMainLooper())
  private var boundaryPersonalContext: List<String> = emptyList()
  private var touchOffsets = TouchOffsets()
  private var sharedVocabulary: CurrentVocabulary = CurrentVocabulary.EMPTY
  private var fieldVocabulary: CurrentVocabulary = CurrentVocabulary.EMPTY
  private var packIds: List<String> = emptyList() // which language packs are enabled
  @Volatile private var language: LanguageProfile
  private val editorEdits = EditorEditState { expectedContext }
  private var autocorrectEnabled = true
  private var keptWords = HashSet<String>()
  private val fieldKeptWords = HashSet<String>() // kept by the foreground field
  private val ownedSpacing = OwnedSpacing()
  private val trace = WordTrace()
  private val pendingKeys: PendingKeys<HeldKey>
  private val appendLedger = AppendLedger()
  private val pendingKeysDrain: Runnable
  private val pendingKeysExpiry: Runnable
  private val spaceProofread = ProofreadSpaceGesture()
  private var emojiEnabled = false
  private var spaceBar: SpaceBar = SpaceBar.ADAPTIVE
  private var currency = KeyboardCurrency.POUND
  private var stripHeight = StripHeight.THIN
  private val typedRun = TypedRun()
  private var rememberDomains = false // keep a domain after a pasted link is cleaned
  private var hostField: Expansions.Field = Expansions.Field.TEXT
  private var oneHanded: OneHanded
  private var wideKeys: WideKeys
  private var slideGestures = true
  private var cleanLinks = false // paste a URL without its tracking
  private var gestureActions: Map<TwoFingerSwipe, GestureAction> = emptyMap()
  private var voiceKey: VoiceKey? = null
  private var voiceFieldType = 0 // the field input it was asked for
  private var profanityAllowed = false
  private var autoCapitalize = true
  private var mode: KeyboardLayout.Mode
  private var shiftState = KeyboardView.ShiftState.OFF
  private var suggestionsEnabled = true
  private var fieldWantsSuggestions = false
  private var fieldAllowsAutocorrect = false
  private var learningAllowed = false // this field will teach
  private var addressProse = false
  private val loggedFieldGate: LoggedFieldGate
  private val privateModelCache = ModelSuggestionCache()

  // A key held back until the editor can take it.
  private class HeldKey(val action: KeyAction, val touch: Touch?, val raw: Boolean = false)

  companion object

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
    val randomWritingState =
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
      atComposingBoundary = selectionAuthoritative,
    )
    viewShown = true
    // The vocabulary is picked by the epoch day.
    fieldVocabulary =
      sharedVocabulary.at(Math.floorDiv(System.currentTimeMillis(), 86_400_000L))
    localModel.setVocabulary(fieldVocabulary)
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
    run {
      val wantsLearning = TypingRules.allowsLearning(info.imeOptions, inputType)
      learningAllowed = wantsLearning
    }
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
    if (keepFoundationModelLoaded && getFoundationAllowed()) {
      // Preparing runs off the main thread, and any failure is swallowed so it cannot break the
      // field start.
      uiScope.launch {
        runCatching {
          withContext(Dispatchers.Default) {
            prepareFoundation(this@LocalTypeInputMethodService)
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
    KeyHaptics.setEnabled(KeyboardSettings.vibrateOnKeyPress(this))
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
    readContactsIfStale(600_000L)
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
    if (!randomWritingState) {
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
    if (TypingRules.startsNewLayout(restarting, fieldLayout, inputType)) {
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
    val action = enterLabel(info)
    keyboardView?.setEnterLabel(action)
    updateShiftFromEditor()
    refreshCandidates()
    // The size is read before started(), because a drop empties the queue and the count must
    // reflect the keys that were lost.
    val held = pendingKeys.size
    if (pendingKeys.started(identity, restarting) == PendingKeys.Start.DROPPED) {
      heldKeysDropped += held.toLong()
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
    heldKeysResent += lostCapture.size.toLong()
    // Posting runs the drain after this start returns, not inside it.
    if (!pendingKeys.isEmpty) handler.post(pendingKeysDrain)
  }

}
