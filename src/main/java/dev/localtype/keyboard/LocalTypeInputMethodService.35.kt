package dev.localtype.keyboard

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.inputmethodservice.InputMethodService
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.FileDescriptor
import java.io.PrintWriter

/**
 * Input method that is also the keyboard view's listener. It holds per-field state, neural
 * prediction gating and the counters printed by dump.
 */
class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {
    private var noticePlace: NoticeRules.Place? = null
    private var notice: NoticeRules.Message? = null
    private var noticesShown = 0
    private var viewShown = false
    private var logAllowed = false

    // Set when the field is an address bar; neural predictions are then allowed even where
    // the field itself asks for no suggestions.
    private var addressBar = false
    private val ownedSpacing = OwnedSpacing()

    // A correction applied automatically: the word as typed, the word committed in its place,
    // and the personal-learning contribution it made, if any.
    private data class AutoCorrection(
        val original: String, val committed: String, val keep: Boolean = true,
        val personal: PersonalLearningCoordinator.Contribution? = null,
    )

    private lateinit var contactNames: Set<String>
    private var contacts: List<Contact>? = null
    private var rememberedDomains: RememberedDomains? = null
    private var savedTexts: SavedTexts? = null
    private var compatibilityEditorRestarted = false
    private var restartBoundaryRecoveries = 0L
    private var expansionSlot = 0
    private var voiceRoute: VoiceRoute? = null
    private var voiceOffered = false
    private var oneHanded: OneHanded? = null
    private var wideKeys: WideKeys? = null
    private var oneHandedRail: LinearLayout? = null
    private var toolsHandle: ImageView? = null
    private var keyPlacement: KeyWidthRules.Placement? = null
    private lateinit var fieldPacks: WordPacks
    private var rememberDomains = false
    private var hostField: Expansions.Field? = null
    private var expansion: Expansions.Offer? = null
    private var explicitHideRequests = 0L
    private var inputViewStarts = 0L
    private var inputViewRestarts = 0L
    private var inputViewFinishes = 0L
    private var finishingInputViews = 0L
    private var windowsShown = 0L
    private var windowsHidden = 0L
    private var proposalRow: LinearLayout? = null
    private var inlineRow: InlineChipRow? = null
    private var inlineAutofill: InlineAutofill? = null
    private var passwordsPanel: PasswordsPanel? = null
    private var twoFingerGestures = false
    private var gestureLast: String? = null
    private var gesturesRun = 0
    private var gesturesRefused = 0
    private var gestureUndo: GestureUndo? = null
    private var expansionsShown = 0L
    private var expansionsTaken = 0L
    private var linksCleaned = 0L
    private var hostChip: TextView? = null

    @Volatile
    private var corpusPrior: CorpusPrior? = null
    private var destroyed = false
    private var dictionaryReady = false
    private var emojiQuery: String? = null
    private var heldKeysDropped = 0L
    private var heldKeysReplayed = 0L
    private var heldKeysResent = 0L
    private var heldKeysSent = 0L
    private var inputIsSensitive = false
    private var keyboardView: KeyboardView? = null
    private var neuralEnabled = false
    private var neuralReady = false
    private var neuralWorker: NeuralPredictionWorker? = null
    private var panel: KeyboardPanel? = null
    private var publishedWithProfanity: Boolean? = null
    private var swipeLastMs = 0L
    private var swipeRefusals = 0
    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var dictionary: WordDictionary = WordDictionary.EMPTY
    private var packIds: List<String> = emptyList()

    @Volatile
    private lateinit var language: LanguageProfile
    private var swipeStartStatus: String? = null
    private val neuralState = NeuralRequestState()
    private val correctionDiagnostics = CorrectionDiagnostics()
    private val trace = WordTrace()
    private val pendingKeys = PendingKeys<HeldKey>()

    @Volatile
    private lateinit var lexicon: Lexicon
    private val typedRun = TypedRun()
    private val dictationSession = DictationSession()
    private var dictationLastEnd: String? = null
    private var profanityAllowed = false
    private var suggestionsEnabled = false
    private var fieldWantsSuggestions = false
    private var learningAllowed = false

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
        val noticeValue = notice
        writer.println("notices shown=$noticesShown place=$noticePlace showing=${noticeValue != null}")
        val board = keyboardView
        writer.println("gestures enabled=$twoFingerGestures watching=${twoFingerAllowed()} ${board?.twoFingerCounts} run=$gesturesRun refused=$gesturesRefused last=$gestureLast undo=${gestureUndo != null}")
        inlineAutofill?.let {
            val row = inlineRow
            val panelOwner = passwordsPanel
            writer.println(
                "inline requests=${it.requests} responses=${it.responses} inflated=${it.inflated} chips=${it.count} unpinned=${it.unpinned} drawn=${it.drawn} shown=${row != null && row.visibility == View.VISIBLE} row=${row?.width}x${row?.height} at=${it.geometry()} panel=${panel == KeyboardPanel.PASSWORDS} panelChips=${panelOwner?.chips?.flow?.childCount ?: 0}"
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
    private fun rawContext(): String? = currentInputConnection?.getTextBeforeCursor(280, 0)?.toString()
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
        currentInputConnection?.getTextBeforeCursor(8192, 0)?.toString()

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

    companion object
}
