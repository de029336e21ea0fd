package dev.localtype.keyboard

import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

// This file shows part 15 of 37 of the input method service class. This part covers paste
// cleanup and its undo, the notice display, and the emoji search mode. The members that this
// part uses but declares elsewhere are listed here:
//   private val emojiPopup: SuggestionPopup
//   private val recentEmoji: RecentEmoji
//   private val emojiBoosts: Map<String, List<String>>
//   private fun setShift(state: KeyboardView.ShiftState)
//   private fun setMode(newMode: KeyboardLayout.Mode)
//   private fun applyLayout(z: Boolean = false)
//   private fun closePanel()
//   private fun setKeysVisible(visible: Boolean)
//   private fun insertFromPanel(text: String): Boolean
//   private fun insertExternalText(s: String, selection: EffectsSelection? = null): VerifiedWordTransaction.Insertion
//   private fun enterLabel(info: EditorInfo): String
//   private fun updateSlotVisibility()
//   private fun dismissProposal()
//   private fun scheduleRefresh()
//   private fun updateLead()
//   private fun syncLearnedState()
//   private fun readEditorSnapshot(i: Int = 0): VerifiedWordTransaction.Snapshot?
//   private fun undoAutocorrect(): Boolean
//   private fun hideCorrectionFeedback()
//   private fun hideGestureNotice()
//   private fun updateVoiceButton()
//   private fun revisitTrace(reason: CorrectionDiagnostics.Revisit)
//   internal fun dp(value: Int): Int
//   private class AutoCorrection
//   private class FreshClip
//   private class ProofreadProposal
class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {

    private var stripOff: TypingRules.StripOff? = null

    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private lateinit var language: LanguageProfile


    /** True while proofreading is running. */
    private var proofreading = false
    private var proposal: ProofreadProposal? = null

    private var pasteClip: FreshClip? = null
    private var lastAutocorrect: AutoCorrection? = null
    private var noticesShown = 0
    private var stripNotice: String? = null

    private var proposalRow: LinearLayout? = null

    private lateinit var stripHeight: StripHeight
    private lateinit var mode: KeyboardLayout.Mode
    private lateinit var shiftState: KeyboardView.ShiftState
    private var learningAllowed = false
    private var keyboardView: KeyboardView? = null

    private var correctionRow: LinearLayout? = null
    private var correctionText: TextView? = null
    private var correctionAction: TextView? = null
    private var cleanLinks = false
    private var notice: NoticeRules.Message? = null
    private var noticePlace: NoticeRules.Place? = null
    private var linkNotice = false
    private var savedTitleNotice = false

    private var headerNotice: TextView? = null

    private var noticeText: TextView? = null

    /** A link cleaned on insert, whose undo is honoured only while the caret stays put. */
    private class CleanedPaste(val undo: AutoCorrection, val caret: Int)
    private var cleanedPaste: CleanedPaste? = null

    private var panel: KeyboardPanel? = null
    private var keyArea: KeyArea? = null
    private var panelHeader: FrameLayout? = null
    private var emojiPanelRoot: View? = null
    private var emojiPanel: EmojiPanel? = null
    private var emojiInventory: EmojiInventory? = null
    private var emojiLoading = false

    private var savedPanel: SavedTextPanel? = null

    private var emojiQuery: String? = null
    private lateinit var emojiSearchMode: KeyboardLayout.Mode
    private lateinit var emojiSearchShift: KeyboardView.ShiftState

    private var emojiSearchHeight = 0

    private var inputIsSensitive = false

    private val hideCorrectionMessage =
        Runnable { hideCorrectionFeedback() }

    private val hideNoticeMessage = Runnable { hideNotice() }
    private val hideLinkMessage = Runnable { hideLinkNotice() }
    private val restoreSavedTitle = Runnable {
        savedPanel?.header?.text = getString(R.string.panel_saved_text)
        savedTitleNotice = false
    }

