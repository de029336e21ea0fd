/*
 * Loads the user dictionary on one background daemon thread and keeps the accepted words derived
 * from it for each spell-check language. start queues the first read once, refresh queues later
 * reads, and words returns the latest set for a language, optionally waiting for the first read.
 * After release, words returns empty sets.
 */
package dev.localtype.keyboard

import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

internal class UserDictionaryWords(
    private val read: () -> List<UserWord>?,
) {
    @Volatile
    private var released = false
    /**
     * Read and written only under the lock in start, so concurrent callers queue just one initial
     * read.
     */
    private var started = false
    private val first = Arrival<Map<String, AcceptedWords>>()

    @Volatile
    private var latest: Map<String, AcceptedWords> = emptyMap()
    private val reader = Executors.newSingleThreadExecutor { task ->
        Thread(task, "localtype-userwords").apply {
            isDaemon = true
        }
    }

    fun start() {
        synchronized(this) {
            if (started || released) return
            started = true
        }
        refresh()
    }

    fun refresh() {
        if (released) return
        try {
            reader.execute {
                val words = try {
                    read()
                } catch (_: RuntimeException) {
                    null
                }
                val derived = words?.let { dictionary ->
                    SpellCheckRules.LANGUAGES.associate { language ->
                        language.code to
                            AcceptedWords.forLanguage(dictionary, language)
                    }
                }
                // A failed or null read keeps the previous sets, and the released check stops a
                // read that finishes after release from filling the map again.
                if (derived != null && !released) latest = derived
                // Signalled after every completed read, failed ones included.
                first.arrive(latest)
            }
        } catch (_: RejectedExecutionException) {
            // Executor already shut down by release().
        }
    }

    fun words(language: LanguageProfile, waitMillis: Long = 0): AcceptedWords {
        if (released) return AcceptedWords.EMPTY
        first.await(waitMillis)
        // Checked again because release may run while the caller waits.
        if (released) return AcceptedWords.EMPTY
        return latest[language.code] ?: AcceptedWords.EMPTY
    }

    fun release() {
        released = true
        latest = emptyMap()
        reader.shutdownNow()
        first.arrive(null)
    }

    companion object {
        const val WAIT_MILLIS = 1_000L
    }
}
