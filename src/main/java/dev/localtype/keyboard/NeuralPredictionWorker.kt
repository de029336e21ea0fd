/*
 * Runs neural next-word prediction, candidate scoring and correction decisions on one lazily
 * started background HandlerThread, and posts each result back through the main handler. Each
 * request first records itself as the latest, either as the request object or as a correction id.
 * It then drops queued work carrying the same token and posts a task that returns early, or
 * withholds its result, unless it is still the latest and the worker is open. The model is loaded
 * once per process under a lock and shared across workers, and a failed prediction disables it for
 * the whole process. Close stops new work, clears the queue and quits the thread.
 */
package dev.localtype.keyboard

import android.content.Context
import android.content.res.AssetManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.os.SystemClock
import android.util.Log

/**
 * The background thread is not started until a load, predict or scoring call first needs it.
 */
internal class NeuralPredictionWorker(
    context: Context,
    private val main: Handler,
) {
    /**
     * Only the application context's assets are stored, so the given context itself is not kept.
     */
    private val assets = context.applicationContext.assets
    private var thread: HandlerThread? = null
    private var worker: Handler? = null
    private var model: CifgModel? = null
    private var session: CifgModel.Session? = null
    /**
     * This is -1 initially and after a reset, so the next request with a different generation
     * builds a fresh session.
     */
    private var sessionGeneration = -1L
    private var correctionSession: CifgModel.Session? = null
    /**
     * Set only while an evaluateCorrection task runs. The corrector's lambdas dereference it with
     * !!, so they throw if the corrector runs while it is null.
     */
    private var correctionInput: CorrectionInput? = null
    /**
     * Rebuilt only when the language instance changes: English uses the default geometry, and
     * other languages use their own.
     */
    private var correctionOffsets = TouchOffsets()
    private var offsetsLanguage = LanguageProfile.ENGLISH
    /**
     * The multiword search is cached and rebuilt whenever a different dictionary instance arrives.
     */
    private var multiwordDictionary: WordDictionary? = null
    private var multiwordSearch: MultiwordCorrection? = null
    /**
     * Compared by identity, so a newer request supersedes a pending one even if the two are equal.
     */
    @Volatile private var latest: NeuralRequestState.Request? = null
    /**
     * cancelCorrection increments this value, so a task holding id 7 sees 8 and either skips its
     * work or withholds its result.
     */
    @Volatile private var latestCorrection = 0L
    /**
     * Read on both threads: tasks check it before working and again on the main thread before
     * publishing.
     */
    @Volatile private var closed = false
    private val correctionCorrector =
        Corrector(
            { correctionInput!!.dictionary },
            { correctionInput!!.protectedWords.contains(it) },
            { correctionInput!!.lexicon },
            { _, word -> correctionInput!!.counts[word] ?: 0 },
            { correctionInput!!.blocked.contains(it) },
            { correctionInput!!.kept.contains(it) },
            { correctionOffsets },
            { correctionInput?.language ?: LanguageProfile.ENGLISH },
        )

    private fun handler(): Handler =
        worker ?: HandlerThread("localtype-neural", Process.THREAD_PRIORITY_BACKGROUND).apply {
            start()
            thread = this
            worker = Handler(looper)
        }.let { requireNotNull(worker) }

    fun load(publish: (Boolean) -> Unit) {
        if (closed) return
        handler().post {
            // Blocks on the shared lock while another worker is loading; only the first caller in
            // the process reads the asset.
            val loaded = sharedModel(assets)
            model = loaded
            // publish receives whether a model is available, and is skipped if the worker closed
            // in the meantime.
            main.post { if (!closed) publish(loaded != null) }
        }
    }

    fun predict(
        request: NeuralRequestState.Request,
        publish: (List<String>?) -> Unit,
    ) {
        if (closed) return
        latest = request
        handler().apply {
            // Queued predictions share the INFERENCE token, so removing them leaves only this
            // request pending; a task that is already running still finishes.
            removeCallbacksAndMessages(INFERENCE)
            postAtTime(
                {
                    if (closed || latest !== request) return@postAtTime
                    val current = model ?: return@postAtTime
                    // A change of session generation discards the old session's state and starts a
                    // new session from the shared model.
                    if (session == null || sessionGeneration != request.sessionGeneration) {
                        session = current.newSession()
                        sessionGeneration = request.sessionGeneration
                    }
                    val words =
                        try {
                            session!!.predict(NeuralContext.sentence(request.context), 12)
                                .map(CifgModel.Candidate::word)
                        } catch (_: Exception) {
                            // The shared model is cleared under the load lock while processSettled
                            // stays true, so sharedModel returns null from then on and unavailable
                            // reports true. The warning is logged only while a model was still
                            // set.
                            synchronized(LOAD_LOCK) {
                                if (processModel != null) {
                                    Log.w("LocalType", "Neural predictions unavailable; disabled for this process")
                                }
                                processModel = null
                            }
                            session = null
                            null
                        } ?: run {
                            // Only reached after a failed prediction: drop the model for this worker too.
                            model = null
                            null
                        }
                    // A null list means the prediction failed. The latest check is repeated on the
                    // main thread because a newer request or a close can arrive while the post
                    // waits.
                    if (!closed && latest === request) {
                        main.post { if (!closed && latest === request) publish(words) }
                    }
                },
                INFERENCE,
                SystemClock.uptimeMillis(),
            )
        }
    }

    fun cancel(reset: Boolean = false) {
        latest = null
        worker?.removeCallbacksAndMessages(INFERENCE)
        // The reset is posted rather than done here, so it runs on the background thread after any
        // task that is already executing.
        if (reset) worker?.post {
            session = null
            sessionGeneration = -1L
        }
        if (reset) cancelCorrection()
    }

    fun scoreCorrection(
        id: Long,
        context: String,
        candidates: List<String>,
        publish: (List<CifgModel.Candidate>?) -> Unit,
    ) {
        // More than 16 candidates throws IllegalArgumentException on the calling thread.
        require(candidates.size <= 16)
        if (closed) return
        latestCorrection = id
        // Copied so that later changes to the caller's list cannot reach the background task.
        val immutable = candidates.toList()
        handler().apply {
            // Scoring and evaluateCorrection share the CORRECTION token and the id counter, so
            // each replaces the other's queued task.
            removeCallbacksAndMessages(CORRECTION)
            postAtTime(
                {
                    if (closed || latestCorrection != id) return@postAtTime
                    val current = model ?: return@postAtTime
                    // A scoring failure publishes null but, unlike a prediction failure, keeps the
                    // model.
                    val result =
                        runCatching {
                            (correctionSession ?: current.newSession().also { correctionSession = it })
                                .scoreWords(NeuralContext.sentence(context), immutable)
                        }.getOrNull()
                    main.post { if (!closed && latestCorrection == id) publish(result) }
                },
                CORRECTION,
                SystemClock.uptimeMillis(),
            )
        }
    }

    fun cancelCorrection() {
        // Bumping the id invalidates both queued and running correction tasks.
        latestCorrection += 1L
        worker?.removeCallbacksAndMessages(CORRECTION)
        // Posted so that the session and input are cleared after any running correction task,
        // rather than underneath it.
        worker?.post {
            correctionSession = null
            correctionInput = null
            correctionCorrector.forgetRecentAnswers()
        }
    }

    fun evaluateCorrection(
        id: Long,
        input: CorrectionInput,
        prior: CorpusPrior?,
        policy: CorrectionPolicy,
        useNeural: Boolean,
        publish: (CorrectionDecision?) -> Unit,
    ) {
        if (closed) return
        latestCorrection = id
        handler().apply {
            removeCallbacksAndMessages(CORRECTION)
            postAtTime(
                {
                    if (
                        closed ||
                        latestCorrection != id
                    ) {
                        return@postAtTime
                    }
                    val decision =
                        runCatching {
                            // Must be set before candidates is called, because the corrector's
                            // lambdas read it.
                            correctionInput = input
                            // Languages are compared by identity: offsets are rebuilt only on a
                            // switch but reloaded from the input on every call.
                            if (input.language !== offsetsLanguage) {
                                offsetsLanguage = input.language
                                correctionOffsets =
                                    if (input.language.english) {
                                        TouchOffsets()
                                    } else {
                                        TouchOffsets(input.language.geometry)
                                    }
                            }
                            correctionOffsets.load(input.offsets)
                            val snapshot =
                                correctionCorrector.candidates(
                                    input.typed,
                                    input.touches,
                                    input.previous,
                                    input.sentenceStart,
                                    input.afterComma,
                                )
                            // Neural scores are requested only when enabled, when the model is
                            // loaded and when the corrector found candidates; the request reuses
                            // the correction session.
                            val neural =
                                if (useNeural && model != null && snapshot.candidates.isNotEmpty()) {
                                    (
                                        correctionSession
                                            ?: model!!.newSession().also { correctionSession = it }
                                    ).scoreWords(
                                        NeuralContext.sentence(input.contextBeforeWord),
                                        snapshot.candidates.map(CorrectionCandidate::word),
                                    )
                                } else {
                                    emptyList()
                                }
                            var resolved =
                                policy.decide(
                                    snapshot,
                                    CorrectionContext.capture(snapshot, prior, input.previous, neural),
                                )
                            // A legacy automatic correction suppresses the possessive suggestion.
                            val possessive =
                                if (snapshot.legacy?.automatic == true) {
                                    null
                                } else {
                                    correctionCorrector.possessiveSuggestion(input.typed)
                                }
                            // A possessive suggestion replaces the policy's suggestion, adds a
                            // reason and rules out a late automatic change.
                            if (possessive != null) {
                                resolved =
                                    resolved.copy(
                                        suggestion = possessive,
                                        reasons =
                                            resolved.reasons +
                                                "manual-possessive",
                                        lateAutomaticEligible = false,
                                    )
                            } else if (
                                !resolved.automatic.changed &&
                                snapshot.contextualEligible &&
                                snapshot.legacy?.automatic != true &&
                                input.language.english
                            ) {
                                // Reached only for English input with no automatic change,
                                // contextual eligibility and no legacy automatic correction. The
                                // search is rebuilt when the dictionary instance differs.
                                if (multiwordDictionary !== input.dictionary) {
                                    multiwordDictionary = input.dictionary
                                    multiwordSearch = MultiwordCorrection(input.dictionary)
                                }
                                // The search receives the typed word, whether a guard fired, pair
                                // log-probabilities from the prior's followers, the blocked-word
                                // check, whether a suggestion already exists, and the corrector's
                                // top three words for each partial.
                                val multiword =
                                    multiwordSearch!!.suggest(
                                    input.typed,
                                    snapshot.guardReason != null,
                                    { left, right ->
                                        prior?.followers(left)?.firstOrNull { it.word == right }?.logProbability
                                    },
                                    { input.blocked.contains(it) },
                                    resolved.suggestion != null,
                                ) { partial ->
                                    correctionCorrector.candidates(partial)
                                        .candidates
                                        .take(3)
                                        .map(CorrectionCandidate::word)
                                }
                                if (
                                    multiword != null &&
                                    MultiwordCorrection.preferred(
                                        multiword,
                                        resolved.suggestion,
                                    )
                                ) {
                                    // Automatic is reset to the unchanged snapshot, so the
                                    // multiword text becomes only a suggestion; unusual letter
                                    // pairs add a further reason.
                                    resolved =
                                        resolved.copy(
                                            suggestion = multiword.text,
                                            automatic = snapshot.unchanged,
                                            reasons =
                                                resolved.reasons +
                                                    "manual-multiword" +
                                                    if (multiword.unusualPairs.isNotEmpty()) {
                                                        listOf("unusual-letter-pairs")
                                                    } else {
                                                        emptyList()
                                                    },
                                            lateAutomaticEligible = false,
                                        )
                                }
                            }
                            // Any exception in these steps yields a null decision.
                            resolved
                        }.getOrNull()
                    // Cleared after every run, including failures, so no later corrector call sees
                    // this input.
                    correctionInput = null
                    correctionCorrector.forgetRecentAnswers()
                    main.post { if (!closed && latestCorrection == id) publish(decision) }
                },
                CORRECTION,
                SystemClock.uptimeMillis(),
            )
        }
    }

    fun close() {
        // Setting closed first makes queued tasks and pending main-thread posts skip their work.
        closed = true
        cancel()
        // Removes every queued message, including a pending load, before posting the final
        // cleanup.
        worker?.removeCallbacksAndMessages(null)
        worker?.post {
            session = null
            correctionSession = null
            model = null
        }
        // quitSafely lets the cleanup that is already queued run before the looper stops.
        thread?.quitSafely()
    }

    companion object {
        /**
         * Plain objects serve as message tokens for removeCallbacksAndMessages and as the load
         * lock.
         */
        private val LOAD_LOCK = Any()
        private val INFERENCE = Any()
        private val CORRECTION = Any()

        @Volatile
        private var processModel: CifgModel? = null
        /**
         * Nothing here clears this flag once set, so a failed or cleared load is never retried in
         * this process.
         */
        @Volatile
        private var processSettled = false

        val unavailable: Boolean
            get() = processSettled && processModel == null

        fun sharedModel(assets: AssetManager): CifgModel? =
            synchronized(LOAD_LOCK) {
                if (!processSettled) {
                    processModel =
                        try {
                            // use closes the asset stream after loading, whether or not load
                            // throws.
                            assets.open(NeuralAsset.FILE_NAME).use(NeuralAsset::load)
                        } catch (_: Exception) {
                            Log.w("LocalType", "Neural prediction asset unavailable; disabled for this process")
                            null
                        }
                    processSettled = true
                }
                processModel
            }
    }
}
