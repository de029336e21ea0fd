package dev.localtype.keyboard

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InlineSuggestionsRequest
import android.view.inputmethod.InlineSuggestionsResponse
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.Job

/**
 * Input method service that hosts the keys, on-device or hand-off dictation, short gesture notices
 * in the correction row, and inline autofill chips in the strip or the Passwords panel.
 */
class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {

    private val handler = Handler(Looper.getMainLooper())

    // The correction row; a gesture notice briefly borrows it.
    private var correctionText: TextView? = null
    private var correctionAction: TextView? = null
    private var correctionRow: LinearLayout? = null
    private var gestureNotice = false

    private var panel: KeyboardPanel? = null

    private var proofreading = false

    private var proofreadJob: Job? = null

    private var proposal: ProofreadProposal? = null

    private var proposalRow: LinearLayout? = null

    private var dictation: VoiceDictation? = null

    /** True once the user asked dictation to finish. Suppresses the re-listen. */
    private var dictationFinishing = false

    private var voiceRow: LinearLayout? = null
    private var voiceText: TextView? = null
    private var noticeText: TextView? = null

    /** The strip's status line and notice; a notice replaces the status while shown. */
    private var stripStatus: String? = null
    private var stripNotice: String? = null

    /* The strip's voice key. */
    private var voiceButton: ImageView? = null

    private var toolsHandle: ImageView? = null

    @Volatile
    private var language: LanguageProfile? = null

    /** Tracks whether dictation is listening and what it has inserted. */
    private val dictationSession = DictationSession()

    /** Whether the voice key is offered in this field. */
    private var voiceOffered = false

    /** Where a tap on the key goes. */
    private var voiceRoute = VoiceRoute.NONE

    /** The voice offer the hand-off route switches to. */
    private var voiceInputMethod: VoiceDictation.Offer? = null

    /** Where the voice key lives. */
    private var voiceKey: VoiceKey? = null

    private var voiceFieldType = 0

    /** Whether the current layout was built with a voice key. */
    private var layoutVoiceKey = false

    private var profanityAllowed = false

    private val dictationEvents = object : VoiceDictation.Events {
        override fun onStep(step: DictationSession.Step) = onDictationStep(step)
    }

    /** Listens again after each utterance until the user stops dictation. */
    private val dictationListenAgain = Runnable {
        val rec = dictation
        if (dictationSession.listening && !dictationFinishing && rec != null) {
            // A refused listen ends the whole session with a message instead of leaving the key
            // selected with nothing listening.
            if (!rec.listen(!profanityAllowed, speechLanguage())) {
                endDictation(getString(R.string.voice_unavailable))
            }
        }
    }

    /** Ends dictation if the route never answers a finish request. */
    private val dictationFinishTimeout = Runnable {
        if (dictationSession.listening) {
            endDictation(
                if (dictationSession.inserted > 0) null
                else getString(R.string.voice_failed, -1),
            )
        }
    }

    /** Why the last dictation ended. */
    private var dictationLastEnd: String? = null

    private var windowsShown = 0L
    private var windowsHidden = 0L

    /** Whether this field holds sensitive input, such as a password. */
    private var inputIsSensitive = false

    private var viewShown = false

    private var emojiQuery: String? = null

    private var inlineRow: InlineChipRow? = null
    private var inlineAutofill: InlineAutofill? = null
    private var passwordsPanel: PasswordsPanel? = null

    private var inlineTyped = false

    private val hideCorrectionMessage = Runnable { hideCorrectionFeedback() }

    private fun showGestureNotice(message: String, offersUndo: Boolean) {
        val keyboardWindow =
            panel != null || proofreading || proposal != null ||
                (proposalRow?.visibility == View.VISIBLE)
        // A panel, a proofread or a proposal holds the window, and the notice is dropped rather
        // than queued.
        if (keyboardWindow) return
        hideNotice()
        hideLinkNotice()
        gestureNotice = true
        correctionText?.text = message
        correctionText?.contentDescription = message
        correctionAction?.text = getString(R.string.correction_undo)
        correctionAction?.contentDescription =
            getString(R.string.correction_undo)
        correctionAction?.visibility =
            if (offersUndo) View.VISIBLE else View.GONE
        correctionRow?.visibility = View.VISIBLE
        updateSlotVisibility()
        updateLead()
        // Both hide timers are cleared, so one posted for an earlier correction or notice cannot
        // close this notice before noticeMillis() has passed.
        handler.removeCallbacks(hideCorrectionMessage)
        handler.removeCallbacks(hideGestureMessage)
        handler.postDelayed(
            hideGestureMessage,
            noticeMillis(),
        )
    }

    private val hideGestureMessage = Runnable {
        hideGestureNotice()
    }

