package dev.localtype.keyboard

import android.content.Context
import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import java.text.DateFormat
import java.util.Date

class LocalTypeInputMethodService :
    InputMethodService(), KeyboardView.Listener {
    private var panel: KeyboardPanel? = null

    private var toolsHandle: ImageView? = null

    private var arrowsPanelRoot: View? = null

    private var contactsPanel: ContactsPanel? = null

    private var contacts: List<Contact>? = null

    private var contactNames: Set<String> = emptySet()

    private var contactsReadAt = 0L

    private var contactsReading = false

    private var contactsCancel: CancellationSignal? = null

    private var contactsQuery: String = ""

    private var destroyed: Boolean = false

    private var oneHanded: OneHanded = OneHanded.OFF

    private lateinit var wideKeys: WideKeys

    private var oneHandedRail: LinearLayout? = null

    private var oneHandedFull: ImageView? = null

    private var oneHandedSwap: ImageView? = null

    private var keyArea: KeyArea? = null

    private var keyboardView: KeyboardView? = null

    private var cleanedPaste: CleanedPaste? = null

    private lateinit var localModel: AdaptiveNgramModel

    private lateinit var personalLearning: PersonalLearningCoordinator

    private var personalWordOwned = false

    private var autoSpaced = false

    private var lastAutocorrect: AutoCorrection? = null

    private var pendingPeriod: DomainTyping.Pending? = null

    private var pendingPeriodPersonalContext: List<String> = emptyList()

    private val handler = Handler(Looper.getMainLooper())

    private val correctionDiagnostics = CorrectionDiagnostics()

    private val typedRun = TypedRun()

    private class CleanedPaste(
        val undo: AutoCorrection,
        val caret: Int,
    )

    private fun setKeysVisible(visible: Boolean) {
        // Invisible rather than gone, so the keyboard keeps its size while the keys are hidden.
        keyboardView?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        // The rail follows the keys unless it is gone.
        oneHandedRail?.run {
            if (visibility != View.GONE) visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }
    }

    /** Runs the strip tool [tool], or says why it is not allowed here. */
    internal fun runTool(tool: StripTool) {
        // Tools and any open panel close first, even when the tool is then refused.
        closeTools()
        if (panel != null) closePanel()
        TalkBackFocus.moveTo(toolsHandle)
        if (!StripTools.allowed(tool, gestureState())) {
            showGestureNotice(
                getString(R.string.gesture_not_here, getString(tool.label)),
            )
            return
        }
        when (tool) {
            StripTool.SYMBOLS -> openPanel(KeyboardPanel.SYMBOLS)
            StripTool.TEXT_EFFECTS -> openTextEffects()
            StripTool.VOICE -> onVoiceTapped()
            StripTool.PROOFREAD -> proofreadSentence()

            StripTool.REWRITE_SHORTER -> proofreadSentence(RewriteStyle.SHORTER)
            StripTool.REWRITE_FORMAL -> proofreadSentence(RewriteStyle.FORMAL)
            StripTool.REWRITE_FRIENDLY -> proofreadSentence(RewriteStyle.FRIENDLY)

            // Starting an activity from a service context needs a new task.
            StripTool.SETTINGS -> startActivity(
                Intent(
                    this,
                    SettingsActivity::class.java,
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )

            StripTool.UNDO -> gestureUndoLast(editorFallback = true)
            StripTool.REDO -> editorHistory(android.R.id.redo)
            StripTool.ARROWS -> openPanel(KeyboardPanel.ARROWS)
            StripTool.READ_ALOUD -> readAloud()
            StripTool.PRIVATE -> privateForNow()
            StripTool.CHANGE_CASE -> changeCase()
            StripTool.COUNT -> countWords()
            StripTool.CLEAN_LINKS -> cleanLinksTool()
            StripTool.TODAY -> insertDated(
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date()),
            )

            StripTool.TIME_NOW -> insertDated(
                android.text.format.DateFormat.getTimeFormat(this).format(Date()),
            )

            StripTool.SEARCH_WEB -> searchWeb()
            StripTool.SEND_TO_APP -> sendToApp()
            StripTool.CONTACTS -> openContacts()
            StripTool.PASSWORDS -> openPanel(KeyboardPanel.PASSWORDS)
            StripTool.ONE_HANDED -> setOneHanded(OneHandedRules.toggled(oneHanded))
            else -> {
                // Remaining tools run their gesture's action, if they have one.
                tool.gesture?.let { runGestureAction(it) }
            }
        }
    }

    /** Builds the rail beside one-handed keys: swap side, spacer, back to full width. */
    private fun oneHandedRail(context: Context): LinearLayout {
        val rail = LinearLayout(context)
        rail.orientation = LinearLayout.VERTICAL
        rail.gravity = Gravity.CENTER
        // The rail starts gone; applyKeyWidth shows it only for placements that have one.
        rail.visibility = View.GONE
        rail.addView(
            stripIcon(R.drawable.ic_swap_side, R.string.one_handed_swap_left) {
                KeyHaptics.perform(rail, 3)
                setOneHanded(OneHandedRules.swapped(oneHanded))
            }.also { oneHandedSwap = it },
            LinearLayout.LayoutParams(dp(48), dp(48)),
        )
        // A 12dp spacer separates the two 48dp buttons.
        rail.addView(View(context), LinearLayout.LayoutParams(dp(48), dp(12)))
        rail.addView(
            stripIcon(R.drawable.ic_full_width, R.string.one_handed_full) {
                KeyHaptics.perform(rail, 3)
                setOneHanded(OneHanded.OFF)
                TalkBackFocus.moveTo(toolsHandle)
            }.also { oneHandedFull = it },
            LinearLayout.LayoutParams(dp(48), dp(48)),
        )
        return rail
    }

    /** Stores the one-handed mode, re-lays the keys and announces a change. */
    private fun setOneHanded(next: OneHanded) {
        val was = oneHanded
        oneHanded = next
        KeyboardSettings.setOneHanded(this, next)
        applyKeyWidth()
        // Saving and re-laying happen on every call; only the notice waits for an actual change.
        if (was != next) {
            // Off announces centering when the keys stay narrow.
            val flat = keyPlacement?.side == KeyWidthRules.Side.CENTER
            showGestureNotice(
                getString(
                    when (next) {
                        OneHanded.LEFT -> R.string.one_handed_left_notice
                        OneHanded.RIGHT -> R.string.one_handed_right_notice
                        OneHanded.OFF ->
                            if (flat) {
                                R.string.one_handed_centered
                            } else {
                                R.string.one_handed_off_notice
                            }
                    },
                ),
            )
        }
    }

    /** Where the keys were last placed. */
    private var keyPlacement: KeyWidthRules.Placement? = null

    /** Sizes and places the keys and the one-handed rail for the current mode and screen. */
    private fun applyKeyWidth() {
        val keyboard = keyboardView ?: return
        val rail = oneHandedRail ?: return
        val config = resources.configuration
        val placement = KeyWidthRules.place(
            oneHanded,
            wideKeys,
            config.screenWidthDp,
            config.screenHeightDp,
        )
        keyPlacement = placement

        // keyPlacement is already stored above, so setOneHanded still sees the new side if this
        // returns early.
        val params = keyboard.layoutParams as? FrameLayout.LayoutParams ?: return
        params.width =
            if (placement.side == KeyWidthRules.Side.FULL) {
                FrameLayout.LayoutParams.MATCH_PARENT
            } else {
                dp(placement.widthDp)
            }
        params.gravity =
            Gravity.TOP or
            when (placement.side) {
                KeyWidthRules.Side.LEFT -> Gravity.LEFT
                KeyWidthRules.Side.CENTER -> Gravity.CENTER_HORIZONTAL
                // Right and full sit at the right edge.
                else -> Gravity.RIGHT
            }
        keyboard.layoutParams = params

        // The rail sits on the side the keys leave free.
        val railParams = rail.layoutParams as? FrameLayout.LayoutParams ?: return
        railParams.gravity =
            if (oneHanded == OneHanded.LEFT) Gravity.RIGHT else Gravity.LEFT
        rail.layoutParams = railParams
        // Gone when the placement has no rail; invisible while the keys are hidden.
        rail.visibility =
            if (!placement.rail) {
                View.GONE
            } else if (keyboard.visibility == View.VISIBLE) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }

        // The swap button names the side it moves the keys to.
        oneHandedSwap?.contentDescription =
            getString(
                if (oneHanded == OneHanded.LEFT) {
                    R.string.one_handed_swap_right
                } else {
                    R.string.one_handed_swap_left
                },
            )
        // The full-width button says centered when turning off would still center the keys.
        oneHandedFull?.contentDescription =
            getString(
                if (KeyWidthRules.place(
                        OneHanded.OFF,
                        wideKeys,
                        config.screenWidthDp,
                        config.screenHeightDp,
                    ).side == KeyWidthRules.Side.CENTER
                ) {
                    R.string.one_handed_centered
                } else {
                    R.string.one_handed_full
                },
            )

        keyArea?.requestLayout()
    }

    private fun openContacts() {
        contactsQuery = contactsQueryNow()
        // When the panel is already open, only the query is refreshed.
        if (panel == KeyboardPanel.CONTACTS) {
            // Already open: redraw with the new query.
            renderContactsPanel()
        } else {
            openPanel(KeyboardPanel.CONTACTS)
        }
    }

    /**
     * The word being typed at the caret, or empty when there is none, text is
     * selected, or the caret sits inside a word.
     */
    private fun contactsQueryNow(): String {
        val conn = currentInputConnection ?: return ""
        if (hasEditorSelection()) return ""
        // This returns empty when the caret sits inside a word.
        val ahead = conn.getTextAfterCursor(2, 0) ?: return ""
        if (!Expansions.wordEndsAt(ahead)) return ""
        // Reading one more than the 40-character limit shows whether the prefix started earlier
        // than the text read.
        val before = conn.getTextBeforeCursor(41, 0)?.toString() ?: return ""
        // Only a prefix shorter than the text read counts.
        val prefix = localModel.activePrefix(before)
        return if (prefix.length in 1..40) {
            prefix
        } else {
            ""
        }
    }

    /** Picks which contact detail fits the editor's input type. */
    private fun contactsField(): ContactBook.Field {
        // Missing editor info counts as 0, which falls through to plain text.
        val inputType = currentInputEditorInfo?.inputType ?: 0
        return when {
            (inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE ->
                ContactBook.Field.PHONE
            TypingRules.isEmail(inputType) -> ContactBook.Field.EMAIL
            else -> ContactBook.Field.TEXT
        }
    }

    private fun renderContactsPanel() {
        // Redraws are ignored unless the contacts panel is the open one.
        if (panel != KeyboardPanel.CONTACTS) return
        val all = contacts
        contactsPanel?.show(
            when {
                // Permission is checked on every render.
                !ContactsReader.granted(this) -> ContactsPanel.State.NotAllowed
                // A null list means no read has finished yet.
                all == null -> ContactsPanel.State.Loading
                else -> ContactsPanel.State.Found(
                    contactsQuery,
                    ContactBook.matches(all, contactsQuery),
                    contactsField(),
                )
            },
        )
    }

    internal fun askForContacts() {
        closePanel()
        // Starting an activity from a service context needs a new task.
        startActivity(
            Intent(this, ContactsPermissionActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * Reads the contacts off the main thread when none are loaded or they are
     * older than [staleMs]; the panel redraws when the list lands.
     */
    private fun readContactsIfStale(staleMs: Long) {
        // Without permission the cached list and name words are cleared so they don't outlive the
        // grant.
        if (!ContactsReader.granted(this)) {
            contacts = null
            contactNames = emptySet()
            return
        }
        val now = SystemClock.elapsedRealtime()
        // One read at a time; a list newer than staleMs is kept.
        if (contactsReading || (contacts != null && now - contactsReadAt < staleMs)) return
        contactsReading = true
        val appContext = applicationContext
        val cancel = CancellationSignal().also { contactsCancel = it }
        Thread(
            {
                val read = ContactsReader.read(appContext, cancel)
                val words = ContactBook.nameWords(read)
                // The results go back to the main thread, so the fields below are only written
                // there.
                handler.post {
                    // This is cleared before the destroyed check, so a later read isn't blocked
                    // forever.
                    contactsReading = false
                    // This clears the field only if it still holds this read's signal, so a newer
                    // read's signal is never dropped.
                    if (contactsCancel == cancel) contactsCancel = null
                    // After destroy the results are discarded and nothing is drawn.
                    if (destroyed) return@post
                    contacts = read
                    contactNames = words
                    contactsReadAt = SystemClock.elapsedRealtime()
                    renderContactsPanel()
                }
            },
            "localtype-contacts",
        ).apply {
            // As a daemon, a slow read never keeps the JVM from exiting.
            isDaemon = true
            start()
        }
    }

    /**
     * Inserts the picked contact detail in place of the typed prefix; if the
     * prefix changed since the panel opened, the panel is redrawn instead.
     */
    internal fun insertContact(choice: ContactBook.Choice) {
        val query = contactsQuery
        // The prefix may have changed while the panel was open; a redraw with the fresh query is
        // shown then, with no insert.
        if (contactsQueryNow() != query) {
            contactsQuery = contactsQueryNow()
            renderContactsPanel()
            return
        }
        closePanel()
        TalkBackFocus.moveTo(toolsHandle)
        val conn = currentInputConnection ?: return
        drainPendingKeys()
        val inserted =
            ContactBook.inserted(
                choice,
                conn.getTextAfterCursor(1, 0)?.toString(),
            )
        if (query.isEmpty()) {
            // No prefix to replace: insert over the selection and remember what it replaced.
            val companion = conn.getSelectedText(0)?.toString().orEmpty()
            if (!insertFromPanel(inserted)) return
            // The undo record is kept only when the caret ends collapsed, and stores where it
            // ended.
            readEditorSnapshot()?.selection
                ?.takeIf { it.collapsed }
                ?.let {
                    cleanedPaste =
                        CleanedPaste(
                            AutoCorrection(
                                companion,
                                inserted,
                                false,
                            ),
                            it.end,
                        )
                }
            return
        }
        // The read reaches past the insert by a margin; inserting 12 characters reads 292.
        val readChars = inserted.length + 280
        val snapshot = readEditorSnapshot(readChars) ?: return
        // When the text before the caret no longer ends with the prefix, nothing is replaced.
        if (!snapshot.before.endsWith(query)) {
            scheduleRefresh()
            return
        }
        KeyHaptics.perform(keyArea, 3)
        // Inserted text was not typed, so personal learning restarts as it does for a paste.
        personalWordOwned = false
        personalLearning.reset(PersonalContextTrace.ResetReason.PASTE)
        syncLearnedState()
        hideNotice()
        lastAutocorrect = null
        val applied =
            applyWordReplacement(
                WordEdits.Replacement(query.length, 0, inserted),
                snapshot = snapshot,
                readChars = readChars,
            )
        typedRun.reset()
        revisitTrace(CorrectionDiagnostics.Revisit.INSERT)
        autoSpaced = false
        // The prefix-to-detail pair is only recorded when the replacement really applied.
        if (applied != null) {
            lastAutocorrect = AutoCorrection(query, inserted, false)
        }
        updateShiftFromEditor()
        scheduleRefresh()
    }

    private fun editorHistory(id: Int) {
        val conn = currentInputConnection ?: return
        drainPendingKeys()
        // The editor's own undo or redo changes the text, so any pending period and its context
        // are dropped.
        pendingPeriod = null
        pendingPeriodPersonalContext = emptyList()
        markEdit()
        caretLeftOwnPosition()
        // False means the editor refused; true only means it was sent, hence the "sent" notices.
        val accepted = conn.performContextMenuAction(id)
        val status =
            when {
                !accepted -> R.string.tool_history_refused
                id == android.R.id.redo -> R.string.tool_redo_sent
                else -> R.string.tool_undo_sent
            }
        showGestureNotice(getString(status))
        scheduleRefresh()
    }

    /** Moves the caret or extends the selection by sending the arrow pad's key events. */
    internal fun arrowMove(
        move: ArrowMove,
        selecting: Boolean,
    ) {
        val conn = currentInputConnection ?: return
        drainPendingKeys()
        pendingPeriod = null
        pendingPeriodPersonalContext = emptyList()
        correctionDiagnostics.revisit(CorrectionDiagnostics.Revisit.SELECTION)
        caretLeftOwnPosition()
        // Each key event gets the same down time and event time.
        val now = SystemClock.uptimeMillis()
        for ((action, code, meta) in ArrowPad.keys(move, selecting)) {
            conn.sendKeyEvent(
                KeyEvent(
                    now,
                    now,
                    action,
                    code,
                    0,
                    meta,
                    KeyCharacterMap.VIRTUAL_KEYBOARD,
                    0,
                    KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE,
                ),
            )
        }
        KeyHaptics.perform(arrowsPanelRoot, 3)
    }
}
