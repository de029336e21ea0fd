/*
 * Holds a per-language word-to-spelling map in memory, loaded from a private SharedPreferences
 * file. Updates go through WordSpellings, and each non-null result replaces the map and is written
 * back encoded under one key; get caches one instance per preferences name.
 */
package dev.localtype.keyboard

import android.content.Context
import android.content.SharedPreferences

/** Per-language store of the spelling each word should be displayed with. */
class WordSpellingStore private constructor(private val preferences: SharedPreferences) {
    /**
     * Volatile because the map is replaced whole, never mutated, so readers on other threads see
     * the latest.
     */
    @Volatile
    var spellings: Map<String, String> = WordSpellings.decode(
        preferences.getString(KEY, null) ?: "",
    )
        private set

    fun display(word: String): String? = WordSpellings.display(spellings, word)

    fun change(
        word: String,
        change: WordSpellings.Change,
        keep: (String) -> Boolean = { false },
    ) {
        // A null result leaves both memory and storage untouched.
        val updated = WordSpellings.apply(spellings, word, change, keep) ?: return
        spellings = updated
        preferences.edit().putString(KEY, WordSpellings.encode(updated)).apply()
    }

    fun changeAll(
        changes: List<Pair<String, WordSpellings.Change>>,
        keep: (String) -> Boolean = { false },
    ) {
        val updated = WordSpellings.applyAll(spellings, changes, keep) ?: return
        spellings = updated
        preferences.edit().putString(KEY, WordSpellings.encode(updated)).apply()
    }

    fun clear() {
        spellings = emptyMap()
        // Clears every key in this language's file, not only KEY.
        preferences.edit().clear().apply()
    }

    companion object {
        private const val PREFS = "word_spellings"
        private const val KEY = "v1"
        private val stores = HashMap<String, WordSpellingStore>()

        fun preferencesName(language: LanguageProfile): String =
            if (language === LanguageProfile.ENGLISH) PREFS else "${PREFS}_${language.code}"

        fun get(
            context: Context,
            language: LanguageProfile = LanguageProfile.ENGLISH,
        ): WordSpellingStore = synchronized(stores) {
            val preferencesName = preferencesName(language)
            stores.getOrPut(preferencesName) {
                WordSpellingStore(
                    context.applicationContext.getSharedPreferences(
                        preferencesName,
                        Context.MODE_PRIVATE,
                    ),
                )
            }
        }
    }
}
