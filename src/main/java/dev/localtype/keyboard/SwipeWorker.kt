/*
 * Runs swipe decoding on its own background thread and hands the candidate words, plus the time
 * the work took, back on the main thread. Every decode first calls cancel, which bumps a shared
 * generation counter, so an older request is skipped if still queued, comes back empty if it was
 * overtaken during model loading, and never reaches its callback. The decoder is built once,
 * lazily, from a bundled asset whose SHA-256 digest must match. Any exception sets a permanent
 * failed flag, after which every request yields an empty list. close quits the thread, so no
 * decode should follow it.
 */
package dev.localtype.keyboard

import android.content.Context
import android.content.res.AssetManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.MessageDigest

internal class SwipeWorker(context: Context) {
    private val assets = context.applicationContext.assets
    private val thread = HandlerThread("localtype-swipe").apply { start() }
    private val worker = Handler(thread.looper)
    private val main = Handler(Looper.getMainLooper())
    private var decoder: SwipeDecoder? = null
    private var failed = false
    /**
     * Volatile because cancel changes it while the worker thread reads it.
     */
    @Volatile private var generation = 0L

    fun decode(path: SwipePath, words: WordDictionary, callback: (List<String>, Long) -> Unit) {
        cancel()
        val current = generation
        worker.post {
            if (generation != current) return@post
            val started = SystemClock.uptimeMillis()
            val result = if (failed) emptyList() else try {
                val ready = decoder ?: loadDecoder(words).also { decoder = it }
                // Loading can be slow, so the generation is checked again before decoding.
                if (generation != current) emptyList() else ready
                    .decode(path.x, path.y, path.time, path.aspect, 12)
                    .map(GestureDecoder.Candidate::word)
            } catch (_: Exception) {
                failed = true
                emptyList()
            }
            val elapsed = SystemClock.uptimeMillis() - started
            // Checked once more on the main thread, so a result overtaken during decoding is
            // dropped.
            main.post { if (generation == current) callback(result, elapsed) }
        }
    }

    private fun loadDecoder(dictionary: WordDictionary): SwipeDecoder {
        val bytes = assets.open(FILE).use(InputStream::readBytes)
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // The IllegalArgumentException thrown here is caught in decode and turns swiping off for
        // good.
        require(hash == SHA256) { "Swipe model digest mismatch" }
        val model = SwipeModel.read(ByteArrayInputStream(bytes))
        // Index only words of 1 to 32 characters made of lowercase a-z, apostrophes and hyphens.
        val index = GestureIndex(dictionary.allWords()
            .filter { it.length in 1..32 && it.all { char -> char in 'a'..'z' || char == '\'' || char == '-' } }
            .map { it to dictionary.score(it) })
        return SwipeDecoder(model, index)
    }

    /**
     * Queued tasks are removed here; a task already running sees the changed generation instead.
     */
    fun cancel() { generation += 1; worker.removeCallbacksAndMessages(null) }
    fun close() { cancel(); thread.quitSafely() }

    companion object {
        const val FILE = "swipe_en.bin"
        const val SHA256 = "665f2879a6294dddfa4487e25ac4504eeea21934645a542addd0f134e6b563e0"
    }
}