    /**
     * A notice without undo hid the action, so it is made visible again here; otherwise the next
     * correction would appear without its undo.
     */
    private fun hideGestureNotice() {
        if (!gestureNotice) return
        gestureNotice = false
        handler.removeCallbacks(hideGestureMessage)
        correctionAction?.visibility = View.VISIBLE
        hideCorrectionFeedback()
    }

    /**
     * Hiding the window drops words not yet committed.
     */
    override fun onWindowHidden() {
        windowsHidden += 1
        cancelSwipeWork()
        stopDictationNow(false)
        super.onWindowHidden()
    }

    override fun onWindowShown() {
        windowsShown += 1
        super.onWindowShown()
    }

    override fun onFinishInput() {
        clearCharacterTools()
        cancelSwipeWork()
        // Leaving the field drops any uncommitted dictation, so it cannot land in the next field.
        stopDictationNow(false)
        super.onFinishInput()
    }

    private fun updateVoiceAvailability(inputType: Int) {
        voiceFieldType = inputType
        val voiceInput = KeyboardSettings.voiceInput(this)
        val offer =
            if (voiceInput)
                VoiceDictation.offer(this)
            else VoiceDictation.Offer(VoiceRoute.NONE, null)
        voiceRoute = offer.route
        voiceInputMethod = offer
        // The offer depends on the setting, the route, field sensitivity, a TYPE_NULL field class
        // and whether the field gets the letters layout.
        voiceOffered = VoiceInputRules.offered(
            voiceInput, voiceRoute,
            inputIsSensitive,
            (inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_NULL,
            TypingRules.layoutFor(inputType) == KeyboardLayout.Mode.LETTERS,
        )
        updateVoiceButton()
        // Rebuild the layout when the voice key moves on or off the keys.
        if (layoutVoiceKey != voiceOnKeys()) applyLayout()
    }

    /** The strip's voice control. A tap listens; a second tap stops. */
    private fun updateVoiceButton() {
        val listening = dictationSession.listening
        voiceButton?.let {
            // While listening the strip key always shows so a tap can stop it. Otherwise it shows
            // only when the key lives on the strip and no emoji search holds the strip.
            val stripServes = listening || (voiceKey == VoiceKey.STRIP && emojiQuery == null)
            it.visibility =
                if (voiceOffered && stripServes && panel == null) View.VISIBLE else View.GONE
            it.isSelected = listening
            it.contentDescription = if (listening) {
                getString(R.string.voice_stop)
            } else {
                getString(R.string.voice_input)
            }
        }
        val notice = stripNotice
        val noticeMessage = noticeText
        if (noticeMessage != null) {
            noticeMessage.text = notice
            noticeMessage.visibility =
                if (notice != null) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }
        val message = voiceText
        message?.let {
            // A null status keeps the text already shown.
            stripStatus?.let { text -> it.text = text }
            // A notice hides the status line while it is shown.
            it.visibility = if (notice != null) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
        // The row shows for listening, a status or a notice, and never while a panel is open.
        voiceRow?.visibility =
            if (
                (listening || stripStatus != null || notice != null) &&
                panel == null
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }
        updateSlotVisibility()
    }

    private fun onVoiceTapped() {
        // A tap while listening asks for the final words instead of starting again.
        if (dictationSession.listening) {
            finishDictation()
            return
        }
        when (voiceRoute) {
            VoiceRoute.ON_DEVICE -> startDictation()
            VoiceRoute.HANDOFF -> handOffToVoiceInput()
            VoiceRoute.NONE -> return
        }
    }

    private fun startDictation() {
        if (
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Android asks for audio from an Activity, never from a keyboard.
            startActivity(
                Intent(this, VoicePermissionActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return
        }
        // Finish pending keystrokes so the transcript lands after them, then cancel
        // whatever else waits.
        drainPendingKeys()
        proofreadJob?.cancel()
        dismissProposal()
        hideCorrectionFeedback()
        hideNotice()
        // One recognizer is created on first use and reused by later sessions.
        val recognizer = dictation ?: VoiceDictation(this, dictationEvents).also { dictation = it }
        if (!dictationSession.start()) return
        // Clears a finish left over from an earlier session, which would otherwise block the
        // listen-again.
        dictationFinishing = false
        if (!recognizer.listen(!profanityAllowed, speechLanguage())) {
            // Resets the session so the key does not stay in the listening state after a refused
            // listen.
            dictationSession.stop()
            showProposalMessage(getString(R.string.voice_unavailable), 4000L)
            return
        }
        voiceText?.text = getString(R.string.voice_listening)
        updateVoiceButton()
        voiceButton?.announceForAccessibility(getString(R.string.voice_listening))
    }

    /** Route events arrive as steps from the session; this lands them. */
    private fun onDictationStep(step: DictationSession.Step) {
        when (step) {
            is DictationSession.Step.Insert -> {
                // Words arrived, so the finish timeout no longer applies.
                handler.removeCallbacks(dictationFinishTimeout)
                commitDictated(step.text, dictation?.formatted == true)
                // During a finish these are the last words, and the session ends with no message.
                if (dictationFinishing) {
                    dictationLastEnd = "USER"
                    endDictation(null)
                } else {
                    voiceText?.text = getString(R.string.voice_listening)
                    handler.removeCallbacks(dictationListenAgain)
                    // Listen again shortly after the utterance lands.
                    handler.postDelayed(dictationListenAgain, 60)
                }
            }
            is DictationSession.Step.Stop -> {
                handler.removeCallbacks(dictationFinishTimeout)
                // When the user asked to stop or text was already inserted, a silence or busy end
                // is expected and shown without a message.
                val volunteered = dictationFinishing || dictationSession.inserted > 0
                dictationLastEnd = "${step.reason} code=${step.code}"
                endDictation(when (step.reason) {
                    DictationSession.End.SILENCE ->
                        if (volunteered) null
                        else getString(R.string.voice_nothing_heard)
                    DictationSession.End.BUSY ->
                        if (volunteered) null
                        else getString(R.string.voice_busy)
                    // A failure is always reported with its code, even if text was inserted.
                    DictationSession.End.FAILED ->
                        getString(R.string.voice_failed, step.code)
                    DictationSession.End.PERMISSION ->
                        getString(R.string.voice_permission_needed)
                    DictationSession.End.LANGUAGE ->
                        getString(
                            when (language) {
                                LanguageProfile.SPANISH ->
                                    R.string.voice_language_missing_spanish
                                LanguageProfile.PORTUGUESE ->
                                    R.string.voice_language_missing_portuguese
                                else -> R.string.voice_language_missing
                            },
                        )
                })
            }
            DictationSession.Step.Ignore -> Unit
        }
    }

    /** Shapes the dictated text against the live context before inserting it. */
    private fun commitDictated(text: String, formatted: Boolean) {
        val prepared = DictationText.insertion(currentContext(), text, formatted)
        // An empty insertion commits nothing.
        if (prepared.isNotEmpty()) insertFromPanel(prepared)
    }

    /** The second tap: asks the recognizer for its last words, bounded by a timeout. */
    private fun finishDictation() {
        // Repeated taps while the finish is pending are ignored, so the timeout is not pushed
        // back.
        if (!dictationSession.listening || dictationFinishing) return
        dictationFinishing = true
        handler.removeCallbacks(dictationListenAgain)
        // Give the route a bounded time to deliver its final words.
        dictation?.finish()
        handler.removeCallbacks(dictationFinishTimeout)
        // If neither an Insert nor a Stop step arrives within 1.5 s, dictationFinishTimeout ends
        // the session.
        handler.postDelayed(dictationFinishTimeout, 1_500)
    }

    /** Stops listening at once. With [finish], the words heard so far are committed;
     *  otherwise they are dropped. */
    private fun stopDictationNow(finish: Boolean = true) {
        // The timeout is cleared even when not listening, so a stale one cannot end a later
        // session.
        handler.removeCallbacks(dictationFinishTimeout)
        if (!dictationSession.listening) return
        // stop() hands back the unfinished live text. It is committed only with finish,
        // unformatted, and is otherwise discarded.
        val liveText = dictationSession.stop()
        // Records why dictation ended: KEY for a stop with commit, FIELD when the field or window
        // went away.
        dictationLastEnd = if (finish) "KEY" else "FIELD"
        dictation?.close()
        if (finish && liveText.isNotEmpty()) commitDictated(liveText, formatted = false)
        endDictation(null)
    }

    private fun endDictation(message: String?) {
        handler.removeCallbacks(dictationListenAgain)
        dictationSession.stop()
        dictation?.close()
        dictationFinishing = false
        updateVoiceButton()
        // Messages stay for 4 s. A silent end is announced only while the input view is shown.
        if (message != null) showProposalMessage(message, 4000L)
        else if (viewShown) {
            // A silent end: announce it and refresh the strip.
            toolsHandle?.announceForAccessibility(getString(R.string.voice_stopped))
            scheduleRefresh()
        }
    }

    /** Hands the field to the user's voice input method. */
    private fun handOffToVoiceInput() {
        // Without a target input method the tap does nothing.
        val imeId = voiceInputMethod?.inputMethod?.id ?: return
        val subtype = voiceInputMethod?.voiceSubtype
        // Switching input methods from here needs API 28.
        if (Build.VERSION.SDK_INT < 28) return
        // An exception from the switch shows the hand-off failure message instead of reaching the
        // caller.
        val failed = runCatching {
            if (subtype != null) {
                switchInputMethod(imeId, subtype)
            } else {
                switchInputMethod(imeId)
            }
        }.isFailure
        if (failed) {
            showProposalMessage(
                getString(R.string.voice_handoff_failed),
                4000L,
            )
        }
    }

    /* Inline autofill suggestion chips. */

    override fun onCreateInlineSuggestionsRequest(uiExtras: Bundle): InlineSuggestionsRequest? {
        val autofill = inlineAutofill ?: return null
        // Each new request starts with nothing typed against it.
        inlineTyped = false
        // With the setting off, chips already shown are cleared and the request is declined.
        if (!KeyboardSettings.passwordManagerSuggestions(this)) {
            autofill.clear()
            return null
        }
        // Infix `and` binds tighter than `==`, so the night bits are masked out first and then
        // compared with UI_MODE_NIGHT_YES.
        val dark = resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        return autofill.request(
            uiExtras, dp(36), dark,
            getColor(R.color.kb_on_key), getColor(R.color.kb_hint),
        )
    }

    override fun onInlineSuggestionsResponse(response: InlineSuggestionsResponse): Boolean {
        // Without an autofill helper the response is not taken.
        return inlineAutofill?.response(response) ?: false
    }

    /** Moves the current chips into the strip or the Passwords panel. */
    fun attachInlineChips() {
        // The strip is refreshed only when the chips appear or disappear.
        val wasShowing = inlineRow?.visibility == View.VISIBLE
        if (panel == KeyboardPanel.PASSWORDS) {
            // The chips render inside the Passwords panel while it is open.
            renderPasswordsPanel()
        } else {
            inlineRow?.let { inlineAutofill?.attach(it) }
        }
        updateSlotVisibility()
        updatePasswordsDot()
        if (wasShowing != (inlineRow?.visibility == View.VISIBLE)) scheduleRefresh()
    }

    /** A tapped chip fills the field, so the Passwords panel closes and focus
     *  returns to the strip. */
    fun inlineChipTapped() {
        // A tap outside the Passwords panel leaves the panel state alone.
        if (panel != KeyboardPanel.PASSWORDS) {
            return
        }
        closePanel()
        TalkBackFocus.moveTo(toolsHandle)
    }

    private fun renderPasswordsPanel() {
        if (panel != KeyboardPanel.PASSWORDS) {
            return
        }
        val panelView = passwordsPanel ?: return
        inlineAutofill?.attach(panelView.chips)
        val managerPackage = passwordManager()
        val accessibility =
            (
                getSystemService(AccessibilityManager::class.java)
                    ?.isTouchExplorationEnabled == true
            )
        val passwordState =
            PasswordsTile.state(
                inlineAutofill?.drawn ?: 0,
                inlineAutofill?.count ?: 0,
                KeyboardSettings.passwordManagerSuggestions(this),
                accessibility,
                managerPackage,
            )
        val opens =
            PasswordsTile.opens(
                managerPackage,
                managerLaunch(managerPackage) != null,
            )
        val opensTitle =
            when (opens) {
                PasswordsTile.Opens.MANAGER_APP ->
                    managerName(managerPackage)?.let { name ->
                        getString(R.string.passwords_open, name)
                    } ?: getString(R.string.passwords_open_manager)

                PasswordsTile.Opens.AUTOFILL_SETTINGS ->
                    getString(R.string.passwords_autofill_settings)
            }
        panelView.show(passwordState, opensTitle)
    }

    private fun passwordManager(): String? {
        // A failed read of the autofill setting counts as no service.
        val serviceSetting =
            runCatching {
                Settings.Secure.getString(
                    contentResolver,
                    Settings.Secure.AUTOFILL_SERVICE,
                )
            }.getOrNull()
        return PasswordsTile.managerPackage(serviceSetting)
    }

    private fun managerLaunch(manager: String?): Intent? {
        if (manager == null) {
            return null
        }
        return runCatching {
            // A lookup failure counts as no launch intent.
            packageManager.getLaunchIntentForPackage(manager)
        }.getOrNull()
    }

    private fun managerName(manager: String?): String? {
        if (manager == null) {
            return null
        }
        // An unknown package or a blank label gives null.
        return runCatching {
            packageManager.getApplicationLabel(
                packageManager.getApplicationInfo(
                    manager,
                    0,
                ),
            ).toString()
        }.getOrNull()?.takeIf { label ->
            label.isNotBlank()
        }
    }

    companion object
}
