/*
 * Stores ModelSuggestionCache entries in their own private preference file, one key per entry.
 * Each value is the store time followed by the words, all joined by '|'. load first removes any
 * entry under the "<s>" key and then parses the rest, and loadEntries also filters that key out.
 * save and remove touch one key, and clear wipes the whole file.
 */
package dev.localtype.keyboard

import android.content.Context

/**
 * SharedPreferences-backed [ModelSuggestionCache.Store]. Each entry is one key
 * holding `storedAt|word|word|word`. Loading drops a legacy entry stored under
 * the sentence-start key.
 */
class PreferenceModelCacheStore(
    context: Context,
) : ModelSuggestionCache.Store {
    private val preferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override fun load(): Map<String, ModelSuggestionCache.Entry> {
        if (preferences.contains(LEGACY_SENTENCE_START)) {
            preferences.edit().remove(LEGACY_SENTENCE_START).apply()
        }
        return loadEntries()
    }

    private fun loadEntries(): Map<String, ModelSuggestionCache.Entry> =
        preferences.all
            .filterKeys { it != LEGACY_SENTENCE_START }
            .mapNotNull { (key, value) ->
                val fields = (value as? String)?.split('|') ?: return@mapNotNull null
                // A value whose first field is not a number is skipped. For example, "1700|the|a"
                // yields storedAt 1700 and the words the and a.
                val storedAt = fields.firstOrNull()?.toLongOrNull() ?: return@mapNotNull null
                val words = fields.drop(1).filter(String::isNotBlank)
                // Blank fields are dropped, so "12||" has no words and is skipped rather than
                // loaded as an empty entry.
                if (words.isEmpty()) return@mapNotNull null
                key to ModelSuggestionCache.Entry(words, storedAt)
            }.toMap()

    override fun save(
        key: String,
        entry: ModelSuggestionCache.Entry,
    ) {
        // The time is written first, so loadEntries can read it back from the first field.
        preferences
            .edit()
            .putString(key, (listOf(entry.storedAt.toString()) + entry.words).joinToString("|"))
            .apply()
    }

    override fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }

    override fun clear() {
        preferences.edit().clear().apply()
    }

    companion object {
        const val PREFS = "model_suggestion_cache"
        private const val LEGACY_SENTENCE_START = "<s>"
    }
}
