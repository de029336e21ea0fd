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
    val letters = letterSet.toCharArray()

    val english get() = this === ENGLISH

    fun fold(c: Char) = folds[c] ?: c

    val wordRule = WordRule.of(marks)

    /** Whether [fold] can change a word. */
    val folding get() = folds.isNotEmpty() || dropped.isNotEmpty()

    /** Marks that are also letters; folding strips them. */
    val dropped = marks.filter { it in letters }

    /** True for a shiftless layout whose first row fills every column. */
    val deleteEndsBottomRow get() = shiftless && keyRows.first().length >= columns

    /** Key positions, with [topRow] above the base rows when there is one. */
    val geometry: LetterGeometry by lazy {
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
        if (english || !words) return DEFAULT_SPEECH.getValue(ENGLISH.code)
        val matched = phoneLanguageTags.firstOrNull { tag ->
            val parts = tag.split(*charArrayOf())
            parts.first() == this.code &&
                parts.drop(1).any { p ->
                    (p.length == 2 && p.all(Char::isLetter)) || (p.length == 3 && p.all(Char::isDigit))
                }
        }
        return matched ?: DEFAULT_SPEECH[this.code] ?: DEFAULT_SPEECH.getValue(ENGLISH.code)
    }

    /** Length without the dropped marks. */
    fun bareLength(word: String) =
        if (dropped.isEmpty()) word.length else word.count { it !in dropped }

    fun fold(word: String): String =
        if (!folding) word else buildString(word.length) {
            for (c in word) if (c !in dropped) append(fold(c))
        }

    override fun toString() = "LanguageProfile($code)"

    companion object {
        private const val HARAKAT = "\u064C\u064D\u064E\u064F\u0650\u0651\u0652\u0670"
        private const val FATHATAN = '\u064B'
        private const val ZWNJ = '\u200C'

        private val MACRONS = mapOf(
            '\u0101' to 'a', '\u0113' to 'e', '\u012B' to 'i', '\u014D' to 'o', '\u016B' to 'u'
        )
        private val MACRON_HOLDS = mapOf(
            'a' to listOf(""), 'e' to listOf(""), 'i' to listOf(""), 'o' to listOf(""), 'u' to listOf("")
        )

        /** Default speech tag per language code. */
        private val DEFAULT_SPEECH = mapOf(
            "" to "", "" to "", "" to "", "" to "",
            "" to "", "" to "", "" to "",
            "" to "", "" to "", "" to "",
            "" to "", "" to "", "" to ""
        )

        private val ARABIC_PERIOD_HOLDS =
            listOf("", "!", "", ":", "", "\"", "", "", "", "", "", "", "", "", "")

        val ENGLISH = LanguageProfile(
            "",
            "English",
            "abcdefghijklmnopqrstuvwxyz",
            listOf("", "", ""),
            folds = emptyMap(),
            holdsFirst = emptyMap(),
            openingMarks = "",
            oneLetterWords = setOf("", ""),
            wordsAsset = "words_en.txt",
            profanityAsset = "words_en_profanity.txt",
            lexiconAsset = "words_known.txt",
            priorAsset = "corpus_prior.bin",
            priorWeight = 20f
        )

        val SPANISH = LanguageProfile(
            "",
            "Español",
            "abcdefghijklmnopqrstuvwxyzñáéíóúü",
            listOf("", "", ""),
            folds = mapOf(
                'á' to 'a', 'é' to 'e', 'í' to 'i', 'ó' to 'o', 'ú' to 'u', 'ü' to 'u', 'ñ' to 'n'
            ),
            holdsFirst = mapOf(
                'a' to listOf(""), 'e' to listOf(""),
                'i' to listOf(""), 'o' to listOf(""),
                'u' to listOf("", "")
            ),
            openingMarks = "",
            oneLetterWords = setOf("", "", "", "", ""),
            wordsAsset = "words_es.txt",
            profanityAsset = "words_es_profanity.txt",
            lexiconAsset = "words_known_es.txt",
            priorAsset = "corpus_prior_es.bin",
            priorWeight = 80f
        )

        val IPA = LanguageProfile(
            "", "", "abcdefghijklmnopqrstuvwxyz",
            listOf("", "", ""),
            folds = emptyMap(),
            holdsFirst = mapOf(
                '\u0259' to listOf("", "", "", "", ""),    // schwa   ə
                '\u026A' to listOf("", ""),                // near-close near-front ɪ
                '\u028A' to listOf("", ""),                // near-close near-back ʊ
                '\u025B' to listOf("", "", ""),       // open-mid front ɛ
                '\u00E6' to listOf("", "", ""),       // ash     æ
                '\u0251' to listOf("", ""),           // open back ɑ
                '\u0254' to listOf("", ""),           // turned c ɔ
                '\u0283' to listOf("", "", "", "", ""), // esh     ʃ
                '\u03B8' to listOf(""),                  // theta   θ
                '\u014B' to listOf("", "", ""),       // eng     ŋ
                'q' to listOf("", "", ""),
                'w' to listOf("", "", "", ""),
                'e' to listOf("", "", "", "", "", "", "", ""),
                'r' to listOf("", "", "", "", "", "", ""),
                't' to listOf("", "", "", ""),
                'y' to listOf("", "", "", ""),
                'u' to listOf("", "", "", ""),
                'i' to listOf("", "", ""),
                'o' to listOf("", "", "", "", "", "", ""),
                'p' to listOf("", ""),
                'a' to listOf("", "", "", "", "", ""),
                's' to listOf("", "", ""),
                'd' to listOf("", "", "", "", ""),
                'f' to listOf(""),
                'g' to listOf("", "", "", "", ""),
                'h' to listOf("", "", "", "", ""),
                'j' to listOf("", "", ""),
                'k' to listOf("", "", "", "", ""),
                'l' to listOf("", "", "", "", "", ""),
                'z' to listOf("", "", ""),
                'x' to listOf(""),
                'c' to listOf("", ""),
                'v' to listOf("", "", ""),
                'b' to listOf("", "", ""),
                'n' to listOf("", "", "", "", ""),
                'm' to listOf("")
            ),
            openingMarks = "", oneLetterWords = emptySet(),
            wordsAsset = "", profanityAsset = "", lexiconAsset = "",
            priorAsset = null, priorWeight = 0f,
            words = false, topRow = "", holdsOnly = true
        )

        val PORTUGUESE = LanguageProfile(
            "", "Português",
            "abcdefghijklmnopqrstuvwxyzáàâãçéêíóôõú",
            listOf("", "", ""),
            folds = mapOf(
                'á' to 'a', 'à' to 'a', 'â' to 'a', 'ã' to 'a',
                'ç' to 'c', 'é' to 'e', 'ê' to 'e', 'í' to 'i',
                'ó' to 'o', 'ô' to 'o', 'õ' to 'o', 'ú' to 'u'
            ),
            holdsFirst = mapOf(
                'a' to listOf("", "", "", ""), 'c' to listOf(""),
                'e' to listOf("", ""), 'i' to listOf(""),
                'o' to listOf("", "", ""), 'u' to listOf("")
            ),
            openingMarks = "",
            oneLetterWords = setOf("", "", "", "", ""),
            wordsAsset = "words_pt.txt",
            profanityAsset = "words_pt_profanity.txt",
            lexiconAsset = "words_known_pt.txt",
            priorAsset = "corpus_prior_pt.bin",
            priorWeight = 80f
        )

        val HEBREW = LanguageProfile(
            "",
            "",
            "",
            listOf("", "", ""),
            folds = emptyMap(),
            holdsFirst = emptyMap(),
            openingMarks = "",
            oneLetterWords = emptySet(),
            wordsAsset = "words_he.txt",
            profanityAsset = "words_he_profanity.txt",
            lexiconAsset = "words_known_he.txt",
            priorAsset = null, priorWeight = 0f, shiftless = true, rightToLeft = true
        )

        /** Maps each accented vowel back to its base letter. */
        private fun welshFolds(): Map<Char, Char> = buildMap {
            for ((base, stressed) in listOf(
                'a' to "", 'e' to "", 'i' to "", 'o' to "",
                'u' to "", 'w' to "", 'y' to ""
            ))
                for (c in stressed) put(c, base)
        }

        val WELSH = LanguageProfile(
            "",
            "",
            "",
            listOf("", "", ""),
            folds = welshFolds(),
            holdsFirst = mapOf(
                'a' to listOf("", "", "", ""),
                'e' to listOf("", "", "", ""),
                'i' to listOf("", "", "", ""),
                'o' to listOf("", "", "", ""),
                'u' to listOf("", "", "", ""),
                'w' to listOf("", "", "", ""),
                'y' to listOf("", "", "", "")
            ),
            openingMarks = "",
            oneLetterWords = setOf("", "", "", "", "", ""),
            wordsAsset = "words_cy.txt",
            profanityAsset = "words_cy_profanity.txt",
            lexiconAsset = "words_known_cy.txt",
            priorAsset = null, priorWeight = 0f
        )

        val IRISH = LanguageProfile(
            "", "", "abcdefghijklmnopqrstuvwxyzáéíóú",
            listOf("", "", ""),
            folds = mapOf('á' to 'a', 'é' to 'e', 'í' to 'i', 'ó' to 'o', 'ú' to 'u'),
            holdsFirst = mapOf(
                'a' to listOf(""), 'e' to listOf(""),
                'i' to listOf(""), 'o' to listOf(""), 'u' to listOf("")
            ),
            openingMarks = "",
            oneLetterWords = setOf("", "", "", "", ""),
            wordsAsset = "words_ga.txt",
            profanityAsset = "words_ga_profanity.txt",
            lexiconAsset = "words_known_ga.txt",
            priorAsset = null, priorWeight = 0f
        )

        val MAORI = LanguageProfile(
            "", "Māori", "abcdefghijklmnopqrstuvwxyzāēīōū",
            listOf("", "", ""),
            folds = MACRONS,
            holdsFirst = MACRON_HOLDS,
            openingMarks = "",
            oneLetterWords = setOf("", "", "", "", "", ""),
            wordsAsset = "words_mi.txt",
            profanityAsset = "words_mi_profanity.txt",
            lexiconAsset = "words_known_mi.txt",
            priorAsset = null, priorWeight = 0f
        )

        val HAWAIIAN = LanguageProfile(
            "", "",
            "abcdefghijklmnopqrstuvwxyzʻāēīōū",
            listOf("", "", ""),
            folds = MACRONS,
            holdsFirst = MACRON_HOLDS,
            openingMarks = "",
            oneLetterWords = setOf("", "", "", "", ""),
            wordsAsset = "words_haw.txt",
            profanityAsset = "words_haw_profanity.txt",
            lexiconAsset = "words_known_haw.txt",
            priorAsset = null, priorWeight = 0f
        )

        val ARABIC = LanguageProfile(
            "", "",
            "\u0627\u0628\u062A\u062B\u062C\u062D\u062E\u062F\u0630\u0631\u0632\u0633\u0634\u0635\u0636\u0637" +
                "\u0638\u0639\u063A\u0641\u0642\u0643\u0644\u0645\u0646\u0647\u0648\u064A\u0621\u0622\u0623" +
                "\u0625\u0624\u0626\u0629\u0649" + FATHATAN,
            listOf("", "", ""),
            folds = mapOf(
                '\u0623' to '\u0627', '\u0625' to '\u0627', '\u0622' to '\u0627', '\u0624' to '\u0648',
                '\u0626' to '\u064A', '\u0649' to '\u064A', '\u0629' to '\u0647'
            ),
            holdsFirst = mapOf(
                '\u0627' to listOf("", "", "", "", ""),
                '\u064A' to listOf(""),
                '\u0649' to listOf(""),
                '\u0648' to listOf(""),
                '\u0647' to listOf(""),
                '\u0644' to listOf("", "", "", ""),
                '\u0628' to listOf(""),
                '\u062C' to listOf(""),
                '\u0641' to listOf(""),
                '\u0642' to listOf(""),
                '\u0643' to listOf("", ""),
                '\u0632' to listOf("")
            ),
            openingMarks = "",
            oneLetterWords = setOf(""),
            wordsAsset = "words_ar.txt",
            profanityAsset = "words_ar_profanity.txt",
            lexiconAsset = "words_known_ar.txt",
            priorAsset = null, priorWeight = 0f,
            shiftless = true, rightToLeft = true, marks = FATHATAN + HARAKAT,
            columns = 11,
            comma = "", periodHolds = ARABIC_PERIOD_HOLDS,
            digits = "\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669\u0660"
        )

        val PERSIAN = LanguageProfile(
            "", "",
            "",
            listOf("", "", ""),
            folds = mapOf(
                '\u0622' to '\u0627', '\u0623' to '\u0627',
                '\u0624' to '\u0648', '\u0626' to '\u06CC'
            ),
            holdsFirst = mapOf(
                '\u0627' to listOf("", "", "", ""),
                '\u06CC' to listOf("", "", ""),
                '\u06A9' to listOf(""),
                '\u0648' to listOf(""),
                '\u0647' to listOf("", ""),
                '\u062A' to listOf("")
            ),
            openingMarks = "", oneLetterWords = setOf(""),
            wordsAsset = "words_fa.txt",
            profanityAsset = "words_fa_profanity.txt",
            lexiconAsset = "words_known_fa.txt",
            priorAsset = null, priorWeight = 0f,
            rightToLeft = true, shiftless = true, marks = "",
            columns = 11, joinerKey = true,
            comma = "", periodHolds = ARABIC_PERIOD_HOLDS,
            digits = "\u06F1\u06F2\u06F3\u06F4\u06F5\u06F6\u06F7\u06F8\u06F9\u06F0"
        )

        val GALICIAN = LanguageProfile(
            "", "Galego", "",
            listOf("", "", ""),
            folds = mapOf(
                'á' to 'a', 'é' to 'e', 'í' to 'i', 'ï' to 'i',
                'ó' to 'o', 'ú' to 'u', 'ü' to 'u', 'ñ' to 'n'
            ),
            holdsFirst = mapOf(
                'a' to listOf(""), 'e' to listOf(""),
                'i' to listOf("", ""), 'o' to listOf(""), 'u' to listOf("", "")
            ),
            openingMarks = "",
            oneLetterWords = setOf("", "", "", "", "", ""),
            wordsAsset = "words_gl.txt",
            profanityAsset = "words_gl_profanity.txt",
            lexiconAsset = "words_known_gl.txt",
            priorAsset = null, priorWeight = 0f
        )

        val SCOTTISH_GAELIC = LanguageProfile(
            "", "Gàidhlig", "",
            listOf("", "", ""),
            folds = mapOf(
                'à' to 'a', 'è' to 'e', 'ì' to 'i', 'ò' to 'o',
                'ù' to 'u', 'á' to 'a', 'é' to 'e', 'ó' to 'o'
            ),
            holdsFirst = mapOf(
                'a' to listOf("", ""), 'e' to listOf("", ""),
                'i' to listOf(""), 'o' to listOf("", ""), 'u' to listOf("")
            ),
            openingMarks = "",
            oneLetterWords = setOf("", "", "", "", ""),
            wordsAsset = "words_gd.txt",
            profanityAsset = "words_gd_profanity.txt",
            lexiconAsset = "words_known_gd.txt",
            priorAsset = null, priorWeight = 0f
        )

        val NAVAJO = LanguageProfile(
            "", "Diné bizaad", "",
            listOf("", "", ""),
            folds = mapOf(
                'á' to 'a', 'é' to 'e', 'í' to 'i', 'ó' to 'o',
                'ą' to 'a', 'ę' to 'e', 'į' to 'i', 'ǫ' to 'o',
                'ł' to 'l', 'ń' to 'n', 'ʼ' to '\''
            ),
            holdsFirst = mapOf(
                'a' to listOf("", "", ""), 'e' to listOf("", "", ""),
                'i' to listOf("", "", ""), 'o' to listOf("", "", ""),
                'l' to listOf(""), 'n' to listOf("")
            ),
            openingMarks = "",
            oneLetterWords = setOf(),
            wordsAsset = "words_nv.txt",
            profanityAsset = "words_nv_profanity.txt",
            lexiconAsset = "words_known_nv.txt",
            priorAsset = null, priorWeight = 0f,
            marks = "",
            autocorrect = false
        )

        val EXTRA = listOf(ARABIC, PERSIAN, GALICIAN, SCOTTISH_GAELIC, NAVAJO)

        val WITH_WORDS = listOf(ENGLISH, SPANISH, PORTUGUESE, HEBREW, WELSH, IRISH, MAORI, HAWAIIAN) + EXTRA

        val ALL = WITH_WORDS + IPA

        fun of(code: String?) = ALL.firstOrNull { it.code == code }
    }
}
