/*
 * Reads an editor's input type and IME options, plus a few user settings, and turns them into
 * yes/no and choice answers about layout, suggestions, capitalisation, learning, the enter key and
 * shift state. Most field checks are built from two masks, the class and the variation, with
 * isSensitive, wantsSuggestions and isWebTextWithoutSuggestions as the shared building blocks.
 * Several rules forward unchanged to TextRules. No state is kept, so calls can come in any order.
 */
package dev.localtype.keyboard

import android.text.InputType
import android.view.inputmethod.EditorInfo

/**
 * Things the keyboard decides about typing and fields. Everything here is pure: no View, no
 * Typeface, no InputMethodService.
 */
object TypingRules {

    /** Screen height, in dp, below which landscape goes fullscreen. */
    const val COMPACT_HEIGHT_DP = 480

    /** A long press must not fire faster than this. */
    const val HOLD_MS = 380L
    /**
     * The slower of the two wins: a system timeout of 400 gives 400 ms, and one of 300 gives
     * HOLD_MS, 380.
     */
    fun holdDelayMs(systemLongPressTimeout: Int): Long =
        maxOf(HOLD_MS, systemLongPressTimeout.toLong())

    /**
     * Whether a key is drawn as a key at all. [KeyStyle.CHARACTER] is deliberately quiet; the
     * shape only appears when the user opted in, while pressing, and on other key styles.
     */
    fun drawsKeyShape(keyShapes: Boolean, pressed: Boolean, style: KeyStyle): Boolean =
        keyShapes || pressed || style != KeyStyle.CHARACTER

    /** Whether a space after [beforeCursor] should become a period and a space. */
    fun shouldInsertPeriodOnSpace(beforeCursor: String): Boolean =
        TextRules.shouldInsertPeriodOnSpace(beforeCursor)

    /** Whether [beforeCursor] ends in a standalone lowercase "i". */
    fun isLoneLowercaseI(beforeCursor: String): Boolean =
        TextRules.isLoneLowercaseI(beforeCursor)

    /** Whether [character] attaches to the previous word. */
    fun attachesToPreviousWord(character: Char): Boolean =
        TextRules.attachesToPreviousWord(character)

    /** Terminal punctuation that leaves the next word capitalised. */
    fun endsSentence(character: Char): Boolean =
        TextRules.endsSentence(character)

    /** One case verdict for the key, the chip and the committed text. See [TextRules.applyCase]. */
    fun applyCase(word: String, typedPrefix: String, sentenceStart: Boolean, capsLock: Boolean = false): String =
        TextRules.applyCase(word, typedPrefix, sentenceStart, capsLock)

    /**
     * What one tap of the shift key leaves behind. [quick] is whether this tap quickly followed
     * the previous one (double-tap latches). LOCKED always switches back to off.
     */
    fun shiftAfterTap(current: KeyboardView.ShiftState, quick: Boolean): KeyboardView.ShiftState =
        when {
            // LOCKED is checked first, so a quick tap cannot keep caps lock on; a quick tap from
            // OFF or ON latches to LOCKED, a slow tap from OFF turns ON, and a slow tap from any
            // other state turns OFF.
            current == KeyboardView.ShiftState.LOCKED -> KeyboardView.ShiftState.OFF
            quick -> KeyboardView.ShiftState.LOCKED
            current == KeyboardView.ShiftState.OFF -> KeyboardView.ShiftState.ON
            else -> KeyboardView.ShiftState.OFF
        }

    /** A suggestion in the case the user is typing in. */
    fun shifted(value: String): String = TextRules.shifted(value)

    /**
     * The best candidate gets the middle of the strip, the second the left, the third the right.
     * Falls to empty when the ranking has fewer than three candidates.
     */
    fun arrangeForStrip(ranked: List<String>): List<String> = listOf(
        ranked.getOrNull(1) ?: "",
        ranked.getOrNull(0) ?: "",
        ranked.getOrNull(2) ?: "",
    )

    /** Length of the last grapheme of [text]. */
    fun lastGraphemeLength(text: String): Int = TextRules.lastGraphemeLength(text)

    /** The text before the cursor with one whole grapheme removed. */
    fun dropLastGrapheme(text: String): String = TextRules.dropLastGrapheme(text)

