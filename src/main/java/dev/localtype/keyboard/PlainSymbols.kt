package dev.localtype.keyboard

/**
 * Symbols searchable by their English, Spanish and Portuguese names.
 */
object PlainSymbols {
    enum class Kind { TEXT, EMOJI }
    data class Entry(val text: String, val en: String, val es: String, val pt: String, val kind: Kind = Kind.TEXT) {
        fun name(language: String): String = when (language) { "" -> es; "" -> pt; else -> en }
    }
    private fun text(value: String, en: String, es: String, pt: String) = Entry(value, en, es, pt)

    val entries: List<Entry> = listOf(
        text("", "trademark tm", "marca comercial tm", "marca comercial tm"),
        text("", "copyright c", "derechos de autor c", "direitos autorais c"),
        text("", "registered trademark r", "marca registrada r", "marca registrada r"),
        text("", "service mark", "marca de servicio", "marca de servi\u00e7o"),
        text("", "sound recording copyright", "derechos de grabaci\u00f3n", ""),
        text("", "section", "secci\u00f3n", ""),
        text("", "paragraph", "p\u00e1rrafo", "par\u00e1grafo"),
        text("", "number", "n\u00famero", "n\u00famero"),
        text("", "dagger", "cruz", "cruz"),
        text("", "em dash", "raya", "travess\u00e3o"),
        text("", "en dash", "semirraya", "meia risca"),
        text("", "ellipsis", "puntos suspensivos", "retic\u00eancias"),
        text("", "bullet", "vi\u00f1eta", "marcador"),
        text("", "left angle quotation", "comillas de apertura", "aspas de abertura"),
        text("", "right angle quotation", "comillas de cierre", "aspas de fechamento"),
        text("", "euro", "euro", "euro"),
        text("", "pound", "libra", "libra"),
        text("", "", "", "iene"),
        text("", "cent", "centavo", "centavo"),
        text("", "rupee", "rupia", "rupia"),
        text("", "bitcoin", "bitcoin", "bitcoin"),
        text("", "plus minus", "m\u00e1s menos", "mais menos"),
        text("", "multiplication", "multiplicaci\u00f3n", "multiplica\u00e7\u00e3o"),
        text("", "division", "divisi\u00f3n", "divis\u00e3o"),
        text("", "not equal", "distinto", "diferente"),
        text("", "approximately equal", "aproximadamente igual", "aproximadamente igual"),
        text("", "less than or equal", "menor o igual", "menor ou igual"),
        text("", "greater than or equal", "mayor o igual", "maior ou igual"),
        text("", "infinity", "infinito", "infinito"),
        text("", "square root", "ra\u00edz cuadrada", "raiz quadrada"),
        text("", "sum sigma", "suma sigma", "soma sigma"),
        text("", "", "", ""),
        text("", "delta", "delta", "delta"),
        text("", "micro", "micro", "micro"),
        text("", "degree", "grado", "grau"),
        text("", "one half", "un medio", "um meio"),
        text("", "left arrow", "flecha izquierda", "seta esquerda"),
        text("", "right arrow", "flecha derecha", "seta direita"),
        text("", "up arrow", "flecha arriba", "seta acima"),
        text("", "down arrow", "flecha abajo", "seta abaixo"),
        text("", "check mark", "marca de verificaci\u00f3n", "marca de sele\u00e7\u00e3o"),
        text("", "quarter note music", "negra m\u00fasica", "sem\u00ednima m\u00fasica"),
        text("", "eighth note music", "corchea m\u00fasica", "colcheia m\u00fasica"),
        text("", "beamed notes music", "corcheas unidas m\u00fasica", "colcheias unidas m\u00fasica"),
        text("", "flat music", "bemol m\u00fasica", "bemol m\u00fasica"),
        text("", "natural music", "becuadro m\u00fasica", "bequadro m\u00fasica"),
        text("", "sharp music", "sostenido m\u00fasica", "sustenido m\u00fasica"),
        text("", "treble clef music", "clave de sol m\u00fasica", "clave de sol m\u00fasica"),
        text("", "bass clef music", "clave de fa m\u00fasica", "clave de f\u00e1 m\u00fasica"),
        text("", "schwa IPA phonetic", "schwa AFI fon\u00e9tica", "schwa AFI fon\u00e9tica"),
        text("", "open e IPA phonetic", "e abierta AFI fon\u00e9tica", "e aberto AFI fon\u00e9tica"),
        text("", "", "", ""),
        text("", "", "", ""),
        text("", "", "", ""),
        text("", "theta IPA phonetic", "theta AFI fon\u00e9tica", "theta AFI fon\u00e9tica"),
        text("", "primary stress IPA", "acento primario AFI", "acento prim\u00e1rio AFI"),
        Entry("", "", "marca comercial emoji tm", "marca comercial emoji tm", Kind.EMOJI),
        Entry("", "copyright emoji c", "derechos de autor emoji c", "direitos autorais emoji c", Kind.EMOJI),
        Entry("", "registered trademark emoji r", "marca registrada emoji r", "marca registrada emoji r", Kind.EMOJI),
    )

    fun search(query: String): List<Entry> {
        val q = LocalPanelInput.bound(query, 64)
        val words = EmojiSearch.normalize(q).split(' ').filter { it.isNotEmpty() }
        if (words.isEmpty()) return entries
        return entries.filter { entry ->
            val searchable = EmojiSearch.normalize("${entry.en} ${entry.es} ${entry.pt}")
            entry.text == q || words.all(searchable::contains)
        }
    }
}