    /**
     * Paste, cleaning links when that setting is on or when asked. Undo puts
     * back the literal paste.
     */
    private fun insertPasted(text: String, asked: Boolean): VerifiedWordTransaction.Insertion {
        // && binds tighter than ||, so text passes through unchanged when neither the setting nor
        // the request asks for cleaning, and always in a sensitive field or when TERMINAL
        // strip-off is set, even if asked.
        val cleanedText = if (!cleanLinks && !asked || inputIsSensitive ||
            stripOff == TypingRules.StripOff.TERMINAL
        ) {
            text
        } else {
            LinkCleaner.clean(text)
        }
        // Identity, not equality: the paste counts as cleaned only when clean returned a different
        // String object from the one passed in.
        val borrowed = cleanedText !== text
        val outcome = insertExternalText(cleanedText)
        // An undo is offered only when cleaning changed the text, the insert was APPLIED and the
        // selection after it is collapsed; otherwise no undo is kept and no notice is shown.
        val caret = if (!borrowed || outcome != VerifiedWordTransaction.Insertion.APPLIED) {
            null
        } else {
            readEditorSnapshot()?.selection?.takeIf { it.collapsed }?.end
        }
        if (caret != null) {
            cleanedPaste = CleanedPaste(AutoCorrection(text, cleanedText, false), caret)
            showLinkCleaned()
        }
        return outcome
    }

    /** The paste description, telling whether pasting the clip will clean links. */
    private fun pasteDescription(): Int {
        val clip = pasteClip
        val text = clip?.text
        if (text == null) return R.string.paste_description
        if (!cleanLinks || inputIsSensitive || stripOff == TypingRules.StripOff.TERMINAL) {
            return R.string.paste_description
        }
        // One-entry cache keyed by clip text, so LinkCleaner runs again only when the clip's text
        // changes.
        var check = pasteCleanCheck
        if (check != null && check.first != text) check = null
        if (check == null) {
            val cleaned = LinkCleaner.clean(text) !== text
            pasteCleanCheck = text to cleaned
            return if (cleaned) R.string.paste_clean_description else R.string.paste_description
        }
        return if (check.second) R.string.paste_clean_description else R.string.paste_description
    }

    private var pasteCleanCheck: Pair<String, Boolean>? = null

    /** Tells that a pasted link was cleaned, in the Saved text title or in the correction row. */
    private fun showLinkCleaned() {
        if (panel == KeyboardPanel.SAVED) {
            showSavedTitle(getString(R.string.link_cleaned_panel))
            return
        }
        // The correction row is shared, so the notice is dropped while a panel, a proofread or a
        // proposal holds the strip; the undo stays in cleanedPaste anyway.
        if (panel == null && !proofreading && proposal == null &&
            proposalRow?.visibility != View.VISIBLE
        ) {
            hideGestureNotice()
            linkNotice = true
            correctionAction?.visibility = View.VISIBLE
            correctionText?.text = getString(R.string.link_cleaned)
            correctionText?.contentDescription = getString(R.string.link_cleaned)
            correctionAction?.text = getString(R.string.correction_undo)
            correctionAction?.contentDescription = getString(R.string.correction_undo)
            correctionRow?.visibility = View.VISIBLE
            updateSlotVisibility()
            updateLead()
            // Cancels any pending hide of correction feedback, which would otherwise clear this
            // notice early, and restarts the 4 s link timer on every cleaned paste.
            handler.removeCallbacks(hideCorrectionMessage)
            handler.removeCallbacks(hideLinkMessage)
            handler.postDelayed(hideLinkMessage, 4000)
        }
    }

    /** Shows a message briefly in the Saved text panel's header. */
    private fun showSavedTitle(message: String) {
        val title = savedPanel?.header ?: return
        title.text = message
        title.announceForAccessibility(message)
        savedTitleNotice = true
        handler.removeCallbacks(restoreSavedTitle)
        handler.postDelayed(restoreSavedTitle, noticeMillis())
    }


