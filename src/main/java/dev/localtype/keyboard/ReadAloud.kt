/*
 * Picks a text-to-speech voice from the offline, installed options. Wanted locales are tried in
 * order, and the first one whose language matches any usable voice decides the result.
 */
package dev.localtype.keyboard

import java.util.Locale
import java.util.MissingResourceException

object ReadAloud {
    data class VoiceOption(
        val name: String,
        val locale: Locale,
        val offline: Boolean,
        val installed: Boolean,
        val quality: Int = 0,
    )

    fun fits(text: String, maxLength: Int): Boolean = text.length <= maxLength

    fun choose(
        options: List<VoiceOption>,
        wanted: List<Locale>,
        defaultName: String? = null,
    ): VoiceOption? {
        val usable = options.filter { it.offline && it.installed }
        for (locale in wanted) {
            val wantedLanguage = language(locale)
            if (wantedLanguage.isEmpty()) continue
            val wantedCountry = country(locale)
            // Among same-language voices the default name wins, then a matching country, then
            // higher quality, then the alphabetically first name.
            return usable.filter { language(it.locale) == wantedLanguage }.minWithOrNull(
                compareBy<VoiceOption>(
                    { it.name != defaultName },
                    { country(it.locale) != wantedCountry },
                    { -it.quality },
                    { it.name },
                )
            ) ?: continue
        }
        return null
    }

    /**
     * Compares three-letter codes where they exist, falling back to the locale's own code when
     * MissingResourceException is thrown.
     */
    private fun language(locale: Locale): String = try {
        locale.isO3Language
    } catch (_: MissingResourceException) {
        locale.language
    }

    private fun country(locale: Locale): String = try {
        locale.isO3Country
    } catch (_: MissingResourceException) {
        locale.country
    }
}
