/*
 * Builds every on-screen keyboard page as rows of keys whose widths are measured in units, with
 * ROW_UNITS per row. build chooses a page by Mode. The letter, symbol and more-symbol pages get a
 * shared bottom row from bottomRow and then pass through withVoiceKey and withSpaceBar, in that
 * order. The number, phone and date-time pads come from pad and skip both. Letter pages take their
 * rows, grid width and flags from a LanguageProfile, and holdsFor merges symbol holds with
 * LetterAccents. Each key's spoken name comes from spokenName, which falls back to IPA_NAMES and
 * then to the text itself.
 */
package dev.localtype.keyboard

import android.text.InputType

/**
 * One page of keys, listed top row first. rowHeights is read row by row and defaults to 1 for each
 * row. Builders that add rows to a page supply a list of matching length: withNumberRow prepends
 * one height, and pad passes five heights for its five rows.
 */
data class KeyboardLayout(
    val rows: List<List<Key>>,
    val rowHeights: List<Float> = List(rows.size) { 1f },
) {
    // Computed on each read by scanning every key. In the shown builders only abc() carries
    // ToLetters, and it sits on the symbol, more-symbol and diacritic pages, so this is true there
    // and false on the letter pages and the pads.
    val returnsToLetters: Boolean
        get() = rows.any { row -> row.any { it.action == KeyAction.ToLetters } }

    // The pages build can return. bottomRow also compares TypingRules.layoutFor's result against
    // the last three to decide whether the bottom row offers a key that switches to the field's
    // own pad.
    enum class Mode {
        LETTERS,
        SYMBOLS,
        MORE_SYMBOLS,
        NUMBER,
        PHONE,
        DATETIME,
    }

    companion object {
        /**
         * The character the stress key shows and types on a layout without words; that key's holds
         * are STRESS_HOLDS.
         */
        private const val STRESS = "\u02C8"
        /**
         * The label of the key that bottomRow adds when language.joinerKey is set.
         */
        const val JOINER_LABEL = "\u2039\u203A"
        /**
         * The width the bottom row's side keys shrink to under any space bar other than STANDARD.
         * withSpaceBar applies it through minOf, so a side key that is already narrower keeps its
         * width.
         */
        const val NARROW_SIDE_KEY = 1.25f
        /**
         * The height withNumberRow gives the digit row it prepends.
         */
        const val NUMBER_ROW_HEIGHT = 0.8f
        /**
         * The width each full row adds up to. pad gives each digit a third of it, and withSpaceBar
         * gives the space bar whatever the other bottom-row keys leave of it.
         */
        const val ROW_UNITS = 10f
        /**
         * The width moved from the space bar to the voice key, so the total width of the bottom
         * row does not change.
         */
        const val VOICE_KEY_WIDTH = 1f
        const val ZWJ = "\u200D"
        const val ZWNJ = "\u200C"

        /**
         * Entry point for all pages. The numberRow flag does two things: it prepends a digit row,
         * and it turns off digits on hold in the first letter row so the same digits are not
         * offered twice. Voice key and space bar are applied after the rows are final, because
         * both only rewrite the last row.
         */
        fun build(
            mode: Mode,
            showSwitchKey: Boolean,
            numberRow: Boolean = false,
            inputType: Int = InputType.TYPE_CLASS_TEXT,
            language: LanguageProfile = LanguageProfile.ENGLISH,
            spaceLabel: String = "",
            spaceBar: SpaceBar = SpaceBar.STANDARD,
            pound: Boolean = false,
            voiceKey: Boolean = false,
            commonSymbolHolds: Boolean = false,
        ): KeyboardLayout = when (mode) {
            Mode.LETTERS -> {
                // The second argument is digitsOnHold, so the letters hold their digits only when
                // no number row is shown.
                val layout = letters(showSwitchKey, !numberRow, inputType, language, spaceLabel, commonSymbolHolds, pound)
                (if (numberRow) withNumberRow(layout, pound, language.digits) else layout)
                    .withVoiceKey(voiceKey)
                    .withSpaceBar(spaceBar)
            }
            // Both symbol pages share the letters' bottom-row treatment. They never get a number
            // row.
            Mode.SYMBOLS -> symbols(showSwitchKey, inputType, language, spaceLabel, pound)
                .withVoiceKey(voiceKey)
                .withSpaceBar(spaceBar)
            Mode.MORE_SYMBOLS -> moreSymbols(showSwitchKey, inputType, language, spaceLabel, pound)
                .withVoiceKey(voiceKey)
                .withSpaceBar(spaceBar)
            // The pads ignore language, voice key and space-bar settings. Their generated bottom
            // row has no Space key, so withVoiceKey and withSpaceBar would return them unchanged.
            Mode.NUMBER -> numberPad(showSwitchKey, inputType)
            Mode.PHONE -> phonePad(showSwitchKey)
            Mode.DATETIME -> dateTimePad(showSwitchKey, inputType)
        }

        // A wider space bar: the side keys narrow, the widest form drops the comma, and the space
        // takes whatever width the rest of the bottom row leaves.
        internal fun KeyboardLayout.withSpaceBar(spaceBar: SpaceBar): KeyboardLayout {
            // A STANDARD space bar keeps the widths that bottomRow set. An empty page has no
            // bottom row to resize.
            if (spaceBar == SpaceBar.STANDARD || rows.isEmpty()) return this
            val lastRow = rows.last()
            // Only a last row that contains a Space key is resized; any other page is returned as
            // it is.
            if (lastRow.none { it.action == KeyAction.Space }) return this
            // WIDEST drops only a key that types exactly ",". A language comma other than ","
            // stays, and so do the field keys that take that slot, such as "@", "/" and the pad
            // switch.
            val resized = lastRow
                .filterNot { spaceBar == SpaceBar.WIDEST && it.action == KeyAction.Text(",") }
                .map { key ->
                    when (key.action) {
                        // The mode key, ABC and Return shrink, for example from 1.5 to 1.25. Other
                        // keys, including the voice key, keep their widths.
                        KeyAction.ToSymbols, KeyAction.ToLetters, KeyAction.Enter ->
                            key.copy(width = minOf(key.width, NARROW_SIDE_KEY))
                        else -> key
                    }
                }
            // The width of everything but the space bar is summed as Double and then narrowed back
            // to Float.
            val others = resized
                .filter { it.action != KeyAction.Space }
                .sumOf { it.width.toDouble() }
                .toFloat()
            // The space bar absorbs the remainder. For example, if the other keys sum to 4.5, the
            // space bar becomes 5.5. Under WIDEST, if the dropped comma was 1 wide, the others sum
            // to 3.5 and the space bar becomes 6.5. Because the voice key is counted among the
            // others, the width it took is preserved.
            val row = resized.map { key ->
                if (key.action == KeyAction.Space) key.copy(width = ROW_UNITS - others) else key
            }
            // Only the last row is replaced, and the row count does not change, so the existing
            // rowHeights still line up.
            return copy(rows = rows.dropLast(1) + listOf(row))
        }

        // The voice key goes before Return and takes its width from the space bar.
        internal fun KeyboardLayout.withVoiceKey(voiceKey: Boolean): KeyboardLayout {
            // With the option off, or on an empty page, the page is returned as it is.
            if (!voiceKey || rows.isEmpty()) return this
            val lastRow = rows.last()
            val spaceIndex = lastRow.indexOfFirst { it.action == KeyAction.Space }
            val enterIndex = lastRow.indexOfFirst { it.action == KeyAction.Enter }
            // Both a Space key and a Return key are required. The pads have Return but no Space
            // key, so they never get a voice key.
            if (spaceIndex < 0 || enterIndex < 0) return this
            val voice = Key(
                label = "\uD83C\uDFA4",
                action = KeyAction.Voice,
                width = VOICE_KEY_WIDTH,
                style = KeyStyle.MODIFIER,
                spokenName = "Voice input",
            )
            // The space bar alone pays for the voice key. For example, a 5-wide space bar becomes
            // 4, and the row total is unchanged.
            val row = lastRow.mapIndexed { index, key ->
                if (index == spaceIndex) key.copy(width = key.width - VOICE_KEY_WIDTH) else key
            }.toMutableList()
            // The indices are unchanged by mapIndexed, so inserting at Return's index pushes
            // Return one place right and leaves the voice key just before it.
            row.add(enterIndex, voice)
            // The row count stays the same, so rowHeights still match.
            return copy(rows = rows.dropLast(1) + listOf(row))
        }

        /**
         * Lays out a three-column pad. Each given key, spacers included, is resized to a third of
         * ROW_UNITS. The callers always pass four rows, and the generated bottom row makes five,
         * which matches the five heights.
         */
        private fun pad(rows: List<List<Key>>, showSwitchKey: Boolean): KeyboardLayout {
            // The generated bottom row also adds up to 10. With the switch key it is 3 + 1 + 3 +
            // 3; without it, Backspace widens to 4 and the row is 3 + 4 + 3.
            val padRows = rows.map { row -> row.map { it.copy(width = ROW_UNITS / 3f) } } +
                listOf(
                    buildList {
                        add(Key("?123", KeyAction.ToSymbols, 3f, KeyStyle.MODIFIER, spokenName = "Symbols"))
                        if (showSwitchKey) {
                            add(
                                Key(
                                    "\uD83C\uDF10",
                                    KeyAction.SwitchKeyboard,
                                    1f,
                                    KeyStyle.MODIFIER,
                                    spokenName = "Next keyboard",
                                ),
                            )
                        }
                        add(backspace().copy(width = if (showSwitchKey) 3f else 4f))
                        add(
                            Key(
                                "\u21B5",
                                KeyAction.Enter,
                                3f,
                                KeyStyle.ACCENT,
                                spokenName = "Return",
                            ),
                        )
                    },
                )
            return KeyboardLayout(padRows, listOf(1f, 1f, 1f, 1f, 0.8f))
        }

        private fun numberPad(showSwitchKey: Boolean, inputType: Int): KeyboardLayout {
            // The sign and decimal flags count only when the field's class is number. In any other
            // class, both stay false and the pad has no minus and no decimal point.
            val numberClass = (inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
            val signed = numberClass && (inputType and InputType.TYPE_NUMBER_FLAG_SIGNED) != 0
            val decimal = numberClass && (inputType and InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0
            // An unsigned decimal field still offers the minus on hold, unless it is sensitive.
            val minusOnZero = decimal && !signed && !TypingRules.isSensitive(inputType)
            // For an unsigned decimal field that is not sensitive, the bottom row is a spacer,
            // then 0 holding "-", then "." holding ",". A signed field puts "-" on its own key
            // instead, and 0 holds nothing.
            return pad(
                rows = listOf("123", "456", "789").map { row ->
                    row.map { charKey(it.toString()) }
                } + listOf(
                    listOf(
                        if (signed) charKey("-") else spacer(1f),
                        charKey("0", if (minusOnZero) listOf("-") else emptyList()),
                        if (decimal) charKey(".", listOf(",")) else spacer(1f),
                    ),
                ),
                showSwitchKey = showSwitchKey,
            )
        }

        private fun dateTimePad(showSwitchKey: Boolean, inputType: Int): KeyboardLayout {
            val primary: Key
            val extra: Key
            // Only the variation bits are compared. Any variation other than date or time,
            // including none, gets the combined date-and-time keys.
            when (inputType and InputType.TYPE_MASK_VARIATION) {
                // Date fields type "/" first and offer the other date separators on hold.
                InputType.TYPE_DATETIME_VARIATION_DATE -> {
                    primary = charKey("/", listOf(".", "-"))
                    extra = charKey("-", listOf("."))
                }
                // Time fields need only ":", so the right-hand slot becomes a blank spacer.
                InputType.TYPE_DATETIME_VARIATION_TIME -> {
                    primary = charKey(":")
                    extra = spacer(1f)
                }
                else -> {
                    // Any other variation offers both a date separator and ":".
                    primary = charKey("/", listOf("-", "."))
                    extra = charKey(":")
                }
            }
            return pad(
                rows = listOf("123", "456", "789").map { row ->
                    row.map { charKey(it.toString()) }
                } + listOf(
                    listOf(primary, charKey("0"), extra),
                ),
                showSwitchKey = showSwitchKey,
            )
        }

        /**
         * The symbols held on phone digits. Digits that are not in this map hold nothing.
         */
        private val PHONE_HOLDS = mapOf('0' to "+", '1' to "*", '3' to "#", '7' to "(", '9' to ")")

        /**
         * The phone pad's fourth row puts 0 between two spacers, so 0 stays in the middle column.
         */
        private fun phonePad(showSwitchKey: Boolean): KeyboardLayout =
            pad(
                rows = listOf("123", "456", "789").map { row ->
                    row.map { digitKey(PHONE_HOLDS, it) }
                } + listOf(
                    listOf(spacer(1f), digitKey(PHONE_HOLDS, '0'), spacer(1f)),
                ),
                showSwitchKey = showSwitchKey,
            )

        /**
         * listOfNotNull turns a missing map entry into no holds. For example, '2' maps to nothing,
         * so its key holds nothing.
         */
        private fun digitKey(holds: Map<Char, String>, digit: Char): Key =
            charKey(digit.toString(), listOfNotNull(holds[digit]))

        /**
         * The symbols each key of the number row holds. withNumberRow places them after the
         * language's own digit.
         */
        private val NUMBER_ALTERNATES = mapOf(
            '1' to listOf("!", "\u00B9", "\u00BD", "\u2153", "\u00BC", "\u215B"),
            '2' to listOf("@", "\u00B2", "\u2154"),
            '3' to listOf("#", "\u00B3", "\u00BE", "\u215C"),
            '4' to listOf("$", "\u2074"),
            '5' to listOf("%", "\u2030", "\u215D"),
            '6' to listOf("^"),
            '7' to listOf("&", "\u215E"),
            '8' to listOf("*", "\u221E"),
            '9' to listOf("("),
            '0' to listOf(")", "\u00B0", "\u207F", "\u2205"),
        )

        /**
         * Prepends a digit row to a letter page. Each key holds, in order, the language digit at
         * the same index of digits, then the pound sign for '4' when pound is set, then
         * NUMBER_ALTERNATES. For example, '1' at index 0 takes digits[0], and '0' at index 9 takes
         * digits[9]. If digits is empty or shorter than ten, the missing positions get no language
         * digit.
         */
        private fun withNumberRow(
            letters: KeyboardLayout,
            pound: Boolean = false,
            digits: String = "",
        ): KeyboardLayout = KeyboardLayout(
            rows = listOf(
                "1234567890".mapIndexed { index, digit ->
                    // The language's own digit is held first, then the symbols for that digit.
                    var alternates = NUMBER_ALTERNATES[digit].orEmpty()
                    // The pound sign is prepended on the '4' key, so it sits ahead of "$" rather
                    // than replacing it.
                    if (pound && digit == '4') alternates = listOf("\u00A3") + alternates
                    charKey(digit.toString(), listOfNotNull(digits.getOrNull(index)?.toString()) + alternates)
                },
            ) + letters.rows,
            rowHeights = listOf(NUMBER_ROW_HEIGHT) + letters.rowHeights,
        )

        /**
         * The symbol each letter key in the lower rows holds. holdsFor uses it only when
         * commonSymbolHolds is on and the language has words and is not holdsOnly.
         */
        private val COMMON_SYMBOL_HOLDS = mapOf(
            'a' to "@",
            's' to "#",
            'd' to "$",
            'f' to "_",
            'g' to "&",
            'h' to "-",
            'j' to "+",
            'k' to "(",
            'l' to ")",
            'z' to "*",
            'x' to "\"",
            'c' to "'",
            'v' to ":",
            'b' to ";",
            'n' to "!",
            'm' to "?",
        )

        // Symbols held on the letters of the top row.
        private val TOP_ROW_SYMBOL_HOLDS = mapOf(
            'q' to "%",
            'w' to "\\",
            'e' to "|",
            'r' to "=",
            't' to "[",
            'y' to "]",
            'u' to "<",
            'i' to ">",
            'o' to "{",
            'p' to "}",
        )

        /**
         * Exposes LetterAccents' accent table to other callers.
         */
        val ACCENTS: Map<Char, List<String>> = LetterAccents.ACCENTS

        /**
         * Builds the letter page on a grid of language.columns, where each letter is unit wide and
         * shorter rows are centered or completed to the full ROW_UNITS.
         */
        private fun letters(
            showSwitchKey: Boolean,
            digitsOnHold: Boolean = true,
            inputType: Int,
            language: LanguageProfile,
            spaceLabel: String,
            commonSymbolHolds: Boolean = false,
            pound: Boolean = false,
        ): KeyboardLayout {
            // keyRows holds three strings of letters: the first, middle and bottom rows.
            val (topValues, midValues, bottomValues) = language.keyRows
            // With 10 columns a letter is 1 unit wide; with 11 columns it is 10/11 units.
            val unit = ROW_UNITS / language.columns
            // Half of the columns a row lacks, turned into width. For example, with 10 columns, a
            // 9-letter middle row gets 0.5 on each side, and a 7-letter bottom row gets 1.5.
            val midInset = (language.columns - midValues.length) / 2f * unit
            val bottomInset = (language.columns - bottomValues.length) / 2f * unit

            // Spacers on both ends center a row narrower than the grid.
            fun rowWithInset(inset: Float, values: List<Key>): List<Key> =
                (if (inset > 0f) listOf(spacer(inset)) else emptyList()) +
                    values +
                    (if (inset > 0f) listOf(spacer(inset)) else emptyList())

            // Keys in the optional extra top row use charKey's width as it is, not unit, and get
            // no digits on hold.
            fun topKey(letter: Char): Key =
                charKey(letter.toString(), holdsFor(language, commonSymbolHolds, pound, letter))

            // A letter key sized to the grid, with a spoken name where one is known and the layout has words.
            fun typedKey(
                letter: Char,
                holds: List<String> = holdsFor(language, commonSymbolHolds, pound, letter),
            ): Key {
                // The width is replaced only when the grid is not 10 columns, so on a 10-column
                // grid letter keys keep charKey's width.
                val sized = charKey(letter.toString(), holds).let { if (unit != 1f) it.copy(width = unit) else it }
                // LETTER_NAMES is consulted only for languages with words. Other letters keep the
                // name that charKey gave them through spokenName.
                val spokenName = LETTER_NAMES[letter]?.takeIf { language.words }
                return if (spokenName != null) sized.copy(spokenName = spokenName) else sized
            }

            // The first ten letters of the first row hold their digit, then the language's own digit.
            fun letterHolds(position: Int): List<String> =
                if (digitsOnHold && position < 10) {
                    // Position 0 holds "1" and position 9 holds "0", the digits in keyboard order.
                    // The language's digit at the same index follows when one exists.
                    listOfNotNull(
                        ((position + 1) % 10).toString(),
                        language.digits.getOrNull(position)?.toString(),
                    )
                } else {
                    emptyList()
                }

            // An empty topRow adds no extra row, so the page then has four rows.
            val topRow: List<List<Key>> = if (language.topRow.isEmpty()) {
                emptyList()
            } else {
                listOf(language.topRow.map { topKey(it) })
            }
            // letterHolds goes to holdsFor as lowest. For letters that have a top-row symbol, the
            // first item of lowest takes that symbol's place. So, with digits on hold, q offers
            // "1" instead of "%". Under a number row, lowest is empty and q offers "%", subject to
            // holdsFor's conditions.
            val firstRow = topValues.mapIndexed { index, letter ->
                typedKey(letter, holdsFor(language, commonSymbolHolds, pound, letter, letterHolds(index)))
            }
            // A shiftless layout whose first row is shorter than the grid ends that row with Backspace.
            val firstRowWithDelete = if (language.shiftless && topValues.length < language.columns) {
                // Backspace fills the rest of the grid. For example, 9 letters on a 10-column grid
                // leave 1 unit.
                firstRow + backspace().copy(width = ROW_UNITS - topValues.length * unit)
            } else {
                firstRow
            }

            // deleteEndsBottomRow is checked before shiftless, so it wins even on a shiftless
            // layout: letters are followed by a Backspace that fills the remainder, and there is
            // no Shift. Otherwise, a shifted layout flanks the letters with Shift and Backspace,
            // each bottomInset wide, for example 1.5 + 7 + 1.5 = 10.
            val thirdRow = when {
                language.deleteEndsBottomRow ->
                    bottomValues.map { typedKey(it) } +
                        backspace().copy(width = ROW_UNITS - bottomValues.length * unit)
                // A shiftless layout's bottom row is only centered letters, with neither Shift nor
                // Backspace.
                language.shiftless -> rowWithInset(bottomInset, bottomValues.map { typedKey(it) })
                else ->
                    listOf(
                        Key(
                            label = "\u21E7",
                            action = KeyAction.Shift,
                            width = bottomInset,
                            style = KeyStyle.MODIFIER,
                            spokenName = "Shift",
                        ),
                    ) + bottomValues.map { typedKey(it) } + backspace().copy(width = bottomInset)
            }

            // The rows run: the optional extra row, the first, middle and third letter rows, then
            // the shared bottom row. The default rowHeights gives each row a height of 1.
            return KeyboardLayout(
                rows = topRow + listOf(
                    firstRowWithDelete,
                    rowWithInset(midInset, midValues.map { typedKey(it) }),
                    thirdRow,
                    bottomRow(
                        modeKey = Key(
                            label = "?123",
                            action = KeyAction.ToSymbols,
                            width = 1.5f,
                            style = KeyStyle.MODIFIER,
                            spokenName = "Symbols",
                        ),
                        showSwitchKey = showSwitchKey,
                        inputType = inputType,
                        language = language,
                        spaceLabel = spaceLabel,
                    ),
                ),
            )
        }

        // The holds a letter key offers: the symbol it carries, if any, ahead of its language's accents.
        private fun holdsFor(
            language: LanguageProfile,
            commonSymbolHolds: Boolean,
            pound: Boolean,
            letter: Char,
            lowest: List<String> = emptyList(),
        ): List<String> {
            // lowest is passed to LetterAccents as well, which decides how it combines with the
            // accents.
            val accents = LetterAccents.holds(language, letter, lowest)
            // Letters in the top-row table prefer the first item of lowest over their table
            // symbol. Every other letter looks in the common table, and a letter found in neither
            // gets no symbol.
            val symbol = (
                if (TOP_ROW_SYMBOL_HOLDS.containsKey(letter)) {
                    lowest.firstOrNull() ?: TOP_ROW_SYMBOL_HOLDS[letter]
                } else {
                    COMMON_SYMBOL_HOLDS[letter]
                }
                )
                ?.takeIf { commonSymbolHolds && language.words && !language.holdsOnly }
                ?.let { if (it == "$" && pound) "\u00A3" else it }
            // The symbol comes first, and distinct drops a repeat of it among the accents. For
            // example, 'd' with pound and all conditions met offers the pound sign ahead of its
            // accents.
            return if (symbol != null) (listOf(symbol) + accents).distinct() else accents
        }

        /**
         * The first symbol page: digits, common symbols, punctuation with Backspace, then the
         * bottom row that returns to letters.
         */
        private fun symbols(
            showSwitchKey: Boolean,
            inputType: Int,
            language: LanguageProfile,
            spaceLabel: String,
            pound: Boolean = false,
        ): KeyboardLayout {
            // Plain keys with no holds, one for each string.
            val nineColumnRow = { values: List<String> -> values.map { charKey(it) } }
            // Both versions open the second symbol page. moreSymbols turns that page into the
            // diacritic page when the language has no words, so the label and spoken name follow
            // the same flag.
            val moreKey = if (language.words) {
                Key(
                    label = "=\\<",
                    action = KeyAction.ToMoreSymbols,
                    width = 1.5f,
                    style = KeyStyle.MODIFIER,
                    spokenName = "More symbols",
                )
            } else {
                Key(
                    label = "\u25CC\u0303",
                    action = KeyAction.ToMoreSymbols,
                    width = 1.5f,
                    style = KeyStyle.MODIFIER,
                    spokenName = "Diacritics",
                )
            }
            // withoutRepeatedHolds runs over the finished page, so the bottom row's comma and
            // period are checked against every key on it.
            return KeyboardLayout(
                withoutRepeatedHolds(
                    listOf(
                        nineColumnRow("1234567890".map { it.toString() }),
                        nineColumnRow(listOf("@", "#", if (pound) "\u00A3" else "$", "_", "&", "-", "+", "(", ")", "/")),
                        listOf(moreKey) + listOf("*", "\"", "'", ":", ";", "!", "?")
                            .map { charKey(it, openingMark(language, it)) } + backspace(),
                        bottomRow(abc(), showSwitchKey, inputType, language, spaceLabel),
                    ),
                ),
            )
        }

        // The comma and period keys hold their dash, quote and dot families; a one-character hold
        // already shown on the page is dropped.
        private fun withoutRepeatedHolds(rows: List<List<Key>>): List<List<Key>> {
            // Every text a key on the page types, including the empty text of spacers and the keys
            // of the bottom row itself.
            val shown = rows.flatten().mapNotNull { (it.action as? KeyAction.Text)?.value }.toHashSet()
            // The families are keyed by label. Only a key labelled exactly "," or "." is changed;
            // a different language comma is left as it is.
            val family = mapOf(
                "," to listOf("\u2013", "\u2014", "\u00AB", "\u00BB"),
                "." to listOf("\u00B7", "\u2022"),
            )
            return rows.map { row ->
                row.map { key ->
                    family[key.label]?.let { added ->
                        val kept = key.alternates.filterNot { it.length <= 1 && it in shown && !(key.label == "." && it == ",") }
                        // The family is added after what is kept, and distinct keeps only the
                        // first of any repeat.
                        key.copy(alternates = (kept + added).distinct())
                    } ?: key
                }
            }
        }

        private fun moreSymbols(
            showSwitchKey: Boolean,
            inputType: Int,
            language: LanguageProfile,
            spaceLabel: String,
            pound: Boolean = false,
        ): KeyboardLayout {
            // A layout without words gets the combining-mark page in place of this one.
            if (!language.words) return diacritics(showSwitchKey, inputType, language, spaceLabel)
            // Keys that hold a second symbol.
            val heldBeside = mapOf(
                "\u2022" to "\u00B6",
                "\u03C0" to "\u2206",
            )
            // The currency key on the second row swaps with the first page, so it shows "$" when
            // pound is set and the pound sign otherwise. This way both currencies appear across
            // the two pages.
            return KeyboardLayout(
                rows = listOf(
                    listOf("~", "`", "|", "\u2022", "\u221A", "\u03C0", "\u00F7", "\u00D7", "<", ">")
                        .map { charKey(it, listOfNotNull(heldBeside[it])) },
                    listOf(if (pound) "$" else "\u00A3", "\u20AC", "\u00A5", "\u00A2", "^", "\u00B0", "=", "{", "}", "\\")
                        .map { charKey(it) },
                    listOf(
                        Key(
                            label = "?123",
                            action = KeyAction.ToSymbols,
                            width = 1.5f,
                            style = KeyStyle.MODIFIER,
                            spokenName = "Symbols",
                        ),
                    ) + listOf("%", "\u00A9", "\u00AE", "\u2122", "\u2713", "[", "]")
                        .map { charKey(it) } + backspace(),
                    bottomRow(abc(), showSwitchKey, inputType, language, spaceLabel),
                ),
            )
        }

        // A combining mark is drawn on a dotted circle so that it shows; the key inserts the mark alone.
        private fun diacriticKey(
            mark: String,
            alternates: List<String> = emptyList(),
        ): Key = Key(
            label = if (Character.getType(mark.codePointAt(0)) == Character.NON_SPACING_MARK.toInt()) {
                "\u25CC$mark"
            } else {
                // A mark that is not a non-spacing mark already shows on its own, so its label is
                // the mark unchanged.
                mark
            },
            action = KeyAction.Text(mark),
            alternates = alternates,
            spokenName = spokenName(mark),
        )

        // The combining-mark page of a layout without words.
        private fun diacritics(
            showSwitchKey: Boolean,
            inputType: Int,
            language: LanguageProfile,
            spaceLabel: String,
        ): KeyboardLayout = KeyboardLayout(
            rows = listOf(
                listOf("\u0325", "\u032C", "\u0324", "\u0330", "\u032A", "\u033A", "\u033B", "\u033C", "\u0303", "\u031A")
                    .map { diacriticKey(it) },
                listOf(
                    diacriticKey("\u031D", listOf("\u02D4")),
                    diacriticKey("\u031E", listOf("\u02D5")),
                ) + listOf("\u031F", "\u0320", "\u0308", "\u033D", "\u0339", "\u031C", "\u0329", "\u032F")
                    .map { diacriticKey(it) },
                listOf(
                    Key(
                        label = "?123",
                        action = KeyAction.ToSymbols,
                        width = 1.5f,
                        style = KeyStyle.MODIFIER,
                        spokenName = "Symbols",
                    ),
                ) + listOf(
                    diacriticKey("\u0318", listOf("\u0319")),
                    diacriticKey("\u0334"),
                    diacriticKey("\u032B"),
                    diacriticKey("\u0361", listOf("\u035C")),
                    diacriticKey("\u0306"),
                    diacriticKey("\u02E5", listOf("\u02E6", "\u02E7", "\u02E8", "\u02E9")),
                    diacriticKey(
                        "\u0301",
                        listOf("\u030B", "\u0304", "\u0300", "\u030F", "\u030C", "\u0302"),
                    ),
                ) + backspace(),
                bottomRow(abc(), showSwitchKey, inputType, language, spaceLabel),
            ),
        )

        // Languages other than English hold the inverted question and exclamation marks.
        private fun openingMark(language: LanguageProfile, symbol: String): List<String> =
            when {
                // English gets no inverted marks on the first symbol page; this check comes first,
                // so the symbol is not examined.
                language.english -> emptyList()
                // On other languages, "?" holds the opening question mark.
                symbol == "?" -> listOf("\u00BF")
                // On other languages, "!" holds the opening exclamation mark. Every other symbol
                // holds nothing extra.
                symbol == "!" -> listOf("\u00A1")
                else -> emptyList()
            }

        /**
         * The bottom row shared by the letter and symbol pages: the mode key, a context key, the
         * optional switch key, Space, the optional joiner key, optional domain keys, the period
         * key, then Return.
         */
        private fun bottomRow(
            modeKey: Key,
            showSwitchKey: Boolean,
            inputType: Int,
            language: LanguageProfile,
            spaceLabel: String,
        ): List<Key> = buildList {
            // The caller supplies the mode key, either ?123 on letters or ABC on the symbol pages.
            add(modeKey)
            // The field's own pad, if TypingRules.layoutFor maps this field to one.
            val fieldMode = TypingRules.layoutFor(inputType)
            // A layout without words offers the stress mark here; otherwise the field's own key or
            // the language's comma.
            add(
                when {
                    // The cases are checked in order. A layout without words always gets the
                    // stress key, even in number, email or URL fields.
                    !language.words -> charKey(STRESS, STRESS_HOLDS)
                    // Number, phone and date-time fields get a key that returns to that field's
                    // pad instead of a comma.
                    fieldMode == Mode.NUMBER ->
                        Key("123", KeyAction.ToFieldLayout, style = KeyStyle.MODIFIER, spokenName = "Number pad")
                    fieldMode == Mode.PHONE ->
                        Key("123", KeyAction.ToFieldLayout, style = KeyStyle.MODIFIER, spokenName = "Phone pad")
                    fieldMode == Mode.DATETIME ->
                        Key("123", KeyAction.ToFieldLayout, style = KeyStyle.MODIFIER, spokenName = "Date and time pad")
                    // Email and URL fields type their separator directly here.
                    TypingRules.isEmail(inputType) -> charKey("@")
                    TypingRules.isUrl(inputType) -> charKey("/")
                    else -> charKey(
                        language.comma,
                        (if (language.comma == ",") emptyList() else listOf(",")) +
                            listOf("'", "\"", "-", "@", "&"),
                    )
                },
            )
            // The switch key is 1 wide, which is why the space bar is 4 wide rather than 5 when it
            // is shown.
            if (showSwitchKey) {
                add(
                    Key(
                        label = "\uD83C\uDF10",
                        action = KeyAction.SwitchKeyboard,
                        width = 1f,
                        style = KeyStyle.MODIFIER,
                        spokenName = "Next keyboard",
                    ),
                )
            }
            // These flags decide both the width of the space bar and the domain key added after
            // it.
            val urlField = TypingRules.isUrl(inputType)
            val emailField = TypingRules.isEmail(inputType)
            // The space bar gives up 1 unit for each extra key in the row. For example, with the
            // switch key shown, in an email field, with a joiner key, it is 4 - 1 - 1 = 2.
            add(
                Key(
                    label = spaceLabel,
                    action = KeyAction.Space,
                    width = (if (showSwitchKey) 4f else 5f) - (if (urlField || emailField) 1f else 0f) - (if (language.joinerKey) 1f else 0f),
                    style = KeyStyle.SPACE,
                    spokenName = if (spaceLabel.isEmpty()) "Space" else "Space, $spaceLabel",
                ),
            )
            // The zero-width non-joiner, with the joiner on hold.
            if (language.joinerKey) {
                // Typing the key inserts the non-joiner, and holding it offers the joiner. Both
                // get spoken names from spokenName.
                add(
                    Key(
                        JOINER_LABEL,
                        KeyAction.Text(ZWNJ),
                        1f,
                        KeyStyle.MODIFIER,
                        listOf(ZWJ),
                        spokenName(ZWNJ),
                    ),
                )
            }
            // A URL field gets a plain ".com" key, with no holds.
            if (urlField) add(charKey(".com"))
            // An email field gets ".com" with other domains on hold.
            if (emailField) add(charKey(".com", listOf(".org", ".net", ".edu", ".me")))
            // Email fields also put domains first on the period's holds. The period's first hold
            // in an email field is therefore ".com".
            val domains = if (TypingRules.isEmail(inputType)) {
                listOf(".com", ".org", ".net")
            } else {
                emptyList()
            }
            // Non-English languages interleave the inverted marks after their upright forms.
            val closing = if (language.english) listOf("?", "!") else listOf("?", "\u00BF", "!", "\u00A1")
            // The period key's holds are chosen in order: a layout without words gets the IPA set;
            // a language with its own periodHolds gets those after any domains; any other language
            // gets domains, closing marks, then the punctuation list.
            add(
                charKey(
                    ".",
                    when {
                        !language.words -> PERIOD_HOLDS_IPA
                        language.periodHolds.isNotEmpty() -> domains + language.periodHolds
                        else -> domains + closing + listOf(",", ";", ":", "\u2026", "'", "\"")
                    },
                ),
            )
            // Return closes every bottom row at 1.5 units, unless withSpaceBar narrows it.
            add(
                Key(
                    label = "\u21B5",
                    action = KeyAction.Enter,
                    width = 1.5f,
                    style = KeyStyle.ACCENT,
                    spokenName = "Return",
                ),
            )
        }

        /**
         * The key types exactly its label, so a multi-character label such as ".com" inserts all
         * of its characters at once.
         */
        private fun charKey(label: String, alternates: List<String> = emptyList()): Key =
            Key(
                label = label,
                action = KeyAction.Text(label),
                alternates = alternates,
                spokenName = spokenName(label),
            )

        /**
         * The key that returns from a symbol page to letters. Its ToLetters action is what makes
         * returnsToLetters true.
         */
        private fun abc(): Key =
            Key(
                label = "ABC",
                action = KeyAction.ToLetters,
                width = 1.5f,
                style = KeyStyle.MODIFIER,
                spokenName = "Letters",
            )

        /**
         * 1.5 units by default. Letter rows and pads copy it with the width that completes their
         * row.
         */
        private fun backspace(): Key =
            Key(
                label = "\u232B",
                action = KeyAction.Backspace,
                width = 1.5f,
                style = KeyStyle.MODIFIER,
                spokenName = "Delete",
            )

        /**
         * A blank key that only takes up width. Its empty text still lands in
         * withoutRepeatedHolds' shown set, but no hold is empty, so it removes nothing there.
         */
        private fun spacer(width: Float): Key =
            Key(label = "", action = KeyAction.Text(""), width = width)

        /**
         * Spoken names for letter keys, used by typedKey only when the language has words.
         */
        private val LETTER_NAMES = mapOf(
            '\u02BC' to "Glottal stop",
        )

        /**
         * Punctuation, symbols and domains are named here. Anything else is looked up in
         * IPA_NAMES, and if it is still unnamed the text itself is spoken: for example, "ə"
         * becomes "schwa" and "x" stays "x".
         */
        fun spokenName(value: String): String = when (value) {
            "." -> "Period"
            "," -> "Comma"
            "'" -> "Apostrophe"
            "\"" -> "Quote"
            "@" -> "At"
            "/" -> "Slash"
            "-" -> "Dash"
            "&" -> "Ampersand"
            "?" -> "Question mark"
            "!" -> "Exclamation mark"
            ":" -> "Colon"
            ";" -> "Semicolon"
            "_" -> "Underscore"
            "+" -> "Plus"
            "(" -> "Left parenthesis"
            ")" -> "Right parenthesis"
            "*" -> "Asterisk"
            "#" -> "Hash"
            "$" -> "Dollar sign"
            "%" -> "Percent"
            "^" -> "Caret"
            "\\" -> "Backslash"
            "=" -> "Equals"
            "<" -> "Less than"
            ">" -> "Greater than"
            "[" -> "Left bracket"
            "]" -> "Right bracket"
            "{" -> "Left brace"
            "}" -> "Right brace"
            "~" -> "Tilde"
            "`" -> "Grave accent"
            "|" -> "Vertical bar"
            "\u2013" -> "En dash"
            "\u2014" -> "Em dash"
            "\u2022" -> "Bullet"
            "\u2026" -> "Ellipsis"
            "\u00B6" -> "Paragraph sign"
            "\u00B7" -> "Middle dot"
            "\u060C" -> "Arabic comma"
            "\u061B" -> "Arabic semicolon"
            "\u061F" -> "Arabic question mark"
            "\u064B" -> "Fathatan"
            "\u064C" -> "Dammatan"
            "\u064D" -> "Kasratan"
            "\u064E" -> "Fatha"
            "\u064F" -> "Damma"
            "\u0650" -> "Kasra"
            "\u0651" -> "Shadda"
            "\u0652" -> "Sukun"
            "\u0640" -> "Tatweel"
            "\u200C" -> "Zero-width non-joiner"
            "\u200D" -> "Zero-width joiner"
            "\u20AC" -> "Euro sign"
            "\u00A3" -> "Pound sign"
            "\u00A5" -> "Yen sign"
            "\u00A2" -> "Cent sign"
            "\u00B0" -> "Degree sign"
            "\u00AE" -> "Registered sign"
            "\u2122" -> "Trademark sign"
            "\u00A9" -> "Copyright sign"
            "\u00B9" -> "Superscript one"
            "\u00BD" -> "One half"
            "\u2153" -> "One third"
            "\u00BC" -> "One quarter"
            "\u215B" -> "One eighth"
            "\u00B2" -> "Superscript two"
            "\u2154" -> "Two thirds"
            "\u00B3" -> "Superscript three"
            "\u00BE" -> "Three quarters"
            "\u215C" -> "Three eighths"
            "\u2074" -> "Superscript four"
            "\u215D" -> "Five eighths"
            "\u2030" -> "Per mille sign"
            "\u215E" -> "Seven eighths"
            "\u221E" -> "Infinity"
            "\u2205" -> "Empty set"
            "\u00BF" -> "Opening question mark"
            "\u00A1" -> "Opening exclamation mark"
            "\u00AB" -> "Left angle quote"
            "\u00BB" -> "Right angle quote"
            "\u02BB" -> "\u02BBOkina"
            "\u00F7" -> "Division sign"
            "\u00D7" -> "Multiplication sign"
            "\u221A" -> "Square root"
            "\u2713" -> "Check mark"
            "\u03C0" -> "Pi"
            "\u2206" -> "Delta"
            ".org" -> "Dot org"
            ".com" -> "Dot com"
            ".net" -> "Dot net"
            ".edu" -> "Dot edu"
            ".me" -> "Dot me"
            else -> IPA_NAMES[value] ?: value
        }

        // Holds on the stress key of a layout without words.
        private val STRESS_HOLDS = listOf(
            "ˌ", "ʰ", "ʷ", "ʲ", "ˠ", "ˤ", "ⁿ", "ˡ", "\u02BC", "˞", "\u0303", "\u0325",
            "\u0329", "\u032F", "\u032A", ",",
        )

        // Holds on the period key of a layout without words.
        private val PERIOD_HOLDS_IPA = listOf("ː", "ˑ", "|", "\u2016", "\u203F", "/", "[", "]", "?", "!", ",")

        // Spoken names of IPA symbols.
        private val IPA_NAMES = mapOf(
            "ə" to "schwa",
            "ɚ" to "rhotacized schwa",
            "ɘ" to "reversed e",
            "ɜ" to "reversed open e",
            "ɝ" to "rhotacized reversed open e",
            "ɞ" to "closed reversed open e",
            "ɪ" to "small capital I",
            "ɨ" to "barred i",
            "ʏ" to "small capital Y",
            "ʊ" to "upsilon",
            "ʉ" to "barred u",
            "ɯ" to "turned m",
            "ɛ" to "open e",
            "œ" to "o e ligature",
            "æ" to "ash",
            "ɐ" to "turned a",
            "ɶ" to "small capital O E",
            "ɑ" to "script a",
            "ɒ" to "turned script a",
            "ʌ" to "turned v",
            "ɔ" to "open o",
            "ɤ" to "ram's horn",
            "ʃ" to "esh",
            "ʒ" to "ezh",
            "ʂ" to "s with hook",
            "ʐ" to "z with retroflex hook",
            "ɕ" to "c with curl",
            "ʑ" to "z with curl",
            "θ" to "theta",
            "ð" to "eth",
            "ŋ" to "eng",
            "ɲ" to "n with left hook",
            "ɴ" to "small capital N",
            "ɳ" to "n with retroflex hook",
            "ɱ" to "m with hook",
            "ʔ" to "glottal stop",
            "ʕ" to "reversed glottal stop",
            "ɢ" to "small capital G",
            "ʍ" to "turned w",
            "ɰ" to "turned m with long leg",
            "ʷ" to "superscript w",
            "ø" to "o with stroke",
            "ɹ" to "turned r",
            "ɾ" to "fish-hook r",
            "ʁ" to "inverted small capital R",
            "ʀ" to "small capital R",
            "ɽ" to "r with tail",
            "ɻ" to "turned r with hook",
            "ɺ" to "turned long-leg r",
            "ʈ" to "t with retroflex hook",
            "t\u0361ʃ" to "t esh",
            "t\u0361s" to "t s",
            "ɥ" to "turned h",
            "ʎ" to "turned y",
            "ʝ" to "curly-tail j",
            "ɵ" to "barred o",
            "ɸ" to "phi",
            "ʘ" to "bilabial click",
            "ɖ" to "d with tail",
            "ɗ" to "d with hook",
            "d\u0361ʒ" to "d ezh",
            "d\u0361z" to "d z",
            "ɡ" to "script g",
            "ɣ" to "gamma",
            "ɠ" to "g with hook",
            "ʛ" to "small capital G with hook",
            "ħ" to "barred h",
            "ɦ" to "h with hook",
            "ʜ" to "small capital H",
            "\u0267" to "heng with hook",
            "ʰ" to "superscript h",
            "\u025F" to "barred dotless j",
            "ʄ" to "barred dotless j with hook",
            "ʞ" to "turned k",
            "ǀ" to "dental click",
            "ǁ" to "lateral click",
            "ǃ" to "alveolar click",
            "ǂ" to "palatal click",
            "ɫ" to "l with tilde",
            "ɬ" to "belted l",
            "ɮ" to "l ezh",
            "ɭ" to "l with retroflex hook",
            "ʟ" to "small capital L",
            "χ" to "chi",
            "ç" to "c cedilla",
            "ʋ" to "v with hook",
            "ⱱ" to "v with right hook",
            "β" to "beta",
            "ɓ" to "b with hook",
            "ʙ" to "small capital B",
            "ˈ" to "primary stress",
            "ˌ" to "secondary stress",
            "ː" to "long",
            "ˑ" to "half long",
            "\u02BC" to "ejective",
            "\u02B2" to "superscript j",
            "\u02E0" to "superscript gamma",
            "\u02E4" to "superscript reversed glottal stop",
            "\u207F" to "superscript n",
            "\u02E1" to "superscript l",
            "\u02DE" to "rhotic hook",
            "\u0303" to "nasalized, combining tilde",
            "\u0325" to "voiceless, combining ring below",
            "\u0329" to "syllabic, combining vertical line below",
            "\u032F" to "non-syllabic, combining inverted breve below",
            "\u032A" to "dental, combining bridge below",
            "\u032C" to "voiced, combining caron below",
            "\u0324" to "breathy voiced, combining diaeresis below",
            "\u0330" to "creaky voiced, combining tilde below",
            "\u033A" to "apical, combining inverted bridge below",
            "\u033B" to "laminal, combining square below",
            "\u033C" to "linguolabial, combining seagull below",
            "\u031A" to "no audible release, combining left angle above",
            "\u031D" to "raised, combining up tack below",
            "˔" to "raised, up tack",
            "\u031E" to "lowered, combining down tack below",
            "˕" to "lowered, down tack",
            "\u031F" to "advanced, combining plus sign below",
            "\u0320" to "retracted, combining minus sign below",
            "\u0308" to "centralized, combining diaeresis",
            "\u033D" to "mid-centralized, combining x above",
            "\u0339" to "more rounded, combining right half ring below",
            "\u031C" to "less rounded, combining left half ring below",
            "\u0318" to "advanced tongue root, combining left tack below",
            "\u0319" to "retracted tongue root, combining right tack below",
            "\u0334" to "velarized or pharyngealized, combining tilde overlay",
            "\u032B" to "labialized, combining inverted double arch below",
            "\u0361" to "tie bar above",
            "\u035C" to "tie bar below",
            "\u0306" to "extra short, combining breve",
            "˥" to "extra high tone",
            "˦" to "high tone",
            "˧" to "mid tone",
            "˨" to "low tone",
            "˩" to "extra low tone",
            "\u0301" to "high tone, combining acute",
            "\u030B" to "extra high tone, combining double acute",
            "\u0304" to "mid tone, combining macron",
            "\u0300" to "low tone, combining grave",
            "\u030F" to "extra low tone, combining double grave",
            "\u030C" to "rising tone, combining caron",
            "\u0302" to "falling tone, combining circumflex",
            "|" to "minor group",
            "\u2016" to "major group",
            "\u203F" to "linking",
            "[" to "left bracket",
            "]" to "right bracket",
        )
    }
}
