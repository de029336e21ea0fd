/*
 * Turns spoken key names, composed in English, into text in the user's language. The ids table
 * holds every fixed wording. resolve looks a wording up there first, then tries two prefix
 * templates (one for a space variant, one for a capital letter), and otherwise hands the English
 * back. The caller passes in the lookup and format functions, so the object keeps no Android
 * state. The table is read-only and is built once, when the object is first used.
 */
package dev.localtype.keyboard

/**
 * Maps the English wording of a key's spoken name to its string
 * resource, so the name can be read in the user's language.
 */
object SpokenKeyNames {
    /**
     * The English wording that maps to its string resource.
     */
    val ids: Map<String, Int> = mapOf(
        // Modifier, action and layer keys.
        "Shift" to R.string.key_name_shift,
        "Shift, on" to R.string.key_name_shift_on,
        "Shift, off" to R.string.key_name_shift_off,
        "Caps lock, on" to R.string.key_name_caps_lock_on,
        "Caps lock, off" to R.string.key_name_caps_lock_off,
        "Delete" to R.string.key_name_delete,
        "Space" to R.string.key_name_space,
        "Return" to R.string.key_name_return,
        "Go" to R.string.key_name_go,
        "Search" to R.string.key_name_search,
        "Send" to R.string.key_name_send,
        "Next" to R.string.key_name_next,
        "Done" to R.string.key_name_done,
        "Back" to R.string.key_name_back,
        "Symbols" to R.string.key_name_symbols,
        "Letters" to R.string.key_name_letters,
        "More symbols" to R.string.key_name_more_symbols,
        "Diacritics" to R.string.key_name_diacritics,
        "Number pad" to R.string.key_name_number_pad,
        "Phone pad" to R.string.key_name_phone_pad,
        "Date and time pad" to R.string.key_name_date_time_pad,
        "Next keyboard" to R.string.key_name_next_keyboard,
        "Voice input" to R.string.key_name_voice_input,
        // Punctuation and symbols.
        "Comma" to R.string.key_name_comma,
        "Period" to R.string.key_name_period,
        "Dot com" to R.string.key_name_dot_com,
        "Dot org" to R.string.key_name_dot_org,
        "Dot net" to R.string.key_name_dot_net,
        "Dot edu" to R.string.key_name_dot_edu,
        "Dot me" to R.string.key_name_dot_me,
        "Apostrophe" to R.string.key_name_apostrophe,
        "Quote" to R.string.key_name_quote,
        "Dash" to R.string.key_name_dash,
        "Underscore" to R.string.key_name_underscore,
        "Slash" to R.string.key_name_slash,
        "Backslash" to R.string.key_name_backslash,
        "Vertical bar" to R.string.key_name_vertical_bar,
        "Ampersand" to R.string.key_name_ampersand,
        "At" to R.string.key_name_at,
        "Hash" to R.string.key_name_hash,
        "Asterisk" to R.string.key_name_asterisk,
        "Plus" to R.string.key_name_plus,
        "Equals" to R.string.key_name_equals,
        "Less than" to R.string.key_name_less_than,
        "Greater than" to R.string.key_name_greater_than,
        "Left parenthesis" to R.string.key_name_left_parenthesis,
        "Right parenthesis" to R.string.key_name_right_parenthesis,
        "Exclamation mark" to R.string.key_name_exclamation_mark,
        "Question mark" to R.string.key_name_question_mark,
        "Opening question mark" to R.string.key_name_opening_question_mark,
        "Opening exclamation mark" to R.string.key_name_opening_exclamation_mark,
        "Colon" to R.string.key_name_colon,
        "Semicolon" to R.string.key_name_semicolon,
        "Percent" to R.string.key_name_percent,
        "Caret" to R.string.key_name_caret,
        "Dollar sign" to R.string.key_name_dollar_sign,
        "Pound sign" to R.string.key_name_pound_sign,
        "Degree sign" to R.string.key_name_degree_sign,
        "Grave accent" to R.string.key_name_grave_accent,
        "Tilde" to R.string.key_name_tilde,
        "Left brace" to R.string.key_name_left_brace,
        "Right brace" to R.string.key_name_right_brace,
        "Left bracket" to R.string.key_name_left_bracket,
        "Right bracket" to R.string.key_name_right_bracket,
        "Left angle quote" to R.string.key_name_left_angle_quote,
        "Right angle quote" to R.string.key_name_right_angle_quote,
        "En dash" to R.string.key_name_en_dash,
        "Em dash" to R.string.key_name_em_dash,
        "Ellipsis" to R.string.key_name_ellipsis,
        "Middle dot" to R.string.key_name_middle_dot,
        "Bullet" to R.string.key_name_bullet,
        "Paragraph sign" to R.string.key_name_paragraph_sign,
        "Euro sign" to R.string.key_name_euro_sign,
        "Yen sign" to R.string.key_name_yen_sign,
        "Cent sign" to R.string.key_name_cent_sign,
        "Copyright sign" to R.string.key_name_copyright_sign,
        "Registered sign" to R.string.key_name_registered_sign,
        "Trademark sign" to R.string.key_name_trademark_sign,
        "Check mark" to R.string.key_name_check_mark,
        // Superscripts, fractions and math signs.
        "Superscript one" to R.string.key_name_superscript_one,
        "Superscript two" to R.string.key_name_superscript_two,
        "Superscript three" to R.string.key_name_superscript_three,
        "Superscript four" to R.string.key_name_superscript_four,
        "One half" to R.string.key_name_one_half,
        "One third" to R.string.key_name_one_third,
        "Two thirds" to R.string.key_name_two_thirds,
        "One quarter" to R.string.key_name_one_quarter,
        "Three quarters" to R.string.key_name_three_quarters,
        "One eighth" to R.string.key_name_one_eighth,
        "Three eighths" to R.string.key_name_three_eighths,
        "Five eighths" to R.string.key_name_five_eighths,
        "Seven eighths" to R.string.key_name_seven_eighths,
        "Per mille sign" to R.string.key_name_per_mille_sign,
        "Multiplication sign" to R.string.key_name_multiplication_sign,
        "Division sign" to R.string.key_name_division_sign,
        "Square root" to R.string.key_name_square_root,
        "Pi" to R.string.key_name_pi,
        "Delta" to R.string.key_name_delta,
        "Infinity" to R.string.key_name_infinity,
        "Empty set" to R.string.key_name_empty_set
    )

