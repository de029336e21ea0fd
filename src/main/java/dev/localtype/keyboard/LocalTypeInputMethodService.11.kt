package dev.localtype.keyboard

import android.inputmethodservice.InputMethodService
import android.os.Debug
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import kotlinx.coroutines.Job
import java.util.EnumMap

class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {

    private var keyboardView: KeyboardView? = null
    private var keyArea: KeyArea? = null
    private var savedPanel: SavedTextPanel? = null
    private var toolsPanel: ToolsPanel? = null
    private var symbolsPanel: SymbolToolsPanel? = null

    private var effectsPanel: TextEffectsPanel? = null

    private var candidateStripView: LinearLayout? = null

    private var arrowPad: ArrowPadPanel? = null

    private var emojiPanel: EmojiPanel? = null

    private var inlineAutofill: InlineAutofill? = null
    private var inlineRow: InlineChipRow? = null
    private var voiceOffered: Boolean = false
    private var suggestionsEnabled: Boolean = false
    private var fieldWantsSuggestions: Boolean = false
    private var inputIsSensitive: Boolean = false
    private var selectionActive: Boolean = false
    private var viewShown: Boolean = false
    private var expectedContext: String? = null
    private var panelHeader: FrameLayout? = null

    private var panel: KeyboardPanel? = null
    private var localInputKind: KeyboardPanel? = null
    private val panelToggles = EnumMap<KeyboardPanel, View>(KeyboardPanel::class.java)

    private var notice: NoticeRules.Message? = null

    private var toolRow: LinearLayout? = null
    private var toolsHandle: ImageView? = null
    private var toolsOpen: Boolean = false
    private val rowToolIcons = HashMap<StripTool, ImageView>()

    private var symbolQuery: String? = null
    private var effectsSource: String? = null

    private var emojiQuery: String? = null
    private var emojiLoading: Boolean = false
    private lateinit var emojiInventory: EmojiInventory
    /** Key-area height used while an emoji search is open; 0 when there is none. */
    private var emojiSearchHeight: Int = 0
    private var savedTexts: SavedTexts? = null
    /**
     * While true, markEdit leaves the space-proofread gesture state in place.
     */
    private var handlingSpace: Boolean = false
    private val editorEdits = EditorEditState()
    private val correctionDiagnostics = CorrectionDiagnostics()
    /**
     * Depth of nested edit measurements; only depth 0 adds CPU time.
     */
    private var correctionMeasurementDepth = 0
    private var addedCorrectionCpu = 0L
    private val ownedSpacing = OwnedSpacing()
    private val typedRun = TypedRun()
    private val spaceProofread = ProofreadSpaceGesture()
    private var proofreadJob: Job? = null
    private var proofreading: Boolean = false
    private var gestureUndo: GestureUndo? = null
    private var verifiedWordReceipt: VerifiedWordTransaction.Snapshot? = null
    private lateinit var personalLearning: PersonalLearningCoordinator
    private var personalWordOwned = false
    private val dictationSession = DictationSession()
    private var neuralWorker: NeuralPredictionWorker? = null
    private val neuralState = NeuralRequestState()
    private val appendLedger = AppendLedger()

