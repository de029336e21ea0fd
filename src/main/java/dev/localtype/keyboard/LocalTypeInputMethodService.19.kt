package dev.localtype.keyboard

import android.graphics.Typeface
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.view.ViewCompat

class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {

    private var proposal: ProofreadProposal? = null
    // Accessibility action id registered on the lead button; -1 when none is registered.
    private var leadHoldAction = -1
    private var leadHoldLabel = 0

    private var lastAutocorrect: AutoCorrection? = null
    @Volatile
    private var emojiSuggestions: EmojiSuggestions = EmojiSuggestions.EMPTY
    private var emojiSlot = -1
    private var emojiOptions: List<String> = emptyList()

    private var pastedClipStamp = 0L

    private var suggestionsEnabled = true
    private var fieldWantsSuggestions = true
    private val slotViews = mutableListOf<View>()

    private val handler = Handler(Looper.getMainLooper())
    private val editorEdits = EditorEditState()
    private val recentCorrection = RecentWordCorrection()
    private val dismissMessageRunnable = Runnable { dismissProposal() }

    private var autoSpaced = false
    private var destroyed = false
    private var expansion: Expansions.Offer? = null
    private var keyboardView: KeyboardView? = null
    private var leadButton: ImageView? = null
    private lateinit var localModel: AdaptiveNgramModel
    private var modelRunning = false
    private var panel: KeyboardPanel? = null
    private var pasteClip: FreshClip? = null
    private var proofreading = false
    private var stripOff: TypingRules.StripOff? = null
    private var toolsOpen = false

    private var hostChip: TextView? = null
    private var inlineRow: InlineChipRow? = null
    private var inlineAutofill: InlineAutofill? = null
    private var inlineTyped = false
    private var privateNotice: TextView? = null
    private var selectionProofread: TextView? = null
    private var selectionProofreadEligible = false
    private var correctionRow: LinearLayout? = null
    private var voiceRow: LinearLayout? = null
    private var toolRow: LinearLayout? = null
    private var proposalRow: LinearLayout? = null
    private var proposalText: TextView? = null
    private var proposalApply: View? = null
    private var proposalSettings: TextView? = null

    private fun setProposalVisible(visible: Boolean) {
        val row = proposalRow ?: return
        if (visible) {
            hideGestureNotice()
            hideCorrectionFeedback()
            hideNotice()
        }
        row.visibility = if (visible) View.VISIBLE else View.GONE
        updateSlotVisibility()
    }

    /**
     * Surfaces are shown by priority. A panel or the proposal, correction or voice row hides
     * everything else. The tool row comes next, and only when no such surface is open. After that,
     * inline autofill, the host chip, the private notice and the selection proofread action are
     * each shown only if nothing earlier in that chain is open. Slots show only when none of these
     * is open and the strip is not blocked.
     */
    private fun updateSlotVisibility() {
        val panelOpen = panel != null
        val dedicatedSurfaceOpen = panelOpen ||
            proposalRow?.visibility == View.VISIBLE ||
            correctionRow?.visibility == View.VISIBLE ||
            voiceRow?.visibility == View.VISIBLE
        val toolbarOpen = toolsOpen && !dedicatedSurfaceOpen
        // Measured before the visibility is assigned, so the lead is updated only when the tool
        // row actually flips.
        val toolbarChanged = (toolRow?.visibility == View.VISIBLE) != toolbarOpen
        toolRow?.visibility = if (toolbarOpen) View.VISIBLE else View.GONE
        if (toolbarChanged) updateLead()
        if (toolbarOpen) {
            inlineRow?.visibility = View.GONE
            hostChip?.visibility = View.GONE
            privateNotice?.visibility = View.GONE
            selectionProofread?.visibility = View.GONE
            slotViews.forEach { it.visibility = View.GONE }
            return
        }
        val autofill = inlineAutofill
        // A blocked strip counts only when stripOff is null.
        val blocked = stripOff == null && blockedLoadFailed()
        val inlineOpen = !dedicatedSurfaceOpen &&
            !blocked &&
            autofill != null &&
            InlineRowRules.shows(autofill.count, autofill.unpinned, stripOff == null, inlineTyped)
        inlineRow?.visibility = if (inlineOpen) View.VISIBLE else View.GONE
        val hostOpen = !dedicatedSurfaceOpen && !inlineOpen && stripOff != null && expansion != null
        hostChip?.visibility = if (hostOpen) View.VISIBLE else View.GONE
        val noticeOpen = !dedicatedSurfaceOpen && !inlineOpen && !hostOpen && (stripOff != null || blocked)
        privateNotice?.visibility = if (noticeOpen) View.VISIBLE else View.GONE
        val actionOpen = !dedicatedSurfaceOpen && !inlineOpen && stripOff == null && !blocked &&
            selectionProofreadEligible && suggestionsEnabled && fieldWantsSuggestions
        selectionProofread?.visibility = if (actionOpen) View.VISIBLE else View.GONE
        slotViews.forEach {
            it.visibility = if (dedicatedSurfaceOpen || actionOpen ||
                    inlineOpen || hostOpen || noticeOpen || blocked
            ) View.GONE else View.VISIBLE
        }
    }

