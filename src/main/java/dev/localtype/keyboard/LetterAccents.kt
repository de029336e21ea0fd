package dev.localtype.keyboard

/** Hold (long-press) choices for letter keys. */
object LetterAccents {
  /** Accented and phonetic variants offered on hold, per base letter. */
  val ACCENTS: Map<Char, List<String>> = mapOf(
    'a' to listOf("á", "à", "â", "ä", "ã", "å", "ā", "æ", "ɑ", "ɐ", "ə", "ɒ"),
    'b' to listOf("ß", "β", "ɓ", "ʙ"),
    'c' to listOf("ç", "ć", "č", "ĉ", "ɕ"),
    'd' to listOf("ď", "đ", "ð", "ɖ", "ɗ"),
    'e' to listOf("é", "è", "ê", "ë", "ē", "ę", "ė", "ɛ", "ə", "ɘ", "ɜ"),
    'f' to listOf("ƒ", "ɸ"),
    'g' to listOf("ğ", "ĝ", "ġ", "ɡ", "ɣ", "ɠ", "ɢ"),
    'h' to listOf("ĥ", "ħ", "ɦ", "ɥ", "ʜ"),
    'i' to listOf("í", "ì", "î", "ï", "ī", "į", "ı", "ɪ", "ɨ"),
    'j' to listOf("ĵ", "ʝ", "ɟ"),
    'k' to listOf("ķ", "ǩ"),
    'l' to listOf("ł", "ľ", "ĺ", "ļ", "ɫ", "ɬ", "ɭ", "ʟ"),
    'm' to listOf("ɱ"),
    'n' to listOf("ñ", "ń", "ň", "ņ", "ŋ", "ɲ", "ɳ", "ɴ"),
    'o' to listOf("ó", "ò", "ô", "ö", "ő", "õ", "ø", "ō", "œ", "ɔ", "ɵ", "ʊ"),
    'p' to listOf("þ", "ɸ"),
    'q' to listOf("ʔ", "ʕ"),
    'r' to listOf("ř", "ŕ", "ɹ", "ɾ", "ʁ", "ʀ", "ɽ"),
    's' to listOf("ś", "š", "ş", "ș", "ß", "ʃ", "ʂ"),
    't' to listOf("ť", "ţ", "ț", "þ", "θ", "ʈ"),
    'u' to listOf("ú", "ù", "û", "ü", "ű", "ū", "ů", "ų", "ʊ", "ʉ", "ʌ"),
    'v' to listOf("ʋ", "ʌ"),
    'w' to listOf("ŵ", "ʍ", "ɯ"),
    'x' to listOf("χ"),
    'y' to listOf("ý", "ÿ", "ŷ", "ʏ", "ɥ"),
    'z' to listOf("ž", "ź", "ż", "ʒ", "ʐ", "ʑ"),
  )

  /**
   * The ordered holds for one key. A holds-only profile offers its own
   * [LanguageProfile.holdsFirst] entries followed by [digit], deduplicated.
   * Otherwise the profile's entries, [digit] and [ACCENTS] follow in that
   * order, deduplicated only when the profile has entries for [letter].
   */
  fun holds(
    language: LanguageProfile,
    letter: Char,
    digit: List<String> = emptyList(),
  ): List<String> =
    if (language.holdsOnly) ((language.holdsFirst[letter] ?: emptyList()) + digit).distinct()
    else language.holdsFirst[letter]?.let { (it + digit + (ACCENTS[letter] ?: emptyList())).distinct() }
      ?: (digit + (ACCENTS[letter] ?: emptyList()))
}
