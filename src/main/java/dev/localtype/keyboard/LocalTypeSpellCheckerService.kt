package dev.localtype.keyboard

import android.content.res.Resources
import android.database.ContentObserver
import android.os.Build
import android.provider.Settings
import android.provider.UserDictionary
import android.service.textservice.SpellCheckerService
import android.view.textservice.SentenceSuggestionsInfo
import android.view.textservice.SuggestionsInfo
import android.view.textservice.TextInfo

/**
 * LocalType's on-device spell-check backend (Android's text-services API).
 *
 * Underlines and suggestions are computed by `SpellCheckRules`, then adjusted
 * by the current lists and the Android user dictionary. No network of any kind.
 */
class LocalTypeSpellCheckerService : SpellCheckerService() {

    /** Parsed/streamed dictionaries, shared across sessions. */
    private lateinit var lists: SpellCheckLists
    /** Words from the Android user dictionary. */
    private lateinit var userWords: UserDictionaryWords
    /**
     * Both flags are read and written only under synchronized(this), so a session cannot arm the
     * observer after onDestroy has run.
     */
    private var watching = false
    private var destroyed = false
    private var watcher: ContentObserver? = null

    override fun onCreate() {
        super.onCreate()
        lists = SpellCheckLists(
            open = { assetName -> assets.open(assetName).reader() },
        )
        userWords = UserDictionaryWords(read = ::readUserDictionary)
    }

    override fun createSession(): Session = CheckerSession()

    override fun onDestroy() {
        // Setting destroyed under the same lock as watchUserDictionary means that once this block
        // ends, no new observer can be registered.
        synchronized(this) {
            destroyed = true
            watcher?.let { runCatching { contentResolver.unregisterContentObserver(it) } }
            watcher = null
        }
        // The observer is unregistered above, before the words and lists are released.
        userWords.release()
        lists.release()
        super.onDestroy()
    }

    /**
     * Arm the user-dictionary observer once a session actually needs words, and
     * start the first read. Later changes arrive through this observer.
     */
    private fun watchUserDictionary() {
        synchronized(this) {
            // watching stays true even when registration fails, so registration and the first read
            // are tried at most once per service.
            if (watching || destroyed) return
            watching = true

            // With a null handler, onChange runs on a binder thread, not the main thread.
            val observer = object : ContentObserver(null) {
                override fun onChange(selfChange: Boolean) = userWords.refresh()
            }

            val registered = runCatching {
                contentResolver.registerContentObserver(
                    UserDictionary.Words.CONTENT_URI,
                    true,
                    observer,
                )
            }
            // Only an observer that actually registered is kept, so onDestroy never unregisters
            // one that was never added.
            if (registered.isSuccess) watcher = observer
        }
        // The first read starts outside the lock, and only the first caller gets this far.
        userWords.start()
    }

    /** Reads up to 20,000 user-dictionary words, or null when the provider is unavailable. */
    private fun readUserDictionary(): List<UserWord>? = try {
        contentResolver.query(
            UserDictionary.Words.CONTENT_URI,
            arrayOf(UserDictionary.Words.WORD, UserDictionary.Words.LOCALE),
            null,
            null,
            null,
        ).use { cursor ->
            val wordIndex = cursor?.getColumnIndex(UserDictionary.Words.WORD) ?: -1
            val localeIndex = cursor?.getColumnIndex(UserDictionary.Words.LOCALE) ?: -1
            // A null return means the provider is unusable, which is different from an empty
            // dictionary.
            if (cursor == null || wordIndex < 0) return@use null
            val words = ArrayList<UserWord>()
            // Rows past 20,000 are ignored.
            while (words.size < 20_000 && cursor.moveToNext()) {
                words += UserWord(
                    word = cursor.getString(wordIndex),
                    locale = if (localeIndex < 0) null else cursor.getString(localeIndex),
                )
            }
            words
        }
    } catch (_: RuntimeException) {
        null // disabled/locked provider → built-in dictionaries only
    }

