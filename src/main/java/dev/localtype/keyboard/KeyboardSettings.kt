/*
 * Keeps the keyboard's preferences in one private SharedPreferences file, with a getter and a
 * setter for each setting. Getters supply their own defaults for unset keys, and every setter
 * writes with apply, so later reads see the new value at once while saving to disk happens in the
 * background. Choice settings are stored by enum name and parsed back through each type's own `of`
 * function. Language switches, word packs and the current language depend on each other: turning a
 * language off can move the current language, and the active packs depend on both the pack
 * switches and the imported-pack list. A chosen subset of keys can be exported as typed key/value
 * settings and read back only after each value is checked against the key it names, while keys
 * tied to this device stay behind.
 */
package dev.localtype.keyboard

import android.content.Context
import android.content.SharedPreferences

/**
 * Everything the keyboard remembers, in one preferences file.
 * Word-pack preferences live here too.
 */
object KeyboardSettings {
    /**
     * Code of the current language, written by setLanguage and by setOffered and read back through
     * language(), which falls back when the code is not offered.
     */
    const val LANGUAGE = "language"
    /**
     * Per-language switch keys; each is read by its own getter and written only through
     * setOffered, so switching one off can also move LANGUAGE.
     */
    const val SPANISH = "language_spanish"
    const val PORTUGUESE = "language_portuguese"
    const val IPA = "language_ipa"
    const val HEBREW = "language_hebrew"
    const val WELSH = "language_welsh"
    const val IRISH = "language_irish"
    const val MAORI = "language_maori"
    const val HAWAIIAN = "language_hawaiian"
    /**
     * Name of the single preferences file that every accessor here opens through prefs().
     */
    private const val PREFS = "keyboard_state"
    const val MODEL_SET_UP = "model_set_up"
    private const val LEARNED_GENERATION = "learned_generation"
    private const val PREDICTION_LOG = "prediction_log"

    /**
     * English is the only language switch whose getter defaults to true; every other language
     * starts off until switched on.
     */
    const val ENGLISH = "language_english"

    const val INACTIVE_GAPS = "inactive_gaps"
    const val SPARKLE_BUTTON = "sparkle_button"
    const val VIBRATE_ON_KEY_PRESS = "vibrate_on_key_press"
    private const val AIM_FROM_TOUCHES = "aim_from_touches"
    private const val AUTOCORRECT = "autocorrect"
    private const val AUTO_CAPITALIZE = "auto_capitalize"
    private const val AUTO_UPDATE_CHECK = "auto_update_check"
    private const val BOTTOM_CLEARANCE = "bottom_clearance"
    private const val BRITISH_SPELLING = "british_spelling"
    private const val CLEAN_PASTED_LINKS = "clean_pasted_links"
    private const val COMMON_SYMBOL_HOLDS = "common_symbol_holds"
    private const val CURRENCY = "currency"
    private const val DWELL_MS = "dwell_ms"
    private const val EMOJI = "emoji"
    private const val EXPERIMENTAL_SWIPE = "experimental_swipe"
    /**
     * Joined with a TwoFingerSwipe id to give one stored key per swipe; the same prefix builds the
     * exported gesture keys in PORTABLE_STRINGS.
     */
    private const val GESTURE_PREFIX = "gesture_"
    private const val HIDE_FROM_CAPTURE = "hide_from_capture"
    private const val IGNORE_REPEAT_MS = "ignore_repeat_ms"
    private const val IMPORTED_PACKS = "imported_packs"
    private const val KEEP_MODEL_LOADED = "keep_model_loaded"
    private const val KEY_HOLD_MS = "key_hold_ms"
    private const val KEY_SHAPES = "key_shapes"
    private const val MODEL_ON_TAP = "model_on_tap"
    private const val NANO_REFUSED_TO_KEYBOARD = "nano_refused_to_keyboard"
    private const val NEURAL_PREDICTIONS = "neural_predictions"
    private const val NUMBER_ROW = "number_row"
    private const val ONE_HANDED = "one_handed"
    /**
     * Joined with a pack id by packKey to give that pack's on/off key, for both bundled and
     * imported packs.
     */
    private const val PACK_PREFIX = "pack_"
    private const val PASSWORD_MANAGER_SUGGESTIONS = "password_manager_suggestions"
    private const val PROFANITY = "profanity"
    private const val REMEMBER_DOMAINS = "remember_domains"
    private const val SETTINGS_LANGUAGE = "settings_language"
    private const val SETUP_COMPLETE = "setup_complete"
    private const val SETUP_STEP = "setup_step"
    private const val SLIDE_GESTURES = "slide_gestures"
    private const val SLIDE_SPEED = "slide_speed"
    private const val SPACE_BAR = "space_bar"
    private const val STEADY_KEYS = "steady_keys"
    private const val STRIP_HEIGHT = "strip_height"
    private const val THEME = "theme"
    private const val TOOLS_ROW = "tools_row"
    private const val TOUR_SEEN = "tour_seen"
    private const val TRIPLE_SPACE_PROOFREAD = "triple_space_proofread"
    private const val TWO_FINGER_GESTURES = "two_finger_gestures"
    private const val UPDATE_CHECKED_AT = "update_checked_at"
    private const val UPDATE_DISMISSED_CODE = "update_dismissed_code"
    private const val UPDATE_INSTALLABLE = "update_installable"
    private const val UPDATE_LATEST_CODE = "update_latest_code"
    private const val UPDATE_LATEST_NAME = "update_latest_name"
    private const val VOICE_INPUT = "voice_input"
    private const val VOICE_KEY = "voice_key"
    private const val WEB_AUTOCORRECT = "web_autocorrect"
    private const val WIDE_KEYS = "wide_keys"