    private fun showProposalMessage(message: String, autoDismissMs: Long = 0L) {
        proposal = null
        proposalText?.readFromStart()
        proposalText?.text = message
        proposalText?.contentDescription = null
        proposalApply?.visibility = View.GONE
        proposalSettings?.visibility = View.GONE
        setProposalVisible(true)
        // Cancels an earlier message's timer so it cannot close this one. A delay of 0 keeps the
        // message until something dismisses it.
        handler.removeCallbacks(dismissMessageRunnable)
        if (autoDismissMs > 0L) handler.postDelayed(dismissMessageRunnable, autoDismissMs)
    }

    private fun showProposal(value: ProofreadProposal) {
        proposal = value
        // Clears any pending auto-dismiss left by an earlier message, so the proposal is not
        // closed by that timer.
        handler.removeCallbacks(dismissMessageRunnable)
        val accent = getColor(R.color.kb_accent)
        val text = SpannableStringBuilder()
        // Changed segments are drawn bold in the accent colour.
        Proofreading.diff(value.original, value.corrected).forEachIndexed { index, segment ->
            if (index > 0) text.append(' ')
            val start = text.length
            text.append(segment.text)
            if (segment.changed) {
                text.setSpan(ForegroundColorSpan(accent), start, text.length, 0)
                text.setSpan(StyleSpan(Typeface.BOLD), start, text.length, 0)
            }
        }
        proposalText?.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            maxLines = 1
            // Truncating at the start keeps the end of the sentence, nearest the cursor, visible
            // on one line.
            ellipsize = TextUtils.TruncateAt.START
            this.text = text
            // The full corrected text is spoken, since the shown line may be cut off and the spans
            // carry no meaning for speech.
            contentDescription = getString(
                R.string.proofread_proposal_description,
                value.corrected
            )
        }
        proposalApply?.visibility = View.VISIBLE
        proposalSettings?.visibility = View.GONE
        setProposalVisible(true)
    }

    private fun applyProposal() {
        val value = proposal ?: return dismissProposal()
        val request = value.request
        // The proposal applies only if the editor generation and current text still match the
        // request it was built from; otherwise it is dropped without editing.
        if (!request.matches(editorEdits.generation, readEditorSnapshot(600))) {
            dismissProposal()
            return
        }
        val replacement = request.replacement(value.corrected)
        val applied = applyWordReplacement(replacement, snapshot = request.snapshot, limit = 600)
        // Only an exact match is recorded as the last correction. A partial or failed edit clears
        // it and shows the unverified notice below.
        if (applied == replacement) {
            lastAutocorrect = AutoCorrection(
                request.replaced,
                replacement.text,
                false
            )
            autoSpaced = false
            revisitTrace(CorrectionDiagnostics.Revisit.PROOFREAD)
        } else {
            lastAutocorrect = null
        }
        dismissProposal()
        if (applied != replacement) showNotice(NoticeRules.Message.UNVERIFIED)
        updateShiftFromEditor()
        TalkBackFocus.moveTo(leadButton)
    }

    private fun dismissProposal() {
        proposal = null
        handler.removeCallbacks(dismissMessageRunnable)
        // Refreshes only when the row was really showing, so repeated dismissals cost nothing.
        if (proposalRow?.visibility == View.VISIBLE) {
            setProposalVisible(false)
            scheduleRefresh()
        }
    }

    // A pending undo of the recent correction takes the tap, unless a proofread is
    // running or proposed; otherwise the tap does the lead button's usual job.
    private fun onLeadTapped() {
        if (recentCorrection.hasUndo(SystemClock.uptimeMillis()) && !proofreading && proposal == null) {
            undoRecentCorrection()
            return
        }
        onLeadOriginalTapped()
    }

    private fun onLeadOriginalTapped() {
        if (pasteClip != null) {
            // If the clip text can no longer be read, the paste offer is dropped.
            val text = freshClipText() ?: run {
                pasteClip = null
                scheduleRefresh()
                return
            }
            val stamp = clipStamp()
            // A rejected insertion keeps the clip offered. Any other outcome records the clip
            // stamp and clears the offer.
            if (insertPasted(text.text) != VerifiedWordTransaction.Insertion.REJECTED) {
                pastedClipStamp = stamp
                pasteClip = null
            }
            return
        }
        // No generation while suggestions are off or a run is already in progress.
        if (!suggestionsEnabled || modelRunning) return
        generateOnTap()
    }

    private fun onLeadHeld() {
        val now = SystemClock.uptimeMillis()
        // While an undo is pending, a tap performs the undo. Holding therefore opens a menu
        // offering what the tap would otherwise have done, plus proofread and saved text.
        if (recentCorrection.hasUndo(now)) {
            val menu = PopupMenu(this, leadButton)
            if (pasteClip != null || sparkleShown()) {
                menu.menu.add(
                    if (pasteClip != null) R.string.paste_description else R.string.model_trigger
                ).setOnMenuItemClickListener {
                    onLeadOriginalTapped()
                    true
                }
            }
            if (toolsField().proofread) {
                menu.menu.add(R.string.proofread_action).setOnMenuItemClickListener {
                    proofreadSentence()
                    true
                }
            }
            menu.menu.add(R.string.saved_text).setOnMenuItemClickListener {
                openSavedPanel()
                true
            }
            menu.show()
            return
        }
        val clip = pasteClip ?: run {
            proofreadSentence()
            return
        }
        // A clip that may not be kept is not saved; a message shows for 2.5 s instead.
        if (!clip.mayKeep) {
            showProposalMessage(getString(R.string.saved_text_private_copy), 2500)
            return
        }
        SavedTextStore.open(this) { store ->
            if (!destroyed && store.save(clip.text)) openSavedPanel(justSaved = true)
        }
    }

    private fun updateLeadHoldAction() {
        val button = leadButton ?: return
        val labelRes = when {
            recentCorrection.hasUndo(SystemClock.uptimeMillis()) -> R.string.correction_more_actions
            pasteClip != null -> R.string.saved_text_save_copy
            fieldWantsSuggestions && getFoundationAllowed() &&
                TypingRules.proofreadsOnHold(currentInputEditorInfo?.inputType ?: 0) ->
                R.string.proofread_action
            else -> -1
        }
        // The label is compared so the accessibility action is not re-registered when nothing
        // changed.
        if (labelRes == leadHoldLabel) return
        // The old action is removed first, so at most one hold action is registered on the button.
        if (leadHoldAction != -1) {
            ViewCompat.removeAccessibilityAction(button, leadHoldAction)
        }
        leadHoldLabel = labelRes
        leadHoldAction = if (labelRes == -1) -1 else {
            ViewCompat.addAccessibilityAction(button, getString(labelRes)) { _, _ ->
                onLeadHeld()
                true
            }
        }
    }

    private fun showEmojiVariants(slot: Int, view: View): Boolean {
        // Variants show only for the slot currently holding the emoji suggestion, and only when
        // there are at least two options.
        if (slot != emojiSlot || emojiOptions.size < 2) return false
        KeyHaptics.perform(keyboardView, 0)
        getEmojiPopup().show(
            view,
            emojiOptions,
            describe = { getString(R.string.emoji_insert_description, it) },
            actionLabel = getString(R.string.emoji_variants_action)
        ) { insertEmoji(it) }
        return true
    }

    // Replaces the matched text and its trailing text with the emoji, adding a space
    // when nothing trailed the match.
    private fun insertEmoji(emoji: String): Boolean {
        if (!suggestionsEnabled || currentInputConnection == null) return false
        // With a selection, the emoji goes through the panel path and no suggestion matching is
        // done.
        if (hasEditorSelection()) {
            val inserted = insertFromPanel(emoji)
            if (inserted) rememberEmoji(emoji)
            return inserted
        }
        val snapshot = editorSnapshot() ?: return false
        val activeRun = localModel.activePrefix(snapshot.before)
        val suggestion = emojiSuggestions
            .match(snapshot.before, activeRun, maxOutputs = 8, correction = correctionFor(snapshot.before, activeRun))
            ?: return false
        if (emoji !in suggestion.options) return false

        KeyHaptics.perform(keyboardView, 3)
        // For example, replaceLength 3 with trailing " " replaces the last 4 characters before the
        // cursor.
        val suffix = suggestion.replaceLength + suggestion.trailing.length
        val replaced = snapshot.before.takeLast(suffix)
        // Aborts if less text precedes the cursor than the match expects.
        if (replaced.length != suffix) return false
        val text = emoji + suggestion.trailing.ifEmpty { " " }
        applyWordReplacement(
            WordEdits.Replacement(replaced.length, 0, text),
            snapshot = snapshot
        ) ?: return false
        lastAutocorrect = AutoCorrection(replaced, text, false)
        // Marks the space as auto-added only when this method supplied it.
        autoSpaced = suggestion.trailing.isEmpty()
        revisitTrace(CorrectionDiagnostics.Revisit.RECENT_REPAIR)
        rememberEmoji(emoji)
        scheduleRefresh()
        return true
    }
}