    /**
     * Pick the shipped language for a session locale, or null when checking
     * should not run. See [SpellCheckLanguage.keyboardDecides].
     */
    private fun languageFor(sessionLocale: String?): LanguageProfile? {
        // Below the keyboardDecides threshold, the session locale alone picks the language, and no
        // settings are read.
        val sdk = Build.VERSION.SDK_INT
        if (!SpellCheckLanguage.keyboardDecides(sdk)) {
            return SpellCheckRules.languageFor(sessionLocale)
        }
        // Secure-settings reads that throw count as "not the keyboard" and
        // "not the default subtype".
        val ours = runCatching {
            SpellCheckLanguage.keyboardIsOurs(
                Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD),
                packageName,
            )
        }.getOrDefault(false)
        // The subtype setting is read only when the keyboard is ours. A missing setting reads as
        // 0.
        val defaultSubtype = ours && runCatching {
            Settings.Secure.getInt(
                contentResolver,
                "selected_spell_checker_subtype",
                0,
            ) == 0
        }.getOrDefault(false)
        // A failing system-locale lookup yields null instead of ending the session.
        val deviceLanguage = runCatching {
            // Only the first (primary) system locale is used.
            Resources.getSystem().configuration.locales[0].toString()
        }.getOrNull()
        return SpellCheckLanguage.choose(
            sessionLocale = sessionLocale,
            sdk = sdk,
            keyboardIsOurs = ours,
            automatic = defaultSubtype,
            systemLocale = deviceLanguage,
        )
    }

    private inner class CheckerSession : Session() {
        /** Fixed per session. */
        private var language: LanguageProfile? = null

        override fun onCreate() {
            val profile = languageFor(locale)
            language = profile
            // A null profile means no observer and no loading, so every request answers with flags
            // 0 and no suggestions.
            if (profile != null) {
                watchUserDictionary()
                // Start loading the shipped words for this language without waiting.
                lists.get(profile)
            }
        }

        /** Both structures, or null while they still stream in. */
        private fun loaded(): SpellCheckLists.Lists? =
            language?.let { lists.get(it, waitMillis = SpellCheckLists.WAIT_MILLIS) }

        /**
         * The user dictionary filtered by the session language, waiting at most
         * one second; empty when unavailable.
         */
        private fun userWords(): AcceptedWords =
            language?.let { userWords.words(it, waitMillis = UserDictionaryWords.WAIT_MILLIS) } ?: AcceptedWords.EMPTY

        /** Apply the current lists and the user's words over one result. */
        private fun answer(
            lists: SpellCheckLists.Lists,
            user: AcceptedWords,
            token: String,
            result: SpellCheckRules.Result,
            suggestionsLimit: Int,
        ): SpellCheckRules.Result =
            user.apply(token, lists.current.apply(token, result, suggestionsLimit), suggestionsLimit)

        override fun onGetSuggestions(textInfo: TextInfo?, suggestionsLimit: Int): SuggestionsInfo {
            val text = textInfo?.text
            // Any failure while checking gives a null result, which is reported as flags 0 rather
            // than ending the session.
            val result = if (text == null) null else runCatching {
                // The order is the rules, then the current lists, then the user's words, so the
                // user dictionary has the last say.
                loaded()?.let { lists -> answer(lists, userWords(), text, lists.rules.checkWord(text, limit = suggestionsLimit), suggestionsLimit) }
            }.getOrNull()
            return info(result, textInfo)
        }

        override fun onGetSentenceSuggestionsMultiple(
            textInfos: Array<TextInfo>?,
            suggestionsLimit: Int,
        ): Array<SentenceSuggestionsInfo> {
            // Lists and user words are fetched once per batch, and the user dictionary is skipped
            // when the lists are not loaded yet.
            val lists = loaded()
            val user = if (lists == null) AcceptedWords.EMPTY else userWords()
            // There is one SentenceSuggestionsInfo per input, in input order. A null array gives
            // an empty result.
            return Array(textInfos?.size ?: 0) { index ->
                val textInfo = textInfos?.get(index)
                val text = textInfo?.text
                // A failure affects only this sentence, which then reports no words.
                val words = if (lists == null || text == null) emptyList() else runCatching {
                    lists.rules.check(text, suggestionsLimit).map { word ->
                        SpellCheckRules.Word(word.start, word.length, answer(
                            lists = lists,
                            user = user,
                            token = text.substring(word.start, word.start + word.length),
                            result = word.result,
                            suggestionsLimit = suggestionsLimit,
                        ))
                    }
                }.getOrDefault(emptyList())
                SentenceSuggestionsInfo(
                    Array(words.size) { info(words[it].result, textInfo) },
                    IntArray(words.size) { words[it].start },
                    IntArray(words.size) { words[it].length },
                )
            }
        }

        private fun info(result: SpellCheckRules.Result?, textInfo: TextInfo?): SuggestionsInfo {
            // A null result or any other verdict gives flags 0, meaning neither known nor a typo.
            val flags = when (result?.verdict) {
                SpellCheckRules.Verdict.KNOWN -> SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY
                SpellCheckRules.Verdict.MISSPELLED -> SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO
                else -> 0
            }
            val suggestionsInfo =
                SuggestionsInfo(flags, (result?.suggestions.orEmpty()).toTypedArray())
            if (textInfo != null) {
                // Copying cookie and sequence lets the client match this reply to its request.
                suggestionsInfo.setCookieAndSequence(textInfo.cookie, textInfo.sequence)
            }
            return suggestionsInfo
        }
    }
}
