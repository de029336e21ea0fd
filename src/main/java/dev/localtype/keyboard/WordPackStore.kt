package dev.localtype.keyboard

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Reads and writes word packs as files, and decodes each one at most once per
 * process, caching the result.
 *
 * File IO runs on a single daemon worker thread.
 */
class WordPackStore private constructor(context: Context) {
    private val app = context.applicationContext
    private val cache = ConcurrentHashMap<String, WordPack>()
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "localtype-packs").apply { isDaemon = true }
    }

    private val folder: File
        get() = File(app.noBackupFilesDir, FOLDER)

    /** The requested packs, or null if any is not decoded yet. */
    fun cached(ids: List<String>): List<WordPack>? {
        val hits = ArrayList<WordPack>(ids.size)
        for (id in ids) hits += cache[id] ?: return null
        return hits
    }

    /** Decode on the worker thread, then hand the packs to [done] on it. */
    fun load(ids: List<String>, done: (List<WordPack>) -> Unit) {
        worker.execute {
            val loaded = ArrayList<WordPack>()
            for (id in ids) {
                val pack = cache[id] ?: read(id)?.also { cache[id] = it }
                if (pack != null) loaded += pack
            }
            done(loaded)
        }
    }

    /** Fire-and-forget worker work. */
    fun background(task: () -> Unit) {
        worker.execute(task)
    }

    private fun read(id: String): WordPack? = runCatching {
        val bundled = WordPackCatalog.bundled(id)
        if (bundled != null) {
            val text = app.assets.open(bundled.asset).bufferedReader().use { it.readText() }
            WordPack.strict(text)
        } else {
            val file = File(folder, "$id.txt")
            // Skip missing files and files over 4 MiB.
            if (!file.isFile || file.length() > 4_194_304L) return null
            WordPack.strict(file.readText(), true).takeIf { it.id == id }
        }
    }.getOrNull()

    /** Atomic write; returns the decoded pack, or null on failure. */
    fun save(pack: WordPack, sources: List<String>): WordPack? = runCatching {
        folder.mkdirs()
        val text = pack.encode(sources)
        // Decode before writing, so a pack the loader would reject never
        // reaches disk.
        val decoded = WordPack.strict(text, true)
        val atomic = AtomicFile(File(folder, "${pack.id}.txt"))
        val stream = atomic.startWrite()
        try {
            stream.write(text.encodeToByteArray())
            atomic.finishWrite(stream)
        } catch (error: Exception) {
            atomic.failWrite(stream)
            throw error
        }
        cache[decoded.id] = decoded
        decoded
    }.getOrNull()

    fun remove(id: String) {
        if (WordPackCatalog.bundled(id) != null) return
        cache.remove(id)
        AtomicFile(File(folder, "$id.txt")).delete()
    }

    companion object {
        const val FOLDER = "word_packs"

        @Volatile
        private var instance: WordPackStore? = null

        fun get(context: Context): WordPackStore = instance ?: synchronized(this) {
            instance ?: WordPackStore(context).also { instance = it }
        }
    }
}
