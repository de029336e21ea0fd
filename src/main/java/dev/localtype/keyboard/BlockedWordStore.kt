/*
 * Keeps one blocked-word set per language, saved to an AtomicFile in noBackupFilesDir and cached
 * in a companion map keyed by language code. Public calls must run on the main looper. Loads and
 * saves run through work() on one shared background thread, and their results are posted back to
 * main to update words, ready, failed and busy and to run queued callbacks. While busy, reload
 * does nothing, change and addAll refuse, and whenLoaded queues its callback. Construction starts
 * a load, and edits other than a reset are refused until a load has succeeded.
 */
package dev.localtype.keyboard

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException

class BlockedWordStore private constructor(
    context: Context,
    val language: LanguageProfile,
) {
    private val app = context.applicationContext
    /**
     * The same path is rebuilt in exists(), so both must stay in step.
     */
    private val file = AtomicFile(File(app.noBackupFilesDir, "blocked_words_${language.code}.txt"))
    private val persistence = BlockedWordsFile(
        object : BlockedWordsFile.Disk {
            // Reads at most maxBytes + 1 bytes, so an oversized file is caught without reading all
            // of it. For example, with maxBytes 10 the loop stops at 11 bytes, and the check then
            // throws. Returns null only when neither the file nor its backup exists.
            override fun read(maxBytes: Int): ByteArray? = try {
                file.openRead().use { input ->
                    val out = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    while (out.size() <= maxBytes) {
                        // While the loop runs, size is at most maxBytes, so this requested length
                        // is always at least 1.
                        val read = input.read(buffer, 0, minOf(buffer.size, maxBytes + 1 - out.size()))
                        if (read < 0) break
                        out.write(buffer, 0, read)
                    }
                    out.toByteArray().also { check(it.size <= maxBytes) { "Oversized blocked-word file" } }
                }
            } catch (error: FileNotFoundException) {
                // Both candidates can be absent on first run. If either one exists but could not
                // be opened, the failure is rethrown instead of being treated as an empty file.
                if (file.baseFile.exists() || File(file.baseFile.path + ".bak").exists()) throw error
                null
            }

            // If writing fails, failWrite discards the partial file and the error is rethrown, so
            // work() records the failure.
            override fun write(bytes: ByteArray) {
                val stream = file.startWrite()
                try {
                    stream.write(bytes)
                    file.finishWrite(stream)
                } catch (error: Exception) {
                    file.failWrite(stream)
                    throw error
                }
            }
        },
        language,
    )
    /**
     * Replaced as a whole on the main thread. Volatile lets other threads see the latest set. busy
     * and failed are not volatile and are read on main.
     */
    @Volatile var words: Set<String> = emptySet()
        private set
    @Volatile var ready = false
        private set
    var busy = false
        private set
    var failed = false
        private set
    private val waiting = ArrayList<() -> Unit>()

    init { reload() }

    /**
     * Runs done right away when idle, even if the last load failed. Otherwise done runs after the
     * pending work ends, whatever its result.
     */
    fun whenLoaded(done: () -> Unit) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (!busy) done() else waiting += done
    }

    fun reload() {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (busy) return
        work { persistence.load() }
    }

    fun change(word: String?, block: Boolean = true, reset: Boolean = false, done: (Boolean) -> Unit = {}) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Refusals call done(false) synchronously. A reset is allowed before any successful load,
        // so an unreadable file can still be cleared.
        if (busy || (!ready && !reset)) return done(false)
        val normalized = if (!reset) word?.let(BlockedWords::normalize) ?: return done(false) else null
        val updated = when {
            reset -> emptySet()
            block -> if (normalized != null) words + normalized else words
            else -> if (normalized != null) words - normalized else words
        }
        // For example, with MAX_WORDS words already stored, blocking one more gives MAX_WORDS + 1
        // and is refused.
        if (updated.size > BlockedWords.MAX_WORDS) return done(false)
        work(done) { persistence.save(updated) }
    }

    fun addAll(incoming: Collection<String>, done: (Int?) -> Unit) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (busy || !ready) return done(null)
        // Added words are normalized, de-duplicated, stripped of ones already blocked and cut to
        // the remaining room. For example, with room for 2 and 5 new words, only the first 2 are
        // kept.
        val added = incoming.mapNotNull(BlockedWords::normalize).distinct()
            .filterNot(words::contains).take(BlockedWords.MAX_WORDS - words.size)
        if (added.isEmpty()) return done(0)
        val updated = words + added
        work({ saved -> done(if (saved) added.size else null) }) { persistence.save(updated) }
    }

    /**
     * Sets busy before posting. After a failure, words and ready keep their previous values, and
     * failed reflects only the latest operation.
     */
    private fun work(done: (Boolean) -> Unit = {}, action: () -> Set<String>) {
        busy = true
        worker.post {
            val result = runCatching(action)
            main.post {
                busy = false
                failed = result.isFailure
                result.getOrNull()?.let { words = it.toSet(); ready = true }
                KeyboardSettings.bumpLearnedGeneration(app)
                // Copying and clearing before invoking lets callbacks start new work and queue new
                // waiters, which wait for that later work.
                waiting.toList().also { waiting.clear() }.forEach { it() }
                done(result.isSuccess)
            }
        }
    }

    companion object {
        /**
         * One thread serves every language, so all loads and saves run one after another in post
         * order.
         */
        private val worker by lazy {
            Handler(HandlerThread("localtype-blocked-words").apply { start() }.looper)
        }
        private val main by lazy { Handler(Looper.getMainLooper()) }
        private val stores = HashMap<String, BlockedWordStore>()

        /**
         * Checks for a cached store or a file or backup on disk without creating a store or
         * starting a load.
         */
        fun exists(context: Context, language: LanguageProfile): Boolean {
            val file = File(context.applicationContext.noBackupFilesDir, "blocked_words_${language.code}.txt")
            return stores.containsKey(language.code) || file.exists() || File(file.path + ".bak").exists()
        }

        operator fun get(context: Context, language: LanguageProfile): BlockedWordStore {
            check(Looper.myLooper() == Looper.getMainLooper())
            // The first call for a language code creates the store, which begins loading at once.
            return stores.getOrPut(language.code) { BlockedWordStore(context, language) }
        }
    }
}
