package dev.localtype.keyboard

import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import kotlinx.coroutines.Job

class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {
    private val candidateViews: MutableList<TextView>
    private val slotViews: MutableList<View>
    private val emojiVariantActions: IntArray
    private var stripHeight: StripHeight
    private var hostChip: TextView? = null
    private var expansionSlot = 0
    private var correctionRow: android.widget.LinearLayout? = null
    private var correctionText: TextView? = null
    private var correctionAction: TextView? = null
    private var gestureNotice = false
    private var linkNotice = false
    private var correctionOffer: String? = null
    private var proposalRow: android.widget.LinearLayout? = null
    private var toolRow: android.widget.LinearLayout? = null
    private var proposalText: TextView? = null
    private var proposalApply: View? = null
    private var proposalSettings: TextView? = null
    private var proofreadJob: Job? = null
    private var panelHeader: FrameLayout? = null
    private var headerNotice: TextView? = null
    private var toolsOpen = false
    private var toolsHandle: ImageView? = null
    private var emojiButton: ImageView? = null
    private var voiceRow: android.widget.LinearLayout? = null
    private var voiceText: TextView? = null
    private var noticeText: TextView? = null
    private var voiceButton: ImageView? = null
    private var leadButton: ImageView? = null
    private var privateNotice: TextView? = null
    private var selectionProofread: TextView? = null
    private var inlineRow: InlineChipRow? = null
    private var inlineAutofill: InlineAutofill? = null
    private var leadHoldAction = -1
    private var leadHoldLabel = 0

