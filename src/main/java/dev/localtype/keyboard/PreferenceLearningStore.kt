/*
 * Keeps counts of word pairs (a previous word followed by a next word) in private
 * SharedPreferences, one Int entry per pair, and hands them to AdaptiveNgramModel through its
 * LearningStore interface. Recording adds one to a pair's count, up to a cap. Reading splits each
 * key back into its two words.
 */
package dev.localtype.keyboard

import android.content.Context
import android.content.SharedPreferences

class PreferenceLearningStore(context: Context) : AdaptiveNgramModel.LearningStore {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override fun entries(): List<Triple<String, String, Int>> =
        preferences.all.mapNotNull { (key, value) ->
            val separator = key.indexOf(SEPARATOR)
            val count = value as? Int
            // Skips keys with no separator or an empty word on either side, and values that are
            // not positive Ints. For example, "the", separator, "cat" holding 4 yields
            // Triple("the", "cat", 4).
            if (separator <= 0 || separator == key.lastIndex || count == null || count <= 0) null
            else Triple(key.substring(0, separator), key.substring(separator + 1), count)
        }

    override fun record(previous: String, next: String) {
        val key = previous + SEPARATOR + next
        // The count stops growing at MAX_COUNT, so a pair already stored at 100 stays at 100.
        val count = (preferences.getInt(key, 0) + 1).coerceAtMost(MAX_COUNT)
        preferences.edit().putInt(key, count).apply()
    }
    fun remove(previous: String, next: String) {
        preferences.edit().remove(previous + SEPARATOR + next).apply()
    }
    override fun clear() { preferences.edit().clear().apply() }
    val learnedPairCount: Int
        get() = preferences.all.size
    companion object {
        const val PREFS = "accepted_predictions"
        // Joins the previous and next word into a single preference key.
        private const val SEPARATOR = "\u001F"
        private const val MAX_COUNT = 100
    }
}
