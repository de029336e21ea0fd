package dev.localtype.keyboard

import android.animation.ObjectAnimator
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The keyboard's input method service.
 */
class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {

    private var panel: KeyboardPanel? = null

    /** The recent correction the lead button can undo. */
    private val recentCorrection = RecentWordCorrection()

    /** The toolbar row; while it is visible the lead button stays hidden. */
    private var toolRow: LinearLayout? = null

    /** A proofread is in progress. */
    private var proofreading = false
    private var leadButton: ImageView? = null
    private var leadPulse: ObjectAnimator? = null

    /** The model is generating suggestions for the predicted next word. */
    private var modelRunning = false

    /** The model is showing word suggestions as the top row. */
    private var showingModelWords = false

    /** The proofread proposal waiting for the user to apply or dismiss it. */
    private var proposal: ProofreadProposal? = null

    /** The clipboard content the lead button offers to paste. */
    private var pasteClip: FreshClip? = null

    /** Sparkle settings, re-read in [readSparkle]. */
    private var sparkleWanted = false
    private var neuralEnabled = false
    private var neuralReady = false
    private var modelSetUp = false
    /**
     * Null means no check has run yet.
     */
    private var modelSetUpCheckedAt: Long? = null
    private var modelSetUpJob: Job? = null

    /** Word suggestions currently shown as the keyboard's top row. */
    private var shownNeuralWords: Set<String> = emptySet()

    /** Address bars only get model words on tap when they take prose, see [modelWordsOnTap]. */
    private var addressBar = false
    private var addressProse = false

    private var destroyed = false
    private var suggestionsEnabled = false
    private var fieldWantsSuggestions = false
    private var profanityAllowed = false

    @Volatile
    private var profanityWords: Set<String> = emptySet()

    /**
     * SupervisorJob keeps one failing launch from cancelling the others; Main.immediate skips the
     * redispatch when already on the main thread.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val handler = Handler(Looper.getMainLooper())

    /** Decides the idle delay before a lookahead request. */
    private val modelGate = ModelRequestGate()
    private var pendingFoundationRequest: Runnable? = null

    companion object

    /** Schedules a model request for the first likely next context that is not cached yet. */
    private fun scheduleLookahead(context: String, prefix: String) {
        if (!fieldWantsSuggestions || !foundationAllowed) return
        val base = context.dropLast(prefix.length)
        activeModelCache.lookup(base, "")
            .orEmpty()
            .filter { prefix.isEmpty() || it.startsWith(prefix.lowercase(Locale.ROOT)) }
            .filter { profanityAllowed || it !in profanityWords }
            .take(3)
            .map { candidate -> base + candidate + " " }
            .firstOrNull { candidate ->
                ModelSuggestionCache.keysFor(candidate).isNotEmpty() &&
                    !activeModelCache.hasEntryFor(candidate, "")
            }
            ?.let { candidate ->
                val runnable = Runnable { requestFoundationPrediction(candidate, lookahead = true) }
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
                withContext(Dispatchers.Default) { LocalModel.setUp(this@LocalTypeInputMethodService) }
            } catch (e: Throwable) {
                return@launch
            }
            // The check can finish after the service is destroyed; nothing is stored then.
            if (!destroyed) KeyboardSettings.rememberModelSetUp(this@LocalTypeInputMethodService, setUp)
        }
    }
}