    /**
     * The file is looked up again on every call rather than held in a field, so any Context will
     * do.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun autocorrect(context: Context): Boolean =
        prefs(context).getBoolean(AUTOCORRECT, true)

    fun setAutocorrect(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(AUTOCORRECT, on).apply()

    fun webAutocorrect(context: Context): Boolean =
        prefs(context).getBoolean(WEB_AUTOCORRECT, true)

    fun setWebAutocorrect(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(WEB_AUTOCORRECT, on).apply()

    fun autoCapitalize(context: Context): Boolean =
        prefs(context).getBoolean(AUTO_CAPITALIZE, true)

    fun setAutoCapitalize(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(AUTO_CAPITALIZE, on).apply()

    fun profanity(context: Context): Boolean =
        prefs(context).getBoolean(PROFANITY, true)

    fun setProfanity(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(PROFANITY, on).apply()

    /**
     * Returns the stored name as a plain String, not a ThemeMode; "SYSTEM" comes back both when
     * the key is missing and when getString yields null.
     */
    fun theme(context: Context): String =
        prefs(context).getString(THEME, "SYSTEM") ?: "SYSTEM"

    fun setTheme(context: Context, mode: ThemeMode) =
        prefs(context).edit().putString(THEME, mode.name).apply()

    fun numberRow(context: Context): Boolean =
        prefs(context).getBoolean(NUMBER_ROW, false)

