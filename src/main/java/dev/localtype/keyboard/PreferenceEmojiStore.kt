/*
 * Keeps the recent emoji list and per-base skin tones in one private SharedPreferences file. The
 * recent list is a single string that RecentEmoji encodes and decodes. Each tone has its own key,
 * made of a prefix plus the base emoji, and one shared default tone sits beside them. Every write
 * goes through apply.
 */
package dev.localtype.keyboard

import android.content.Context
import android.content.SharedPreferences

/** Recent emoji history and per-base skin tones in one preference file. */
class PreferenceEmojiStore(
    context: Context,
) : EmojiChoiceStore {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override fun recent(): List<String> =
        RecentEmoji.decode(preferences.getString(RECENT, null))

    override fun setRecent(recent: List<String>) {
        preferences.edit().putString(RECENT, RecentEmoji.encode(recent)).apply()
    }

    fun forgetRecent() {
        preferences.edit().remove(RECENT).apply()
    }

    /**
     * Only Int values under a prefixed key with a non-empty base are kept, so the recent string
     * and the default tone are skipped.
     */
    override fun tones(): Map<String, Int> = preferences.all.mapNotNull { (key, value) ->
        (value as? Int)
            ?.takeIf { key.startsWith(TONE_PREFIX) && key.length != TONE_PREFIX.length }
            ?.let { key.substring(TONE_PREFIX.length) to it }
    }.toMap()

    override fun defaultTone(): Int = preferences.getInt(DEFAULT_TONE, 0)

    /**
     * The base tone and the default are put in one editor, so one apply commits both.
     */
    override fun setTone(base: String, tone: Int, defaultTone: Int) {
        preferences.edit()
            .putInt(TONE_PREFIX + base, tone)
            .putInt(DEFAULT_TONE, defaultTone)
            .apply()
    }

    private companion object {
        const val PREFS = "emoji"
        const val RECENT = "recent"
        const val DEFAULT_TONE = "default_tone"
        const val TONE_PREFIX = "tone:"
    }
}
