package dev.localtype.keyboard

import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.LinearLayout

class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {
    // Swapped as a whole and read from background threads.
    @Volatile
    private var dictionary = WordDictionary.EMPTY
    private lateinit var fieldVocabulary: CurrentVocabulary
    private lateinit var fieldPacks: WordPacks
    private var packIds: List<String> = emptyList()
    private var packRequest = 0
    @Volatile
    private lateinit var language: LanguageProfile
    private val handler = Handler(Looper.getMainLooper())
    private var destroyed = false
    private var dictionaryReady = false

    private lateinit var corrector: Corrector
    private var autocorrectEnabled = false
    private var fieldAllowsAutocorrect = false
    private var mode = KeyboardLayout.Mode.LETTERS

    private lateinit var blockedStore: BlockedWordStore
    private val loggedFieldGate = LoggedFieldGate()
    private lateinit var learningStore: JournalLearningStore
    private lateinit var localModel: AdaptiveNgramModel
    private lateinit var modelCache: ModelSuggestionCache
    private var cacheGeneration = 0
    private var modelMutated = false
    private var learnedBaselineImported = false
    private var learnedGeneration = 0
    private lateinit var personalLearning: PersonalLearningCoordinator
    private var boundaryPersonalContext: List<String> = emptyList()
    private var completedPersonal: PersonalLearningCoordinator.Contribution? = null
    private lateinit var touchOffsetStore: TouchOffsetStore
    private var touchOffsets = TouchOffsets()
    private var manualFoundationContext: String? = null
    private var keptWords = HashSet<String>()
    private val keptByLanguage = HashMap<String, HashSet<String>>()
    private val fieldKeptWords = HashSet<String>()

    private var logAllowed = false
    private var neuralEnabled = false
    private var modelOnTap = false
    private var emojiEnabled = false
    private var profanityAllowed = false
    @Volatile
    private var profanityWords: Set<String> = emptySet()
    private var publishedWithProfanity: Boolean? = null

    private var proposalRow: LinearLayout? = null
    private var inlineRow: InlineChipRow? = null
    private var stripRevision = 0
    private val trace = WordTrace()
    private var slotValues: List<String> = emptyList()

    private lateinit var correctionLogPolicy: String
    private lateinit var shownNeuralWords: Set<String>
    private lateinit var shownPersonalWords: Set<String>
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
        localModel.setPacks(packs)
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
            learningReady = learningStore.ready && blockedStore.ready,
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

    private var logGenerationSeen = 0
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

    private var snapshotClean = false
    private var loggedNeuralDigest: String? = null
    private var loggedCorrectionMode: Triple<String, Boolean, Boolean>? = null
    private var logRebuilt = false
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
                modelMutated -> "unlogged"
                logRebuilt -> "rebuild"
                else -> "process"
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
                source = reason,
                tables = localModel.tables(),
                baseTermCount = (mergedSize - profanityWords.size).coerceAtLeast(0),
                mergedTermCount = mergedSize,
                priorDigest = localModel.prior?.sha256,
                priorWeights = localModel.priorWeights,
                neuralDigest = neuralDigest,
                autocorrectEnabled = correctionMode.first,
                forcedFieldSupport = correctionMode.second,
                uncertainFieldSupport = correctionMode.third,
                vocabularyDigest = fieldVocabulary.header(),
                tableVersion = "personal-learning-v3-context3-slots1-once2-backed-owned-context-v1",
            )
            loggedNeuralDigest = neuralDigest
            loggedCorrectionMode = correctionMode
            snapshotClean = true
            logRebuilt = false
        }
        // Recorded so syncLearnedState reopens the field only after the log generation moves.
        logGenerationSeen = PredictionLog.logGeneration
        PredictionLog.beginField(
            restartTouchSequence = restartTouchSequence,
            autocorrectEnabled = autocorrectEnabled && fieldAllowsAutocorrect,
            profanityVisible = profanityAllowed,
            modelOnTap = if (modelOnTap) 2 else 1,
            emojiEnabled = emojiEnabled,
            neuralDigest = neuralDigest,
            autocorrectMode = correctionMode.first,
            uncertainFieldSupport = correctionMode.third,
            forcedFieldSupport = correctionMode.second,
            vocabularyDigest = fieldVocabulary.header(),
            tableVersion = "personal-learning-v3-context3-slots1-once2-backed-owned-context-v1",
        )
    }

    private var lastLoggedRanked: List<Pair<String, Int>> = emptyList()
    private var lastLoggedCached: List<String> = emptyList()
    private var expansionSlot = 0
    private var literalSlot = 0
    private var emojiSlot = 0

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
        val sources = CharArray(3) { slotSource(it, ranked, cached, path) }
        PredictionLog.offer(
            OfferEvent(
                context = context,
                prefix = prefix,
                touches = trace.touchCount,
                revisited = trace.revisited,
                script = if (mode == KeyboardLayout.Mode.LETTERS) 'L' else 'S',
                path = path,
                hidden = proposalRow?.visibility != View.VISIBLE &&
                    inlineRow?.visibility != View.VISIBLE,
                ranked = ranked,
                slots = slotValues,
                sources = String(sources),
                cached = cached.size.coerceAtMost(6),
                dictionary = dictionary.size,
                modelUs = microseconds,
                offerUs = ((SystemClock.elapsedRealtimeNanos() - startedAtNanos) / 1000).toInt(),
                stripEpoch = stripRevision,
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

    companion object
}
