package dev.localtype.keyboard

import android.content.pm.ApplicationInfo
import android.inputmethodservice.InputMethodService
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.EnumMap

class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {
    private var arrowPad: ArrowPadPanel? = null
    private var arrowsPanelRoot: View? = null
    private var candidateStripView: LinearLayout? = null
    private var contactsPanel: ContactsPanel? = null
    private var contactsPanelRoot: View? = null
    @Volatile private var corpusPrior: CorpusPrior? = null

    private lateinit var corrector: Corrector

    private var destroyed = false
    private var dictionaryGeneration = 0
    private var dictionaryReady = false
    private var effectsPanel: TextEffectsPanel? = null
    private var effectsPanelRoot: View? = null
    private var emojiPanel: EmojiPanel? = null
    private var emojiPanelRoot: View? = null
    private var emojiQuery: String? = null
    private var keyArea: KeyArea? = null
    private var keyboardRoot: View? = null
    private var keyboardView: KeyboardView? = null
    @Volatile private var lexiconLanguage: LanguageProfile? = null
    private var localInputHeader: TextView? = null
    private var localInputKind: KeyboardPanel? = null
    private lateinit var localModel: AdaptiveNgramModel
    private var oneHandedRail: LinearLayout? = null
    private var panel: KeyboardPanel? = null
    private var passwordsPanel: PasswordsPanel? = null
    private var passwordsPanelRoot: View? = null
    private var publishedWithProfanity: Boolean? = null
    private var savedPanel: SavedTextPanel? = null
    private var savedPanelRoot: View? = null
    private var savedTexts: SavedTexts? = null
    private var symbolsPanel: SymbolToolsPanel? = null
    private var symbolsPanelRoot: View? = null
    private var toolsPanel: ToolsPanel? = null
    private var toolsPanelRoot: View? = null
    @Volatile private var dictionary: WordDictionary = WordDictionary.EMPTY
    private lateinit var sharedVocabulary: CurrentVocabulary
    private lateinit var fieldVocabulary: CurrentVocabulary
    @Volatile private var profanityWords: Set<String>? = null
    @Volatile private var lexicon: Lexicon? = null
    @Volatile private var emojiSuggestions: EmojiSuggestions? = null
    private var britishWords: BritishSpelling? = null

    private lateinit var stripHeight: StripHeight

    private lateinit var localInputMode: KeyboardLayout.Mode
    private lateinit var localInputShift: KeyboardView.ShiftState
    private lateinit var emojiSearchMode: KeyboardLayout.Mode
    private lateinit var emojiSearchShift: KeyboardView.ShiftState
    private val panelToggles = EnumMap<KeyboardPanel, View>(KeyboardPanel::class.java)
    private lateinit var mode: KeyboardLayout.Mode
    private lateinit var shiftState: KeyboardView.ShiftState