    /**
     * A plain append keeps the spacing, typed-run and append-ledger state; any other edit clears
     * them. A null deletedBefore means the deleted extent is unknown, which drops tracked editor
     * state instead of measuring it.
     */
    private fun markEdit(plainAppend: Boolean, appendedCharacters: Int, deletedBefore: Int?, deletedAfter: Int, keepsTypedRun: Boolean) {
        cancelSwipeWork(); gestureUndo = null
        if (!plainAppend) ownedSpacing.reset()
        if (!plainAppend && !keepsTypedRun) typedRun.reset()
        // Edits made while a space is being handled keep the space-proofread gesture alive.
        if (!handlingSpace) spaceProofread.reset()
        // Any edit outdates a running proofread.
        if (proofreading) { proofreadJob?.cancel(); dismissProposal() }
        verifiedWordReceipt = null
        // The ledger only follows an unbroken run of plain appends.
        if (!plainAppend) appendLedger.clear()
        // A non-append edit of unknown extent can't be followed.
        if (!plainAppend && deletedBefore == null) personalLearning.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE)
        if (!plainAppend && deletedBefore == null) {
            editorEdits.uncertain(); expectedContext = null; cancelRecentCorrection()
        } else {
            val stage = CorrectionDiagnostics.Stage.POSITION
            // Only the outermost measurement records CPU time.
            val isOuter = correctionMeasurementDepth++ == 0
            val cpuStart = if (isOuter) Debug.threadCpuTimeNanos() else 0L
            try {
                editorEdits.edit(deletedBefore ?: 0, deletedAfter, appendedCharacters)
            } finally {
                // Decremented in finally so a throwing edit can't leave the depth raised and stop
                // later CPU recording.
                correctionMeasurementDepth--
                if (isOuter) {
                    // Clamped at zero so a backwards clock reading never lowers the running total.
                    val elapsed = (Debug.threadCpuTimeNanos() - cpuStart).coerceAtLeast(0L)
                    addedCorrectionCpu += elapsed
                    correctionDiagnostics.recordStageCpu(stage, elapsed)
                }
            }
        }
        // An append only outdates the pending prediction; any other edit restarts the whole neural
        // session.
        if (plainAppend) { neuralState.invalidate(); neuralWorker?.cancel() } else resetNeuralSession()
        selectionActive = false
    }

    private fun toggleEmojiPanel() {
        if (panel == KeyboardPanel.EMOJI) closePanel() else openEmojiPanel()
    }

    /** Opens the emoji panel and, when the word before the cursor names any
     *  emoji, starts a search for it. Sensitive fields and selections skip the
     *  lookup. */
    private fun openEmojiPanel() {
        val query = if (inputIsSensitive || selectionActive) null
        else currentInputConnection?.getTextBeforeCursor(42, 0)?.toString()?.let { EmojiSearch.wordAtCursor(it) }
        openPanel(KeyboardPanel.EMOJI)
        // openPanel can return early without switching, so the panel is checked again before a
        // search starts.
        if (query != null && panel == KeyboardPanel.EMOJI && emojiPanel?.names(query, emojiBoosts) == true) {
            startEmojiSearch(query)
        }
    }

    private fun openPanel(kind: KeyboardPanel) {
        hideNotice(); stopDictationNow()
        // The notice is captured here and shown again after the new panel is built.
        val lastNotice = notice
        hideNotice()
        cancelDeleteSlide()
        personalWordOwned = false; personalLearning.reset(PersonalContextTrace.ResetReason.PASTE)
        val area = keyArea ?: return
        val header = panelHeader ?: return
        // Steps above this line still run when the open is refused: dictation stops, the notice
        // hides, delete-slide ends and personal learning resets, even if the view is hidden or
        // this panel is already open.
        if (!viewShown || panel == kind) return
        closeTools()
        // Drop pending work that belongs to the view being replaced.
        spaceProofread.reset(); cancelRecentCorrection(); proofreadJob?.cancel(); dismissProposal()
        getEmojiPopup().dismiss(); cancelFoundationRequest()
        neuralState.invalidate(); neuralWorker?.cancel()
        // Read before leavePanel, which may end the emoji search.
        val searchHeight = if (emojiQuery != null) emojiSearchHeight else 0
        panel?.let(::leavePanel)
        // Pin the key area's height unless it is already pinned.
        if (area.pinnedHeight == 0) {
            // A pinned height of 0 means unpinned, so with no search height and no keyboard view
            // the area stays unpinned.
            area.pinnedHeight = searchHeight.takeIf { it > 0 } ?: keyboardView?.height ?: 0
        }
        val (root, body) = panelViews(kind, area)
        // Set before the panel is filled, so later checks of panel see the new one.
        panel = kind
        setKeysVisible(false)
        header.removeAllViews()
        header.addView(root, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        when (kind) {
            KeyboardPanel.EMOJI -> {
                // Load the emoji inventory on first open.
                if (emojiInventory.size == 0) loadEmojiInventory()
                emojiPanel?.show(emojiInventory, recentEmoji.items, loading = emojiLoading)
            }
            KeyboardPanel.SAVED -> { savedPanel?.prepareToOpen(); renderSavedPanel() }
            KeyboardPanel.TOOLS -> { renderToolsPanel(); toolsPanel?.scrollToTop() }
            KeyboardPanel.ARROWS -> arrowPad?.reset()
            KeyboardPanel.CONTACTS -> { renderContactsPanel(); readContactsIfStale(60_000) }
            KeyboardPanel.PASSWORDS -> renderPasswordsPanel()
            KeyboardPanel.SYMBOLS -> symbolsPanel?.show(symbolQuery)
            KeyboardPanel.TEXT_EFFECTS -> effectsPanel?.show(effectsSource)
        }
        body.visibility = View.VISIBLE
        updateStripForPanel()
        lastNotice?.let(::showNotice)
    }

    /** Back to the keys and the tools strip. */
    private fun closePanel() {
        val kind = panel ?: return
        hideNotice()
        panel = null
        // The panel is cleared before leavePanel, so anything leavePanel sets off already sees no
        // panel open.
        leavePanel(kind)
        // Unpin the key area's height.
        keyArea?.pinnedHeight = 0
        setKeysVisible(true)
        panelHeader?.removeAllViews()
        updateStripForPanel(); scheduleRefresh()
    }

    /** Leaves the panel for the letter keys and focuses the tools handle. */
    internal fun lettersFromPanel() {
        closePanel()
        setMode(KeyboardLayout.Mode.LETTERS)
        TalkBackFocus.moveTo(toolsHandle)
    }

    /** A header tab: switches straight to another panel and moves
     *  accessibility focus to its toggle. */
    private fun switchPanel(kind: KeyboardPanel) {
        // Saved goes through openSavedPanel so the last change is forgotten and an open Saved
        // panel re-renders.
        if (kind == KeyboardPanel.SAVED) {
            openSavedPanel(); TalkBackFocus.moveTo(panelToggles[kind]); return
        }
        openPanel(kind); TalkBackFocus.moveTo(panelToggles[kind])
    }

    /** Tears down a panel's session state when it closes or another panel
     *  replaces it. */
    private fun leavePanel(kind: KeyboardPanel) {
        getEmojiPopup().dismiss()
        // The panel tied to character-tool input ends that input when it closes.
        if (kind == localInputKind) { stopCharacterToolInput() }
        if (kind == KeyboardPanel.EMOJI) stopEmojiSearch()
        panelRootOf(kind)?.visibility = View.GONE
        if (kind == KeyboardPanel.SAVED) savedTexts?.forgetLastChange()
        // Give the inline chip row back to autofill.
        if (kind == KeyboardPanel.PASSWORDS) inlineRow?.let { inlineAutofill?.attach(it) }
    }

    /** Opens Saved, or re-renders it when it is already open. */
    private fun openSavedPanel(justSaved: Boolean = false) {
        // The last change is only kept when this open follows a save.
        if (!justSaved) savedTexts?.forgetLastChange()
        if (panel == KeyboardPanel.SAVED) renderSavedPanel() else openPanel(KeyboardPanel.SAVED)
    }

    // --- tools hub -----------------------------------------------------------------------------

    /** The tools handle: from an open panel it goes back to the tools row;
     *  otherwise it toggles the row. */
    private fun onToolsHandle() {
        // openTools refuses while a panel is open, so the panel must close before the row can
        // open.
        if (panel != null) { closePanel(); openTools(); return }
        if (toolsOpen) closeTools() else openTools()
    }

    /** The row's field-dependent memberships: voice, proofreading on hold, and
     *  the inline accounts strip. */
    private fun toolsField() = StripTools.Field(
        voice = voiceOffered,
        proofread = suggestionsEnabled && fieldWantsSuggestions && getFoundationAllowed() && TypingRules.proofreadsOnHold(currentInputEditorInfo?.inputType ?: 0),
        accounts = inlineAutofill != null,
    )

    /** Fills the strip with the pinned tools that fit, plus a button for the
     *  full tools panel. */
    private fun openTools() {
        val row = toolRow ?: return
        // The row is never built over an open panel or a running emoji search.
        if (!viewShown || emojiQuery != null || panel != null) return
        getEmojiPopup().dismiss(); hideNotice(); hideGestureNotice(); hideLinkNotice(); hideCorrectionFeedback(); if (dictationSession.listening) stopDictationNow()
        // A proposal stays up while proofreading is still running.
        if (!proofreading) dismissProposal()
        row.removeAllViews(); rowToolIcons.clear()
        val metrics = resources.displayMetrics
        // Before layout the strip's width is 0, so the screen width stands in. For example, 1080
        // px at density 2.75 gives 392 dp for the row.
        val arrowsWidth = candidateStripView?.width?.takeIf { it > 0 } ?: metrics.widthPixels
        val allowed = gestureState()
        val field = toolsField()
        val order = toolsOrder()
        for (tool in StripTools.row((arrowsWidth / metrics.density).toInt(), field, order)) {
            row.addView(toolIcon(tool, StripTools.allowed(tool, allowed)),
                LinearLayout.LayoutParams(dp(48), dp(48)))
        }
        row.addView(stripIcon(
            R.drawable.ic_tools_more, R.string.tools_all, ::openToolsPanel,
        ), LinearLayout.LayoutParams(dp(48), dp(48)))
        toolsOpen = true; updateToolsHandle(); updateSlotVisibility()
        // The first child is the first pinned tool, or the all-tools button when no pinned tool
        // fits.
        TalkBackFocus.moveTo(row.getChildAt(0))
    }

    private fun closeTools() {
        // Callers reach here whether or not the row is open.
        if (!toolsOpen) return
        toolsOpen = false; toolRow?.removeAllViews(); rowToolIcons.clear()
        updateToolsHandle(); updateSlotVisibility(); scheduleRefresh()
    }

    private fun updateToolsHandle() {
        val handle = toolsHandle ?: return
        handle.rotation = if (toolsOpen) 180f else 0f
        // Open or closed is announced as a state, not as a label.
        ViewCompat.setStateDescription(handle, getString(
            if (toolsOpen) R.string.tools_open else R.string.tools_closed,
        ))
    }

    /**
     * `allowed` is the same predicate the all-tools panel uses; tools that
     * aren't allowed are dimmed.
     */
    private fun toolIcon(tool: StripTool, allowed: Boolean): ImageView =
        stripIcon(
            tool.icon, tool.label,
            onTap = { runTool(tool) },
        ).also { v ->
            if (!allowed) v.alpha = 0.45f
            v.setImageDrawable(ToolIcon.drawable(this, tool.icon, toolDot(tool)))
            v.contentDescription = ToolIcon.description(this, tool, allowed, toolDot(tool))
            // Kept so updatePasswordsDot can redraw this icon later; cleared whenever the row is
            // rebuilt or closed.
            rowToolIcons[tool] = v
        }

    /** Whether a tool's icon wears a dot, in the strip or the panel: only
     *  Passwords, depending on what inline autofill has drawn. */
    internal fun toolDot(tool: StripTool): Boolean =
        tool == StripTool.PASSWORDS && PasswordsTile.dot(inlineAutofill?.drawn ?: 0)

    /** Refreshes the Passwords dot on the strip icon and, when open, the tools panel. */
    private fun updatePasswordsDot() {
        val dot = toolDot(StripTool.PASSWORDS)
        rowToolIcons[StripTool.PASSWORDS]?.let { v ->
            v.setImageDrawable(ToolIcon.drawable(this, StripTool.PASSWORDS.icon, dot))
            // The dot state is also part of the spoken description.
            v.contentDescription = ToolIcon.description(
                this, StripTool.PASSWORDS, StripTools.allowed(StripTool.PASSWORDS, gestureState()), dot,
            )
        }
        // The tools panel shows the dot too, but only while it is open.
        if (panel == KeyboardPanel.TOOLS) toolsPanel?.setDot(StripTool.PASSWORDS, dot)
    }

    private fun openToolsPanel() {
        closeTools()
        // An open tools panel is re-rendered in place; openPanel ignores a
        // request for the panel that is already open.
        if (panel == KeyboardPanel.TOOLS) renderToolsPanel() else openPanel(KeyboardPanel.TOOLS)
    }

    /** Renders the all-tools panel with the strip's dimming and the pinned
     *  tools marked; tapping a pin toggles it. */
    private fun renderToolsPanel() {
        // Does nothing unless the tools panel is the open panel.
        if (panel != KeyboardPanel.TOOLS) return
        val allowed = gestureState()
        val order = toolsOrder()
        toolsPanel?.show(StripTools.panel(toolsField()), { StripTools.allowed(it, allowed) }, { it in order }, ::pinTool)
    }

    private fun toolsOrder(): List<StripTool> =
        StripTools.rowOrder(KeyboardSettings.toolsRow(this))

    /** Pins or unpins a tool on the strip; a full row refuses the pin. */
    internal fun pinTool(tool: StripTool) {
        // Null means the row is full; nothing is saved and only a notice is shown.
        val pinned = StripTools.toggle(toolsOrder(), tool)
        if (pinned == null) {
            showNotice(NoticeRules.Message.TOOLS_ROW_FULL)
            return
        }
        // The pinned row is persisted as tool ids.
        KeyboardSettings.setToolsRow(this, pinned.map(StripTool::id))
        renderToolsPanel()
        // The rebuild replaced every tile: put focus back on the changed one.
        TalkBackFocus.moveTo(toolsPanel?.tileFor(tool))
        showNotice(
            if (tool in pinned) NoticeRules.Message.TOOL_PINNED
            else NoticeRules.Message.TOOL_UNPINNED,
        )
    }

}