    fun setNumberRow(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(NUMBER_ROW, on).apply()

    fun commonSymbolHolds(context: Context): Boolean =
        prefs(context).getBoolean(COMMON_SYMBOL_HOLDS, false)

    fun setCommonSymbolHolds(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(COMMON_SYMBOL_HOLDS, on).apply()

    fun vibrateOnKeyPress(context: Context): Boolean =
        prefs(context).getBoolean(VIBRATE_ON_KEY_PRESS, true)

    fun setVibrateOnKeyPress(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(VIBRATE_ON_KEY_PRESS, on).apply()

    /**
     * Clamped on both read and write, so a stored 60 reads back as 48 and -5 as 0.
     */
    fun bottomClearance(context: Context): Int =
        prefs(context).getInt(BOTTOM_CLEARANCE, 0).coerceIn(0, 48)

    fun setBottomClearance(context: Context, dp: Int) =
        prefs(context).edit()
            .putInt(BOTTOM_CLEARANCE, dp.coerceIn(0, 48)).apply()

    fun emoji(context: Context): Boolean =
        prefs(context).getBoolean(EMOJI, true)

    fun setEmoji(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(EMOJI, on).apply()

    fun neuralPredictions(context: Context): Boolean =
        prefs(context).getBoolean(NEURAL_PREDICTIONS, true)

    fun setNeuralPredictions(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(NEURAL_PREDICTIONS, on).apply()

    fun modelOnTap(context: Context): Boolean =
        prefs(context).getBoolean(MODEL_ON_TAP, false)

    fun setModelOnTap(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(MODEL_ON_TAP, on).apply()

    fun sparkleButton(context: Context): Boolean =
        prefs(context).getBoolean(SPARKLE_BUTTON, true)

    fun setSparkleButton(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(SPARKLE_BUTTON, on).apply()

    /** Whether the model is set up, as last remembered; only rewritten when it changes. */
    fun modelSetUp(context: Context): Boolean =
        prefs(context).getBoolean(MODEL_SET_UP, false)

    fun rememberModelSetUp(context: Context, setUp: Boolean) {
        // Writes when the key has never been stored, so a first call with false still leaves the
        // key present, and otherwise only when the value differs. With true stored, calling with
        // true writes nothing, while calling with false writes.
        if (!prefs(context).contains(MODEL_SET_UP) || modelSetUp(context) != setUp) {
            prefs(context).edit().putBoolean(MODEL_SET_UP, setUp).apply()
        }
    }

    /** Whether Gemini Nano last refused the keyboard's requests (ML Kit blocks background use). */
    fun nanoRefusedToKeyboard(context: Context): Boolean =
        prefs(context).getBoolean(NANO_REFUSED_TO_KEYBOARD, false)

    fun rememberNanoRefusedToKeyboard(context: Context, blocked: Boolean) =
        prefs(context).edit().putBoolean(NANO_REFUSED_TO_KEYBOARD, blocked).apply()

    /** Whether the keyboard and the app's screens stay out of screenshots and screen recordings. */
    fun hideFromCapture(context: Context): Boolean =
        prefs(context).getBoolean(HIDE_FROM_CAPTURE, false)

    fun setHideFromCapture(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(HIDE_FROM_CAPTURE, on).apply()

    fun tripleSpaceProofread(context: Context): Boolean =
        prefs(context).getBoolean(TRIPLE_SPACE_PROOFREAD, false)

    fun setTripleSpaceProofread(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(TRIPLE_SPACE_PROOFREAD, on).apply()

    fun keepModelLoaded(context: Context): Boolean =
        prefs(context).getBoolean(KEEP_MODEL_LOADED, false)

    fun setKeepModelLoaded(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(KEEP_MODEL_LOADED, on).apply()

    fun predictionLog(context: Context): Boolean =
        prefs(context).getBoolean(PREDICTION_LOG, false)

    fun setPredictionLog(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(PREDICTION_LOG, on).apply()

    fun voiceInput(context: Context): Boolean =
        prefs(context).getBoolean(VOICE_INPUT, true)

    fun setVoiceInput(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(VOICE_INPUT, on).apply()

    /**
     * A missing key passes null to VoiceKey.of, which decides what an unset or unknown name
     * becomes; the other enum-backed getters below follow the same pattern.
     */
    fun voiceKey(context: Context): VoiceKey =
        VoiceKey.of(prefs(context).getString(VOICE_KEY, null))

    fun setVoiceKey(context: Context, value: VoiceKey) =
        prefs(context).edit().putString(VOICE_KEY, value.name).apply()

    fun slideGestures(context: Context): Boolean =
        prefs(context).getBoolean(SLIDE_GESTURES, true)

    fun setSlideGestures(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(SLIDE_GESTURES, on).apply()

    fun slideSpeed(context: Context): CursorGestures.Speed =
        CursorGestures.Speed.of(prefs(context).getString(SLIDE_SPEED, null))

    fun setSlideSpeed(context: Context, speed: CursorGestures.Speed) =
        prefs(context).edit().putString(SLIDE_SPEED, speed.name).apply()

    /**
     * Null means the key was never set or was removed. An empty stored string gives an empty list,
     * not null, and "a,,b" reads back as [a, b] because empty pieces are dropped.
     */
    fun toolsRow(context: Context): List<String>? =
        prefs(context).getString(TOOLS_ROW, null)?.split(',')?.filter { it.isNotEmpty() }

    fun setToolsRow(context: Context, ids: List<String>?) {
        val edit = prefs(context).edit()
        // Passing null removes the key so toolsRow returns null again; an empty list instead
        // stores an empty string, which reads back as an empty list.
        if (ids == null) edit.remove(TOOLS_ROW)
        else edit.putString(TOOLS_ROW, ids.joinToString(","))
        edit.apply()
    }

    fun keyShapes(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SHAPES, true)

    fun setKeyShapes(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(KEY_SHAPES, on).apply()

    fun britishSpelling(context: Context): Boolean =
        prefs(context).getBoolean(BRITISH_SPELLING, false)

    fun setBritishSpelling(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(BRITISH_SPELLING, on).apply()

    fun currency(context: Context): KeyboardCurrency =
        KeyboardCurrency.of(prefs(context).getString(CURRENCY, null))

    fun setCurrency(context: Context, value: KeyboardCurrency) =
        prefs(context).edit().putString(CURRENCY, value.name).apply()

    fun spaceBar(context: Context): SpaceBar =
        SpaceBar.of(prefs(context).getString(SPACE_BAR, null))

    fun setSpaceBar(context: Context, value: SpaceBar) =
        prefs(context).edit().putString(SPACE_BAR, value.name).apply()

    fun oneHanded(context: Context): OneHanded =
        OneHanded.of(prefs(context).getString(ONE_HANDED, null))

    fun setOneHanded(context: Context, value: OneHanded) =
        prefs(context).edit().putString(ONE_HANDED, value.name).apply()

    fun wideKeys(context: Context): WideKeys =
        WideKeys.of(prefs(context).getString(WIDE_KEYS, null))

    fun setWideKeys(context: Context, value: WideKeys) =
        prefs(context).edit().putString(WIDE_KEYS, value.name).apply()

    fun stripHeight(context: Context): StripHeight =
        StripHeight.of(prefs(context).getString(STRIP_HEIGHT, null))

    fun setStripHeight(context: Context, value: StripHeight) =
        prefs(context).edit().putString(STRIP_HEIGHT, value.name).apply()

    /**
     * Each stored millisecond value, or 0 when unset, is passed together with its list of allowed
     * choices to MotorSettings.choice; the two booleans default to false.
     */
    fun motor(context: Context): MotorSettings {
        val p = prefs(context)
        return MotorSettings(
            MotorSettings.choice(p.getInt(IGNORE_REPEAT_MS, 0), MotorSettings.REPEAT_CHOICES),
            MotorSettings.choice(p.getInt(KEY_HOLD_MS, 0), MotorSettings.HOLD_CHOICES),
            MotorSettings.choice(p.getInt(DWELL_MS, 0), MotorSettings.DWELL_CHOICES),
            p.getBoolean(STEADY_KEYS, false),
            p.getBoolean(AIM_FROM_TOUCHES, false),
        )
    }

    /**
     * The motor setters store the number as given without a range check; ranges are enforced only
     * when values are imported through PORTABLE_INTS.
     */
    fun setIgnoreRepeatMs(context: Context, ms: Int) =
        prefs(context).edit().putInt(IGNORE_REPEAT_MS, ms).apply()

    fun setKeyHoldMs(context: Context, ms: Int) =
        prefs(context).edit().putInt(KEY_HOLD_MS, ms).apply()

    fun setDwellMs(context: Context, ms: Int) =
        prefs(context).edit().putInt(DWELL_MS, ms).apply()

    fun setSteadyKeys(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(STEADY_KEYS, on).apply()

    fun setAimFromTouches(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(AIM_FROM_TOUCHES, on).apply()

    fun inactiveGaps(context: Context): Boolean =
        prefs(context).getBoolean(INACTIVE_GAPS, false)

    fun setInactiveGaps(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(INACTIVE_GAPS, on).apply()

    fun experimentalSwipe(context: Context): Boolean =
        prefs(context).getBoolean(EXPERIMENTAL_SWIPE, false)

    fun setExperimentalSwipe(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(EXPERIMENTAL_SWIPE, on).apply()

    fun twoFingerGestures(context: Context): Boolean =
        prefs(context).getBoolean(TWO_FINGER_GESTURES, false)

    fun setTwoFingerGestures(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(TWO_FINGER_GESTURES, on).apply()

    /**
     * Passes the stored action id, or null when this swipe was never set, together with the swipe
     * itself to GestureRules.action, which picks the result.
     */
    fun gestureAction(context: Context, swipe: TwoFingerSwipe): GestureAction =
        GestureRules.action(prefs(context).getString(GESTURE_PREFIX + swipe.id, null), swipe)

    fun setGestureAction(context: Context, swipe: TwoFingerSwipe, action: GestureAction) =
        prefs(context).edit().putString(GESTURE_PREFIX + swipe.id, action.id).apply()

    fun passwordManagerSuggestions(context: Context): Boolean =
        prefs(context).getBoolean(PASSWORD_MANAGER_SUGGESTIONS, true)

    fun setPasswordManagerSuggestions(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(PASSWORD_MANAGER_SUGGESTIONS, on).apply()

    fun cleanPastedLinks(context: Context): Boolean =
        prefs(context).getBoolean(CLEAN_PASTED_LINKS, true)

    fun setCleanPastedLinks(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(CLEAN_PASTED_LINKS, on).apply()

    fun rememberDomains(context: Context): Boolean =
        prefs(context).getBoolean(REMEMBER_DOMAINS, true)

    fun setRememberDomains(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(REMEMBER_DOMAINS, on).apply()

    /**
     * Gives a pack's switch key; pack, setPack, the import methods and the exported boolean set
     * all build keys this way.
     */
    fun packKey(id: String): String = PACK_PREFIX + id

    /** A word pack is off until the user turns it on. */
    fun pack(context: Context, id: String): Boolean =
        prefs(context).getBoolean(packKey(id), false)

    fun setPack(context: Context, id: String, on: Boolean) =
        prefs(context).edit().putBoolean(packKey(id), on).apply()

    /** Imported pack id → its language, stored as "id:language" pairs. */
    fun importedPacks(context: Context): Map<String, String> =
        (prefs(context).getString(IMPORTED_PACKS, "") ?: "")
            .split(',').filter { it.contains(':') }
            .associate { it.substringBefore(':') to it.substringAfter(':') }

    /**
     * Reads the current pairs, drops any entry for this id and adds the new pair, then rewrites
     * the whole list and turns the pack's switch on in the same edit. Because reading keeps only
     * items that contain ':' and splits each at its first colon, a stored "a:es,junk" reads back
     * as a→es alone, and rewriting it here drops "junk".
     */
    fun addImportedPack(context: Context, id: String, language: String) {
        val packs = importedPacks(context) - id + (id to language)
        prefs(context).edit()
            .putString(IMPORTED_PACKS, packs.entries.joinToString(",") { "${it.key}:${it.value}" })
            .putBoolean(packKey(id), true) // importing is turning it on
            .apply()
    }

    /**
     * Removes the pack's switch key instead of writing false, so pack() falls back to its default
     * of off.
     */
    fun removeImportedPack(context: Context, id: String) {
        val packs = importedPacks(context) - id
        prefs(context).edit()
            .putString(IMPORTED_PACKS, packs.entries.joinToString(",") { "${it.key}:${it.value}" })
            .remove(packKey(id))
            .apply()
    }

    /** The packs that should be active and belong to this language. */
    fun packsFor(context: Context, language: LanguageProfile): List<String> {
        // Ids of the bundled packs whose language code matches, before any switch is checked.
        val bundled = WordPackCatalog.BUNDLED.filter { it.language == language.code }.map { it.id }
        val imported = importedPacks(context).filterValues { it == language.code }.keys
        // Bundled ids come first, then imported ones; a pack whose switch is off is left out even
        // when it belongs to this language.
        return (bundled + imported).filter { pack(context, it) }
    }

    fun english(context: Context): Boolean =
        prefs(context).getBoolean(ENGLISH, true)

    /**
     * Every language setter goes through setOffered, so switching English off can also change the
     * current language.
     */
    fun setEnglish(context: Context, on: Boolean) =
        setOffered(context, ENGLISH, LanguageProfile.ENGLISH, on)

    fun spanish(context: Context): Boolean =
        prefs(context).getBoolean(SPANISH, false)

    fun setSpanish(context: Context, on: Boolean) =
        setOffered(context, SPANISH, LanguageProfile.SPANISH, on)

    fun portuguese(context: Context): Boolean =
        prefs(context).getBoolean(PORTUGUESE, false)

    fun setPortuguese(context: Context, on: Boolean) =
        setOffered(context, PORTUGUESE, LanguageProfile.PORTUGUESE, on)

    fun hebrew(context: Context): Boolean =
        prefs(context).getBoolean(HEBREW, false)

    fun setHebrew(context: Context, on: Boolean) =
        setOffered(context, HEBREW, LanguageProfile.HEBREW, on)

    fun welsh(context: Context): Boolean =
        prefs(context).getBoolean(WELSH, false)

    fun setWelsh(context: Context, on: Boolean) =
        setOffered(context, WELSH, LanguageProfile.WELSH, on)

    fun irish(context: Context): Boolean =
        prefs(context).getBoolean(IRISH, false)

    fun setIrish(context: Context, on: Boolean) =
        setOffered(context, IRISH, LanguageProfile.IRISH, on)

    fun maori(context: Context): Boolean =
        prefs(context).getBoolean(MAORI, false)

    fun setMaori(context: Context, on: Boolean) =
        setOffered(context, MAORI, LanguageProfile.MAORI, on)

    fun hawaiian(context: Context): Boolean =
        prefs(context).getBoolean(HAWAIIAN, false)

    fun setHawaiian(context: Context, on: Boolean) =
        setOffered(context, HAWAIIAN, LanguageProfile.HAWAIIAN, on)

    /**
     * Extra languages get keys of the form "language_" plus their code; EXTRA_KEYS and
     * PORTABLE_BOOLEANS are built from the same function.
     */
    fun extraKey(language: LanguageProfile): String = "language_" + language.code

    // Preference keys of the opt-in extra languages, one each.
    val EXTRA_KEYS: Set<String> = LanguageProfile.EXTRA.mapTo(HashSet()) { extraKey(it) }

    /**
     * Extra languages default to off, like every language but English.
     */
    fun extraLanguage(context: Context, language: LanguageProfile): Boolean =
        prefs(context).getBoolean(extraKey(language), false)

    fun setExtraLanguage(context: Context, language: LanguageProfile, on: Boolean) =
        setOffered(context, extraKey(language), language, on)

    fun ipa(context: Context): Boolean =
        prefs(context).getBoolean(IPA, false)

    fun setIpa(context: Context, on: Boolean) =
        setOffered(context, IPA, LanguageProfile.IPA, on)

    /**
     * Writes the switch and, when it was turned off, checks whether the stored current language is
     * the one just removed.
     */
    private fun setOffered(context: Context, key: String, language: LanguageProfile, on: Boolean) {
        prefs(context).edit().putBoolean(key, on).apply()
        // If the switched-off language was current, fall back to the first
        // one still offered rather than leaving the keys with nothing.
        if (!on && prefs(context).getString(LANGUAGE, null) == language.code) {
            // apply updates the in-memory values immediately, so languages() already sees the
            // switch turned off and first() picks from the remaining offered languages.
            prefs(context).edit().putString(LANGUAGE, languages(context).first().code).apply()
        }
    }

    /** The languages currently offered, as decided by `LanguageChoice`. */
    fun languages(context: Context): List<LanguageProfile> =
        LanguageChoice.offered(

            english = english(context),
            spanish = spanish(context),
            portuguese = portuguese(context),
            ipa = ipa(context),
            hebrew = hebrew(context),
            welsh = welsh(context),
            irish = irish(context),
            maori = maori(context),
            hawaiian = hawaiian(context),
            extra = LanguageProfile.EXTRA.filter { extraLanguage(context, it) },
        )

    /**
     * Resolves the stored code against the languages on offer now rather than trusting it on its
     * own.
     */
    fun language(context: Context): LanguageProfile {
        val stored = prefs(context).getString(LANGUAGE, null)
        val offered = languages(context)
        // If the stored code is missing or its language has since been switched off, the first
        // offered language is returned instead; a stored code equal to an offered one is returned
        // as that profile.
        return offered.firstOrNull { it.code == stored } ?: offered.first()
    }

    // What the settings screen's labels are written in.
    fun settingsLanguage(context: Context): String =
        prefs(context).getString(SETTINGS_LANGUAGE, "") ?: ""

    fun setSettingsLanguage(context: Context, code: String) =
        prefs(context).edit().putString(SETTINGS_LANGUAGE, code).apply()

    /**
     * Stores any code without checking whether it is offered; language() does that check when
     * reading.
     */
    fun setLanguage(context: Context, language: LanguageProfile) =
        prefs(context).edit().putString(LANGUAGE, language.code).apply()

    fun setupComplete(context: Context): Boolean =
        prefs(context).getBoolean(SETUP_COMPLETE, false)

    /**
     * Only ever sets the flag to true; no method here clears it.
     */
    fun setSetupComplete(context: Context) =
        prefs(context).edit().putBoolean(SETUP_COMPLETE, true).apply()

    fun setupStep(context: Context): String? =
        prefs(context).getString(SETUP_STEP, null)

    fun setSetupStep(context: Context, step: String) =
        prefs(context).edit().putString(SETUP_STEP, step).apply()

    fun tourSeen(context: Context): Boolean =
        prefs(context).getBoolean(TOUR_SEEN, false)

    fun setTourSeen(context: Context) =
        prefs(context).edit().putBoolean(TOUR_SEEN, true).apply()

    fun autoUpdateCheck(context: Context): Boolean =
        prefs(context).getBoolean(AUTO_UPDATE_CHECK, true)

    fun setAutoUpdateCheck(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(AUTO_UPDATE_CHECK, on).apply()

    /** Last release an update check saw. */
    class SeenRelease(val code: Int, val name: String, val installable: Boolean, val checkedAt: Long)

    /**
     * Before any check has stored a release, this gives code 0, an empty name, not installable and
     * checkedAt 0.
     */
    fun seenRelease(context: Context): SeenRelease {
        val p = prefs(context)
        return SeenRelease(
            p.getInt(UPDATE_LATEST_CODE, 0),
            p.getString(UPDATE_LATEST_NAME, null) ?: "",
            p.getBoolean(UPDATE_INSTALLABLE, false),
            p.getLong(UPDATE_CHECKED_AT, 0),
        )
    }

    /**
     * The check time is always stored, while the release fields change only when a release is
     * given, so a null release keeps the previously seen code, name and installable flag.
     */
    fun setChecked(context: Context, release: ReleaseInfo?, installable: Boolean, at: Long) {
        val edit = prefs(context).edit().putLong(UPDATE_CHECKED_AT, at)
        if (release != null) {
            edit.putInt(UPDATE_LATEST_CODE, release.versionCode)
                .putString(UPDATE_LATEST_NAME, release.versionName)
                .putBoolean(UPDATE_INSTALLABLE, installable)
        }
        edit.apply()
    }

    fun updateDismissedCode(context: Context): Int =
        prefs(context).getInt(UPDATE_DISMISSED_CODE, 0)

    fun setUpdateDismissedCode(context: Context, code: Int) =
        prefs(context).edit().putInt(UPDATE_DISMISSED_CODE, code).apply()

    /**
     * Boolean settings that may be carried to another keyboard: the fixed
     * switches, every language switch and the bundled word packs.
     */
    private val PORTABLE_BOOLEANS = setOf(
        AUTOCORRECT, WEB_AUTOCORRECT, AUTO_CAPITALIZE, PROFANITY,
        EMOJI, NEURAL_PREDICTIONS, NUMBER_ROW, VIBRATE_ON_KEY_PRESS,
        MODEL_ON_TAP, KEEP_MODEL_LOADED,
        SPARKLE_BUTTON, TRIPLE_SPACE_PROOFREAD, VOICE_INPUT, SLIDE_GESTURES,
        KEY_SHAPES, BRITISH_SPELLING, COMMON_SYMBOL_HOLDS,
        EXPERIMENTAL_SWIPE, TWO_FINGER_GESTURES,
        STEADY_KEYS, AIM_FROM_TOUCHES, INACTIVE_GAPS, PASSWORD_MANAGER_SUGGESTIONS,
        CLEAN_PASTED_LINKS, REMEMBER_DOMAINS, AUTO_UPDATE_CHECK,
        ENGLISH, SPANISH, IPA, PORTUGUESE, HEBREW,
        WELSH, IRISH, MAORI, HAWAIIAN,
    ) + LanguageProfile.EXTRA.map { extraKey(it) } + WordPackCatalog.BUNDLED.map { packKey(it.id) }

    /**
     * Allowed range for each exported int, enforced when a copy is applied; export itself takes
     * any stored Int for these keys.
     */
    private val PORTABLE_INTS = mapOf(
        BOTTOM_CLEARANCE to 0..48,
        IGNORE_REPEAT_MS to 0..10_000,
        KEY_HOLD_MS to 0..10_000,
        DWELL_MS to 0..10_000,
    )

    // Enum names and fixed ids only; values must also match PORTABLE_VALUE.
    private val PORTABLE_STRINGS = setOf(
        THEME, VOICE_KEY, SLIDE_SPEED, TOOLS_ROW, SPACE_BAR,
        ONE_HANDED, WIDE_KEYS, CURRENCY, STRIP_HEIGHT,
        LANGUAGE, SETTINGS_LANGUAGE,
    ) + TwoFingerSwipe.entries.map { GESTURE_PREFIX + it.id }

    /**
     * Rebuilt as the union of the three portable sets on each access.
     */
    internal val portableKeys: Set<String>
        get() = PORTABLE_BOOLEANS + PORTABLE_INTS.keys + PORTABLE_STRINGS

    /** Keys that never travel with a copy of the settings. */
    private val STAYS = setOf(
        MODEL_SET_UP, LEARNED_GENERATION, PREDICTION_LOG,
        UPDATE_CHECKED_AT, UPDATE_LATEST_CODE, UPDATE_LATEST_NAME,
        UPDATE_INSTALLABLE, UPDATE_DISMISSED_CODE,
        SETUP_COMPLETE, SETUP_STEP, TOUR_SEEN, IMPORTED_PACKS,
    )

    /**
     * Exposes the keys that are never exported, next to portableKeys.
     */
    internal val stayingKeys: Set<String>
        get() = STAYS

    /** Works on a plain map of stored values, without a Context. */
    internal fun portableFrom(stored: Map<String, *>): List<KeyboardCopy.Setting> =
        stored.entries.sortedBy { it.key }.mapNotNull { (key, value) ->
            when {
                // Booleans travel as "1" or "0" with type code 'b'; a stored value of another type
                // under a boolean key is skipped.
                key in PORTABLE_BOOLEANS && value is Boolean ->
                    KeyboardCopy.Setting('b', key, if (value) "1" else "0")
                // Ints travel as decimal text with type code 'i'.
                key in PORTABLE_INTS && value is Int ->
                    KeyboardCopy.Setting('i', key, value.toString())
                // Only values made of safe characters are copied.
                key in PORTABLE_STRINGS && value is String && PORTABLE_VALUE.matches(value) ->
                    KeyboardCopy.Setting('s', key, value)
                else -> null // unknown, foreign type, or not ours to take
            }
        }

    /**
     * Allows 0 to 256 characters drawn from letters, digits, underscore, comma, dot and hyphen, so
     * a comma-joined tools row such as "a,b" passes while spaces or colons do not.
     */
    private val PORTABLE_VALUE = Regex("[A-Za-z0-9_,.-]{0,256}")

    /**
     * A pasted value checked against the key it claims, never just the key.
     * Null when the type code, key, range or characters do not fit.
     */
    internal fun portableValue(setting: KeyboardCopy.Setting): Any? = when (setting.type) {
        'b' -> if (setting.key in PORTABLE_BOOLEANS) when (setting.value) {
            "1" -> true; "0" -> false; else -> null
        } else null
        'i' -> if (setting.key in PORTABLE_INTS) {
            // The text must parse as an Int and fall in the key's range: "30" for DWELL_MS gives
            // 30, while "20000" or "abc" gives null.
            setting.value.toIntOrNull()?.takeIf { it in PORTABLE_INTS.getValue(setting.key) }
        } else null
        's' -> if (setting.key in PORTABLE_STRINGS && PORTABLE_VALUE.matches(setting.value)) setting.value
               else null
        else -> null
    }

    /**
     * Takes every stored entry; portableFrom sorts them by key and keeps only known keys whose
     * values have the expected type, so the output order stays stable.
     */
    fun portable(context: Context): List<KeyboardCopy.Setting> =
        portableFrom(prefs(context).all)

    /** Applies checked values; returns how many were written. Unknown
     *  keys, foreign types, out-of-range ints and malformed strings are
     *  skipped. */
    fun applyPortable(context: Context, settings: List<KeyboardCopy.Setting>): Int {
        // One editor collects every accepted value so they are all saved by a single apply.
        val edit = prefs(context).edit()
        var applied = 0
        // When the checked value is null, continue skips the trailing also, so applied counts only
        // values actually put into the editor.
        for (setting in settings) when (val typed = portableValue(setting)) {
            is Boolean -> edit.putBoolean(setting.key, typed)
            is Int -> edit.putInt(setting.key, typed)
            is String -> edit.putString(setting.key, typed)
            else -> continue // unknown key, foreign type, bad shape
        }.also { applied++ }
        // Nothing is applied when no setting passed the checks, and the return value is then 0.
        if (applied > 0) edit.apply()
        return applied
    }

    /** A counter bumped when what the keyboard has learned changes. */
    fun learnedGeneration(context: Context): Int =
        prefs(context).getInt(LEARNED_GENERATION, 0)

    /**
     * Reads the stored counter, 0 when unset, and writes it back one higher, so the first bump
     * stores 1.
     */
    fun bumpLearnedGeneration(context: Context) {
        val p = prefs(context)
        p.edit().putInt(LEARNED_GENERATION, p.getInt(LEARNED_GENERATION, 0) + 1).apply()
    }
}