    private fun showNotice(message: NoticeRules.Message) {
        // Only one notice at a time: the previous one and its timer go first.
        hideNotice()
        val resource = when (message) {
            NoticeRules.Message.REFUSED -> R.string.insert_refused
            NoticeRules.Message.UNVERIFIED -> R.string.insert_unverified
            NoticeRules.Message.SWIPE_OFF_HERE -> R.string.swipe_off_here
            NoticeRules.Message.SWIPE_NEW_WORD -> R.string.swipe_new_word
            NoticeRules.Message.SWIPE_SELECTION -> R.string.swipe_selection
            NoticeRules.Message.SWIPE_LANGUAGE -> R.string.swipe_english_only
            NoticeRules.Message.LANGUAGE ->
                if (language.english || !language.words) R.string.language_now
                else R.string.language_now_experimental
            NoticeRules.Message.TOOL_PINNED -> R.string.tool_pinned
            NoticeRules.Message.TOOL_UNPINNED -> R.string.tool_unpinned
            NoticeRules.Message.TOOLS_ROW_FULL -> R.string.tools_row_full
            NoticeRules.Message.NOT_OPENED -> R.string.passwords_not_opened
            NoticeRules.Message.EFFECT_SOURCE_CHANGED -> R.string.text_effects_source_changed
            NoticeRules.Message.COPY_FAILED -> R.string.local_tool_copy_failed
        }
        // Every message gets the language name; a format string without a placeholder ignores the
        // extra argument.
        val text = getString(resource, language.nativeName)
        val place = NoticeRules.place(panel)
        when (place) {
            NoticeRules.Place.OVER_HEADER -> {
                // Returning here leaves notice unset and posts no hide timer.
                val header = panelHeader ?: return
                val view = headerNotice ?: noticeView().also {
                    it.setBackgroundColor(getColor(R.color.kb_background))
                    it.setOnClickListener { hideNotice() }
                    ViewCompat.replaceAccessibilityAction(
                        it, AccessibilityNodeInfoCompat.AccessibilityActionCompat
                            .ACTION_CLICK, getString(R.string.notice_dismiss), null
                    )
                    headerNotice = it
                }
                view.text = text
                (view.parent as? ViewGroup)?.removeView(view)
                header.addView(view, FrameLayout.LayoutParams(-1, -1))
                view.announceForAccessibility(text)
            }
            NoticeRules.Place.SAVED_TITLE -> showSavedTitle(text)
            NoticeRules.Place.STATUS_ROW -> {
                // The status row shares the strip with the link notice, correction feedback and
                // proposals, so they are cleared first.
                hideLinkNotice()
                hideCorrectionFeedback()
                dismissProposal()
                stripNotice = text
                updateVoiceButton()
                noticeText?.announceForAccessibility(text)
            }
        }
        notice = message
        noticePlace = place
        noticesShown++
        handler.postDelayed(hideNoticeMessage, noticeMillis())
    }

    private fun hideNotice() {
        // Restored even when notice is null, because showLinkCleaned uses the Saved title without
        // setting notice.
        if (savedTitleNotice) {
            handler.removeCallbacks(restoreSavedTitle)
            restoreSavedTitle.run()
        }
        if (notice == null) return
        notice = null
        handler.removeCallbacks(hideNoticeMessage)
        headerNotice?.let { (it.parent as? ViewGroup)?.removeView(it) }
        if (stripNotice != null) {
            stripNotice = null
            updateVoiceButton()
        }
    }

