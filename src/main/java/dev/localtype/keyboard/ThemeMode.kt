/*
 * Maps the stored theme choice onto Android configurations. of reads the setting, apply returns an
 * overriding configuration or null, and darkNavigationIcons reads night mode from uiMode bits.
 */
package dev.localtype.keyboard

import android.content.Context
import android.content.res.Configuration

/**
 * App-wide theme choice, applied by overriding the night-mode bits of a
 * configuration.
 */
enum class ThemeMode {
    /** Follow the system's day/night mode. */
    SYSTEM,
    LIGHT,
    DARK;

    /**
     * The configuration forcing this mode onto [config], or null when no
     * override is needed.
     */
    fun apply(config: Configuration): Configuration? {
        if (this == SYSTEM) return null
        val target = if (this == DARK) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        // Nothing is copied when the night bits already match, so DARK on a night configuration
        // returns null.
        if (config.uiMode and Configuration.UI_MODE_NIGHT_MASK == target) return null
        return Configuration(config).apply {
            // Copying leaves the caller's configuration untouched. Only the night bits are cleared
            // and replaced, and the other uiMode bits stay as they were.
            uiMode = uiMode and Configuration.UI_MODE_NIGHT_MASK.inv() or target
        }
    }

    /**
     * An undefined night mode also counts as not night, so darkNavigationIcons gives dark icons
     * for it.
     */
    companion object {
        /** The persisted choice; SYSTEM when the stored name can't be read. */
        fun of(context: Context): ThemeMode =
            runCatching { valueOf(KeyboardSettings.theme(context)) }.getOrDefault(SYSTEM)

        /** Whether navigation icons should be dark: [uiMode] is not in night mode. */
        fun darkNavigationIcons(uiMode: Int): Boolean =
            uiMode and Configuration.UI_MODE_NIGHT_MASK != Configuration.UI_MODE_NIGHT_YES
    }
}