    private fun candidateStrip(): android.widget.LinearLayout = android.widget.LinearLayout(this).apply {
        orientation = android.widget.LinearLayout.HORIZONTAL
        gravity = android.view.Gravity.CENTER_VERTICAL
        setPadding(dp(6), 0, dp(4), 0)
        // Rebuilding the strip empties these first, so each list holds only this strip's views and
        // a candidate's index always matches its slot.
        candidateViews.clear()
        // Every slot starts with -1 in emojiVariantActions, since actions recorded for an earlier
        // strip would point at views that are gone.
        emojiVariantActions.fill(-1)
        slotViews.clear()
        leadButton = android.widget.ImageView(context).apply {
            scaleType = android.widget.ImageView.ScaleType.CENTER
            background = getDrawable(R.drawable.candidate_background)
            visibility = View.GONE
            setOnClickListener { onLeadTapped() }
            KeyHaptics.onHold(this) {
                onLeadHeld()
                true
            }
            ViewCompat.addAccessibilityAction(
                this,
                getString(R.string.saved_text)
            ) { _, _ ->
                openSavedPanel()
                // toolsHandle is read when the action runs, so focus goes to the handle built
                // further down, not to one from an earlier strip.
                TalkBackFocus.moveTo(toolsHandle)
                true
            }
        }
        // The held action and label belonged to the previous lead button, so they go back to -1
        // and 0 before updateLeadHoldAction() sets up this new one.
        leadHoldAction = -1
        leadHoldLabel = 0
        updateLeadHoldAction()
        addView(
            leadButton,
            android.widget.LinearLayout.LayoutParams(dp(48), dp(48)).apply {
                marginEnd = dp(4)
            }
        )
        privateNotice = TextView(context).apply {
            text = getString(R.string.private_field)
            textSize = 13f
            setTextColor(getColor(R.color.kb_hint))
            gravity = android.view.Gravity.CENTER
            visibility = View.GONE
            // Tapping the notice opens Settings only when blockedLoadFailed() reports a failure.
            setOnClickListener {
                if (blockedLoadFailed()) {
                    startActivity(
                        Intent(this@LocalTypeInputMethodService, SettingsActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
            // Consume no taps and take no focus.
            isClickable = false
            isFocusable = false
            accessibilityDelegate = PrivateNoticeDelegate()
        }
        // The middle rows all use width 0 with weight 1. Hidden (GONE) children take no room, so
        // the visible ones split the space left by the fixed 48dp buttons.
        addView(privateNotice, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        hostChip = TextView(context).apply {
            textSize = 17f
            setTextColor(getColor(R.color.kb_accent))
            gravity = android.view.Gravity.CENTER
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.MIDDLE
            background = getDrawable(R.drawable.candidate_background)
            visibility = View.GONE
            // expansionSlot is read at tap time, so the chip accepts whatever slot is current when
            // tapped.
            setOnClickListener { acceptCandidate(expansionSlot) }
            accessibilityDelegate = HostChipDelegate()
        }
        addView(hostChip, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        // This makes three candidates with a 1dp divider before the second and third. slotViews
        // ends up as [slot 0, divider, slot 1, divider, slot 2], while candidateViews holds only
        // the three slots.
        for (i in 0 until 3) {
            if (i > 0) {
                View(context).apply {
                    setBackgroundColor(getColor(R.color.kb_divider))
                    slotViews.add(this)
                    addView(this, android.widget.LinearLayout.LayoutParams(dp(1), dp(20)))
                }
            }
            TextView(context).apply {
                setTextColor(getColor(R.color.kb_on_key))
                gravity = android.view.Gravity.CENTER
                maxLines = 1
                // The text shrinks from stripHeight.wordSp down to 12sp in 1sp steps. Android
                // rejects a maximum that is not above the minimum, so wordSp must exceed 12.
                setAutoSizeTextTypeUniformWithConfiguration(
                    12,
                    stripHeight.wordSp,
                    1,
                    android.util.TypedValue.COMPLEX_UNIT_SP
                )
                ellipsize = android.text.TextUtils.TruncateAt.MIDDLE
                setPadding(dp(4), 0, dp(4), 0)
                background = getDrawable(R.drawable.candidate_background)
                // Only the middle slot, index 1, is drawn in bold.
                if (i == 1) paint.isFakeBoldText = true
                // Each iteration captures its own i, so every slot accepts and shows variants for
                // its own index.
                setOnClickListener { acceptCandidate(i) }
                KeyHaptics.onHold(this) { view -> showEmojiVariants(i, view) }
                candidateViews.add(this)
                slotViews.add(this)
                addView(this, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            }
        }
        selectionProofread = TextView(context).apply {
            text = getString(R.string.proofread_selection)
            contentDescription = getString(R.string.proofread_selection)
            textSize = 17f
            setTextColor(getColor(R.color.kb_accent))
            gravity = android.view.Gravity.CENTER
            maxLines = 2
            ellipsize = android.text.TextUtils.TruncateAt.END
            background = getDrawable(R.drawable.candidate_background)
            visibility = View.GONE
            setOnClickListener { proofreadSentence() }
            accessibilityDelegate = SelectionProofreadDelegate()
        }
        addView(
            selectionProofread,
            android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        )
        proposalRow = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            visibility = View.GONE
            proposalText = TextView(context).apply {
                setTextColor(getColor(R.color.kb_on_key))
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
            addView(proposalText, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            proposalApply = stripIcon(R.drawable.ic_apply, R.string.proofread_apply) { applyProposal() }
            addView(proposalApply, android.widget.LinearLayout.LayoutParams(dp(48), dp(48)))
            // Opens Settings from the proposal row.
            proposalSettings = TextView(context).apply {
                text = getString(R.string.proofread_settings)
                sentenceSize(this)
                maxLines = 1
                minWidth = dp(64)
                setPadding(dp(6), 0, dp(6), 0)
                setTextColor(getColor(R.color.kb_accent))
                gravity = android.view.Gravity.CENTER
                background = getDrawable(R.drawable.candidate_background)
                visibility = View.GONE
                setOnClickListener {
                    startActivity(
                        Intent(this@LocalTypeInputMethodService, SettingsActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
            addView(proposalSettings, android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)
            ))
            addView(stripIcon(R.drawable.ic_dismiss, R.string.proofread_dismiss) {
                // The job is cancelled before the row is cleared, so a proofread still running
                // cannot finish after the dismissal.
                proofreadJob?.cancel()
                dismissProposal()
            }, android.widget.LinearLayout.LayoutParams(dp(48), dp(48)))
        }
        addView(proposalRow, android.widget.LinearLayout.LayoutParams(
            0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f
        ))
        correctionRow = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            visibility = View.GONE
            correctionText = TextView(context).apply {
                textSize = 15f
                setTextColor(getColor(R.color.kb_on_key))
                gravity = android.view.Gravity.CENTER_VERTICAL
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
            addView(correctionText, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            correctionAction = TextView(context).apply {
                gravity = android.view.Gravity.CENTER
                setTextColor(getColor(R.color.kb_accent))
                background = getDrawable(R.drawable.candidate_background)
                setOnClickListener {
                    // The flags are checked in order: a gesture undo beats a link undo, which
                    // beats a pending offer. With none of them set, the tap undoes the recent
                    // correction.
                    when {
                        gestureNotice -> undoGestureDelete()
                        linkNotice -> undoLinkCleaning()
                        correctionOffer != null -> applyRecentOffer()
                        else -> undoRecentCorrection()
                    }
                }
            }
            addView(correctionAction, android.widget.LinearLayout.LayoutParams(dp(48), dp(48)))
        }
        addView(correctionRow, android.widget.LinearLayout.LayoutParams(
            0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f
        ))
        voiceRow = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            visibility = View.GONE
            voiceText = TextView(context).apply {
                textSize = 16f
                setTextColor(getColor(R.color.kb_on_key))
                maxLines = 1
                // Ellipsize at the start so the end of the text stays visible.
                ellipsize = android.text.TextUtils.TruncateAt.START
            }
            addView(voiceText, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            noticeText = noticeView().apply { visibility = View.GONE }
            addView(noticeText, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        addView(voiceRow, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        val row = InlineChipRow(context).apply { visibility = View.GONE }
        inlineRow = row
        addView(row, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        // The new row is attached only if inlineAutofill already exists at build time. A null
        // value leaves the row unattached here.
        inlineAutofill?.attach(row)
        panelHeader = FrameLayout(context).apply { visibility = View.GONE }
        // The notice belonged to the old header, so it is dropped along with it.
        headerNotice = null
        addView(panelHeader, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        voiceButton = android.widget.ImageView(context).apply {
            setImageResource(R.drawable.ic_mic)
            scaleType = android.widget.ImageView.ScaleType.CENTER
            background = getDrawable(R.drawable.panel_tab_background)
            contentDescription = getString(R.string.voice_input)
            visibility = View.GONE
            setOnClickListener { onVoiceTapped() }
        }
        addView(voiceButton, android.widget.LinearLayout.LayoutParams(dp(48), dp(48)).apply {
            marginStart = dp(4)
        })
        // This runs after the button is added, so the button's real visibility replaces the GONE
        // it was created with.
        updateVoiceButton()
        // The strip always starts with tools closed and no emoji button. updateToolsHandle() at
        // the end shows the handle in that state.
        emojiButton = null
        toolsOpen = false
        toolRow = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.END or android.view.Gravity.CENTER_VERTICAL
            visibility = View.GONE
        }
        addView(toolRow, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        toolsHandle = ImageView(context).apply {
            setImageResource(R.drawable.ic_tools)
            scaleType = android.widget.ImageView.ScaleType.CENTER
            background = getDrawable(R.drawable.panel_tab_background)
            contentDescription = getString(R.string.tools_title)
            setOnClickListener { onToolsHandle() }
            // Long-press opens the tools panel directly.
            KeyHaptics.onHold(this) {
                openToolsPanel()
                true
            }
            ViewCompat.addAccessibilityAction(this, getString(R.string.tools_all)) { _, _ ->
                openToolsPanel()
                true
            }
        }
        addView(toolsHandle, android.widget.LinearLayout.LayoutParams(dp(48), dp(48)).apply {
            marginStart = dp(4)
        })
        updateToolsHandle()
    }

    /**
     * This builds an icon-only button for the proposal row. Its label goes into contentDescription
     * because the icon shows no text.
     */
    private fun stripIcon(
        iconRes: Int,
        labelRes: Int,
        onTap: () -> Unit
    ): ImageView = ImageView(this).apply {
        setImageResource(iconRes)
        scaleType = android.widget.ImageView.ScaleType.CENTER
        background = getDrawable(R.drawable.candidate_background)
        contentDescription = getString(labelRes)
        setOnClickListener { onTap() }
    }
}