    /** Plain text fields that are not private, addresses, filters or marked no-suggestions. */
    fun wantsSuggestions(inputType: Int): Boolean {
        // Password checks come first, then anything outside the text class is refused, so number,
        // phone and date fields never get suggestions.
        if (isSensitive(inputType)) return false
        if ((inputType and InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_TEXT) return false
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        return variation != InputType.TYPE_TEXT_VARIATION_URI &&
            variation != InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS &&
            variation != InputType.TYPE_TEXT_VARIATION_FILTER &&
            variation != InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS &&
            (inputType and InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) == 0
    }

    /** Why the strip stays off in this field, or null when it may show. */
    fun stripOff(inputType: Int): StripOff? = when {
        // Checks run in order: PRIVATE for passwords, TERMINAL for a TYPE_NULL class, then FIELD
        // unless a URL field or a web text field flagged no-suggestions lets the strip show after
        // all, since wantsSuggestions alone refuses both.
        isSensitive(inputType) -> StripOff.PRIVATE
        (inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_NULL -> StripOff.TERMINAL
        !wantsSuggestions(inputType) && !isWebTextWithoutSuggestions(inputType) &&
            !predictsInAddressBar(inputType) -> StripOff.FIELD
        else -> null
    }

    /**
     * Lets address-bar fields keep the strip in stripOff even though wantsSuggestions refuses the
     * URI variation.
     */
    fun predictsInAddressBar(inputType: Int): Boolean =
        isUrl(inputType) && !isSensitive(inputType)

    /**
     * Null from stripOff means there is no reason to hide the strip, so this follows every rule
     * there, including the URL and web-text exceptions.
     */
    fun offersModelWordsOnTap(inputType: Int): Boolean = stripOff(inputType) == null

    fun proofreadsOnHold(inputType: Int): Boolean = wantsSuggestions(inputType)

    /**
     * Learning needs both that the editor does not forbid personalised learning and that the field
     * is not a password field.
     */
    fun allowsLearning(imeOptions: Int, inputType: Int): Boolean =
        (imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) == 0 && !isSensitive(inputType)

    /**
     * Only the class bits matter: text fields and a TYPE_NULL class both fall to LETTERS, whatever
     * their variation.
     */
    fun layoutFor(inputType: Int): KeyboardLayout.Mode =
        when (inputType and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_NUMBER -> KeyboardLayout.Mode.NUMBER
            InputType.TYPE_CLASS_PHONE -> KeyboardLayout.Mode.PHONE
            InputType.TYPE_CLASS_DATETIME -> KeyboardLayout.Mode.DATETIME
            else -> KeyboardLayout.Mode.LETTERS
        }

    fun layerAfterSymbol(inputType: Int): KeyboardLayout.Mode = layoutFor(inputType)

    /**
     * Text class only, minus passwords and both email variations; URL fields still qualify.
     */
    fun doubleSpacePeriod(inputType: Int): Boolean =
        (inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT &&
            !isSensitive(inputType) && !isEmail(inputType)

    /**
     * A fresh start always builds a layout; a restart does so only when the field's class would
     * pick a different mode than the one it started on, for example text to number.
     */
    fun startsNewLayout(restarting: Boolean, startedOn: KeyboardLayout.Mode, inputType: Int): Boolean =
        !restarting || layoutFor(inputType) != startedOn

    /**
     * True only on a restart into the same identity; a null previous never matches.
     */
    fun sameEditorRestart(restarting: Boolean, identity: String, previous: String?): Boolean =
        restarting && identity == previous

    /**
     * True on any restart, whatever the identity, and on a fresh start only when the identity
     * matches the remembered private field; a null privateField never matches.
     */
    fun staysPrivate(restarting: Boolean, identity: String, privateField: String?): Boolean =
        restarting || identity == privateField

    /** Actions that change the text in the field. */
    fun editsText(action: KeyAction): Boolean =
        action is KeyAction.Text || action == KeyAction.Space ||
            action == KeyAction.Backspace || action == KeyAction.Enter

    fun isEmail(inputType: Int): Boolean =
        isTextVariation(inputType, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) ||
            isTextVariation(inputType, InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)

    fun isUrl(inputType: Int): Boolean =
        isTextVariation(inputType, InputType.TYPE_TEXT_VARIATION_URI)

    fun isNameOrAddress(inputType: Int): Boolean =
        isTextVariation(inputType, InputType.TYPE_TEXT_VARIATION_PERSON_NAME) ||
            isTextVariation(inputType, InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS)

    /**
     * fieldCapsMode is tested only for being non-zero; email, URL and password fields never
     * auto-shift, even when the editor asks.
     */
    fun autoShift(
        fieldCapsMode: Int,
        autoCapitalize: Boolean,
        inputType: Int = InputType.TYPE_CLASS_TEXT,
    ): Boolean = autoCapitalize && fieldCapsMode != 0 && !neverCapitalized(inputType)

    fun capitalizesSentences(inputType: Int, autoCapitalize: Boolean): Boolean =
        autoCapitalize && (inputType and InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) != 0 &&
            !neverCapitalized(inputType)

    private fun neverCapitalized(inputType: Int): Boolean =
        isEmail(inputType) || isUrl(inputType) || isSensitive(inputType)

    /**
     * Person name and postal address fields are left alone; unlike the sentence rules, password,
     * email and URL fields are not excluded here.
     */
    fun capitalizesLoneI(inputType: Int, autoCapitalize: Boolean): Boolean =
        autoCapitalize && !isNameOrAddress(inputType)

    /**
     * Outside name and address fields, autocorrect follows wantsSuggestions, and with webText left
     * true it also covers web text fields flagged no-suggestions; passing false drops that
     * exception.
     */
    fun allowsAutocorrect(inputType: Int, webText: Boolean = true): Boolean =
        !isNameOrAddress(inputType) &&
            (wantsSuggestions(inputType) || webText && isWebTextWithoutSuggestions(inputType))

    /** From API 34 on, except in web text fields. */
    fun prefersRangeReplacement(inputType: Int, api: Int): Boolean =
        api >= 34 && !isTextVariation(inputType, InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT)

    /** The editor action the enter key performs, or null for a plain return. */
    fun enterAction(imeOptions: Int): Int? {
        // The no-enter-action flag wins over any action bits; otherwise only a real action
        // survives, so UNSPECIFIED and NONE both give null.
        if ((imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) return null
        val action = imeOptions and EditorInfo.IME_MASK_ACTION
        return if (action != EditorInfo.IME_ACTION_UNSPECIFIED && action != EditorInfo.IME_ACTION_NONE) action else null
    }

    /** What to announce when shift turns off, or null when nothing turned off. */
    fun shiftAnnouncement(before: KeyboardView.ShiftState, after: KeyboardView.ShiftState): String? =
        if (after == KeyboardView.ShiftState.OFF && before != after) {
            // Only a change into OFF is announced: LOCKED to OFF names caps lock, ON to OFF names
            // shift, and OFF to OFF says nothing.
            if (before == KeyboardView.ShiftState.LOCKED) "Caps lock, off" else "Shift, off"
        } else {
            null
        }

    /**
     * Null and any action not listed, including the ones enterAction drops, read as Return.
     */
    fun enterLabel(action: Int?): String = when (action) {
        EditorInfo.IME_ACTION_GO -> "Go"
        EditorInfo.IME_ACTION_SEARCH -> "Search"
        EditorInfo.IME_ACTION_SEND -> "Send"
        EditorInfo.IME_ACTION_NEXT -> "Next"
        EditorInfo.IME_ACTION_DONE -> "Done"
        EditorInfo.IME_ACTION_PREVIOUS -> "Back"
        else -> "Return"
    }

    /**
     * The class must be text as well, so a number field whose variation bits happen to equal a
     * text variation never matches.
     */
    private fun isTextVariation(inputType: Int, variation: Int): Boolean =
        (inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT &&
            (inputType and InputType.TYPE_MASK_VARIATION) == variation

    fun capitalizesEveryLetter(inputType: Int): Boolean =
        (inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT &&
            (inputType and InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0

    /**
     * A height of 0 is treated as compact, so with the landscape default on, an unknown height
     * still goes fullscreen; 479 does, 480 does not.
     */
    fun fullscreen(landscapeDefault: Boolean, screenHeightDp: Int): Boolean =
        landscapeDefault && (screenHeightDp == 0 || screenHeightDp < COMPACT_HEIGHT_DP)

    /** Password fields, text or numeric. */
    fun isSensitive(inputType: Int): Boolean {
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        return when (inputType and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_TEXT ->
                variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            // Numbers have their own password variation, so a numeric password field counts as
            // sensitive too.
            InputType.TYPE_CLASS_NUMBER -> variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else -> false
        }
    }

    /**
     * All three must hold: the text class, the web edit text variation and the no-suggestions
     * flag.
     */
    fun isWebTextWithoutSuggestions(inputType: Int): Boolean =
        (inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT &&
            (inputType and InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT &&
            (inputType and InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0

    enum class StripOff { PRIVATE, TERMINAL, FIELD, IPA }
}