    /**
     * Render one English wording in the current locale through the
     * given lookup and format operations, keeping this class free of
     * any Android `Context` instance. Unknown words pass through
     * unchanged.
     */
    fun resolve(
        english: String,
        text: (Int) -> String,
        format: (Int, String) -> String,
    ): String {
        // An exact match always wins over the prefix rules below, so a table entry that started
        // with one of those prefixes would be read from its own resource rather than from a
        // template. For example, "Delete" returns text(R.string.key_name_delete), and "Space" is
        // found here because it lacks the comma of the space prefix.
        ids[english]?.let { return text(it) }
        // This rule is checked before the capital rule, so "Space, Capital A" becomes
        // format(key_name_space_with, "Capital A"). The remainder is passed on in English and is
        // not looked up in ids or resolved again.
        if (english.startsWith(SPACE_WITH)) {
            // removePrefix strips the prefix only once, so "Space, X" hands "X" to the template as
            // its argument.
            return format(R.string.key_name_space_with, english.removePrefix(SPACE_WITH))
        }
        // The length test skips the bare prefix: "Capital " with nothing after it falls through
        // and comes back unchanged rather than being formatted. "Capital" without the trailing
        // space does not match at all.
        if (english.startsWith(CAPITAL) && english.length > CAPITAL.length) {
            // "Capital A" yields format(R.string.key_name_capital, "A"). The text after the prefix
            // is passed verbatim, so its case and spelling stay as the caller wrote them.
            return format(R.string.key_name_capital, english.removePrefix(CAPITAL))
        }
        // Any wording with no table entry and neither prefix reaches here, so the spoken output
        // stays in English instead of failing.
        return english
    }

    /**
     * Both prefixes include their trailing separator, so the remainder handed to a template starts
     * at the next word with no leading space or comma. Changing either string changes which
     * wordings match and what argument the template receives.
     */
    private const val CAPITAL = "Capital "
    private const val SPACE_WITH = "Space, "
}