    private fun publishDictionary(
        generation: Int,
        profanityWords: Set<String>,
        lexicon: Lexicon,
        lexiconLanguage: LanguageProfile,
        emojiSuggestions: EmojiSuggestions,
        britishWords: BritishSpelling,
        dictionary: WordDictionary,
        sharedVocabulary: CurrentVocabulary,
        quiet: Boolean,
        englishPrior: CorpusPrior?,
        languagePrior: CorpusPrior?,
        publishedWithProfanity: Boolean,
        priorLoadMillis: Long,
    ) {
        // A newer load or a destroyed service makes this result stale.
        if (generation != dictionaryGeneration || destroyed) return
        this.profanityWords = profanityWords
        this.lexicon = lexicon
        this.lexiconLanguage = lexiconLanguage
        this.emojiSuggestions = emojiSuggestions
        this.britishWords = britishWords
        // Recent answers are dropped before the new dictionary is swapped in, so none from the old
        // word list are served.
        corrector.forgetRecentAnswers()
        this.dictionary = dictionary
        localModel.setDictionary(dictionary)
        this.sharedVocabulary = sharedVocabulary
        // Vocabulary is taken at the current day number.
        fieldVocabulary = sharedVocabulary.at(Math.floorDiv(System.currentTimeMillis(), 86_400_000L))
        // The model gets the day-bound view, not the shared vocabulary; for example 172_800_000 ms
        // falls on day 2.
        localModel.setVocabulary(fieldVocabulary)
        // Timing is logged only in debuggable builds, and never for quiet loads.
        if (!quiet && (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d(
                "LocalTypeDiag",
                "corpus prior ${if (englishPrior != null) "loaded" else "unavailable"} ms=$priorLoadMillis",
            )
        }
        // Only the first English publish in the process sets the shared prior; later loads reuse
        // it, even when their own English prior differs.
        if (lexiconLanguage.english && !processPriorSettled) {
            processPrior = englishPrior
            processPriorSettled = true
        }
        // Other languages take this load's own prior instead of the shared English one.
        corpusPrior = if (lexiconLanguage.english) processPrior else languagePrior
        localModel.setPrior(corpusPrior)
        this.publishedWithProfanity = publishedWithProfanity
        // This is set before the pending field opens, so that field sees the dictionary as ready.
        dictionaryReady = true
        openPendingLoggedField()
        scheduleRefresh()
    }

    override fun onEvaluateFullscreenMode(): Boolean {
        return TypingRules.fullscreen(
            super.onEvaluateFullscreenMode(),
            resources.configuration.screenHeightDp,
        )
    }

    override fun onCreateInputView(): View {
        val keyboardRoot = LinearLayout(this).also { wrapper ->
            this.keyboardRoot = wrapper
            if (emojiQuery != null) {
                mode = emojiSearchMode
                shiftState = emojiSearchShift
            }
            // This is checked after the emoji search, so the local input's saved mode and shift
            // win when both were open.
            if (localInputKind != null) {
                mode = localInputMode
                shiftState = localInputShift
                localInputKind = null
            }
            // The old view tree is being replaced, so no panel reference may outlive it.
            symbolsPanel = null
            symbolsPanelRoot = null
            effectsPanel = null
            effectsPanelRoot = null
            localInputHeader = null
            panel = null
            // Dictation in progress is discarded, not committed into the field.
            stopDictationNow(commit = false)
            // This is cleared only after the saved search mode has been restored above.
            emojiQuery = null
            emojiPanel = null
            emojiPanelRoot = null
            savedPanel = null
            savedPanelRoot = null
            toolsPanel = null
            toolsPanelRoot = null
            arrowPad = null
            arrowsPanelRoot = null
            contactsPanel = null
            contactsPanelRoot = null
            passwordsPanel = null
            passwordsPanelRoot = null
            panelToggles.clear()
            savedTexts?.forgetLastChange()
            emojiPopup.dismiss()
            languagePopup.dismiss()

            wrapper.orientation = LinearLayout.VERTICAL
            wrapper.setBackgroundColor(getColor(R.color.kb_background))

            val strip = candidateStrip()
            candidateStripView = strip
            // -1 fills the width; the strip height comes from the chosen strip setting.
            wrapper.addView(strip, LinearLayout.LayoutParams(-1, dp(stripHeight.dp)))

            val area = KeyArea(wrapper.context)
            keyboardView = KeyboardView(this).also { keys ->
                keys.setListener(this)
                keys.setPadding(0, 0, 0, dp(4))
                area.addView(keys, FrameLayout.LayoutParams(-1, -2))
            }
            oneHandedRail(wrapper.context).also { rail ->
                area.setRail(rail)
                // The rail wraps its width and spans the full key-area height.
                area.addView(rail, FrameLayout.LayoutParams(-2, -1))
                oneHandedRail = rail
            }
            wrapper.addView(area, LinearLayout.LayoutParams(-1, -2))
            keyArea = area

            wrapper.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                }

                override fun onViewDetachedFromWindow(view: View) {
                }
            })
        }

        ViewCompat.setOnApplyWindowInsetsListener(keyboardRoot) { view, insets ->
            val navigation = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // Pad for the larger of the navigation-bar and tappable-element insets.
            val tappable = insets.getInsets(WindowInsetsCompat.Type.tappableElement())
            val safe = Insets.max(navigation, tappable)
            val bottom = safe.bottom + dp(KeyboardSettings.bottomClearance(this))
            // Layout is requested only when padding really changes, so insets dispatches do not
            // keep triggering layouts.
            val changed = view.paddingLeft != safe.left ||
                view.paddingRight != safe.right ||
                view.paddingBottom != bottom
            // Top padding is always zero; only the sides and bottom get insets plus clearance.
            view.setPadding(safe.left, 0, safe.right, bottom)
            if (changed) {
                // Lay out once more with the new padding.
                view.post { view.requestLayout() }
            }
            // Insets are passed on unconsumed.
            insets
        }

        applyLayout()
        applyKeyWidth()
        return keyboardRoot
    }

    companion object {
        /** One English corpus belongs to the installed IME, not to each visible field's model. */
        @Volatile private var processPrior: CorpusPrior? = null
        /**
         * This is kept apart from processPrior because an unavailable prior is stored as null, and
         * that null counts as settled too, so it is not retried on later publishes.
         */
        @Volatile private var processPriorSettled = false
    }

}