    private fun noticeView() = TextView(this).apply {
        setTextColor(getColor(R.color.kb_on_key))
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(8), 0, dp(8), 0)
        readFromStart()
    }

    /** Holds a notice to two lines, ending in an ellipsis when it runs longer. */
    private fun TextView.readFromStart() {
        sentenceSize()
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }

    /** Sizes the text so that two lines fit in the strip. */
    private fun TextView.sentenceSize() {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        val lineHeight = paint.fontMetricsInt.let { it.bottom - it.top + it.descent - it.ascent }
        // Sizes are in px here: the 14 sp size converted by the view, the measured height and the
        // strip height via dp.
        setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            NoticeRules.twoLineSize(textSize, lineHeight, dp(stripHeight.dp))
        )
    }

    /** How long a notice stays, as the accessibility settings recommend. */
    private fun noticeMillis(): Long {
        // Below API 29 there is no recommended timeout to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 4_000
        // The user's accessibility settings can lengthen the 4 s default; a missing service falls
        // back to 4 s.
        val recommended = getSystemService(AccessibilityManager::class.java)
            ?.getRecommendedTimeoutMillis(4_000, AccessibilityManager.FLAG_CONTENT_TEXT)
            ?: 4_000
        return recommended.toLong()
    }

    private fun hideLinkNotice() {
        if (!linkNotice) return
        linkNotice = false
        handler.removeCallbacks(hideLinkMessage)
        hideCorrectionFeedback()
    }

    private fun takeCleanedPaste(): AutoCorrection? {
        // Cleared before the caret check, so the undo works once at most and is dropped as soon as
        // the caret has moved.
        val cleaned = cleanedPaste ?: return null
        cleanedPaste = null
        // The undo is honoured only while the caret has not moved since the paste.
        return if (LinkCleaner.caretUnmoved(cleaned.caret, readEditorSnapshot()?.selection)) {
            cleaned.undo
        } else null
    }

    private fun undoLinkCleaning() {
        // Taken before hiding, and the link notice is hidden even when the undo is no longer
        // honoured.
        val correction = takeCleanedPaste()
        hideLinkNotice()
        if (correction == null) return
        // Undo reuses the autocorrect path, so the cleaned paste is swapped in as the last
        // autocorrection first.
        lastAutocorrect = correction
        if (undoAutocorrect()) {
            revisitTrace(CorrectionDiagnostics.Revisit.UNDO)
            scheduleRefresh()
        }
    }

    internal fun insertPanelEmoji(emoji: String) {
        if (insertFromPanel(emoji)) rememberEmoji(emoji)
    }

    private fun rememberEmoji(emoji: String) {
        // Nothing is recorded when learning is not allowed; learned state is synced before
        // recording.
        if (!learningAllowed) return
        syncLearnedState()
        recentEmoji.record(emoji)
    }

    private fun startEmojiSearch(initial: String = "") {
        val panel = emojiPanel ?: return
        val header = panelHeader ?: return
        // Only from the emoji panel and only once; a second start would overwrite the saved mode
        // and shift with LETTERS/OFF.
        if (this.panel != KeyboardPanel.EMOJI || emojiQuery != null) return
        emojiPopup.dismiss()
        // Saved so stopEmojiSearch can put back the layout the user had.
        emojiSearchMode = mode
        emojiSearchShift = shiftState
        // The pinned height if positive, else the keyboard's height, else 0; endEmojiSearch pins
        // the panel back to it.
        emojiSearchHeight = keyArea?.pinnedHeight?.takeIf { it > 0 }
            ?: keyboardView?.height ?: 0
        emojiQuery = initial
        emojiPanelRoot?.visibility = View.GONE
        // Unpinned so the key area can take the letters keyboard's own height while searching.
        keyArea?.pinnedHeight = 0
        setKeysVisible(true)
        setMode(KeyboardLayout.Mode.LETTERS)
        setShift(KeyboardView.ShiftState.OFF)
        // The mode change may alter the enter key, so its label is set again for the current
        // editor.
        keyboardView?.setEnterLabel(enterLabel(currentInputEditorInfo))
        header.removeAllViews()
        header.addView(panel.searchBar, FrameLayout.LayoutParams(-1, -1))
        panel.showSearch(initial, emojiBoosts)
        // Move TalkBack's focus to the search query.
        TalkBackFocus.moveTo(panel.queryView)
    }

    internal fun endEmojiSearch() {
        if (emojiQuery == null || panel != KeyboardPanel.EMOJI) return
        // The layout is restored before the panel; if the panel or header is gone, the panel is
        // closed instead.
        stopEmojiSearch()
        val panel = emojiPanel ?: run { closePanel(); return }
        val header = panelHeader ?: run { closePanel(); return }
        // A saved height of 0 falls back to the keyboard's current height.
        keyArea?.pinnedHeight =
            if (emojiSearchHeight > 0) emojiSearchHeight else keyboardView?.height ?: 0
        setKeysVisible(false)
        header.removeAllViews()
        header.addView(panel.header, FrameLayout.LayoutParams(-1, -1))
        panel.show(emojiInventory, recentEmoji.items, emojiLoading)
        emojiPanelRoot?.visibility = View.VISIBLE
        // Move TalkBack's focus back to the search button.
        TalkBackFocus.moveTo(panel.searchButton)
    }

    private fun stopEmojiSearch() {
        if (emojiQuery == null) return
        emojiQuery = null
        emojiPanel?.hideSearch()
        // Assigned directly and laid out once with applyLayout rather than through setMode and
        // setShift.
        shiftState = emojiSearchShift
        mode = emojiSearchMode
        applyLayout()
        keyboardView?.setEnterLabel(enterLabel(currentInputEditorInfo))
    }
}
