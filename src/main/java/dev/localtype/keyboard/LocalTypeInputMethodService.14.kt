package dev.localtype.keyboard

import android.inputmethodservice.InputMethodService
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import java.util.EnumMap

class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {

    private lateinit var personalLearning: PersonalLearningCoordinator

    private val editorEdits = EditorEditState()
    private var autoSpaced: Boolean = false
    private var personalWordOwned: Boolean = false
    private var learningAllowed: Boolean = false

    private var lastAutocorrect: AutoCorrection? = null

    private var keyArea: KeyArea? = null
    private var savedTexts: SavedTexts? = null
    private var panel: KeyboardPanel? = null
    private var localInputKind: KeyboardPanel? = null

    private var panelHeader: FrameLayout? = null
    private var toolsPanelRoot: View? = null
    private var toolsPanel: ToolsPanel? = null
    private var toolsHandle: ImageView? = null
    private var arrowsPanelRoot: View? = null
    private var arrowPad: ArrowPadPanel? = null
    private var contactsPanelRoot: View? = null
    private var contactsPanel: ContactsPanel? = null
    private var passwordsPanelRoot: View? = null
    private var passwordsPanel: PasswordsPanel? = null
    private var emojiPanelRoot: View? = null
    private var emojiPanel: EmojiPanel? = null
    private var symbolsPanelRoot: View? = null
    private var symbolsPanel: SymbolToolsPanel? = null
    private var effectsPanelRoot: View? = null
    private var effectsPanel: TextEffectsPanel? = null
    private var savedPanelRoot: View? = null
    private var savedPanel: SavedTextPanel? = null

    /**
     * Holds one footer toggle per panel kind, filled in by panelBar as each panel's bar is built.
     */
    private val panelToggles = EnumMap<KeyboardPanel, View>(KeyboardPanel::class.java)

    /**
     * Each panel and its root view are built once, cached in their fields, and reused. The pair
     * returned is the panel's header and its root.
     */
    private fun panelViews(kind: KeyboardPanel, area: KeyArea): Pair<View, View> = when (kind) {
        KeyboardPanel.EMOJI -> {
            val panel = emojiPanel ?: EmojiPanel(
                this,
                getEmojiPopup(),
                getEmojiTones(),
                ::emojiHandler1,
                { learningAllowed },
                ::emojiHandler3,
                ::emojiHandler4,
            )
            emojiPanel = panel
            // The also block binds to PanelViews.root(...), not to the elvis result, so the root
            // is added to the key area only on first build and reused afterwards.
            val root = emojiPanelRoot ?: PanelViews.root(this,
                getString(R.string.emoji_panel),
                panel.content,
                panelBar(
                    KeyboardPanel.EMOJI,
                    PanelViews.Toggle(R.drawable.ic_paste, R.string.saved_text) { switchPanel(KeyboardPanel.SAVED) },
                )
            ).also { area.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); emojiPanelRoot = it }
            panel.header to root
        }

