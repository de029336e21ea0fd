/*
 * Decides which keyboards the language key offers and whether a language may be switched off.
 * offered builds the list in a fixed order from flags, falls back to English when no language is
 * chosen, and adds IPA last; canTurnOff checks that list so at least one language with words stays
 * offered.
 */
package dev.localtype.keyboard

/**
 * Which keyboards the language key offers.
 */
object LanguageChoice {
    fun offered(
        english: Boolean,
        spanish: Boolean,
        portuguese: Boolean,
        ipa: Boolean,
        hebrew: Boolean = false,
        welsh: Boolean = false,
        irish: Boolean = false,
        maori: Boolean = false,
        hawaiian: Boolean = false,
        extra: Collection<LanguageProfile> = emptyList(),
    ): List<LanguageProfile> {
        val selected = mutableListOf<LanguageProfile>()
        if (english) selected += LanguageProfile.ENGLISH
        if (spanish) selected += LanguageProfile.SPANISH
        if (portuguese) selected += LanguageProfile.PORTUGUESE
        if (hebrew) selected += LanguageProfile.HEBREW
        if (welsh) selected += LanguageProfile.WELSH
        if (irish) selected += LanguageProfile.IRISH
        if (maori) selected += LanguageProfile.MAORI
        if (hawaiian) selected += LanguageProfile.HAWAIIAN
        // Order follows LanguageProfile.EXTRA, not the extra collection, and entries outside EXTRA
        // are ignored.
        for (language in LanguageProfile.EXTRA) {
            if (language in extra) selected += language
        }
        // Checked before IPA is added, so asking for IPA alone gives English then IPA.
        if (selected.isEmpty()) selected += LanguageProfile.ENGLISH
        // IPA comes last and never counts as the English fallback's replacement.
        if (ipa) selected += LanguageProfile.IPA
        return selected
    }

    /**
     * Whether this language may be turned off: a word language that is offered
     * may go only while another offered language still has words.
     */
    fun canTurnOff(language: LanguageProfile, offered: List<LanguageProfile>): Boolean {
        // Languages without words, or not offered, may always go; with two offered word languages
        // either may go, with only one it must stay.
        if (!language.words) return true
        if (language !in offered) return true
        val remaining = offered.count { it.words }
        return remaining > 1
    }
}
