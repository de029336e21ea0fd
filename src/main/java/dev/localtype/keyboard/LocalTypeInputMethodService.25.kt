package dev.localtype.keyboard

import android.inputmethodservice.InputMethodService
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import java.util.Locale

class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {
    /** This field is a web address field. */
    private var addressBar = false

    /** The expansion currently offered in a strip slot. */
    private var expansion: Expansions.Offer? = null
    private var expansionsShown = 0L
    private var hostChip: TextView? = null
    private var inputIsSensitive = false

    private lateinit var localModel: AdaptiveNgramModel

    private var rememberedDomains: RememberedDomains? = null

    private var savedTexts: SavedTexts? = null
    private var selectionActive = false
    private var stripOff: TypingRules.StripOff? = null
    private var stripRevision = 0

    @Volatile
    private var dictionary: WordDictionary = WordDictionary.EMPTY
    private var fieldVocabulary: CurrentVocabulary = CurrentVocabulary.EMPTY
    private var fieldPacks: WordPacks = WordPacks.EMPTY
    private var shownNeuralWords: Set<String> = emptySet()
    private var shownPersonalWords: Set<String> = emptySet()
    private val candidateViews = mutableListOf<TextView>()
    private var slotValues: List<String> = emptyList()
    private var literalSlot = -1
    private var keptWords = HashSet<String>()

    /** Accessibility action id per slot, or -1 when the slot has none. */
    private val emojiVariantActions = IntArray(3) { -1 }

    @Volatile
    private var profanityWords: Set<String> = emptySet()

    @Volatile
    private var emojiSuggestions: EmojiSuggestions = EmojiSuggestions.EMPTY
    private var emojiEnabled = false
    private var emojiSlot = -1

    /** The emoji offered in the last slot along with its variants. */
    private var emojiOptions = emptyList<String>()
    private var expansionSlot = -1
    private var hostField: Expansions.Field = Expansions.Field.TEXT

    /** Contact names, lower-cased. */
    private var contactNames = emptySet<String>()

    private var cleanLinks = false
    private var profanityAllowed = false
    private var autoCapitalize = false
    private var shiftState: KeyboardView.ShiftState = KeyboardView.ShiftState.OFF
    private var suggestionsEnabled = false

    private fun showCandidates(ranked: List<String>, context: String) {
        val prefix = localModel.activePrefix(context)
        // Profanity is matched on the lower-cased word unless profanity is allowed.
        val capped = ranked.filter { word ->
            !personallyBlocked(word) &&
                (profanityAllowed || word.lowercase(Locale.ROOT) !in profanityWords)
        }
        val capitalizesSentences = TypingRules.capitalizesSentences(
            currentInputEditorInfo?.inputType ?: 0,
            autoCapitalize
        )
        // A capital is shown when shift is on, or when the field capitalizes sentences, nothing of
        // the word is typed yet, and the context is at a sentence start.
        val sentenceStart = shiftState != KeyboardView.ShiftState.OFF ||
            (capitalizesSentences && prefix.isEmpty() && localModel.isSentenceStart(context))
        // Spellings are converted to British before de-duplication, so forms that become the same
        // spelling count once.
        val display = BritishSpelling.distinct(capped.map { british(it) })
            .map { displayCandidate(it, prefix, sentenceStart) }
            .filterNot(::personallyBlocked)
        setSlots(withEmoji(TypingRules.arrangeForStrip(display), context, prefix), -1)
    }

    private fun displayCandidate(word: String, prefix: String, sentenceStart: Boolean): String {
        // A user's own display form wins.
        spellings().display(word)?.let { return TextRules.applyCase(it, prefix, sentenceStart, capsLocked()) }
        val normalized = AdaptiveNgramModel.normalize(word)
        // Possessive forms share the base key, so "dog's" and "dog'" are also checked as "dog".
        val keySet = setOf(normalized,
            normalized.removeSuffix("'s").removeSuffix("'"))
        // A word the user kept or added is not respelled as British.
        val protected = keySet.any { it in keptWords || localModel.isAddedWord(it) }
        if (!protected) {
            val british = british(word)
            if (british !=
                word) return TextRules.applyCase(
                british, prefix, sentenceStart, capsLocked()
            )
        }
        val proper = keySet.any { it in keptWords || localModel.isAddedWord(it) }
        // Field pack preferences apply only to words that are neither kept nor added and that the
        // field's own vocabulary lacks.
        if (!proper && !fieldVocabulary.contains(normalized)) {
            fieldPacks.preferred(normalized)
                ?.let {
                return TextRules.applyCase(
                    it,
                    prefix,
                    sentenceStart,
                    capsLocked()
                )
            }
        }
        return fieldVocabulary.display(
            word,
            prefix,
            sentenceStart,
            capsLocked(),
            proper
        )
    }