        KeyboardPanel.SAVED -> {
            val panel = savedPanel ?: SavedTextPanel(
                this,
                {
                    // Pending keys are drained before the pasted text goes in. The panel is told
                    // APPLIED once insertPasted returns.
                    drainPendingKeys()
                    insertPasted(it)
                    VerifiedWordTransaction.Insertion.APPLIED
                },
                { SavedTextStore.open(this) { store -> store.save(it) } },
                { savedTexts?.remove(it) },
                { savedTexts?.undo() },
            ).also { savedPanel = it }
            val root = savedPanelRoot ?: PanelViews.root(this,
                getString(R.string.saved_text),
                panel.content,
                panelBar(
                    KeyboardPanel.SAVED,
                    PanelViews.Toggle(R.drawable.ic_emoji, R.string.emoji_panel) { switchPanel(KeyboardPanel.EMOJI) },
                )
            ).also { area.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); savedPanelRoot = it }
            panel.header to root
        }

        KeyboardPanel.TOOLS -> {
            val panel = toolsPanel ?: ToolsPanel(this, ::toolsHandler1, ::toolsHandler2)
                .also { toolsPanel = it }
            val root = toolsPanelRoot ?: PanelViews.root(this,
                getString(R.string.tools_title),
                panel.content,
                panelBar(
                    KeyboardPanel.TOOLS,
                    PanelViews.Toggle(R.drawable.ic_paste, R.string.tool_clipboard) { switchPanel(KeyboardPanel.SAVED) },
                )
            ).also { area.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); toolsPanelRoot = it }
            panel.header to root
        }

        KeyboardPanel.ARROWS -> {
            val panel = arrowPad ?: ArrowPadPanel(this, ::arrowPadHandler).also { arrowPad = it }
            val root = arrowsPanelRoot ?: PanelViews.root(this,
                getString(R.string.tool_arrows),
                panel.content,
                panelBar(
                    KeyboardPanel.ARROWS,
                    PanelViews.Toggle(R.drawable.ic_tools_more, R.string.tools_all) { switchPanel(KeyboardPanel.TOOLS) },
                )
            ).also { area.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); arrowsPanelRoot = it }
            panel.header to root
        }

        KeyboardPanel.CONTACTS -> {
            val panel = contactsPanel ?: ContactsPanel(this, ::contactsHandler1, ::contactsHandler2)
                .also { contactsPanel = it }
            val root = contactsPanelRoot ?: PanelViews.root(this,
                getString(R.string.tool_contacts),
                panel.content,
                panelBar(
                    KeyboardPanel.CONTACTS,
                    PanelViews.Toggle(R.drawable.ic_tools_more, R.string.tools_all) { switchPanel(KeyboardPanel.TOOLS) },
                )
            ).also { area.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); contactsPanelRoot = it }
            panel.header to root
        }

        KeyboardPanel.PASSWORDS -> {
            val panel = passwordsPanel ?: PasswordsPanel(this, ::passwordsHandler).also { passwordsPanel = it }
            val root = passwordsPanelRoot ?: PanelViews.root(this,
                getString(R.string.tool_passwords),
                panel.content,
                panelBar(
                    KeyboardPanel.PASSWORDS,
                    PanelViews.Toggle(R.drawable.ic_tools_more, R.string.tools_all) { switchPanel(KeyboardPanel.TOOLS) },
                )
            ).also { area.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); passwordsPanelRoot = it }
            panel.header to root
        }

        KeyboardPanel.SYMBOLS -> {
            val panel = symbolsPanel ?: SymbolToolsPanel(
                this,
                { startCharacterToolInput(KeyboardPanel.SYMBOLS) },
                { template ->
                    if (this@LocalTypeInputMethodService.panel == KeyboardPanel.SYMBOLS && localInputKind == null &&
                        insertFromPanel(template)
                    ) closePanel()
                },
            ).also { symbolsPanel = it }
            panel.header to (symbolsPanelRoot ?: characterToolRoot(
                area,
                kind,
                R.string.symbol_tool_title,
                panel.content,
            ).also { symbolsPanelRoot = it })
        }

        KeyboardPanel.TEXT_EFFECTS -> {
            val panel = effectsPanel ?: TextEffectsPanel(
                this,
                { startCharacterToolInput(KeyboardPanel.TEXT_EFFECTS) },
                ::effectsHandler5,
                ::effectsHandler6,
            ).also { effectsPanel = it }
            panel.header to (effectsPanelRoot ?: characterToolRoot(
                area,
                kind,
                R.string.text_effects_title,
                panel.content,
            ).also { effectsPanelRoot = it })
        }
    }

    /**
     * Null for a panel kind whose views have not been built yet.
     */
    private fun panelRootOf(kind: KeyboardPanel): View? = when (kind) {
        KeyboardPanel.EMOJI -> emojiPanelRoot
        KeyboardPanel.SAVED -> savedPanelRoot
        KeyboardPanel.TOOLS -> toolsPanelRoot
        KeyboardPanel.ARROWS -> arrowsPanelRoot
        KeyboardPanel.CONTACTS -> contactsPanelRoot
        KeyboardPanel.PASSWORDS -> passwordsPanelRoot
        KeyboardPanel.SYMBOLS -> symbolsPanelRoot
        KeyboardPanel.TEXT_EFFECTS -> effectsPanelRoot
    }

    /** Builds the footer bar of a panel and remembers its toggle for [kind]. */
    private fun panelBar(kind: KeyboardPanel, toggle: PanelViews.Toggle): View =
        PanelViews.bar(this, toggle, { openAppSettings() }, { onKey(KeyAction.Space) }, { onKey(KeyAction.Backspace) })
            .also { panelToggles[kind] = it.toggle }.view

    /**
     * Shows the panel header while a panel is open and refreshes the
     * strip around it.
     */
    private fun updateStripForPanel() {
        panelHeader?.visibility = if (panel != null) View.VISIBLE else View.GONE
        // Link and gesture notices are hidden only while a panel is open. Closing a panel does not
        // bring them back here.
        if (panel != null) {
            hideLinkNotice()
            hideGestureNotice()
        }
        updateSlotVisibility()
        updateLead()
        updateVoiceButton()
        // The tools handle is selected only while the tools panel itself is open. Other panels
        // opened from it leave it unselected.
        toolsHandle?.isSelected = panel == KeyboardPanel.TOOLS
    }


    private fun insertFromPanel(text: String): Boolean {
        drainPendingKeys()
        // Only APPLIED counts as success, and callers use it to decide whether to close the panel.
        return insertExternalText(text) == VerifiedWordTransaction.Insertion.APPLIED
    }

    private fun insertExternalText(
        text: String,
        expectedSelection: EffectsSelection? = null,
    ): VerifiedWordTransaction.Insertion {
        // Personal learning is reset with reason PASTE before any check. A rejected insert,
        // including one with no input connection, still drops the learning context.
        personalWordOwned = false
        personalLearning.reset(PersonalContextTrace.ResetReason.PASTE)
        syncLearnedState()
        hideNotice()
        val editor = currentInputConnection ?: return VerifiedWordTransaction.Insertion.REJECTED
        KeyHaptics.perform(keyArea, 3)
        // The editor read window covers the inserted text, capped at 5000 characters, plus 280
        // more. A 10-character paste reads 290 and a 12000-character paste reads 5280.
        val limit = text.length.coerceAtMost(5000) + 280
        val readSnapshot = { readEditorSnapshot(limit) }
        val before = readSnapshot()
        val selection = before?.selection
        // With an expected selection, the insert goes ahead only if the editor still selects the
        // same range with the same text. Otherwise it is rejected before any edit is marked.
        if (expectedSelection != null && (selection == null ||
                selection.start != expectedSelection.start ||
                selection.end != expectedSelection.end ||
                before?.selected != expectedSelection.text)
        ) {
            showNotice(NoticeRules.Message.EFFECT_SOURCE_CHANGED)
            return VerifiedWordTransaction.Insertion.REJECTED
        }
        // Captured before markEdit() and the commit, so readAfter accepts its re-read only if the
        // edit counter still holds this value when the insertion verifies itself.
        val generation = editorEdits.generation
        markEdit()
        revisitTrace(CorrectionDiagnostics.Revisit.INSERT)
        // The inserted text ends any link to the previous autocorrection and automatic space.
        lastAutocorrect = null
        autoSpaced = false
        val insertion = VerifiedWordTransaction.insert(
            text = text,
            before = before,
            commit = { editor.commitText(it, 1) },
            readAfter = {
                readSnapshot().takeIf { _ ->
                    // The re-read only counts while no other edit has happened since the insert began.
                    editorEdits.generation == generation
                }
            },
        )
        // A notice appears only when NoticeRules maps this insertion result to a message.
        NoticeRules.message(insertion)?.let(::showNotice)
        updateShiftFromEditor()
        scheduleRefresh()
        return insertion
    }

}
