package dev.localtype.keyboard

import java.io.Reader
import kotlin.concurrent.thread

/**
 * The shipped spell-check lists of one language, loaded off the main thread and handed over once
 * they arrive.
 *
 * Both outcomes are cached per language: a build that fails arrives as null and stays cached that
 * way rather than being retried.
 */
internal class SpellCheckLists(private val open: (path: String) -> Reader) {
    class Lists(val rules: SpellCheckRules, val current: AcceptedWords)

    private var released = false
    private val loads = HashMap<String, Arrival<Lists>>()

    /**
     * Builds the language's lists on a background thread the first time it is asked for, fetches the
     * same result every time after, and returns null once [waitMillis] has passed with it still
     * loading, when the build failed, or after [release].
     */
    fun get(language: LanguageProfile, waitMillis: Long = 0): Lists? {
        val arrival = synchronized(this) {
            if (released) return null
            // Keyed by language code, so concurrent first callers share one arrival and one build
            // thread.
            loads.getOrPut(language.code) {
                Arrival<Lists>().also { pending ->
                    thread(isDaemon = true, name = "localtype-spellcheck") {
                        // Any exception becomes a null arrival, which stays cached, so that
                        // language is not rebuilt.
                        pending.arrive(runCatching { build(language, open) }.getOrNull())
                    }
                }
            }
        }
        // Awaited outside the lock, so a slow build never blocks release or fetches for other
        // languages.
        return arrival.await(waitMillis)
    }

    /** Closes the cache to fetches and drops the cached loads. */
    fun release() = synchronized(this) {
        released = true
        // Build threads already running keep going, but their results are no longer reachable.
        loads.clear()
    }

    companion object {
        private const val MODERN_ASSET = "words_en_modern.txt"
        const val WAIT_MILLIS = 5000L

        fun build(language: LanguageProfile, open: (String) -> Reader): Lists {
            // The modern English words are added to both the word dictionary and the lexicon.
            val modern = if (language.english) {
                // Read into a list because it is used twice, once per asset.
                open(MODERN_ASSET).useLines { it.toList() }
            } else {
                emptyList()
            }
            val rules = SpellCheckRules(
                language,
                open(language.wordsAsset).useLines { WordDictionary.parse(it + modern, language) },
                open(language.lexiconAsset).useLines { lines ->
                    Lexicon.parse(lines + modern.asSequence().map { it.substringBefore('\t') })
                },
                open(language.profanityAsset).useLines { lines ->
                    lines
                        .filter { it.isNotBlank() && !it.startsWith("#") }
                        .map { it.substringBefore('\t').trim() }
                        .toList()
                },
            )
            // A failure reading the current words falls back to EMPTY rather than failing the
            // whole build.
            val current = if (!language.english) AcceptedWords.EMPTY else runCatching {
                AcceptedWords.of(
                    CurrentVocabulary.parse(open("current_words.txt").use { it.readText() }).words,
                )
            }.getOrDefault(AcceptedWords.EMPTY)
            return Lists(rules, current)
        }
    }
}
