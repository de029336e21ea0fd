package dev.localtype.keyboard

import android.inputmethodservice.InputMethodService
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {

    private var proofreading = false
    // Set while the current field is sensitive; clipboard suggestions are withheld
    // and copies made there are treated as private.
    private var inputIsSensitive = false
    private var foundationJob: Job? = null
    private var viewShown = false
    private var panel: KeyboardPanel? = null
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var pendingFoundationRequest: Runnable? = null
    private lateinit var personalLearning: PersonalLearningCoordinator
    private lateinit var blockedStore: BlockedWordStore
    private lateinit var modelCache: ModelSuggestionCache
    private val handler = Handler(Looper.getMainLooper())
    private var clipboard: ClipboardManager? = null
    // Recent exact copies, kept in memory only.
    private val recentCopies = RecentCopies()
    // The newest clip we have already offered; prevents re-suggesting after a paste.
    private var pastedClipStamp = 0L
    private var fieldWantsSuggestions = false
    private var learningAllowed = false
    /**
     * Reschedules itself until every copy has expired.
     */
    private val expireCopies = Runnable {
        recentCopies.prune(SystemClock.elapsedRealtime())
        renderSavedPanel(); scheduleCopyExpiry()
    }

    private val modelGate = ModelRequestGate()
    private val modelBudget = ModelBudget()
    private var modelRunning = false
    private var cacheGeneration = 0
    private var copyOrigin: CopyOrigin?= null

    companion object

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
        if (requireUnpasted && age > 120_000L) return null
        val text = runCatching { cb.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString() }
            .getOrNull()?.takeIf { it.isNotBlank() && it.length <= 5_000 } ?: return null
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
        return FreshClip(text,(120_000L - age).coerceAtLeast(1_000L),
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
                ?: withContext(Dispatchers.Default) { fetchFoundationStatus() }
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
                    handler.postDelayed(runnable, 2_000L)
                    pendingFoundationRequest = runnable
                }
                return@launch
            }

            val generationId = modelGate.begin()
            modelBudget.record()
            if (!background) setModelRunning(true)
            val words = try {
                // Model answers can take seconds; give up after 15 seconds.
                withTimeoutOrNull(15_000L) { fetchWords(contextBeforeWord) }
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

}
