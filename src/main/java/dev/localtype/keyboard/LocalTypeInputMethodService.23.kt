package dev.localtype.keyboard

import android.content.ClipboardManager
import android.content.pm.ApplicationInfo
import android.inputmethodservice.InputMethodService
import android.os.SystemClock
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.LinearLayout
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private lateinit var localModel: AdaptiveNgramModel
    private lateinit var personalLearning: PersonalLearningCoordinator
    private var clipboard: ClipboardManager? = null
    private var panel: KeyboardPanel? = null
    private var proposalRow: LinearLayout? = null
    private var destroyed = false
    private var viewShown = false
    private var cacheGeneration = 0
    private var manualFoundationContext: String? = null
    private var neuralEnabled = false
    private var neuralReady = false

    /** Words shown that came from the neural model. */
    private var shownNeuralWords: Set<String> = emptySet()
    private var modelRunning = false

    /**
     * True after the on-device model's words fill the strip; a further tap then
     * asks for words other than the ones already shown.
     */
    private var showingModelWords = false

    private var keyboardView: KeyboardView? = null

    /** Single tap-to-generate pass at a time; tapping while one is running does nothing. */
    private var foundationJob: Job? = null

    private var slotValues: List<String> = emptyList()
    companion object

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
                    foundationModelStatus()
                }
                val warmUntil = SystemClock.uptimeMillis() + 60_000L
                while (status == FoundationModelStatus.INITIALIZING &&
                    SystemClock.uptimeMillis() < warmUntil
                ) {
                    delay(1_000)
                    status = withContext(Dispatchers.Default) {
                        foundationModelStatus()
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
                val best = withTimeoutOrNull(15_000L) {
                    modelWords(contextBeforeWord, avoid)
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

}
