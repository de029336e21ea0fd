/*
 * Holds a fixed table of symbols, each named in English, Spanish and Portuguese, and filters it
 * for a query. search bounds and normalizes the query with LocalPanelInput and EmojiSearch and
 * splits it into words. It keeps each entry whose joined names contain every word, or whose text
 * equals the query, and returns the whole table when no words remain. Entry.name picks one
 * language's name. Results keep the table's order.
 */
package dev.localtype.keyboard

/**
 * Symbols searchable by their English, Spanish and Portuguese names.
 */
object PlainSymbols {
    /**
     * Every entry built through text is TEXT; only the last three entries are EMOJI.
     */
    enum class Kind { TEXT, EMOJI }
    data class Entry(val text: String, val en: String, val es: String, val pt: String, val kind: Kind = Kind.TEXT) {
        /**
         * Only "es" and "pt" are matched; any other code, including "en" or an unknown one, gets
         * the English name.
         */
        fun name(language: String): String = when (language) { "es" -> es; "pt" -> pt; else -> en }
    }
    /**
     * Always yields kind TEXT, so the EMOJI entries call Entry directly to pass their kind.
     */
    private fun text(value: String, en: String, es: String, pt: String) = Entry(value, en, es, pt)

    val entries: List<Entry> = listOf(
        text("\u2122", "trademark tm", "marca comercial tm", "marca comercial tm"),
        text("\u00A9", "copyright c", "derechos de autor c", "direitos autorais c"),
        text("\u00AE", "registered trademark r", "marca registrada r", "marca registrada r"),
        text("\u2120", "service mark", "marca de servicio", "marca de servi\u00e7o"),
        text("\u2117", "sound recording copyright", "derechos de grabaci\u00f3n", "direitos de grava\u00e7\u00e3o"),
        text("\u00A7", "section", "secci\u00f3n", "se\u00e7\u00e3o"),
        text("\u00B6", "paragraph", "p\u00e1rrafo", "par\u00e1grafo"),
        text("\u2116", "number", "n\u00famero", "n\u00famero"),
        text("\u2020", "dagger", "cruz", "cruz"),
        text("\u2014", "em dash", "raya", "travess\u00e3o"),
        text("\u2013", "en dash", "semirraya", "meia risca"),
        text("\u2026", "ellipsis", "puntos suspensivos", "retic\u00eancias"),
        text("\u2022", "bullet", "vi\u00f1eta", "marcador"),
        text("\u00AB", "left angle quotation", "comillas de apertura", "aspas de abertura"),
        text("\u00BB", "right angle quotation", "comillas de cierre", "aspas de fechamento"),
        text("\u20AC", "euro", "euro", "euro"),
        text("\u00A3", "pound", "libra", "libra"),
        text("\u00A5", "yen", "yen", "iene"),
        text("\u00A2", "cent", "centavo", "centavo"),
        text("\u20B9", "rupee", "rupia", "rupia"),
        text("\u20BF", "bitcoin", "bitcoin", "bitcoin"),
        text("\u00B1", "plus minus", "m\u00e1s menos", "mais menos"),
        text("\u00D7", "multiplication", "multiplicaci\u00f3n", "multiplica\u00e7\u00e3o"),
        text("\u00F7", "division", "divisi\u00f3n", "divis\u00e3o"),
        text("\u2260", "not equal", "distinto", "diferente"),
        text("\u2248", "approximately equal", "aproximadamente igual", "aproximadamente igual"),
        text("\u2264", "less than or equal", "menor o igual", "menor ou igual"),
        text("\u2265", "greater than or equal", "mayor o igual", "maior ou igual"),
        text("\u221E", "infinity", "infinito", "infinito"),
        text("\u221A", "square root", "ra\u00edz cuadrada", "raiz quadrada"),
        text("\u2211", "sum sigma", "suma sigma", "soma sigma"),
        text("\u03C0", "pi", "pi", "pi"),
        text("\u2206", "delta", "delta", "delta"),
        text("\u00B5", "micro", "micro", "micro"),
        text("\u00B0", "degree", "grado", "grau"),
        text("\u00BD", "one half", "un medio", "um meio"),
        text("\u2190", "left arrow", "flecha izquierda", "seta esquerda"),
        text("\u2192", "right arrow", "flecha derecha", "seta direita"),
        text("\u2191", "up arrow", "flecha arriba", "seta acima"),
        text("\u2193", "down arrow", "flecha abajo", "seta abaixo"),
        text("\u2713", "check mark", "marca de verificaci\u00f3n", "marca de sele\u00e7\u00e3o"),
        text("\u2669", "quarter note music", "negra m\u00fasica", "sem\u00ednima m\u00fasica"),
        text("\u266A", "eighth note music", "corchea m\u00fasica", "colcheia m\u00fasica"),
        text("\u266B", "beamed notes music", "corcheas unidas m\u00fasica", "colcheias unidas m\u00fasica"),
        text("\u266D", "flat music", "bemol m\u00fasica", "bemol m\u00fasica"),
        text("\u266E", "natural music", "becuadro m\u00fasica", "bequadro m\u00fasica"),
        text("\u266F", "sharp music", "sostenido m\u00fasica", "sustenido m\u00fasica"),
        text("\uD834\uDD1E", "treble clef music", "clave de sol m\u00fasica", "clave de sol m\u00fasica"),
        text("\uD834\uDD22", "bass clef music", "clave de fa m\u00fasica", "clave de f\u00e1 m\u00fasica"),
        text("\u0259", "schwa IPA phonetic", "schwa AFI fon\u00e9tica", "schwa AFI fon\u00e9tica"),
        text("\u025B", "open e IPA phonetic", "e abierta AFI fon\u00e9tica", "e aberto AFI fon\u00e9tica"),
        text("\u00E6", "ash IPA phonetic", "ash AFI fon\u00e9tica", "ash AFI fon\u00e9tica"),
        text("\u0283", "esh IPA phonetic", "esh AFI fon\u00e9tica", "esh AFI fon\u00e9tica"),
        text("\u014B", "eng IPA phonetic", "eng AFI fon\u00e9tica", "eng AFI fon\u00e9tica"),
        text("\u03B8", "theta IPA phonetic", "theta AFI fon\u00e9tica", "theta AFI fon\u00e9tica"),
        text("\u02C8", "primary stress IPA", "acento primario AFI", "acento prim\u00e1rio AFI"),
        Entry("\u2122\uFE0F", "trademark emoji tm", "marca comercial emoji tm", "marca comercial emoji tm", Kind.EMOJI),
        Entry("\u00A9\uFE0F", "copyright emoji c", "derechos de autor emoji c", "direitos autorais emoji c", Kind.EMOJI),
        Entry("\u00AE\uFE0F", "registered trademark emoji r", "marca registrada emoji r", "marca registrada emoji r", Kind.EMOJI),
    )

    fun search(query: String): List<Entry> {
        // The exact-text comparison below uses this bounded q, not its normalized form.
        val q = LocalPanelInput.bound(query, 64)
        val words = EmojiSearch.normalize(q).split(' ').filter { it.isNotEmpty() }
        // An empty word list means no filtering, so the full table is shown.
        if (words.isEmpty()) return entries
        return entries.filter { entry ->
            val searchable = EmojiSearch.normalize("${entry.en} ${entry.es} ${entry.pt}")
            entry.text == q || words.all(searchable::contains)
        }
    }
}
