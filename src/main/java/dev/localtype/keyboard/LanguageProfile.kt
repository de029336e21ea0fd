/*
 * Defines a fixed set of keyboard languages, built only inside the companion object because the
 * constructor is private. Each profile bundles its key rows, per-letter accent folds, long-press
 * alternatives, punctuation, digits and the names of its word-list assets. Derived values such as
 * the dropped marks, the word rule and the lazily built key geometry are computed from those
 * constructor arguments once per profile. Callers look a profile up by code through of. They use
 * fold and bareLength to normalize words, and speechTag to pick a locale tag from the phone's
 * language list.
 */
package dev.localtype.keyboard

/**
 * A keyboard language: its key rows, diacritic folds and hold menus, and the
 * assets its dictionary is loaded from.
 */
class LanguageProfile private constructor(
    val code: String,
    /** The language's name in itself. */
    val nativeName: String,
    letterSet: String,
    /** Base key rows. */
    val keyRows: List<String>,
    val folds: Map<Char, Char>,
    val holdsFirst: Map<Char, List<String>>,
    val openingMarks: String,
    val oneLetterWords: Set<String>,
    val wordsAsset: String,
    val profanityAsset: String,
    val lexiconAsset: String,
    val priorAsset: String?,
    val priorWeight: Float,
    /** The lane has a dictionary; IPA has none. */
    val words: Boolean = true,
    /** Optional extra row drawn above [keyRows]. */
    val topRow: String = "",
    val holdsOnly: Boolean = false,
    /** No shift layer. */
    val shiftless: Boolean = false,
    /** Written right to left. */
    val rightToLeft: Boolean = false,
    /**
     * Marks written inside words. Those that are also in the letter set are
     * dropped by [fold] and not counted by [bareLength].
     */
    val marks: String = "",
    val columns: Int = 10,
    /** Whether the layout has a joiner key. */
    val joinerKey: Boolean = false,
    /** The language's comma. */
    val comma: String = ",",
    /** Characters offered when holding the period key. */
    val periodHolds: List<String> = emptyList(),
    /** The language's own digits, where its numerals aren't ASCII. */
    val digits: String = "",
    /** Whether autocorrection runs for this language. */
    val autocorrect: Boolean = true,
) {
    /**
     * Kotlin runs property initializers in declaration order, so this must stay above dropped,
     * whose initializer reads letters; placed below it, dropped would read the array before it is
     * set.
     */
    val letters = letterSet.toCharArray()

    /**
     * Identity comparison is enough because the constructor is private, so ENGLISH is the only
     * instance built with code "en" and no equal copy can exist.
     */
    val english get() = this === ENGLISH

    /**
     * Characters without a folds entry pass through unchanged, so for English, Hebrew and IPA,
     * whose folds are empty, this returns its input.
     */
    fun fold(c: Char) = folds[c] ?: c

    /**
     * Built from the full marks string, including marks that are not letters and so are not in
     * dropped; Persian's leading ZWNJ and all of HARAKAT reach the rule, but fold leaves them in
     * place.
     */
    val wordRule = WordRule.of(marks)

    /** Whether [fold] can change a word. */
    val folding get() = folds.isNotEmpty() || dropped.isNotEmpty()

    /** Marks that are also letters; folding strips them. */
    val dropped = marks.filter { it in letters }

    /** True for a shiftless layout whose first row fills every column. */
    val deleteEndsBottomRow get() = shiftless && keyRows.first().length >= columns

    /** Key positions, with [topRow] above the base rows when there is one. */
    val geometry: LetterGeometry by lazy {
        // Rows go top to bottom, so IPA, the only profile with a topRow, gets four rows with its
        // ten top-row symbols first. The last argument is true only for Arabic and Persian, whose
        // first rows hold 11 keys at 11 columns; Hebrew is shiftless too, but its 8-key first row
        // is shorter than its 10 columns.
        LetterGeometry.fromRows(
            if (topRow.isEmpty()) keyRows else listOf(topRow) + keyRows,
            columns,
            deleteEndsBottomRow
        )
    }

    /**
     * Picks a phone language tag of this language that carries a region,
     * else this language's default speech tag, else English's.
     */
    fun speechTag(phoneLanguageTags: List<String>): String {
        // IPA has words = false, so it shares English's fixed result, and the phone tags are
        // ignored in both cases.
        if (english || !words) return DEFAULT_SPEECH.getValue(ENGLISH.code)
        // A tag qualifies when its first segment equals the code exactly, case-sensitively, and
        // some later segment is two letters or three digits; both '-' and '_' split. For Spanish,
        // "es-MX" and "es-419" match, while "es" alone and "es-Latn" do not; "haw-Latn-US" matches
        // through its last segment.
        val matched = phoneLanguageTags.firstOrNull { tag ->
            val parts = tag.split('-', '_')
            parts.first() == this.code &&
                parts.drop(1).any { p ->
                    (p.length == 2 && p.all(Char::isLetter)) || (p.length == 3 && p.all(Char::isDigit))
                }
        }
        // A matched tag comes back exactly as the phone gave it, so "pt_BR" keeps its underscore.
        // Without a match Spanish falls back to "es-ES". Every profile in WITH_WORDS has an entry
        // in DEFAULT_SPEECH, so the English fallback is only reached for codes outside that map.
        return matched ?: DEFAULT_SPEECH[this.code] ?: DEFAULT_SPEECH.getValue(ENGLISH.code)
    }

    /** Length without the dropped marks. */
    fun bareLength(word: String) =
        if (dropped.isEmpty()) word.length else word.count { it !in dropped }

    /**
     * When folding is false, the same string instance is returned without building a copy.
     * Otherwise each character is either dropped or mapped through the single-character fold, so
     * for Spanish "canción" becomes "cancion".
     */
    fun fold(word: String): String =
        if (!folding) word else buildString(word.length) {
            // Dropped marks are tested before folding, so a mark that also had a folds entry would
            // be removed rather than mapped. For Arabic and Persian, dropped is FATHATAN alone,
            // because it is the only mark also appended to their letter sets; a five-character
            // word holding it folds to four characters, and bareLength gives 4.
            for (c in word) if (c !in dropped) append(fold(c))
        }

    /**
     * Prints only the code, e.g. "LanguageProfile(es)", leaving out the long maps and rows.
     */
    override fun toString() = "LanguageProfile($code)"

    /**
     * The companion initializes its properties top to bottom, so the non-constant helpers MACRONS,
     * MACRON_HOLDS and ARABIC_PERIOD_HOLDS must stay declared above the profiles that pass them
     * in.
     */
    companion object {
        /**
         * HARAKAT goes into both Arabic and Persian marks, after FATHATAN. None of its characters
         * are in either letter set, so fold keeps them and bareLength counts them.
         */
        private const val HARAKAT = "\u064C\u064D\u064E\u064F\u0650\u0651\u0652\u0670"
        /**
         * A Char rather than a String, so it is joined to letter sets, marks and hold strings by
         * concatenation. It is the one mark that Arabic and Persian list in both letters and
         * marks.
         */
        private const val FATHATAN = '\u064B'
        /**
         * Also a Char, which is why Persian's marks call FATHATAN.toString() before adding it:
         * Kotlin has Char plus String, but no Char plus Char that yields a String.
         */
        private const val ZWNJ = '\u200C'

        /**
         * Shared by Maori and Hawaiian. Each macron vowel folds to its plain vowel, covering the
         * five macron letters at the end of both letter sets.
         */
        private val MACRONS = mapOf(
            '\u0101' to 'a', '\u0113' to 'e', '\u012B' to 'i', '\u014D' to 'o', '\u016B' to 'u'
        )
        /**
         * The reverse of MACRONS: each plain vowel's hold offers only its macron form, one option
         * per key.
         */
        private val MACRON_HOLDS = mapOf(
            'a' to listOf("\u0101"), 'e' to listOf("\u0113"), 'i' to listOf("\u012B"), 'o' to listOf("\u014D"), 'u' to listOf("\u016B")
        )

        /** Default speech tag per language code. */
        private val DEFAULT_SPEECH = mapOf(
            "en" to "en-US", "es" to "es-ES", "pt" to "pt-BR", "he" to "he-IL",
            "cy" to "cy-GB", "ga" to "ga-IE", "mi" to "mi-NZ",
            "haw" to "haw-US", "ar" to "ar-SA", "fa" to "fa-IR",
            "gl" to "gl-ES", "gd" to "gd-GB", "nv" to "nv-US"
        )

        /**
         * Passed as periodHolds by both Arabic and Persian; its fifteen entries mix escaped
         * characters with ASCII marks such as "!" and "?".
         */
        private val ARABIC_PERIOD_HOLDS =
            listOf("\u061F", "!", "\u061B", ":", "\u060C", "\"", "\u00AB", "\u00BB", "'", "(", ")", "-", "\u2026", "\u0640", "?")

        /**
         * Both branches of speechTag's early return are keyed to this profile, and it is the only
         * one with priorWeight 20. Its lexicon asset name has no language suffix, unlike the
         * others.
         */
        val ENGLISH = LanguageProfile(
            "en",
            "English",
            "abcdefghijklmnopqrstuvwxyz",
            listOf("qwertyuiop", "asdfghjkl", "zxcvbnm"),
            folds = emptyMap(),
            holdsFirst = emptyMap(),
            openingMarks = "\"'\u201C\u2018(",
            oneLetterWords = setOf("a", "i"),
            wordsAsset = "words_en.txt",
            profanityAsset = "words_en_profanity.txt",
            lexiconAsset = "words_known.txt",
            priorAsset = "corpus_prior.bin",
            priorWeight = 20f
        )

        /**
         * Spanish and Portuguese are the only profiles besides English with a prior asset, both at
         * weight 80. Folding also maps ñ to n even though ñ has its own key, so "año" folds to
         * "ano".
         */
        val SPANISH = LanguageProfile(
            "es",
            "Español",
            "abcdefghijklmnopqrstuvwxyzñáéíóúü",
            listOf("qwertyuiop", "asdfghjklñ", "zxcvbnm"),
            folds = mapOf(
                'á' to 'a', 'é' to 'e', 'í' to 'i', 'ó' to 'o', 'ú' to 'u', 'ü' to 'u', 'ñ' to 'n'
            ),
            holdsFirst = mapOf(
                'a' to listOf("á"), 'e' to listOf("é"),
                'i' to listOf("í"), 'o' to listOf("ó"),
                'u' to listOf("ú", "ü")
            ),
            openingMarks = "¿¡\"'\u201C\u00AB(",
            oneLetterWords = setOf("a", "e", "o", "u", "y"),
            wordsAsset = "words_es.txt",
            profanityAsset = "words_es_profanity.txt",
            lexiconAsset = "words_known_es.txt",
            priorAsset = "corpus_prior_es.bin",
            priorWeight = 80f
        )

        /**
         * With words false and holdsOnly true, IPA has empty asset names and no prior, and
         * speechTag returns English's tag for it. Its holds are keyed both by the ten top-row
         * symbols and by Latin letters. Some entries are strings of more than one character, so
         * one hold can insert several characters.
         */
        val IPA = LanguageProfile(
            "ipa", "IPA", "abcdefghijklmnopqrstuvwxyz",
            listOf("qwertyuiop", "asdfghjkl", "zxcvbnm"),
            folds = emptyMap(),
            holdsFirst = mapOf(
                '\u0259' to listOf("ɚ", "ɘ", "ɜ", "ɝ", "ɞ"),    // schwa   ə
                '\u026A' to listOf("ɨ", "ʏ"),                // near-close near-front ɪ
                '\u028A' to listOf("ʉ", "ɯ"),                // near-close near-back ʊ
                '\u025B' to listOf("œ", "ɜ", "ɞ"),       // open-mid front ɛ
                '\u00E6' to listOf("ɐ", "ɶ", "a"),       // ash     æ
                '\u0251' to listOf("ɒ", "ʌ"),           // open back ɑ
                '\u0254' to listOf("ɤ", "ɒ"),           // turned c ɔ
                '\u0283' to listOf("ʒ", "ʂ", "ʐ", "ɕ", "ʑ"), // esh     ʃ
                '\u03B8' to listOf("ð"),                  // theta   θ
                '\u014B' to listOf("ɲ", "ɴ", "ɳ"),       // eng     ŋ
                'q' to listOf("ʔ", "ʕ", "ɢ"),
                'w' to listOf("ʍ", "ɰ", "ʷ", "ɯ"),
                'e' to listOf("ə", "ɛ", "ø", "œ", "ɘ", "ɜ", "ɵ", "ɤ"),
                'r' to listOf("ɹ", "ɾ", "ʁ", "ʀ", "ɽ", "ɻ", "ɺ"),
                't' to listOf("ʈ", "θ", "t\u0361ʃ", "t\u0361s"),
                'y' to listOf("ʏ", "ɥ", "ʎ", "ʝ"),
                'u' to listOf("ʊ", "ʉ", "ɯ", "ʌ"),
                'i' to listOf("ɪ", "ɨ", "ʏ"),
                'o' to listOf("ɔ", "ø", "œ", "ɶ", "ɵ", "ɒ", "ɤ"),
                'p' to listOf("ɸ", "ʘ"),
                'a' to listOf("æ", "ɐ", "ɑ", "ɒ", "ʌ", "ɶ"),
                's' to listOf("ʃ", "ʂ", "ɕ"),
                'd' to listOf("ð", "ɖ", "ɗ", "d\u0361ʒ", "d\u0361z"),
                'f' to listOf("ɸ"),
                'g' to listOf("ɡ", "ɣ", "ɠ", "ɢ", "ʛ"),
                'h' to listOf("ħ", "ɦ", "ʜ", "\u0267", "ʰ"),
                'j' to listOf("ʝ", "\u025F", "ʄ"),
                'k' to listOf("ʞ", "ǀ", "ǁ", "ǃ", "ǂ"),
                'l' to listOf("ɫ", "ɬ", "ɮ", "ɭ", "ʟ", "ʎ"),
                'z' to listOf("ʒ", "ʐ", "ʑ"),
                'x' to listOf("χ"),
                'c' to listOf("ç", "ɕ"),
                'v' to listOf("ʋ", "ⱱ", "ʌ"),
                'b' to listOf("β", "ɓ", "ʙ"),
                'n' to listOf("ŋ", "ɲ", "ɴ", "ɳ", "\u207F"),
                'm' to listOf("ɱ")
            ),
            openingMarks = "", oneLetterWords = emptySet(),
            wordsAsset = "", profanityAsset = "", lexiconAsset = "",
            priorAsset = null, priorWeight = 0f,
            words = false, topRow = "\u0259\u026A\u028A\u025B\u00E6\u0251\u0254\u0283\u03B8\u014B", holdsOnly = true
        )

        /**
         * Every accented letter in the set has a folds entry, twelve in all, so fold("ação") gives
         * "acao". The c key is the only consonant with a hold, offering ç.
         */
        val PORTUGUESE = LanguageProfile(
            "pt", "Português",
            "abcdefghijklmnopqrstuvwxyzáàâãçéêíóôõú",
            listOf("qwertyuiop", "asdfghjkl", "zxcvbnm"),
            folds = mapOf(
                'á' to 'a', 'à' to 'a', 'â' to 'a', 'ã' to 'a',
                'ç' to 'c', 'é' to 'e', 'ê' to 'e', 'í' to 'i',
                'ó' to 'o', 'ô' to 'o', 'õ' to 'o', 'ú' to 'u'
            ),
            holdsFirst = mapOf(
                'a' to listOf("á", "à", "â", "ã"), 'c' to listOf("ç"),
                'e' to listOf("é", "ê"), 'i' to listOf("í"),
                'o' to listOf("ó", "ô", "õ"), 'u' to listOf("ú")
            ),
            openingMarks = "\"'\u201C\u00AB(",
            oneLetterWords = setOf("a", "e", "o", "à", "é"),
            wordsAsset = "words_pt.txt",
            profanityAsset = "words_pt_profanity.txt",
            lexiconAsset = "words_known_pt.txt",
            priorAsset = "corpus_prior_pt.bin",
            priorWeight = 80f
        )

        /**
         * No folds, holds, one-letter words or prior, so fold returns every word unchanged. The
         * rows hold 8, 10 and 9 keys against 10 columns; although the profile is shiftless, its
         * first row is too short for deleteEndsBottomRow.
         */
        val HEBREW = LanguageProfile(
            "he",
            "\u05E2\u05D1\u05E8\u05D9\u05EA",
            "\u05D0\u05D1\u05D2\u05D3\u05D4\u05D5\u05D6\u05D7\u05D8\u05D9\u05DB\u05DA\u05DC\u05DE\u05DD\u05E0\u05DF\u05E1\u05E2\u05E4\u05E3\u05E6\u05E5\u05E7\u05E8\u05E9\u05EA",
            listOf(
                "\u05E7\u05E8\u05D0\u05D8\u05D5\u05DF\u05DD\u05E4",
                "\u05E9\u05D3\u05D2\u05DB\u05E2\u05D9\u05D7\u05DC\u05DA\u05E3",
                "\u05D6\u05E1\u05D1\u05D4\u05E0\u05DE\u05E6\u05EA\u05E5"
            ),
            folds = emptyMap(),
            holdsFirst = emptyMap(),
            openingMarks = "\"'(",
            oneLetterWords = emptySet(),
            wordsAsset = "words_he.txt",
            profanityAsset = "words_he_profanity.txt",
            lexiconAsset = "words_known_he.txt",
            priorAsset = null, priorWeight = 0f, shiftless = true, rightToLeft = true
        )

        /** Maps each accented vowel back to its base letter. */
        private fun welshFolds(): Map<Char, Char> = buildMap {
            // Each pair is a base letter with its four accented forms, so seven bases give 28
            // entries, exactly the accented letters appended to WELSH's letter set.
            for ((base, stressed) in listOf(
                'a' to "âáàä", 'e' to "êéèë", 'i' to "îíìï", 'o' to "ôóòö",
                'u' to "ûúùü", 'w' to "ŵẃẁẅ", 'y' to "ŷýỳÿ"
            ))
                // put would overwrite a repeated key, but no accented character appears under two
                // bases, so each one maps to a single base.
                for (c in stressed) put(c, base)
        }

        /**
         * holdsFirst mirrors welshFolds, offering each base's four accented forms in the same
         * order they are listed there.
         */
        val WELSH = LanguageProfile(
            "cy",
            "Cymraeg",
            "abcdefghijklmnopqrstuvwxyzâáàäêéèëîíìïôóòöûúùüŵẃẁẅŷýỳÿ",
            listOf("qwertyuiop", "asdfghjkl", "zxcvbnm"),
            folds = welshFolds(),
            holdsFirst = mapOf(
                'a' to listOf("â", "á", "à", "ä"),
                'e' to listOf("ê", "é", "è", "ë"),
                'i' to listOf("î", "í", "ì", "ï"),
                'o' to listOf("ô", "ó", "ò", "ö"),
                'u' to listOf("û", "ú", "ù", "ü"),
                'w' to listOf("ŵ", "ẃ", "ẁ", "ẅ"),
                'y' to listOf("ŷ", "ý", "ỳ", "ÿ")
            ),
            openingMarks = "\"'\u201C\u2018(",
            oneLetterWords = setOf("a", "â", "e", "i", "o", "y"),
            wordsAsset = "words_cy.txt",
            profanityAsset = "words_cy_profanity.txt",
            lexiconAsset = "words_known_cy.txt",
            priorAsset = null, priorWeight = 0f
        )

        /**
         * Acute vowels only: five folds and one hold per vowel, matching the five accented letters
         * in the set.
         */
        val IRISH = LanguageProfile(
            "ga", "Gaeilge", "abcdefghijklmnopqrstuvwxyzáéíóú",
            listOf("qwertyuiop", "asdfghjkl", "zxcvbnm"),
            folds = mapOf('á' to 'a', 'é' to 'e', 'í' to 'i', 'ó' to 'o', 'ú' to 'u'),
            holdsFirst = mapOf(
                'a' to listOf("á"), 'e' to listOf("é"),
                'i' to listOf("í"), 'o' to listOf("ó"), 'u' to listOf("ú")
            ),
            openingMarks = "\"'\u201C\u2018(",
            oneLetterWords = setOf("a", "i", "é", "í", "ó"),
            wordsAsset = "words_ga.txt",
            profanityAsset = "words_ga_profanity.txt",
            lexiconAsset = "words_known_ga.txt",
            priorAsset = null, priorWeight = 0f
        )

        /**
         * Shares MACRONS and MACRON_HOLDS with Hawaiian, so a change to either map alters both
         * profiles.
         */
        val MAORI = LanguageProfile(
            "mi", "Māori", "abcdefghijklmnopqrstuvwxyzāēīōū",
            listOf("qwertyuiop", "asdfghjkl", "zxcvbnm"),
            folds = MACRONS,
            holdsFirst = MACRON_HOLDS,
            openingMarks = "\"'\u201C\u2018(",
            oneLetterWords = setOf("a", "e", "i", "o", "ā", "ō"),
            wordsAsset = "words_mi.txt",
            profanityAsset = "words_mi_profanity.txt",
            lexiconAsset = "words_known_mi.txt",
            priorAsset = null, priorWeight = 0f
        )

        /**
         * The ʻ character is both a letter and the last key of the second row. It has no fold
         * entry, so it survives folding, unlike the macron vowels. Unlike Maori, the opening marks
         * here leave out the plain single quote.
         */
        val HAWAIIAN = LanguageProfile(
            "haw", "\u02BB\u014Clelo Hawai\u02BBi",
            "abcdefghijklmnopqrstuvwxyzʻāēīōū",
            listOf("qwertyuiop", "asdfghjklʻ", "zxcvbnm"),
            folds = MACRONS,
            holdsFirst = MACRON_HOLDS,
            openingMarks = "\"\u201C(",
            oneLetterWords = setOf("a", "e", "i", "o", "ā"),
            wordsAsset = "words_haw.txt",
            profanityAsset = "words_haw_profanity.txt",
            lexiconAsset = "words_known_haw.txt",
            priorAsset = null, priorWeight = 0f
        )

        val ARABIC = LanguageProfile(
            "ar", "\u0627\u0644\u0639\u0631\u0628\u064A\u0629",
            "\u0627\u0628\u062A\u062B\u062C\u062D\u062E\u062F\u0630\u0631\u0632\u0633\u0634\u0635\u0636\u0637" +
                "\u0638\u0639\u063A\u0641\u0642\u0643\u0644\u0645\u0646\u0647\u0648\u064A\u0621\u0622\u0623" +
                "\u0625\u0624\u0626\u0629\u0649" + FATHATAN,
            listOf(
                "\u0636\u0635\u062B\u0642\u0641\u063A\u0639\u0647\u062E\u062D\u062C",
                "\u0634\u0633\u064A\u0628\u0644\u0627\u062A\u0646\u0645\u0643\u0637",
                "\u0630\u0621\u0624\u0631\u0649\u0629\u0648\u0632\u0638\u062F"
            ),
            folds = mapOf(
                '\u0623' to '\u0627', '\u0625' to '\u0627', '\u0622' to '\u0627', '\u0624' to '\u0648',
                '\u0626' to '\u064A', '\u0649' to '\u064A', '\u0629' to '\u0647'
            ),
            holdsFirst = mapOf(
                '\u0627' to listOf("\u0623", "\u0625", "\u0622", "\u0627$FATHATAN", "\u0621"),
                '\u064A' to listOf("\u0626"),
                '\u0649' to listOf("\u0626"),
                '\u0648' to listOf("\u0624"),
                '\u0647' to listOf("\u0629"),
                '\u0644' to listOf("\u0644\u0627", "\u0644\u0623", "\u0644\u0625", "\u0644\u0622"),
                '\u0628' to listOf("\u067E"),
                '\u062C' to listOf("\u0686"),
                '\u0641' to listOf("\u06A4"),
                '\u0642' to listOf("\u06A8"),
                '\u0643' to listOf("\u06AF", "\u06AD"),
                '\u0632' to listOf("\u0698")
            ),
            openingMarks = "\"\u00AB(",
            oneLetterWords = setOf("\u0648"),
            wordsAsset = "words_ar.txt",
            profanityAsset = "words_ar_profanity.txt",
            lexiconAsset = "words_known_ar.txt",
            priorAsset = null, priorWeight = 0f,
            shiftless = true, rightToLeft = true, marks = FATHATAN + HARAKAT,
            columns = 11,
            comma = "\u060C", periodHolds = ARABIC_PERIOD_HOLDS,
            digits = "\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669\u0660"
        )

        /**
         * Reuses Arabic's comma, period holds and column count, and adds joinerKey. Its marks
         * begin with ZWNJ, which is not in the letter set, so fold keeps it and bareLength counts
         * it. It has four folds against Arabic's seven.
         */
        val PERSIAN = LanguageProfile(
            "fa", "\u0641\u0627\u0631\u0633\u06CC",
            "\u0627\u0628\u067E\u062A\u062B\u062C\u0686\u062D\u062E\u062F\u0630\u0631\u0632\u0698\u0633\u0634" +
                "\u0635\u0636\u0637\u0638\u0639\u063A\u0641\u0642\u06A9\u06AF\u0644\u0645\u0646\u0648\u0647\u06CC" +
                "\u0622\u0623\u0624\u0626" + FATHATAN,
            listOf(
                "\u0636\u0635\u062B\u0642\u0641\u063A\u0639\u0647\u062E\u062D\u062C",
                "\u0634\u0633\u06CC\u0628\u0644\u0627\u062A\u0646\u0645\u06A9\u06AF",
                "\u0638\u0637\u0698\u0632\u0631\u0630\u062F\u067E\u0648\u0686"
            ),
            folds = mapOf(
                '\u0622' to '\u0627', '\u0623' to '\u0627',
                '\u0624' to '\u0648', '\u0626' to '\u06CC'
            ),
            holdsFirst = mapOf(
                '\u0627' to listOf("\u0622", "\u0623", "\u0627$FATHATAN", "\u0621"),
                '\u06CC' to listOf("\u0626", "\u064A", "\u0649"),
                '\u06A9' to listOf("\u0643"),
                '\u0648' to listOf("\u0624"),
                '\u0647' to listOf("\u06C0", "\u0629"),
                '\u062A' to listOf("\u0629")
            ),
            openingMarks = "\"\u00AB(", oneLetterWords = setOf("\u0648"),
            wordsAsset = "words_fa.txt",
            profanityAsset = "words_fa_profanity.txt",
            lexiconAsset = "words_known_fa.txt",
            priorAsset = null, priorWeight = 0f,
            rightToLeft = true, shiftless = true, marks = ZWNJ + FATHATAN.toString() + HARAKAT,
            columns = 11, joinerKey = true,
            comma = "\u060C", periodHolds = ARABIC_PERIOD_HOLDS,
            digits = "\u06F1\u06F2\u06F3\u06F4\u06F5\u06F6\u06F7\u06F8\u06F9\u06F0"
        )

        /**
         * Matches Spanish's folds and holds plus ï, which folds to i and is offered after í on the
         * i key.
         */
        val GALICIAN = LanguageProfile(
            "gl", "Galego", "abcdefghijklmnopqrstuvwxyzñáéíïóúü",
            listOf("qwertyuiop", "asdfghjklñ", "zxcvbnm"),
            folds = mapOf(
                'á' to 'a', 'é' to 'e', 'í' to 'i', 'ï' to 'i',
                'ó' to 'o', 'ú' to 'u', 'ü' to 'u', 'ñ' to 'n'
            ),
            holdsFirst = mapOf(
                'a' to listOf("á"), 'e' to listOf("é"),
                'i' to listOf("í", "ï"), 'o' to listOf("ó"), 'u' to listOf("ú", "ü")
            ),
            openingMarks = "¿¡\"'\u201C\u00AB(",
            oneLetterWords = setOf("a", "á", "e", "é", "o", "ó"),
            wordsAsset = "words_gl.txt",
            profanityAsset = "words_gl_profanity.txt",
            lexiconAsset = "words_known_gl.txt",
            priorAsset = null, priorWeight = 0f
        )

        /**
         * Grave and acute forms fold to the same base, so ò and ó both become o; u has only a
         * grave form.
         */
        val SCOTTISH_GAELIC = LanguageProfile(
            "gd", "Gàidhlig", "abcdefghijklmnopqrstuvwxyzàèìòùáéó",
            listOf("qwertyuiop", "asdfghjkl", "zxcvbnm"),
            folds = mapOf(
                'à' to 'a', 'è' to 'e', 'ì' to 'i', 'ò' to 'o',
                'ù' to 'u', 'á' to 'a', 'é' to 'e', 'ó' to 'o'
            ),
            holdsFirst = mapOf(
                'a' to listOf("à", "á"), 'e' to listOf("è", "é"),
                'i' to listOf("ì"), 'o' to listOf("ò", "ó"), 'u' to listOf("ù")
            ),
            openingMarks = "\"'\u201C\u2018(",
            oneLetterWords = setOf("a", "à", "e", "i", "ò"),
            wordsAsset = "words_gd.txt",
            profanityAsset = "words_gd_profanity.txt",
            lexiconAsset = "words_known_gd.txt",
            priorAsset = null, priorWeight = 0f
        )

        val NAVAJO = LanguageProfile(
            "nv", "Diné bizaad", "abcdefghijklmnopqrstuvwxyzáéíóąęįǫłńʼ",
            listOf("qwertyuiop", "asdfghjklʼ", "zxcvbnm"),
            folds = mapOf(
                'á' to 'a', 'é' to 'e', 'í' to 'i', 'ó' to 'o',
                'ą' to 'a', 'ę' to 'e', 'į' to 'i', 'ǫ' to 'o',
                'ł' to 'l', 'ń' to 'n', 'ʼ' to '\''
            ),
            holdsFirst = mapOf(
                'a' to listOf("á", "ą", "ą\u0301"), 'e' to listOf("é", "ę", "ę\u0301"),
                'i' to listOf("í", "į", "į\u0301"), 'o' to listOf("ó", "ǫ", "ǫ\u0301"),
                'l' to listOf("ł"), 'n' to listOf("ń")
            ),
            openingMarks = "\"\u201C(",
            oneLetterWords = setOf(),
            wordsAsset = "words_nv.txt",
            profanityAsset = "words_nv_profanity.txt",
            lexiconAsset = "words_known_nv.txt",
            priorAsset = null, priorWeight = 0f,
            marks = "\u0301",
            autocorrect = false
        )

        /**
         * Appended after the first eight profiles in WITH_WORDS, so these five come last in that
         * list.
         */
        val EXTRA = listOf(ARABIC, PERSIAN, GALICIAN, SCOTTISH_GAELIC, NAVAJO)

        /**
         * Thirteen profiles, each with words true, in a fixed order.
         */
        val WITH_WORDS = listOf(ENGLISH, SPANISH, PORTUGUESE, HEBREW, WELSH, IRISH, MAORI, HAWAIIAN) + EXTRA

        /**
         * Fourteen profiles; IPA is the only one with words false, and it sits last.
         */
        val ALL = WITH_WORDS + IPA

        /**
         * Codes are unique across ALL, so at most one profile matches. A null or unknown code
         * returns null rather than falling back to English.
         */
        fun of(code: String?) = ALL.firstOrNull { it.code == code }
    }
}