    /** Drops the emoji and expansion offers held for the last slot. */
    private fun clearLastSlot() {
        emojiSlot = -1
        emojiOptions = emptyList()
        expansionSlot = -1
        expansion = null
    }

    /**
     * Puts an expansion offer, or else an emoji suggestion, into the last slot.
     */
    private fun withEmoji(
        ranked: List<String>,
        context: String,
        prefix: String,
        lookupAs: String? = null
    ): List<String> {
        // Stale emoji and expansion indices from the previous ranking must not survive into this
        // one.
        clearLastSlot()
        val offer = expansionFor(context, prefix)
        if (offer != null) {
            expansion = offer
            // When the strip is empty, lastIndex is -1, so the offer still targets slot 0. The
            // slot's text is blanked because setSlots paints the offer's label there instead.
            expansionSlot = ranked.lastIndex.coerceAtLeast(0)
            expansionsShown++
            return ranked.toMutableList().also { it[expansionSlot] = "" }
        }
        if (!emojiEnabled ||
            !suggestionsEnabled ||
            addressBar
        ) return ranked
        val emoji = emojiSuggestions.match(
            context,
            prefix,
            8,
            lookupAs
        ) ?: return ranked
        val first = emoji.options.firstOrNull() ?: return ranked
        // An emoji already present among the words is not offered twice.
        if (first in ranked) return ranked
        emojiOptions = emoji.options
        emojiSlot = ranked.lastIndex.coerceAtLeast(0)
        return ranked.toMutableList().also { it[emojiSlot] = first }
    }

    private fun setSlots(slots: List<String>, literalSlot: Int) {
        shownNeuralWords = emptySet()
        shownPersonalWords = emptySet()
        val blocked = slots.map(::personallyBlocked)
        // Blocked words become empty strings rather than being removed, so emojiSlot,
        // expansionSlot and literalSlot still point at the right positions.
        val safeSlots = slots.mapIndexed { index, word ->
            word.takeUnless { blocked.getOrElse(index) { false } } ?: ""
        }
        this.slotValues = safeSlots
        this.literalSlot = literalSlot
        stripRevision++
        val shownOffer = expansion
        candidateViews.forEachIndexed { index, view ->
            val candidate = safeSlots.getOrElse(index) { "" }
            val isExpansion = shownOffer != null && index == expansionSlot
            // The view's tag records whether it is painted as an expansion. The colour is only
            // reset when that changes, and a null tag counts as not an expansion.
            if (isExpansion != (view.tag == true)) {
                view.tag = isExpansion
                view.setTextColor(getColor(
                    if (isExpansion) dev.localtype.keyboard.R.color.kb_accent
                    else dev.localtype.keyboard.R.color.kb_on_key
                ))
            }
            // Domain offers fall through to middle truncation, because emojiSlot is -1 whenever an
            // expansion is set, so both ends of a host stay visible.
            view.ellipsize = when {
                isExpansion && shownOffer!!.kind != Expansions.Kind.DOMAIN -> TextUtils.TruncateAt.END
                index == emojiSlot -> TextUtils.TruncateAt.END
                else -> TextUtils.TruncateAt.MIDDLE
            }
            view.text = when {
                isExpansion -> shownOffer!!.label
                // The literal slot is shown in curly quotes, but only when it holds text.
                index == literalSlot && candidate.isNotEmpty() -> "“$candidate”"
                else -> candidate
            }
            // The expansion slot stays tappable even though its candidate string is empty.
            view.isEnabled = candidate.isNotEmpty() || isExpansion
            view.contentDescription = when {
                isExpansion -> expansionDescription(shownOffer!!)
                candidate.isEmpty() -> null
                index == emojiSlot && emojiOptions.size > 1 ->
                    getString(dev.localtype.keyboard.R.string.emoji_description_variants, candidate)
                index == emojiSlot ->
                    getString(dev.localtype.keyboard.R.string.emoji_insert_description, candidate)
                else -> getString(dev.localtype.keyboard.R.string.suggestion_description, candidate)
            }
            // An emoji slot with several options gets an accessibility action for its variants.
            val wantsVariantAction = index == emojiSlot && emojiOptions.size > 1
            // Only the first three slots track a variant action; later slots never get one.
            if (index < emojiVariantActions.size) {
                val currentAction = emojiVariantActions[index]
                // An accessibility action is added or removed only when the wanted state differs
                // from the stored id, so repeated repaints never stack duplicate actions.
                if (wantsVariantAction != (currentAction != -1)) {
                    if (!wantsVariantAction) ViewCompat.removeAccessibilityAction(view, currentAction)
                    val actionId = if (wantsVariantAction) ViewCompat.addAccessibilityAction(
                        view, getString(dev.localtype.keyboard.R.string.emoji_variants_action)
                    ) { target, _ -> showEmojiVariants(index, target) } else -1
                    emojiVariantActions[index] = actionId
                }
            }
        }
        // The host chip carries the expansion only while a strip-off mode is set.
        hostChip?.let { chip ->
            val chipOffer = shownOffer?.takeIf { stripOff != null }
            val label = chipOffer?.label ?: ""
            // The chip is only rewritten when its label changes.
            if (chip.text.toString() != label) {
                chip.text = label
                chip.contentDescription = chipOffer?.let(::expansionDescription)
            }
            val shouldShow = chipOffer != null
            // Slot layout is recomputed only when the chip's visibility disagrees with whether it
            // should show.
            if ((chip.visibility == View.VISIBLE) != shouldShow) updateSlotVisibility()
        }
    }

