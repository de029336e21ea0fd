package dev.localtype.keyboard

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The language the settings screens are shown in, when the user chose one other than the phone's.
 */
object SettingsLocale {
    /** A configuration with the chosen language, or null to keep the phone's. */
    fun configuration(context: Context): Configuration? =
        KeyboardSettings.settingsLanguage(context).takeIf { it.isNotEmpty() }?.let { code ->
            Configuration(context.resources.configuration).apply { setLocale(Locale.forLanguageTag(code)) }
        }
}
