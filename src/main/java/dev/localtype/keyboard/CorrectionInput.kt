package dev.localtype.keyboard

/** The text context and data that the correction engine works from. */
internal data class CorrectionInput(
    val typed: String,
    val contextBeforeWord: String,
    val previous: String?,
    val sentenceStart: Boolean,
    val afterComma: Boolean,
    val dictionary: WordDictionary,
    val lexicon: Lexicon,
    val protectedWords: Set<String>,
    val kept: Set<String>,
    val blocked: Set<String>,
    val counts: Map<String, Int>,
    val offsets: List<TouchOffsets.Entry>,
    val touches: List<Touch?>?,
    val language: LanguageProfile = LanguageProfile.ENGLISH
)
