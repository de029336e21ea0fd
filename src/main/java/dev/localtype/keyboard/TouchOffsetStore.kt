/*
 * Persists a TouchOffsets model in SharedPreferences, with one preferences file per language and
 * three values per letter: a count, a dx and a dy. load reads the whole map once and passes on
 * only letters whose three values are all present with the expected types. save writes every
 * letter this store knows and removes the values of letters that have no entry, then commits
 * asynchronously with apply.
 */
package dev.localtype.keyboard

import android.content.Context
import android.content.SharedPreferences

/** Mean-offset snapshots keyed independently by language profile. */
class TouchOffsetStore(
    private val preferences: SharedPreferences,
    private val language: LanguageProfile = LanguageProfile.ENGLISH,
) {
    /**
     * English takes its letters from the QWERTY geometry, and every other profile takes them from
     * its own geometry.
     */
    private val keys = (if (language == LanguageProfile.ENGLISH) LetterGeometry.QWERTY else language.geometry).keys

    constructor(context: Context, language: LanguageProfile = LanguageProfile.ENGLISH) : this(
        context.getSharedPreferences(preferencesName(language), Context.MODE_PRIVATE),
        language,
    )

    fun load(offsets: TouchOffsets) {
        val all = preferences.all
        offsets.load(
            keys.mapNotNull { letter ->
                val count = all["${letter}_count"] as? Int ?: return@mapNotNull null
                val dx = all["${letter}_dx"] as? Float ?: return@mapNotNull null
                val dy = all["${letter}_dy"] as? Float ?: return@mapNotNull null
                TouchOffsets.Entry(letter, count, dx, dy)
            },
        )
    }

    fun save(offsets: TouchOffsets) {
        val entries = offsets.entries().associateBy { it.letter }
        val editor = preferences.edit()
        for (letter in keys) {
            val entry = entries[letter]
            // Removing the values here keeps a letter that was cleared in the model from coming
            // back on the next load.
            if (entry == null) {
                editor.remove("${letter}_count")
                    .remove("${letter}_dx")
                    .remove("${letter}_dy")
            } else {
                editor.putInt("${letter}_count", entry.count)
                    .putFloat("${letter}_dx", entry.dx)
                    .putFloat("${letter}_dy", entry.dy)
            }
        }
        editor.apply()
    }

    /**
     * Clears only this language's preferences file.
     */
    fun clear() = preferences.edit().clear().apply()

    companion object {
        const val PREFS = "touch_offsets"
        // English keeps the plain name, and other profiles get "touch_offsets_" followed by their
        // code.
        fun preferencesName(language: LanguageProfile): String =
            if (language == LanguageProfile.ENGLISH) PREFS else "${PREFS}_${language.code}"
    }
}
