package dev.localtype.keyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.inputmethodservice.InputMethodService
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs

class LocalTypeInputMethodService :
    InputMethodService(),
    KeyboardView.Listener {

    private var emojiQuery: String? = null
    private var emojiPanel: EmojiPanel? = null
    private var mode = KeyboardLayout.Mode.LETTERS
    private var shiftState = KeyboardView.ShiftState.OFF
    private var localInputMode = KeyboardLayout.Mode.LETTERS
    private var localInputShift = KeyboardView.ShiftState.OFF
    private var localInputKind: KeyboardPanel? = null
    private var localInputHeader: TextView? = null
    private var panel: KeyboardPanel? = null
    private var panelHeader: FrameLayout? = null
    private var keyArea: KeyArea? = null
    private var keyboardView: KeyboardView? = null
    private var symbolQuery = ""
    private var effectsSource = ""
    private var effectsSelection: EffectsSelection? = null
    private var effectsEditorSelection: EffectsSelection? = null
    private var effectsPanelRoot: View? = null
    private var candidateStripView: LinearLayout? = null
    private val candidateViews = mutableListOf<TextView>()
    private var stripHeight: StripHeight? = null
    private var noticeText: TextView? = null
    private var headerNotice: TextView? = null
    private var proposalSettings: TextView? = null
    private var symbolsPanel: SymbolToolsPanel? = null
    private var effectsPanel: TextEffectsPanel? = null

    private fun searchKey(action: KeyAction) {
        // Keys are handled here only while an emoji search query exists.
        val query = emojiQuery ?: return
        when (action) {
            KeyAction.Enter -> endEmojiSearch()

            KeyAction.Shift -> toggleShift()

            KeyAction.Space,
            is KeyAction.Text,
            KeyAction.Backspace,
            -> {
                val effective = if (action is KeyAction.Text && shiftState != KeyboardView.ShiftState.OFF) {
                    KeyAction.Text(TypingRules.shifted(action.value))
                } else {
                    action
                }
                val updated = EmojiSearch.edit(query, effective) ?: return
                // As in the character tools, one-shot shift is released only after an accepted
                // character. Other non-off states persist.
                if (action is KeyAction.Text && shiftState == KeyboardView.ShiftState.ON) {
                    setShift(KeyboardView.ShiftState.OFF)
                }
                emojiQuery = updated
                emojiPanel?.showSearch(updated, getEmojiBoosts())
            }

            KeyAction.ToSymbols -> setMode(KeyboardLayout.Mode.SYMBOLS)
            KeyAction.ToMoreSymbols -> setMode(KeyboardLayout.Mode.MORE_SYMBOLS)
            KeyAction.ToLetters, KeyAction.ToFieldLayout -> setMode(KeyboardLayout.Mode.LETTERS)
            KeyAction.SwitchKeyboard -> switchKeyboard()
            KeyAction.Voice -> Unit
        }
    }

    private fun enterLabel(info: EditorInfo?): String = when {
        localInputKind != null -> getString(R.string.local_tool_done)
        // During emoji search, Enter ends the search, so it is labelled as Done.
        emojiQuery != null -> TypingRules.enterLabel(EditorInfo.IME_ACTION_DONE)
        else -> info?.let { TypingRules.enterAction(it.imeOptions) }
            ?.let(TypingRules::enterLabel) ?: "↵"
    }

    private fun characterToolRoot(
        area: KeyArea,
        kind: KeyboardPanel,
        title: Int,
        content: View,
    ): View = PanelViews.root(
        this,
        getString(title),
        content,
        panelBar(
            kind,
            PanelViews.Toggle(R.drawable.ic_tools_more, R.string.tools_all) {
                switchPanel(KeyboardPanel.TOOLS)
            },
        ),
    ).also { area.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)) }

    private fun effectsAllowed(): Boolean = StripTools.allowed(StripTool.TEXT_EFFECTS, gestureState())

    private fun openTextEffects() {
        if (!effectsAllowed()) return
        val selection = observedSelection()
        // The span is taken as an absolute value, so a selection made backwards counts the same
        // (start 10, end 4 gives 6). Subtracting as Long keeps the difference from overflowing
        // Int.
        val characters = if (selection != null) abs(selection.end.toLong() - selection.start) else 0L
        // Without a selection the previous effects source is kept.
        if (selection != null && characters > 0) {
            // Text is read only for non-negative offsets and at most 256 characters, the same
            // limit that applies when the effects source is typed locally.
            val text = if (
                selection.start >= 0 &&
                selection.end >= 0 &&
                characters <= 256
            ) {
                currentInputConnection?.getSelectedText(0)
            } else {
                null
            }
            // If the returned text's length differs from the span, the read is treated as failed
            // and the source is cleared rather than using a partial value.
            val selected = text?.takeIf { it.length.toLong() == characters }?.toString()?.let { value ->
                EffectsSelection(selection.start, selection.end, value)
            }
            if (selected == null) {
                effectsSource = ""
                effectsSelection = null
                effectsEditorSelection = null
            } else if (selected != effectsEditorSelection) {
                effectsSource = selected.text
                effectsSelection = selected
                effectsEditorSelection = selected
            }
        }
        openPanel(KeyboardPanel.TEXT_EFFECTS)
    }

    internal fun insertTextEffect(text: String) {
        if (
            panel != KeyboardPanel.TEXT_EFFECTS ||
            localInputKind != null ||
            !effectsAllowed()
        ) {
            return
        }
        val expected = effectsSelection
        // The recorded selection must still be there, with the same offsets and the same text,
        // before it is replaced. Otherwise the effect would overwrite whatever the user has
        // selected now.
        if (expected != null) {
            val selection = observedSelection()
            if (
                selection?.start != expected.start ||
                selection?.end != expected.end
            ) {
                showNotice(NoticeRules.Message.EFFECT_SOURCE_CHANGED)
                return
            }
            val current = currentInputConnection
                ?.getSelectedText(0)
                ?.takeIf { it.length == expected.text.length }
                ?.toString()
            if (current != expected.text) {
                showNotice(NoticeRules.Message.EFFECT_SOURCE_CHANGED)
                return
            }
        }
        drainPendingKeys()
        if (insertExternalText(text, expected) == VerifiedWordTransaction.Insertion.APPLIED) {
            // The recorded selection is cleared only when the insertion applied. After a failed
            // insertion it stays, so a retry is checked again.
            effectsSelection = null
            closePanel()
        }
    }

    internal fun copyTextEffect(text: String) {
        if (
            panel != KeyboardPanel.TEXT_EFFECTS ||
            localInputKind != null ||
            !effectsAllowed()
        ) {
            return
        }
        val clipboard = getSystemService(ClipboardManager::class.java) ?: return
        // Setting the clip can throw, and any failure is reported as a notice instead of
        // propagating.
        runCatching {
            clipboard.setPrimaryClip(
                ClipData.newPlainText(
                    getString(R.string.text_effects_title),
                    text,
                ),
            )
        }.onSuccess {
            effectsPanelRoot?.announceForAccessibility(
                getString(R.string.local_tool_copied),
            )
        }.onFailure {
            showNotice(NoticeRules.Message.COPY_FAILED)
        }
    }

    private fun clearCharacterTools() {
        // The panel is closed only when it is one of the two character tools. Other panels stay
        // open.
        if (panel == KeyboardPanel.SYMBOLS || panel == KeyboardPanel.TEXT_EFFECTS) {
            closePanel()
        }
        symbolQuery = ""
        effectsSource = ""
        effectsSelection = null
        effectsEditorSelection = null
        symbolsPanel?.show("")
        effectsPanel?.clear()
    }

    private fun startCharacterToolInput(kind: KeyboardPanel) {
        // Input starts only from the matching open panel and never while another local input is
        // active.
        if (
            panel != kind ||
            localInputKind != null ||
            (kind == KeyboardPanel.TEXT_EFFECTS && !effectsAllowed())
        ) {
            return
        }
        // Mode and shift are saved here and restored by stopCharacterToolInput.
        localInputMode = mode
        localInputShift = shiftState
        // Once the source is typed by hand it no longer mirrors editor text, so a later insertion
        // is not tied to any selection.
        if (kind == KeyboardPanel.TEXT_EFFECTS) effectsSelection = null
        localInputKind = kind
        panelRootOf(kind)?.visibility = View.GONE
        setKeysVisible(true)
        setMode(KeyboardLayout.Mode.LETTERS)
        setShift(KeyboardView.ShiftState.OFF)
        val views = CharacterToolViews(this)
        val header = views.text("").apply {
            maxLines = 1
            // The start is ellipsized so the end of the query, where typing happens, stays
            // visible.
            ellipsize = TextUtils.TruncateAt.START
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        localInputHeader = header
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(header, LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 1f))
            addView(
                views.button(getString(R.string.local_tool_done)) {
                    endCharacterToolInput()
                },
            )
        }
        panelHeader?.removeAllViews()
        panelHeader?.addView(layout)
        updateCharacterToolQuery()
        keyboardView?.setEnterLabel(getString(R.string.local_tool_done))
        TalkBackFocus.moveTo(header)
    }

    private fun updateCharacterToolQuery() {
        val query = if (localInputKind == KeyboardPanel.SYMBOLS) symbolQuery else effectsSource
        localInputHeader?.text = query.ifEmpty {
            getString(
                if (localInputKind == KeyboardPanel.SYMBOLS) {
                    R.string.local_tool_search
                } else {
                    R.string.local_tool_empty
                },
            )
        }
    }

    private fun stopCharacterToolInput() {
        // Calling this again after input has stopped does nothing.
        if (localInputKind == null) return
        localInputKind = null
        localInputHeader = null
        mode = localInputMode
        shiftState = localInputShift
        applyLayout()
        keyboardView?.setEnterLabel(enterLabel(currentInputEditorInfo))
    }

    private fun endCharacterToolInput() {
        val kind = localInputKind ?: return
        // The saved layout is restored before the panel is rebuilt, so the keys come back in their
        // earlier mode.
        stopCharacterToolInput()
        val area = keyArea ?: return
        val (root, title) = panelViews(kind, area)
        setKeysVisible(false)
        panelHeader?.removeAllViews()
        panelHeader?.addView(root)
        if (kind == KeyboardPanel.SYMBOLS) symbolsPanel?.show(symbolQuery) else effectsPanel?.show(effectsSource)
        title.visibility = View.VISIBLE
        TalkBackFocus.moveTo(root)
    }

    private fun characterToolKey(action: KeyAction) {
        val kind = localInputKind ?: return
        when (action) {
            KeyAction.Enter -> endCharacterToolInput()
            KeyAction.Shift -> toggleShift()
            KeyAction.ToSymbols -> setMode(KeyboardLayout.Mode.SYMBOLS)
            KeyAction.ToMoreSymbols -> setMode(KeyboardLayout.Mode.MORE_SYMBOLS)
            KeyAction.ToLetters, KeyAction.ToFieldLayout -> setMode(KeyboardLayout.Mode.LETTERS)
            KeyAction.SwitchKeyboard, KeyAction.Voice -> Unit
            else -> {
                val effective = if (action is KeyAction.Text && shiftState != KeyboardView.ShiftState.OFF) {
                    KeyAction.Text(TypingRules.shifted(action.value))
                } else action
                val source = if (kind == KeyboardPanel.SYMBOLS) symbolQuery else effectsSource
                val updated = LocalPanelInput.edit(
                    source,
                    effective,
                    if (kind == KeyboardPanel.SYMBOLS) 64 else 256,
                ) ?: return
                if (kind == KeyboardPanel.SYMBOLS) symbolQuery = updated else effectsSource = updated
                // One-shot shift is released only after a character was accepted. Other non-off
                // states stay on.
                if (action is KeyAction.Text && shiftState == KeyboardView.ShiftState.ON) setShift(KeyboardView.ShiftState.OFF)
                updateCharacterToolQuery()
            }
        }
    }

    private fun applyStripHeight(height: StripHeight) {
        // Work is skipped only when both the stored height and the strip's actual layout height
        // already match.
        if (height == stripHeight && candidateStripView?.layoutParams?.height == dp(height.dp)) return
        stripHeight = height
        candidateStripView?.let { strip ->
            strip.layoutParams = strip.layoutParams?.apply { this.height = dp(height.dp) }
        }
        for (view in candidateViews) {
            // Candidate text auto-sizes from 12sp up to the height's word size, in 1sp steps.
            view.setAutoSizeTextTypeUniformWithConfiguration(
                12,
                height.wordSp,
                1,
                TypedValue.COMPLEX_UNIT_SP,
            )
        }
        listOfNotNull(noticeText, headerNotice, proposalSettings).forEach(::sentenceSize)
    }

    companion object
}
