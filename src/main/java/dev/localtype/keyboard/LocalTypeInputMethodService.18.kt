package dev.localtype.keyboard

import android.inputmethodservice.InputMethodService
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocalTypeInputMethodService :
    InputMethodService(),
    KeyboardView.Listener {
    private var modelRunning = false

    private lateinit var personalLearning: PersonalLearningCoordinator

    private var personalWordOwned = false

    private var proofreading = false

    private var panel: KeyboardPanel? = null

    private var keyboardView: KeyboardView? = null

    private val uiScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var proofreadJob: Job? = null

    private var viewShown = false

    private val editorEdits = EditorEditState()

    private val spaceProofread = ProofreadSpaceGesture()

    private var suggestionsEnabled = false

    private var fieldWantsSuggestions = false

    private var proposalSettings: TextView? = null

    private fun proofreadSentence(rewrite: RewriteStyle? = null):Unit {
        // These resets run on every call, including the early returns below.
        personalWordOwned = false;
        personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE);
        spaceProofread.reset();
        if (!suggestionsEnabled || !fieldWantsSuggestions
            || panel != null || !getFoundationAllowed()
        ) return;
        // Only one model job runs at a time; both flags are cleared in the finally block.
        if (proofreading || modelRunning) {
            showProposalMessage(getString(R.string.proofread_busy), 2000);
            return;
        }
        cancelRecentCorrection();
        // Pairing the edit generation with the snapshot lets the result be checked against later
        // edits.
        val capturedRequest:ProofreadRequest? =
            ProofreadRequest.capture(editorEdits.generation, readEditorSnapshot(600));
        if (capturedRequest == null) {
            // The editor text could not be captured in a verifiable form.
            showProposalMessage(getString(R.string.proofread_unverified), 3000);
            return;
        }
        val request:ProofreadRequest = capturedRequest;
        KeyHaptics.perform(keyboardView, 0);
        proofreading = true;
        setModelRunning(true);
        showProposalMessage(getString(
            if (rewrite == null) R.string.proofread_working
            else R.string.rewrite_working));
        proofreadJob = uiScope.launch {
            try {
                var status = withContext(Dispatchers.Default) { readModelStatus() }
                // Polling once a second means at most about sixty status reads before giving up.
                val deadline = SystemClock.uptimeMillis() + 60000
                // Wait up to a minute for the model to finish initializing.
                while (status == FoundationModelStatus.INITIALIZING &&
                    SystemClock.uptimeMillis() < deadline
                ) {
                    delay(1000)
                    status = withContext(Dispatchers.Default) { readModelStatus() }
                }
                var generated:String? = null
                if (status == FoundationModelStatus.READY) {
                    // The generation runs to completion even if the job is cancelled.
                    generated = withContext(NonCancellable + Dispatchers.Default) {
                        rewrite?.let { rewriteWith(it, request.original) } ?: correctWithModel(request);
                    }
                }
                // The editor generation and a fresh 600-character snapshot are checked before any
                // status message, so a stale outcome is never shown over newer text.
                if (!viewShown || !request.matches(
                        editorEdits.generation,
                        readEditorSnapshot(600)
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
                        editorEdits.generation, readEditorSnapshot(600)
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

    private suspend fun rewriteWith(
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

    companion object {
    }
}
