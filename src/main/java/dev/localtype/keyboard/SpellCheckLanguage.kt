package dev.localtype.keyboard

/**
 * Decides which dictionary language a session checks against.
 */
object SpellCheckLanguage {
  /** True when the package component of the default IME is [packageName]. */
  fun keyboardIsOurs(
    defaultInputMethod: String?,
    packageName: String,
  ): Boolean {
    // Only the part before '/' is compared, and a value without a slash is compared whole. That
    // part is trimmed, but packageName is not.
    val component = defaultInputMethod?.substringBefore('/')
    return component?.trim() == packageName
  }

  fun choose(
    sessionLocale: String?,
    sdk: Int,
    keyboardIsOurs: Boolean,
    automatic: Boolean,
    systemLocale: String?,
  ): LanguageProfile? {
    val subtypeProfile = SpellCheckRules.languageFor(sessionLocale)

    // The system locale replaces an English subtype only where the keyboard decides,
    // the keyboard is ours and automatic switching is on.
    val deference =
      keyboardDecides(sdk) &&
        keyboardIsOurs &&
        automatic &&
        subtypeProfile == LanguageProfile.ENGLISH

    // Outside API 26 to 28, the subtype language is always kept.
    return if (deference) SpellCheckRules.languageFor(systemLocale) else subtypeProfile
  }

  /** True for API levels 26 through 28. */
  fun keyboardDecides(sdk: Int): Boolean = sdk in 26..28
}