    /**
     * Clears the expansion slot and the host chip without repainting the rest
     * of the strip.
     */
    private fun dropExpansion() {
        if (expansion == null) return
        // When expansionSlot is -1, getOrNull yields null and no view is touched.
        candidateViews.getOrNull(expansionSlot)?.let {
            it.text = ""
            it.isEnabled = false
            it.contentDescription = null
        }
        expansionSlot = -1
        expansion = null
        hostChip?.text = ""
        updateSlotVisibility()
    }

    private fun expansionDescription(offer: Expansions.Offer): String = when (offer.kind) {
        Expansions.Kind.SHORTCUT -> getString(
            dev.localtype.keyboard.R.string.expansion_saved_text_description, offer.label
        )
        Expansions.Kind.DOMAIN -> getString(
            dev.localtype.keyboard.R.string.expansion_host_description, offer.label
        )
        Expansions.Kind.LINK -> getString(
            dev.localtype.keyboard.R.string.clean_link_description, offer.host ?: ""
        )
        // Symbols are described along with their character name.
        Expansions.Kind.SYMBOL -> getString(
            dev.localtype.keyboard.R.string.expansion_symbol_description,
            offer.text,
            symbolName(offer.text)
        )
    }

    /** The lower-cased Unicode name of the symbol's first character, or the symbol itself. */
    private fun symbolName(symbol: String): String =
        runCatching { Character.getName(symbol.codePointAt(0)) }.getOrNull()
            ?.lowercase(Locale.ROOT)
            ?: symbol

    /** A word is protected when it is a saved-text code or a contact name. */
    private fun isProtectedWord(word: String): Boolean =
        savedTexts?.isCode(word) == true || word.lowercase(Locale.ROOT) in contactNames

    /**
     * The offer from [expansionBefore], kept only when the text after the
     * cursor lets it end there.
     */
    private fun expansionFor(context: String, prefix: String): Expansions.Offer? {
        val offer = expansionBefore(context, prefix) ?: return null
        // Two characters after the cursor decide whether the offer can end here; with no input
        // connection, nothing is offered.
        val after2 = currentInputConnection?.getTextAfterCursor(2, 0) ?: return null
        val fits = when (offer.kind) {
            Expansions.Kind.SHORTCUT -> Expansions.wordEndsAt(after2)
            Expansions.Kind.DOMAIN -> Expansions.hostEndsAt(after2)
            // A cleaned link fits wherever the cursor is.
            Expansions.Kind.LINK -> true
            Expansions.Kind.SYMBOL -> Expansions.hostEndsAt(after2)
        }
        return if (fits) offer else null
    }

    /** The first offer that applies: cleaned link, saved-text shortcut, symbol, then domain. */
    private fun expansionBefore(context: String, prefix: String): Expansions.Offer? {
        // Sensitive fields and the private and terminal strip-off modes never get any expansion.
        if (inputIsSensitive ||
            stripOff == TypingRules.StripOff.PRIVATE ||
            stripOff == TypingRules.StripOff.TERMINAL
        ) return null
        // No offers are made while text is selected.
        if (selectionActive) return null
        if (cleanLinks && suggestionsEnabled) {
            linkOffer(context)?.let { return it }
        }
        if (suggestionsEnabled && prefix.isNotEmpty()) {
            Expansions.shortcut(context, prefix, savedTexts)?.let { return it }
        }
        if (suggestionsEnabled && !addressBar) {
            Expansions.symbol(Expansions.run(context), prefix)?.let { return it }
        }
        if (!hostsAllowed) return null
        // With suggestions off, host offers still appear in non-text fields, where hostField is
        // not TEXT; plain text fields get none.
        if (!suggestionsEnabled && hostField == Expansions.Field.TEXT) return null
        val remembered = rememberedDomains?.offered ?: emptyList()
        return Expansions.domain(
            Expansions.run(context),
            remembered,
            hostField,
            MailDomains.COMMON
        ) {
            // Whether the typed prefix starts a dictionary word.
            prefix.isNotEmpty() && dictionary.completions(prefix.lowercase(Locale.ROOT), 1).isNotEmpty()
        }
    }

    companion object
}
